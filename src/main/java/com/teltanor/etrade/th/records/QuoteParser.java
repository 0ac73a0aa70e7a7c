/*
 * Decodes a quote reply into a list of Quote records; there is no builder here. parse reads a
 * 4-byte count, then one 60-byte record per quote in declaration order, stopping early when the
 * buffer is exhausted. Any exception is swallowed and the quotes decoded so far are returned.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.time.TimeOfDay;
import com.teltanor.core.task.ByteDecoder;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 1345323020
 */
public final class QuoteParser extends KmmRequest {

    public QuoteParser(final Activity activity, final int seq) {
        super(activity, seq);
    }

    @Override
    public final int getMode() {
        return 1;
    }

    @Override
    public final int getFunctionCode() {
        return 1345323020;
    }


    //
    // 解析回傳的報價查詢 byte 結構
    //
    public static final class QuoteList {

        /**
         * Created eagerly, so parse never returns a null list.
         */
        public QuoteList() {
            this.quotes = new ArrayList<Quote>();
        }

        public List<Quote> quotes;
    }

    //
    // 報價資料
    //
    public static final class Quote {

        public char market;         //M_   1B = 市場別
        public byte kind;           //K1   1B = 種類
        public String symbol;       //A1  20B = 商品代號
        public int openPrice;       //P1   4B = 開盤價
        public int highPrice;       //P2   4B = 最高價
        public short lowLimit;      //P3   2B
        public byte tradeFlag;      //F1   1B = 撮合/試撮註記
        public int volume;          //Q1   4B = 總成交量
        public long turnover;       //C1   8B = 總成交值
        public int tradeCount;      //Q2   4B = 總成交筆數
        public long closePrice;     //P4   8B = 收盤價
        /**
         * The last 3 bytes of each record, decoded by the TimeOfDay constructor from offset 0 of
         * its own array.
         */
        public TimeOfDay amount;    //C2   3B
    }

    ///////////////////////////////////////////////////////////////////////////
    // Parser
    ///////////////////////////////////////////////////////////////////////////
    public static QuoteList parse(final byte[] origin) {

        // Built before the try, so a null origin yields an empty list instead of an exception.
        final QuoteList result = new QuoteList();

        ByteArrayInputStream inputStream = null;

        try {

            inputStream = new ByteArrayInputStream(origin);

            byte[] array;

            //II .  Quote List 長度
            array = new byte[4];
            inputStream.read(array);
            final int listCount = ByteDecoder.readInt(array);

            // A record is 1 + 1 + 20 + 4 + 4 + 2 + 1 + 4 + 8 + 4 + 8 + 3 = 60 bytes, so a count of
            // 2 needs 124 bytes in all. Looping stops once no bytes remain, and a record begun
            // with fewer than 60 bytes is still added with zero-filled multi-byte fields.
            for (int l = 0; l < listCount && inputStream.available() > 0; l++) {

                final Quote quote = new Quote();

                quote.market = (char) inputStream.read();
                quote.kind = (byte) inputStream.read();

                //A1  20B = 商品代號
                array = new byte[20];
                inputStream.read(array);
                quote.symbol = ByteDecoder.readString(array, 20);

                //P1   4B = 開盤價
                array = new byte[4];
                inputStream.read(array);
                quote.openPrice = ByteDecoder.readInt(array);

                //P2   4B = 最高價
                array = new byte[4];
                inputStream.read(array);
                quote.highPrice = ByteDecoder.readInt(array);

                //P3   2B
                array = new byte[2];
                inputStream.read(array);
                quote.lowLimit = ByteDecoder.readShort(array);

                //F1   1B = 撮合/試撮註記
                quote.tradeFlag = (byte) inputStream.read();

                //Q1   4B = 總成交量
                array = new byte[4];
                inputStream.read(array);
                quote.volume = ByteDecoder.readInt(array);

                //C1   8B = 總成交值
                array = new byte[8];
                inputStream.read(array);
                quote.turnover = ByteDecoder.readLong(array);

                //Q2   4B = 總成交筆數
                array = new byte[4];
                inputStream.read(array);
                quote.tradeCount = ByteDecoder.readInt(array);

                //P4   8B = 收盤價
                array = new byte[8];
                inputStream.read(array);
                quote.closePrice = ByteDecoder.readLong(array);

                //C2   3B
                array = new byte[3];
                inputStream.read(array);
                quote.amount = new TimeOfDay(array, 0);

                // Added only after all 12 fields are read; an exception mid-record drops that
                // quote and keeps earlier ones.
                result.quotes.add(quote);
            }
        }
        catch (Exception ignore) {
        }
        finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (Exception ignore) {
                }
            }
        }

        return result;
    }
}
