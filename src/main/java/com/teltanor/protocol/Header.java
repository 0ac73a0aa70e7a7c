/*
 * Reads and writes the 11-byte push-frame header field by field at fixed offsets, using
 * ByteUtils.readInt and Codec.encodeInt for its two big-endian ints.
 */
package com.teltanor.protocol;

import com.teltanor.transport.util.ByteUtils;
import com.teltanor.transport.util.Codec;

/**
 * The 11-byte header of a push frame: start 0x1B, mode 1, function id (4), body length (4),
 * XOR checksum over the whole frame taken with the checksum byte 0. Integers are big-endian.
 */
public final class Header {
    public static final int SIZE = 11;

    public byte start = 0x1B;
    public byte mode = 1;
    /** The pushed function's id. */
    public int sessionId;
    /** Length of the body that follows. */
    public int offset;
    /** The checksum. */
    public byte version;

    public Header() {}

    /**
     * Needs at least SIZE bytes from index 0; a shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    public Header(byte[] data) {
        start = data[0];
        mode = data[1];
        sessionId = ByteUtils.readInt(data, 2);
        offset = ByteUtils.readInt(data, 6);
        version = data[10];
    }

    /**
     * version is copied as it stands; no checksum is computed here.
     */
    public byte[] Serialize() {
        byte[] data = new byte[SIZE];
        data[0] = start;
        data[1] = mode;
        System.arraycopy(Codec.encodeInt(sessionId), 0, data, 2, 4);
        System.arraycopy(Codec.encodeInt(offset), 0, data, 6, 4);
        data[10] = version;
        return data;
    }
}
