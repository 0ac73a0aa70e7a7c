package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Position request message.
 *
 * <h3>Response body — {@link PositionRecord}</h3>
 * <pre>
 * Offset  Bytes  Field
 * ------  -----  ---------------------------
 *  0–21     22   code (String 22)
 * 22         1   mode
 * 23         1   side
 * 24         1   kind
 * 25         1   flag
 * 26–45     20   remark (String 20)
 * 46         1   level
 * 47–50      4   qty (Int)
 * 51–58      8   amount (Long)
 * 59–62      4   count (Int)
 * 63–70      8   total (Long)
 * 71         1   state
 * 72–91     20   label (String 20)
 * 92         1   tier
 * 93–96      4   size (Int)
 * 97–104     8   value (Long)
 * 105–108    4   step (Int)
 * 109–116    8   sum (Long)
 * 117        1   stage
 * 118–137   20   note (String 20)
 * 138        1   rank
 * 139–142    4   number (Int)
 * 143–150    8   grandTotal (Long)
 * 151–154    4   index (Int)
 * 155–162    8   offset (Long)
 * 163        1   phase
 * 164–183   20   title (String 20)
 * 184        1   reserve
 * 185–188    4   slot (Int)
 * 189–196    8   balance (Long)
 * 197–200    4   margin (Int)
 * 201–208    8   equity (Long)
 * 209        1   mark
 * 210–229   20   tag (String 20)
 * 230        1   channel
 * 231–234    4   batch (Int)
 * 235–242    8   netValue (Long)
 * 243–246    4   sequence (Int)
 * 247–254    8   checksum (Long)
 * </pre>
 * <p><b>Total response size:</b> 255 bytes.</p>
 */
public final class PositionMessage extends KmmRequest {

    /**
     * The timeout is passed to the parent unchanged.
     */
    public PositionMessage(Activity activity, int timeoutSeconds) {
        super(activity, timeoutSeconds);
    }

    /** Response mode: binary. */
    @Override
    public final int getMode() {
        return 3;
    }

    /** Request function code: {@code 0xD1000003}. */
    @Override
    public final int getFunctionCode() {
        // -788529149 is 0xD1000003, three above the quote code 0xD1000000.
        return -788529149;
    }

    /**
     * Encodes a request body with an entry count of 1 and a single zeroed entry.
     *
     * @return encoded request byte array
     */
    public static byte[] encodeEmpty() {
        // One entry of 22 zero bytes, giving a fixed 26-byte body.
        int entryWidth = 1 + 21;
        int entryCount = 1;

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            buffer.write(BitUtil.intToBytes(entryCount));
            byte[] entry = new byte[entryWidth];
            // No byte of the entry is set; this method takes no input and always sends the same 26
            // bytes.
            buffer.write(entry);
        } catch (Exception e) {
            // ignore
        } finally {
            try {
                buffer.close();
            } catch (Exception e) {
                // ignore
            }
        }
        return buffer.toByteArray();
    }

    /**
     * Decodes a binary response into a {@link PositionRecord}.
     *
     * @param raw raw response bytes
     * @return decoded position record
     */
    public static PositionRecord decode(byte[] raw) {
        PositionRecord result = new PositionRecord();
        // The 255-byte record repeats a pattern of a 20-byte string, a single byte, then
        // int/long/int/long. Every read must keep this order.
        ByteArrayInputStream stream = new ByteArrayInputStream(raw);
        try {
            byte[] buf;
            int n;

            buf = new byte[22];
            n = stream.read(buf);
            result.code = ByteDecoder.readString(buf, 22);

            // Offsets 22–25 are four single bytes: mode, side, kind, flag.
            n = stream.read();
            result.mode = (byte) n;

            n = stream.read();
            result.side = (byte) n;

            n = stream.read();
            result.kind = (byte) n;

            n = stream.read();
            result.flag = (byte) n;

            buf = new byte[20];
            n = stream.read(buf);
            result.remark = ByteDecoder.readString(buf, 20);

            n = stream.read();
            result.level = (byte) n;

            // Offsets 47–70 are int, long, int, long: 4 + 8 + 4 + 8 = 24 bytes.
            buf = new byte[4];
            n = stream.read(buf);
            result.qty = ByteDecoder.readInt(buf);

            buf = new byte[8];
            n = stream.read(buf);
            result.amount = ByteDecoder.readLong(buf);

            buf = new byte[4];
            n = stream.read(buf);
            result.count = ByteDecoder.readInt(buf);

            buf = new byte[8];
            n = stream.read(buf);
            result.total = ByteDecoder.readLong(buf);

            n = stream.read();
            result.state = (byte) n;

            // Offsets 72–91. From here each group of one byte, 20-byte string, one byte and 24
            // numeric bytes is 46 bytes long.
            buf = new byte[20];
            n = stream.read(buf);
            result.label = ByteDecoder.readString(buf, 20);

            n = stream.read();
            result.tier = (byte) n;

            buf = new byte[4];
            n = stream.read(buf);
            result.size = ByteDecoder.readInt(buf);

            buf = new byte[8];
            n = stream.read(buf);
            result.value = ByteDecoder.readLong(buf);

            buf = new byte[4];
            n = stream.read(buf);
            result.step = ByteDecoder.readInt(buf);

            buf = new byte[8];
            n = stream.read(buf);
            result.sum = ByteDecoder.readLong(buf);

            n = stream.read();
            result.stage = (byte) n;

            // Offsets 118–137. This is 46 bytes after label's 72, following the repeating group
            // width.
            buf = new byte[20];
            n = stream.read(buf);
            result.note = ByteDecoder.readString(buf, 20);

            n = stream.read();
            result.rank = (byte) n;

            // The group order changes here: rank comes before number, with no string in between.
            buf = new byte[4];
            n = stream.read(buf);
            result.number = ByteDecoder.readInt(buf);

            buf = new byte[8];
            n = stream.read(buf);
            result.grandTotal = ByteDecoder.readLong(buf);

            // Offsets 151–162. index is an int and offset is a long, despite what the field names
            // suggest.
            buf = new byte[4];
            n = stream.read(buf);
            result.index = ByteDecoder.readInt(buf);

            buf = new byte[8];
            n = stream.read(buf);
            result.offset = ByteDecoder.readLong(buf);

            n = stream.read();
            result.phase = (byte) n;

            // Offsets 164–183, right after the phase byte at 163.
            buf = new byte[20];
            n = stream.read(buf);
            result.title = ByteDecoder.readString(buf, 20);

            n = stream.read();
            result.reserve = (byte) n;

            buf = new byte[4];
            n = stream.read(buf);
            result.slot = ByteDecoder.readInt(buf);

            buf = new byte[8];
            n = stream.read(buf);
            result.balance = ByteDecoder.readLong(buf);

            buf = new byte[4];
            n = stream.read(buf);
            result.margin = ByteDecoder.readInt(buf);

            buf = new byte[8];
            n = stream.read(buf);
            result.equity = ByteDecoder.readLong(buf);

            n = stream.read();
            result.mark = (byte) n;

            // Offsets 210–229, following the mark byte at 209.
            buf = new byte[20];
            n = stream.read(buf);
            result.tag = ByteDecoder.readString(buf, 20);

            n = stream.read();
            result.channel = (byte) n;

            buf = new byte[4];
            n = stream.read(buf);
            result.batch = ByteDecoder.readInt(buf);

            buf = new byte[8];
            n = stream.read(buf);
            result.netValue = ByteDecoder.readLong(buf);

            buf = new byte[4];
            n = stream.read(buf);
            result.sequence = ByteDecoder.readInt(buf);

            buf = new byte[8];
            n = stream.read(buf);
            // The final 8 bytes, 247–254, end the 255-byte record. The value is stored as read;
            // nothing here recomputes or checks it.
            result.checksum = ByteDecoder.readLong(buf);
        } catch (Exception e) {
            // ignore
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
                // ignore
            }
        }
        // On a short or failed read, fields not yet reached keep their defaults.
        return result;
    }

    /** Decoded position record. */
    public static final class PositionRecord {
        public String code;         // String 22
        public byte mode;           // 1 byte
        public byte side;           // 1 byte
        public byte kind;           // 1 byte
        public byte flag;           // 1 byte
        public String remark;       // String 20
        public byte level;          // 1 byte
        public int qty;             // 4 bytes
        public long amount;         // 8 bytes
        public int count;           // 4 bytes
        public long total;          // 8 bytes
        public byte state;          // 1 byte
        public String label;        // String 20
        public byte tier;           // 1 byte
        public int size;            // 4 bytes
        public long value;          // 8 bytes
        public int step;            // 4 bytes
        public long sum;            // 8 bytes
        public byte stage;          // 1 byte
        public String note;         // String 20
        public byte rank;           // 1 byte
        public int number;          // 4 bytes
        public long grandTotal;     // 8 bytes
        public int index;           // 4 bytes
        public long offset;         // 8 bytes
        public byte phase;          // 1 byte
        public String title;        // String 20
        public byte reserve;        // 1 byte
        public int slot;            // 4 bytes
        public long balance;        // 8 bytes
        public int margin;          // 4 bytes
        public long equity;         // 8 bytes
        public byte mark;           // 1 byte
        public String tag;          // String 20
        public byte channel;        // 1 byte
        public int batch;           // 4 bytes
        public long netValue;       // 8 bytes
        public int sequence;        // 4 bytes
        public long checksum;       // 8 bytes
    }
}
