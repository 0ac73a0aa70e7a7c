package com.teltanor.stub;

import com.teltanor.transport.util.ByteUtils;
import com.teltanor.transport.util.Codec;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for the broker's trading server: writes reply fields in the byte layouts the app's
 * codecs (records/*) read, and reads request fields as the app's request builders write them.
 * L4 = big-endian int, B1 = one byte, C<n> = n bytes of text, zero-padded (the app trims).
 */
public final class Wire {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /** L4. */
    public Wire int4(int value) {
        out.writeBytes(Codec.encodeInt(value));
        return this;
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
