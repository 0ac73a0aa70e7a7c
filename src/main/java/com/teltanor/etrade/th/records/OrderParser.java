/*
 * Builds the request body for an order query and decodes the reply into a list of OrderRecord
 * entries. build writes a count of 1, then the type and 20-byte code of only the first element of
 * the given array, ignoring any later ones. parse reads a 4-byte order count, then one 172-byte
 * fixed record per order, field by field in declaration order. Both methods swallow any exception
 * and return the bytes or records produced up to that point.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.time.CalendarDate;
import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;
import com.teltanor.etrade.th.model.Symbol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 1345388557 【委託單】
 */
public final class OrderParser extends KmmRequest {

    public OrderParser(final Activity activity, final int seq) {
        super(activity, seq);
    }

    @Override
    public final int getMode() {
        return 1;
    }

    @Override
    public final int getFunctionCode() {
        return 1345388557;
    }


    //
    // 解析回傳的訂單查詢 byte 結構
    //
    public static final class OrderList {

        /**
         * Created eagerly, so parse returns a non-null list, empty when the reply is null or its
         * count is zero or negative.
         */
        public OrderList() {
            this.orders = new ArrayList<OrderRecord>();
        }

        public List<OrderRecord> orders;
    }

    //
    // Order Record
    //
    public static final class OrderRecord {

        public byte side;               //S1  1B = 買賣別
        public String orderNo;          //N1 20B = 委託書號
        public char market;             //M1  1B = 市場別
        public byte orderType;          //P1  1B = 委託價格別
        public byte timeInForce;        //T1  1B = 委託有效別
        public int price;               //P2  4B = 委託價格
        public int quantity;            //Q1  4B = 原始委託股數
        public int filledQty;           //Q2  4B = 成交股數
        public int cancelledQty;        //Q3  4B = 刪除量
        public short status;            //S2  2B = 委託狀態
        public int seq;                 //C   4B = 委託單流水號
        public int date;                //D   4B = 委託日期
        public int time;                //T2  4B = 委託時間
        public long amount;             //P3  8B = 累計成交價金
        public long fee;                //P4  8B = 手續費
        public long tax;                //P5  8B = 交易稅
        public long netAmount;          //P6  8B = 淨付款
        public int accountNo;           //N2  4B = 交易帳號
        public byte isMargin;           //M2  1B
        public int branchNo;            //B   4B = 分公司
        public int channel;             //R   4B = 通路別
        public long marginAmount;       //R2  8B
        public int dealNo;              //D1  4B = 成交筆數
        public int batchNo;             //R3  4B
        public long bidPrice;           //P7  8B
        public long askPrice;           //P8  8B
        public int lotSize;             //S3  4B
        /**
         * Built from the raw 4 bytes through the CalendarDate constructor, not ByteDecoder, unlike
         * the int fields around it.
         */
        public CalendarDate rate;       //C1  4B
        public int refNo;               //R1  4B
        public int prevQty;             //Q4  4B
        public int prevAmount;          //P9  4B
        public int limitPrice;          //PA  4B
        public int stopPrice;           //PH  4B
        public int highPrice;           //PC  4B
        public int lowPrice;            //PD  4B
        public int avgPrice;            //PE  4B
        public byte isCancelable;       //Y   1B
    }


    ///////////////////////////////////////////////////////////////////////////
    // Builder
    ///////////////////////////////////////////////////////////////////////////
    public static byte[] build(final Symbol[] requestSymbol) {

        // 1. 序列化
        ByteArrayOutputStream outputStream = null;

        // A usable first symbol gives 4 + 1 + 20 = 25 bytes. An empty array or null first element
        // leaves only the 4-byte count, and null text leaves the count plus the type byte.
        try {

            outputStream = new ByteArrayOutputStream();

            // II .  Symbol List 長度 (只送出第一筆)
            outputStream.write(BitUtil.intToBytes(1));

            // Runs exactly once; the body reads element 0 directly.
            for (int i = 0; i <= 0; i++) {

                //A   1B = 商品種類
                outputStream.write(requestSymbol[0].type);

                //A.  20B = 交易商品代號
                byte[] array = new byte[20];
                // getBytes uses the platform default charset; the code is cut to 20 bytes or
                // padded with zero bytes up to 20.
                byte[] code = requestSymbol[0].text.getBytes();
                System.arraycopy(code, 0, array, 0, Math.min(code.length, 20));

                outputStream.write(array);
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

        // close has no effect on a ByteArrayOutputStream, so the buffer is still readable here.
        return outputStream.toByteArray();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Parser
    ///////////////////////////////////////////////////////////////////////////
    public static OrderList parse(final byte[] origin) {

        // Created before the try, so a null origin, which makes the stream constructor throw,
        // still returns an empty list.
        final OrderList result = new OrderList();

        ByteArrayInputStream inputStream = null;

        try {

            inputStream = new ByteArrayInputStream(origin);

            byte[] array;

            //II .  Order List 長度
            array = new byte[4];
            inputStream.read(array);
            // A zero or negative count skips the loop and returns no orders.
            final int listCount = ByteDecoder.readInt(array);

            // With a count of 3 but 200 bytes after it, the first record takes 172 bytes. The
            // second starts with 28 left and is still added, later multi-byte fields decoded from
            // zeros and single bytes as -1. The loop then stops on 0 available.
            for (int l = 0; l < listCount && inputStream.available() > 0; l++) {

                final OrderRecord result2 = new OrderRecord();

                // Offsets within a record: orderNo at 1, price at 24, status at 40, amount at 54,
                // accountNo at 86, rate at 135 and isCancelable at 171.
                result2.side = (byte) inputStream.read();

                array = new byte[20];
                inputStream.read(array);
                result2.orderNo = ByteDecoder.readString(array, 20);

                result2.market = (char) inputStream.read();
                result2.orderType = (byte) inputStream.read();
                result2.timeInForce = (byte) inputStream.read();

                array = new byte[4];
                inputStream.read(array);
                result2.price = ByteDecoder.readInt(array);

                array = new byte[4];
                inputStream.read(array);
                result2.quantity = ByteDecoder.readInt(array);

                array = new byte[4];
                inputStream.read(array);
                result2.filledQty = ByteDecoder.readInt(array);

                array = new byte[4];
                inputStream.read(array);
                result2.cancelledQty = ByteDecoder.readInt(array);

                array = new byte[2];
                inputStream.read(array);
                // The only 2-byte field, so the following seq starts at offset 42 instead of on a
                // 4-byte step.
                result2.status = ByteDecoder.readShort(array);

                array = new byte[4];
                inputStream.read(array);
                result2.seq = ByteDecoder.readInt(array);

                array = new byte[4];
                inputStream.read(array);
                result2.date = ByteDecoder.readInt(array);

                array = new byte[4];
                inputStream.read(array);
                result2.time = ByteDecoder.readInt(array);

                array = new byte[8];
                inputStream.read(array);
                result2.amount = ByteDecoder.readLong(array);

                array = new byte[8];
                inputStream.read(array);
                result2.fee = ByteDecoder.readLong(array);

                array = new byte[8];
                inputStream.read(array);
                result2.tax = ByteDecoder.readLong(array);

                array = new byte[8];
                inputStream.read(array);
                result2.netAmount = ByteDecoder.readLong(array);

                array = new byte[4];
                inputStream.read(array);
                result2.accountNo = ByteDecoder.readInt(array);

                result2.isMargin = (byte) inputStream.read();

                array = new byte[4];
                inputStream.read(array);
                result2.branchNo = ByteDecoder.readInt(array);

                array = new byte[4];
                inputStream.read(array);
                result2.channel = ByteDecoder.readInt(array);

                array = new byte[8];
                inputStream.read(array);
                result2.marginAmount = ByteDecoder.readLong(array);

                array = new byte[4];
                inputStream.read(array);
                result2.dealNo = ByteDecoder.readInt(array);

                array = new byte[4];
                inputStream.read(array);
                result2.batchNo = ByteDecoder.readInt(array);

                array = new byte[8];
                inputStream.read(array);
                result2.bidPrice = ByteDecoder.readLong(array);

                array = new byte[8];
                inputStream.read(array);
                result2.askPrice = ByteDecoder.readLong(array);

                array = new byte[4];
                inputStream.read(array);
                result2.lotSize = ByteDecoder.readInt(array);

                array = new byte[4];
                inputStream.read(array);
                result2.rate = new CalendarDate(array);

                array = new byte[4];
                inputStream.read(array);
                result2.refNo = ByteDecoder.readInt(array);

                array = new byte[4];
                inputStream.read(array);
                result2.prevQty = ByteDecoder.readInt(array);

                array = new byte[4];
                inputStream.read(array);
                result2.prevAmount = ByteDecoder.readInt(array);

                array = new byte[4];
                inputStream.read(array);
                result2.limitPrice = ByteDecoder.readInt(array);

                array = new byte[4];
                inputStream.read(array);
                result2.stopPrice = ByteDecoder.readInt(array);

                array = new byte[4];
                inputStream.read(array);
                result2.highPrice = ByteDecoder.readInt(array);

                array = new byte[4];
                inputStream.read(array);
                result2.lowPrice = ByteDecoder.readInt(array);

                array = new byte[4];
                inputStream.read(array);
                result2.avgPrice = ByteDecoder.readInt(array);

                result2.isCancelable = (byte) inputStream.read();

                // Added only after the last byte is read; an exception mid-record drops that
                // record and ends parsing, keeping earlier ones.
                result.orders.add(result2);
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
