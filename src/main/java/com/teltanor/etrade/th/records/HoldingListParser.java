/*
 * Builds the request body for a holdings query and decodes the holdings reply into nested Holding
 * and HoldingLot records. The public build wraps one Symbol in an array and passes it to
 * buildBody. buildBody writes a 4-byte list count, then one fixed-size entry per symbol, repeating
 * the same side, sequence range and time in each. parse reads the reply as a 4-byte holding count,
 * then for each holding a fixed block of fields, a lot count and that many lot blocks. Both
 * directions swallow any exception and return whatever was produced before the failure.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.time.TimeOfDay;
import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;
import com.teltanor.etrade.th.model.Symbol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 1345323018 【庫存單】
 */
public final class HoldingListParser extends KmmRequest {

    public HoldingListParser(final Activity activity, final int seq) {
        super(activity, seq);
    }

    @Override
    public final int getMode() {
        return 1;
    }

    @Override
    public final int getFunctionCode() {
        return 1345323018;
    }


    //
    // 解析回傳的庫存單查詢 byte 結構
    //
    public static final class HoldingList {

        /**
         * The list is created eagerly, so parse hands back a non-null, possibly empty, holdings
         * list even when decoding fails at the first byte.
         */
        public HoldingList() {
            this.holdings = new ArrayList<Holding>();
        }

        public List<Holding> holdings;
    }

    //
    // 明細資料
    //
    public static final class Holding {

        /**
         * Declaration order differs from the wire; parse reads kind, symbol, the three quantities,
         * market, the prices, account, side, then the two counts.
         */
        public String symbol;                   //A1  20B = 商品代號
        public byte kind;                       //B1  1B = 商品種類
        public byte side;                       //S1  1B = 庫存別
        public int accountNo;                   //N1  4B = 交易帳號
        public short market;                    //M1  2B = 市場代號
        public int quantity;                    //Q1  4B = 庫存數量
        public int availableQty;                //Q2  4B = 可用數量
        public int frozenQty;                   //Q3  4B = 凍結數量
        public int avgPrice;                    //P1  4B = 平均成本
        public long costBasis;                  //P2  8B = 投資成本
        public long profitLoss;                 //P3  8B = 已實現損益
        public long lastPrice;                  //P4  8B = 參考價
        public long openValue;                  //P5  8B = 開始值

        /**
         * Holds the first of two consecutive 4-byte counts in each holding; the lot loop is driven
         * by the second count, not by this field.
         */
        public int lotCount;                    //N-D 4B
        public List<HoldingLot> lots = new ArrayList<HoldingLot>();
    }

    //
    // 紀錄資訊
    //
    public static final class HoldingLot {

        public int lotId;                       //O   4B = 紀錄ID
        public TimeOfDay costValue;             //C   3B
        public int quantity;                    //Q   4B = 庫存數量
        public long marketValue;                //K   8B = 淨市值
        public byte side;                       //S   1B = 紀錄別
        public int lotDate;                     //D   4B = 紀錄日期
        public byte isClosed;                   //I   1B
    }


    ///////////////////////////////////////////////////////////////////////////
    // Builder
    ///////////////////////////////////////////////////////////////////////////
    public static byte[] build(final Symbol requestSymbol, final byte requestSide, final int requestSeqStart, final int requestSeqEnd, final TimeOfDay requestSeqDate) {

        // 1. 序列化
        final Symbol[] array = new Symbol[1];
        // Wrapping the single symbol lets buildBody keep its list layout, so the count it writes
        // is 1 here.
        array[0] = requestSymbol;

        return buildBody(
                array,
                requestSide,
                requestSeqStart,
                requestSeqEnd,
                requestSeqDate);
    }

    /**
     * Each entry is 1 + 20 + 1 + 4 + 4 + 3 = 33 bytes if toBytes yields the 3 bytes the field
     * comment names, so one symbol gives 4 + 33 = 37 bytes.
     */
    private static byte[] buildBody(final Symbol[] requestSymbol, final byte requestSide, final int requestSeqStart, final int requestSeqEnd, final TimeOfDay requestSeqDate) {

        ByteArrayOutputStream outputStream = null;

        try {

            outputStream = new ByteArrayOutputStream();

            // II .  Symbol List 長度
            outputStream.write(BitUtil.intToBytes(requestSymbol.length));

            // Side, start, end and time come from the parameters, so entries differ only in their
            // type and code.
            for (int i = 0; i < requestSymbol.length; i++) {

                //A   1B = 商品種類
                outputStream.write(requestSymbol[i].type);

                //A.  20B = 交易商品代號
                byte[] array = new byte[20];
                // getBytes uses the platform default charset; a code longer than 20 bytes is cut,
                // and a 4-byte code fills bytes 0-3 with 16 zero bytes after it.
                byte[] code = requestSymbol[i].text.getBytes();
                System.arraycopy(code, 0, array, 0, Math.min(code.length, 20));

                outputStream.write(array);

                //S   1B = Side
                outputStream.write(requestSide);

                //C   4B = 起始序號
                outputStream.write(BitUtil.intToBytes(requestSeqStart));

                //O   4B = 結束序號
                outputStream.write(BitUtil.intToBytes(requestSeqEnd));

                //aC  3B = 時間
                outputStream.write(requestSeqDate.toBytes());

            }
        }
        catch (Exception ignore) {
        }
        finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                }
                catch (Exception ignore) {
                }
            }
        }

        // close has no effect on a ByteArrayOutputStream, so toByteArray still works; after a
        // swallowed exception it holds only what was written, e.g. just the count when the first
        // symbol is null.
        return outputStream.toByteArray();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Parser
    ///////////////////////////////////////////////////////////////////////////
    public static HoldingList parse(final byte[] origin) {

        // Built before the try, so a null origin, which makes the stream constructor throw, still
        // yields an empty list.
        final HoldingList result = new HoldingList();

        ByteArrayInputStream inputStream = null;

        try {

            inputStream = new ByteArrayInputStream(origin);

            byte[] array;

            //II .  Holding List 長度
            array = new byte[4];
            // ByteArrayInputStream.read copies only the bytes that remain; on a short buffer the
            // rest of the array stays zero instead of failing.
            inputStream.read(array);
            final int listCount = ByteDecoder.readInt(array);

            // Stops once no bytes remain, so a zero or negative count yields nothing and an
            // oversized count ends early. A record started near the end is still added, its unread
            // fields decoded from zeros or, for single bytes, -1.
            for (int l = 0; l < listCount && inputStream.available() > 0; l++) {

                // The fixed part of each holding is 84 bytes: 21 for kind and symbol, 12 for
                // quantities, 2 market, 4 average price, 32 for the four longs, 4 account, 1 side
                // and two 4-byte counts.
                final Holding holding = new Holding();

                //B1  1B = 商品種類
                holding.kind = (byte) inputStream.read();

                //A1  20B = 商品代號
                array = new byte[20];
                inputStream.read(array);
                holding.symbol = ByteDecoder.readString(array, 20);

                //Q1  4B = 庫存數量
                array = new byte[4];
                inputStream.read(array);
                holding.quantity = ByteDecoder.readInt(array);

                //Q2  4B = 可用數量
                array = new byte[4];
                inputStream.read(array);
                holding.availableQty = ByteDecoder.readInt(array);

                //Q3  4B = 凍結數量
                array = new byte[4];
                inputStream.read(array);
                holding.frozenQty = ByteDecoder.readInt(array);

                //M1  2B = 市場代號
                array = new byte[2];
                inputStream.read(array);
                holding.market = ByteDecoder.readShort(array);

                //P1  4B = 平均成本
                array = new byte[4];
                inputStream.read(array);
                holding.avgPrice = ByteDecoder.readInt(array);

                //P2  8B = 投資成本
                array = new byte[8];
                inputStream.read(array);
                holding.costBasis = ByteDecoder.readLong(array);

                //P3  8B = 已實現損益
                array = new byte[8];
                inputStream.read(array);
                holding.profitLoss = ByteDecoder.readLong(array);

                //P4  8B = 參考價
                array = new byte[8];
                inputStream.read(array);
                holding.lastPrice = ByteDecoder.readLong(array);

                //P5  8B = 開始值
                array = new byte[8];
                inputStream.read(array);
                holding.openValue = ByteDecoder.readLong(array);

                //N1  4B = 交易帳號
                array = new byte[4];
                inputStream.read(array);
                holding.accountNo = ByteDecoder.readInt(array);

                //S1  1B = 庫存別
                holding.side = (byte) inputStream.read();

                //N-D 4B
                array = new byte[4];
                inputStream.read(array);
                holding.lotCount = ByteDecoder.readInt(array);

                // 紀錄資訊筆數
                array = new byte[4];
                inputStream.read(array);
                // This second count bounds the lot loop; each lot is 25 bytes, so a holding with 2
                // lots spans 84 + 2 × 25 = 134 bytes.
                final int lotCount = ByteDecoder.readInt(array);

                // When data runs out mid-lot, that lot is still added and both loops end, because
                // the outer check then also sees 0 available.
                for (int i = 0; i < lotCount && inputStream.available() > 0; i++) {

                    final HoldingLot lot = new HoldingLot();

                    array = new byte[4];
                    inputStream.read(array);
                    lot.lotId = ByteDecoder.readInt(array);

                    array = new byte[3];
                    inputStream.read(array);
                    lot.costValue = new TimeOfDay(array, 0);

                    array = new byte[4];
                    inputStream.read(array);
                    lot.quantity = ByteDecoder.readInt(array);

                    array = new byte[8];
                    inputStream.read(array);
                    lot.marketValue = ByteDecoder.readLong(array);

                    lot.side = (byte) inputStream.read();

                    array = new byte[4];
                    inputStream.read(array);
                    lot.lotDate = ByteDecoder.readInt(array);

                    //I   1B
                    lot.isClosed = (byte) inputStream.read();

                    holding.lots.add(lot);
                }

                // Added only after all its lots are read, so an exception inside any lot drops the
                // whole holding and ends parsing.
                result.holdings.add(holding);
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
