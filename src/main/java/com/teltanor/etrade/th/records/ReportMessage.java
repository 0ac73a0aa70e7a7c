package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Report request message.
 *
 * <h3>Request body</h3>
 * <p>An entry count followed by one type byte per entry (padded to {@code 1 + 21} bytes each).
 * The {@link #encode(byte[])} method uses a fixed payload of 3 entries
 * regardless of how many types the caller supplies.</p>
 *
 * <h3>Response body — {@link Record}</h3>
 * <pre>
 * Offset  Bytes  Field
 * ------  -----  -----------------------------------
 *  0–21     22   name (String 22)
 * 22         1   symbolType
 * 23–42     20   symbolCode (String 20)
 * 43         1   hour
 * 44         1   minute
 * 45         1   second
 * 46         1   side
 * 47–50      4   reference (Int)
 * 51–58      8   volume (Long)
 * 59–62      4   price (Int)
 * 63–64      2   decimals (Short)
 * 65         1   limitFlag
 * 66         1   category
 * </pre>
 * <p><b>Total response size:</b> 67 bytes.</p>
 */
public class ReportMessage extends KmmRequest {

    /**
     * Only the timeout is passed on; the request body is built separately through the static
     * encode method.
     */
    public ReportMessage(Activity activity, int timeoutSeconds) {
        super(activity, timeoutSeconds);
    }

    /** Request function code: {@code 0xA000000A}. */
    @Override
    public int getFunctionCode() {
        // Sums to -1610612726, which is 0xA000000A: 0xA0000000 (-1610612736) plus 10.
        return -1610612750 + 24;
    }

    /** Response mode: binary. */
    @Override
    public final int getMode() {
        // The value 3 selects the binary response mode, so the reply is parsed by decode rather
        // than as text.
        return 3;
    }

    /**
     * Encodes report types into a binary request body.
     *
     * @param typeIds array of type identifier bytes; the first three are used
     * @return encoded request byte array
     */
    public static byte[] encode(byte[] typeIds) {
        // Each entry is 22 bytes: the type byte at index 0, then 21 bytes left as zero.
        int entryWidth = 1 + 21;
        // The count is always 3 whatever the array length, so typeIds must hold at least three
        // bytes. Extra ids are not sent.
        int entryCount = 3;

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            // The count goes first, as the four bytes BitUtil produces. With three entries the
            // body is 4 + 3 × 22 = 70 bytes.
            buffer.write(BitUtil.intToBytes(entryCount));

            for (int i = 0; i < entryCount; i++) {
                byte[] entry = new byte[entryWidth];
                // Only the first byte of each entry is set. The remaining 21 bytes stay zero from
                // array creation.
                entry[0] = typeIds[i];
                buffer.write(entry);
            }
        } catch (Exception e) {
            // ignore
        } finally {
            try {
                buffer.close();
            } catch (Exception e) {
                // ignore
            }
        }
        // toByteArray still works after close on a ByteArrayOutputStream, so the bytes written
        // before close are returned.
        return buffer.toByteArray();
    }

    /**
     * Decodes a binary response into a {@link Record}.
     *
     * @param raw raw response bytes
     * @return decoded report record
     */
    public static Record decode(byte[] raw) {
        Record result = new Record();
        // Fields are read strictly in order. Adding or moving a read shifts every later field's
        // offset.
        ByteArrayInputStream stream = new ByteArrayInputStream(raw);
        try {
            byte[] buf;
            int n;

            buf = new byte[22];
            // A short read leaves the rest of buf zero, so missing trailing bytes decode as zeros
            // rather than failing.
            n = stream.read(buf);
            result.name = ByteDecoder.readString(buf, 22);

            // At end of stream read() returns -1, which the cast turns into the byte value -1.
            n = stream.read();
            result.symbolType = (byte) n;

            buf = new byte[20];
            n = stream.read(buf);
            result.symbolCode = ByteDecoder.readString(buf, 20);

            n = stream.read();
            result.hour = (byte) n;

            n = stream.read();
            result.minute = (byte) n;

            n = stream.read();
            result.second = (byte) n;

            n = stream.read();
            result.side = (byte) n;

            // Offsets 47–50. The 4-byte int follows the time and side bytes starting at 43.
            buf = new byte[4];
            n = stream.read(buf);
            result.reference = ByteDecoder.readInt(buf);

            // Offsets 51–58. The 8-byte value sits directly after reference, with no padding.
            buf = new byte[8];
            n = stream.read(buf);
            result.volume = ByteDecoder.readLong(buf);

            buf = new byte[4];
            n = stream.read(buf);
            result.price = ByteDecoder.readInt(buf);

            buf = new byte[2];
            n = stream.read(buf);
            result.decimals = ByteDecoder.readShort(buf);

            n = stream.read();
            result.limitFlag = (byte) n;

            n = stream.read();
            result.category = (byte) n;
        } catch (Exception e) {
            // ignore
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
                // ignore
            }
        }
        // If a read throws, the fields set so far are kept and the rest stay at their defaults
        // (null or 0).
        return result;
    }

    /** Decoded report record. */
    public static final class Record {
        public String name;         // String 22
        public byte symbolType;     // 1 byte
        public String symbolCode;   // String 20
        public byte hour;           // 1 byte
        public byte minute;         // 1 byte
        public byte second;         // 1 byte
        public byte side;           // 1 byte
        public int reference;       // 4 bytes
        public long volume;         // 8 bytes
        public int price;           // 4 bytes
        public short decimals;      // 2 bytes
        public byte limitFlag;      // 1 byte
        public byte category;       // 1 byte
    }
}
