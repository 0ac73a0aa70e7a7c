/*
 * Serializes a symbol search query into a fixed 72-byte body and decodes the reply into Symbol
 * objects. build writes the query's type, 20-byte code, market, 2-byte name and twelve 4-byte
 * values in field order. parse reads a 4-byte count followed by 22-byte entries of type, code and
 * a one-character suffix. Both methods swallow any exception and return what was produced up to
 * that point.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;
import com.teltanor.etrade.th.model.Symbol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 1345388553
 */
public final class SymbolListParser extends KmmRequest {

    public SymbolListParser(final Activity activity, final int seq) {
        super(activity, seq);
    }

    @Override
    public final int getMode() {
        return 1;
    }

    @Override
    public final int getFunctionCode() {
        return 1345388553;
    }


    //
    // 解析回傳的商品查詢 byte 結構
    //
    public static final class SymbolListResult {

        public SymbolListResult() {
            this.symbols = new ArrayList<Symbol>();
        }

        public List<Symbol> symbols;
    }

    //
    // 查詢條件資料
    //
    public static final class SymbolQuery {

        /**
         * Defaults are sent as they stand unless overwritten: -1 for eight of the int fields and
         * -999999999 for the four fields P3 to P6.
         */
        public byte type = 0;                                   //B1   1B = 商品種類
        public String code = "";                                //A1  20B = 商品代號
        /**
         * Written with OutputStream.write(int), which keeps only the low 8 bits of the char.
         */
        public char market = '\0';                              //M_   1B = 市場別
        /**
         * Only 2 bytes go on the wire; with the platform default charset a longer name is cut,
         * possibly through a multi-byte character.
         */
        public String name = "";                                //A2   2B = 商品簡稱
        public int bidQty = -1;                                 //Q1   4B
        public int askQty = -1;                                 //Q2   4B
        public int bidPrice = -1;                               //P1   4B
        public int askPrice = -1;                               //P2   4B
        public int openPrice = -999999999;                      //P3   4B
        public int highPrice = -999999999;                      //P4   4B
        public int lowPrice = -999999999;                       //P5   4B
        public int closePrice = -999999999;                     //P6   4B
        public int prevClose = -1;                              //P7   4B
        public int refPrice = -1;                               //P8   4B
        public int upperLimit = -1;                             //P9   4B
        public int lowerLimit = -1;                             //PT   4B
    }


    ///////////////////////////////////////////////////////////////////////////
    // Builder
    ///////////////////////////////////////////////////////////////////////////
    public static byte[] build(final SymbolQuery query) {

        // 序列化
        ByteArrayOutputStream outputStream = null;

        // The body is 1 + 20 + 1 + 2 + 12 × 4 = 72 bytes. A null query, code or name throws, and
        // the swallowed exception leaves only the bytes already written.
        try {

            outputStream = new ByteArrayOutputStream();

            //B1  1B = 商品種類
            outputStream.write(query.type);

            //A1  20B = 商品代號
            byte[] array = new byte[20];
            byte[] code = query.code.getBytes();
            System.arraycopy(code, 0, array, 0, Math.min(code.length, 20));

            outputStream.write(array);

            //M_   1B = 市場別
            outputStream.write(query.market);

            //A2   2B = 商品簡稱
            array = new byte[2];
            byte[] name = query.name.getBytes();
            System.arraycopy(name, 0, array, 0, Math.min(name.length, 2));

            outputStream.write(array);

            // Twelve ints follow in field declaration order, 48 bytes starting at offset 24.
            outputStream.write(BitUtil.intToBytes(query.bidQty));
            outputStream.write(BitUtil.intToBytes(query.askQty));
            outputStream.write(BitUtil.intToBytes(query.bidPrice));
            outputStream.write(BitUtil.intToBytes(query.askPrice));
            outputStream.write(BitUtil.intToBytes(query.openPrice));
            outputStream.write(BitUtil.intToBytes(query.highPrice));
            outputStream.write(BitUtil.intToBytes(query.lowPrice));
            outputStream.write(BitUtil.intToBytes(query.closePrice));
            outputStream.write(BitUtil.intToBytes(query.prevClose));
            outputStream.write(BitUtil.intToBytes(query.refPrice));
            outputStream.write(BitUtil.intToBytes(query.upperLimit));
            outputStream.write(BitUtil.intToBytes(query.lowerLimit));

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

        // close has no effect on a ByteArrayOutputStream, so toByteArray still returns everything
        // written.
        return outputStream.toByteArray();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Parser
    ///////////////////////////////////////////////////////////////////////////
    public static SymbolListResult parse(final byte[] origin) {

        // Built before the try, so a null origin still yields an empty list.
        final SymbolListResult result = new SymbolListResult();

        ByteArrayInputStream inputStream = null;

        try {

            inputStream = new ByteArrayInputStream(origin);

            //II .  Symbol List 長度
            byte[] array = new byte[4];
            inputStream.read(array);
            final int listCount = ByteDecoder.readInt(array);

            for (int i = 0; i < listCount && inputStream.available() > 0; i++) {

                final Symbol symbol = new Symbol();

                //A   1B = 商品種類
                symbol.type = (byte) inputStream.read();

                //A.  20B = 交易商品代號
                array = new byte[20];
                inputStream.read(array);
                symbol.text = ByteDecoder.readString(array, 20);

                //S1  1B
                symbol.suffix = "" + (char) inputStream.read();

                // Added once all three fields are read; the suffix always has length 1, since even
                // end of stream yields one char.
                result.symbols.add(symbol);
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
