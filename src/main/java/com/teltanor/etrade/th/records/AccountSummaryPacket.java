/*
 * Encodes a date-range query for one account and decodes the reply into a Header that holds a list
 * of fixed-width Entry records. build writes the account type, the account text padded or cut to
 * 20 bytes, two fixed fields and the two dates. parse walks the reply strictly in field order
 * through one ByteArrayInputStream, so changing the size of any field shifts every field after it.
 * Both methods swallow exceptions and return whatever they produced up to that point.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;
import com.teltanor.core.time.CalendarDate;
import com.teltanor.etrade.th.model.Symbol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class AccountSummaryPacket extends KmmRequest {
    public AccountSummaryPacket(Activity activity, int timeout) {
        super(activity, timeout);
    }

    @Override
    public final int getFunctionCode() {
        return 0x50300023;
    }

    @Override
    public final int getMode() {
        // Every packet class here returns mode 1; only the function code differs between them.
        return 1;
    }

    /**
     * Reply header, 31 bytes on the wire: 1 kind, 20 name, 2 flags, 4 count, then a 4-byte entry
     * count that parse uses but does not store.
     */
    public static final class Header {
        public byte   kind;
        public String name;
        public short  flags;
        public int    count;
        public List<Entry> entries = new ArrayList<>();
    }

    /**
     * One 48-byte record: 4 date, 4 order number, 4 side, 4 price, 4 quantity, 8 amount, 4 status,
     * 8 fee and 8 net amount. next points to the following record in reply order and stays null on
     * the last one.
     */
    public static final class Entry {
        public CalendarDate date;
        public int orderNo;
        public int side;
        public int price;
        public int qty;
        public long amount;
        public int status;
        public long fee;
        public long netAmount;
        public Entry next;
    }

    public static Header parse(byte[] data) {
        Header result = new Header();
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        byte[] buffer;
        try {
            result.kind = (byte) bais.read();
            // 帳號
            buffer = new byte[20];
            bais.read(buffer);
            result.name = ByteDecoder.readString(buffer, 20);
            // 欄位註釋
            buffer = new byte[2];
            bais.read(buffer);
            result.flags = ByteDecoder.readShort(buffer);
            // 筆數
            buffer = new byte[4];
            bais.read(buffer);
            // count is only stored for callers; the loop below is driven by the next 4-byte value,
            // not by this one.
            result.count = ByteDecoder.readInt(buffer);
            // 資料筆數
            buffer = new byte[4];
            bais.read(buffer);
            final int entryCount = ByteDecoder.readInt(buffer);
            for (int i = 0; i < entryCount; i++) {
                // The loop stops only when no bytes at all remain. A truncated last record is
                // still built, because ByteArrayInputStream.read fills only the bytes it has and
                // leaves the rest of the fresh buffer zero.
                if (bais.available() <= 0) {
                    break;
                }
                Entry entry = new Entry();
                // 交易日
                buffer = new byte[4];
                bais.read(buffer);
                entry.date = new CalendarDate(buffer);
                // 委託編號
                buffer = new byte[4];
                bais.read(buffer);
                entry.orderNo = ByteDecoder.readInt(buffer);
                // SIDE
                buffer = new byte[4];
                bais.read(buffer);
                entry.side = ByteDecoder.readInt(buffer);
                // 成交價
                buffer = new byte[4];
                bais.read(buffer);
                entry.price = ByteDecoder.readInt(buffer);
                // 成交量
                buffer = new byte[4];
                bais.read(buffer);
                entry.qty = ByteDecoder.readInt(buffer);
                // 成交金額
                buffer = new byte[8];
                bais.read(buffer);
                entry.amount = ByteDecoder.readLong(buffer);
                // 狀態
                buffer = new byte[4];
                bais.read(buffer);
                entry.status = ByteDecoder.readInt(buffer);
                // 金額
                buffer = new byte[8];
                bais.read(buffer);
                entry.fee = ByteDecoder.readLong(buffer);
                // 淨值
                buffer = new byte[8];
                bais.read(buffer);
                entry.netAmount = ByteDecoder.readLong(buffer);
                result.entries.add(entry);
                // 串接前一筆
                if (i>0) {
                    result.entries.get(i-1).next = entry;
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                bais.close();
            } catch (Exception e) {}
        }
        return result;
    }

    public static byte[] build(
            Symbol account, CalendarDate dateFrom, CalendarDate dateTo) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // 帳號類別
            baos.write(account.type);
            // 帳號
            byte[] accountName = new byte[20];
            // getBytes uses the platform default charset; the copy then truncates or zero-pads to
            // exactly 20 bytes, so the text "A12" becomes 3 bytes followed by 17 zero bytes.
            byte[] text = account.text.getBytes();
            System.arraycopy(text, 0, accountName, 0,
                    Math.min(text.length, 20));
            baos.write(accountName);
            // A fixed byte 1 and the bytes BitUtil gives for 0 sit between the account and the
            // dates, and they are the same on every call.
            baos.write(1);
            baos.write(BitUtil.intToBytes(0));
            // 起始日
            baos.write(dateFrom.toBytes());
            // 結束日
            baos.write(dateTo.toBytes());
        } catch (Exception e) {
        } finally {
            try {
                baos.close();
            } catch (Exception e) {}
        }
        // toByteArray still works after close, so a failure part-way returns only the bytes
        // written before it.
        return baos.toByteArray();
    }
}
