package com.teltanor.stub;

import com.teltanor.transport.util.ByteUtils;
import com.teltanor.transport.util.Codec;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Arrays;

/**
 * Stand-in for the broker's trading server: writes reply fields in the byte layouts the app's
 * codecs (records/*) read, and reads request fields as the app's request builders write them.
 * L4 = big-endian int, B1 = one byte, C<n> = n bytes of text, zero-padded (the app trims).
 * Prices are ints scaled by 10^decimals, as the app's PriceFormatter reads them.
 */
public final class Wire {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /** L4. */
    public Wire int4(int value) {
        out.writeBytes(Codec.encodeInt(value));
        return this;
    }

    /** Two-byte big-endian short. */
    public Wire int2(int value) {
        out.write(value >> 8);
        out.write(value);
        return this;
    }

    /** Eight-byte big-endian long. */
    public Wire int8(long value) {
        return int4((int) (value >>> 32)).int4((int) value);
    }

    /** Date-time (7): year (2), month, day, hour, minute, second. */
    public Wire dateTime(LocalDateTime time) {
        return int2(time.getYear()).byte1(time.getMonthValue()).byte1(time.getDayOfMonth())
                .byte1(time.getHour()).byte1(time.getMinute()).byte1(time.getSecond());
    }

    /** Date (4): year (2), month, day. */
    public Wire date(LocalDate date) {
        return int2(date.getYear()).byte1(date.getMonthValue()).byte1(date.getDayOfMonth());
    }

    /** Time of day (3): hour, minute, second. */
    public Wire time(LocalTime time) {
        return byte1(time.getHour()).byte1(time.getMinute()).byte1(time.getSecond());
    }

    /** B1 or C1. */
    public Wire byte1(int value) {
        out.write(value);
        return this;
    }

    /** C<width>: the text cut or zero-padded to width bytes. */
    public Wire text(String value, int width) {
        out.writeBytes(Arrays.copyOf(value.getBytes(StandardCharsets.UTF_8), width));
        return this;
    }

    /** Text of width bytes in UTF-16LE, zero-padded. */
    public Wire utf16(String value, int width) {
        out.writeBytes(Arrays.copyOf(value.getBytes(StandardCharsets.UTF_16LE), width));
        return this;
    }

    /** L4 length, then the text in UTF-8 (UTF-16LE when wide). */
    public Wire lengthText(String value, boolean wide) {
        byte[] bytes = value.getBytes(wide ? StandardCharsets.UTF_16LE : StandardCharsets.UTF_8);
        return int4(bytes.length).bytes(bytes);
    }

    public Wire bytes(byte[] value) {
        out.writeBytes(value);
        return this;
    }

    public byte[] toBytes() {
        return out.toByteArray();
    }

    /** Reads request fields in order. */
    public static final class Reader {
        private final byte[] data;
        private int offset;

        public Reader(byte[] data) {
            this.data = data;
        }

        public int int4() {
            offset += 4;
            return ByteUtils.readInt(data, offset - 4);
        }

        public int int2() {
            offset += 2;
            return (short) ((data[offset - 2] & 0xff) << 8 | data[offset - 1] & 0xff);
        }

        public long int8() {
            return (long) int4() << 32 | int4() & 0xffffffffL;
        }

        public int byte1() {
            return data[offset++] & 0xff;
        }

        /** C<width>, trimmed of padding. */
        public String text(int width) {
            return new String(bytes(width), StandardCharsets.UTF_8).replace("\0", "").trim();
        }

        public byte[] bytes(int width) {
            offset += width;
            return Arrays.copyOfRange(data, offset - width, offset);
        }

        public int remaining() {
            return data.length - offset;
        }
    }
}
