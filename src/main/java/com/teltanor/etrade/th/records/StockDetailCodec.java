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
 * Codec for detailed stock records; the request shares the 4-byte count plus 21-byte entry layout
 * used by StockInfoCodec.
 */
public final class StockDetailCodec extends KmmRequest {

    public StockDetailCodec(Activity host, int id) {
        super(host, id);
    }

    // --- Output Data ---
    public static final class StockDetail {
        public byte kind;
        public String codeText;
        public String nameText;
        public int seqNo;
        public int groupNo;
        public int sessionNo;
        public int boardNo;
        public long timeStamp;

        public String fullText;
        public short shortCode;
        public int lotSize;
        public byte flagC;
        public byte flagD;
        public String remarkA;
        public String remarkB;
        public TimeOfDay detailDesc;
        public int ratioA;
        public int ratioB;
        public int ratioC;
        public int ratioD;
        public int ratioE;
        public int ratioF;
        public int ratioG;
        public long serialA;
        public long serialB;
        public int pointA;
        public int pointB;
        public byte flagA;
        public long openTime;
        public long closeTime;
        public long highTime;
        public long lowTime;
        public byte flagB;

        public int volA;
        public int volB;
        public int volC;
        public int volD;
        public int volE;
        public int volF;
        public int volG;
        public int volH;
        public int volI;
        public int volJ;
        public int volK;
        public int volL;
        public int volM;
        public int volN;
        public short levelCode;
        public int qtyA;
        public int qtyB;
        public int qtyC;
        public char markChar;
        public int qtyD;
        public long totalVolume;
        public int countA;
        public int countB;
        public int countC;
        public int countD;
    }

    public static final class StockDetailList {
        public List<StockDetail> items = new ArrayList<StockDetail>();
    }

    @Override
    public final int getMode() {
        return 1;
    }

    @Override
    public final int getFunctionCode() {
        return 0x50300003;
    }

    // --- Parser ---
    public static StockDetailList parse(byte[] data) {
        StockDetailList result = new StockDetailList();
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        try {
            byte[] buf4 = new byte[4];
            stream.read(buf4);
            int count = ByteDecoder.readInt(buf4);
            for (int i = 0; i < count && stream.available() > 0; i++) {
                StockDetail item = new StockDetail();
                item.kind = (byte) stream.read();
                byte[] buf20 = new byte[20];
                stream.read(buf20);
                item.codeText = ByteDecoder.readString(buf20, 20);
                byte[] buf40 = new byte[40];
                stream.read(buf40);
                // The same 40 bytes are decoded twice: once as a fixed string that starts
                // nameText, and once as fullText.
                item.nameText = ByteDecoder.readFixedString(buf40);
                item.fullText = ByteDecoder.readString(buf40, 40);
                byte[] buf4a = new byte[4];
                stream.read(buf4a);
                item.seqNo = ByteDecoder.readInt(buf4a);
                byte[] buf4b = new byte[4];
                stream.read(buf4b);
                item.groupNo = ByteDecoder.readInt(buf4b);
                byte[] buf4c = new byte[4];
                stream.read(buf4c);
                item.sessionNo = ByteDecoder.readInt(buf4c);
                byte[] buf4d = new byte[4];
                stream.read(buf4d);
                item.boardNo = ByteDecoder.readInt(buf4d);
                byte[] buf8 = new byte[8];
                stream.read(buf8);
                item.timeStamp = ByteDecoder.readLong(buf8);
                byte[] buf40a = new byte[40];
                stream.read(buf40a);
                // nameText joins the first 40-byte block with this second one, read 24 bytes
                // later, and then the result is trimmed. For example, "ABC  " and "DEF" give "ABC
                // DEF", with only the outer whitespace removed.
                item.nameText += ByteDecoder.readFixedString(buf40a);
                item.nameText = item.nameText.trim();
                byte[] buf2 = new byte[2];
                stream.read(buf2);
                item.shortCode = ByteDecoder.readShort(buf2);
                byte[] buf4e = new byte[4];
                stream.read(buf4e);
                item.lotSize = ByteDecoder.readInt(buf4e);
                item.flagC = (byte) stream.read();
                item.flagD = (byte) stream.read();
                byte[] buf2a = new byte[2];
                stream.read(buf2a);
                item.remarkA = ByteDecoder.readString(buf2a, 2);
                byte[] buf40b = new byte[40];
                stream.read(buf40b);
                item.remarkB = ByteDecoder.readString(buf40b, 40);
                byte[] buf3 = new byte[3];
                stream.read(buf3);
                // Three bytes starting at offset 0 are decoded as a TimeOfDay.
                item.detailDesc = new TimeOfDay(buf3, 0);
                byte[] buf4f = new byte[4];
                stream.read(buf4f);
                item.ratioA = ByteDecoder.readInt(buf4f);
                byte[] buf4g = new byte[4];
                stream.read(buf4g);
                item.ratioB = ByteDecoder.readInt(buf4g);
                byte[] buf4h = new byte[4];
                stream.read(buf4h);
                item.ratioC = ByteDecoder.readInt(buf4h);
                byte[] buf4i = new byte[4];
                stream.read(buf4i);
                item.ratioD = ByteDecoder.readInt(buf4i);
                byte[] buf4j = new byte[4];
                stream.read(buf4j);
                item.ratioE = ByteDecoder.readInt(buf4j);
                byte[] buf4k = new byte[4];
                stream.read(buf4k);
                item.ratioF = ByteDecoder.readInt(buf4k);
                byte[] buf4l = new byte[4];
                stream.read(buf4l);
                item.ratioG = ByteDecoder.readInt(buf4l);
                byte[] buf8a = new byte[8];
                stream.read(buf8a);
                item.serialA = ByteDecoder.readLong(buf8a);
                byte[] buf8b = new byte[8];
                stream.read(buf8b);
                item.serialB = ByteDecoder.readLong(buf8b);
                byte[] buf4m = new byte[4];
                stream.read(buf4m);
                item.pointA = ByteDecoder.readInt(buf4m);
                byte[] buf4n = new byte[4];
                stream.read(buf4n);
                item.pointB = ByteDecoder.readInt(buf4n);
                byte[] buf8c = new byte[8];
                stream.read(buf8c);
                item.openTime = ByteDecoder.readLong(buf8c);
                // This single byte sits between the first 8-byte field and the next three; it must
                // be read here to keep the offsets aligned.
                item.flagA = (byte) stream.read();
                byte[] buf8d = new byte[8];
                stream.read(buf8d);
                item.closeTime = ByteDecoder.readLong(buf8d);
                byte[] buf8e = new byte[8];
                stream.read(buf8e);
                item.highTime = ByteDecoder.readLong(buf8e);
                byte[] buf8f = new byte[8];
                stream.read(buf8f);
                item.lowTime = ByteDecoder.readLong(buf8f);
                item.flagB = (byte) stream.read();
                byte[] buf4o = new byte[4];
                stream.read(buf4o);
                item.volA = ByteDecoder.readInt(buf4o);
                byte[] buf4p = new byte[4];
                stream.read(buf4p);
                item.volB = ByteDecoder.readInt(buf4p);
                byte[] buf4q = new byte[4];
                stream.read(buf4q);
                item.volC = ByteDecoder.readInt(buf4q);
                byte[] buf4r = new byte[4];
                stream.read(buf4r);
                item.volD = ByteDecoder.readInt(buf4r);
                byte[] buf4s = new byte[4];
                stream.read(buf4s);
                item.volE = ByteDecoder.readInt(buf4s);
                byte[] buf4t = new byte[4];
                stream.read(buf4t);
                item.volF = ByteDecoder.readInt(buf4t);
                byte[] buf4u = new byte[4];
                stream.read(buf4u);
                item.volG = ByteDecoder.readInt(buf4u);
                byte[] buf4v = new byte[4];
                stream.read(buf4v);
                item.volH = ByteDecoder.readInt(buf4v);
                byte[] buf4w = new byte[4];
                stream.read(buf4w);
                item.volI = ByteDecoder.readInt(buf4w);
                byte[] buf4x = new byte[4];
                stream.read(buf4x);
                item.volJ = ByteDecoder.readInt(buf4x);
                byte[] buf4y = new byte[4];
                stream.read(buf4y);
                item.volK = ByteDecoder.readInt(buf4y);
                byte[] buf4z = new byte[4];
                stream.read(buf4z);
                item.volL = ByteDecoder.readInt(buf4z);
                byte[] buf4A = new byte[4];
                stream.read(buf4A);
                item.volM = ByteDecoder.readInt(buf4A);
                byte[] buf4B = new byte[4];
                stream.read(buf4B);
                item.volN = ByteDecoder.readInt(buf4B);
                byte[] buf2b = new byte[2];
                stream.read(buf2b);
                item.levelCode = ByteDecoder.readShort(buf2b);
                byte[] buf4C = new byte[4];
                stream.read(buf4C);
                item.qtyA = ByteDecoder.readInt(buf4C);
                byte[] buf4D = new byte[4];
                stream.read(buf4D);
                item.qtyB = ByteDecoder.readInt(buf4D);
                byte[] buf4E = new byte[4];
                stream.read(buf4E);
                item.qtyC = ByteDecoder.readInt(buf4E);
                // A one-byte char; at end of stream it becomes 0xFFFF.
                item.markChar = (char) stream.read();
                byte[] buf4F = new byte[4];
                stream.read(buf4F);
                item.qtyD = ByteDecoder.readInt(buf4F);
                byte[] buf8g = new byte[8];
                stream.read(buf8g);
                item.totalVolume = ByteDecoder.readLong(buf8g);
                byte[] buf4G = new byte[4];
                stream.read(buf4G);
                item.countA = ByteDecoder.readInt(buf4G);
                byte[] buf4H = new byte[4];
                stream.read(buf4H);
                item.countB = ByteDecoder.readInt(buf4H);
                byte[] buf4I = new byte[4];
                stream.read(buf4I);
                item.countC = ByteDecoder.readInt(buf4I);
                byte[] buf4J = new byte[4];
                stream.read(buf4J);
                item.countD = ByteDecoder.readInt(buf4J);
                // A record cut short by the end of the data is still added, with zeros in its
                // unread fields.
                result.items.add(item);
            }
        } catch (Exception e) { } finally {
            try { stream.close(); } catch (Exception ignore) { }
        }
        return result;
    }

    // --- Serializer ---
    public static byte[] serializeSingle(Symbol symbol) {
        return serializeArray(new Symbol[] { symbol });
    }

    /**
     * Converts the list to an array; a null list throws here, outside the serializer's catch.
     */
    public static byte[] serializeList(List<Symbol> entries) {
        return serializeArray(entries.toArray(new Symbol[0]));
    }

    /**
     * Layout: a 4-byte count, then per entry a type byte and 20 zero-padded text bytes. For 2
     * entries that is 4 + 2*21 = 46 bytes. Failures are swallowed and return only the bytes
     * already written.
     */
    private static byte[] serializeArray(Symbol[] entries) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            stream.write(BitUtil.intToBytes(entries.length));

            for (int i = 0; i < entries.length; i++) {
                stream.write(entries[i].type);

                byte[] buf20 = new byte[20];
                // Default-charset bytes, cut at 20; a null text throws and is caught, which
                // truncates the output.
                byte[] raw = entries[i].text.getBytes();
                System.arraycopy(raw, 0, buf20, 0, Math.min(raw.length, 20));
                stream.write(buf20);

            }
        } catch (Exception e) { } finally {
            try { stream.close(); } catch (Exception ignore) { }
        }
        return stream.toByteArray();
    }
}
