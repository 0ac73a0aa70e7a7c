/*
 * Decodes or encodes one 6-byte function-table entry; the two flag bytes are tested only for being
 * non-zero.
 */
package com.teltanor.protocol;

import com.teltanor.transport.util.ByteUtils;
import com.teltanor.transport.util.Codec;

/**
 * One entry of the function table the server sends at the end of the handshake: how a function's
 * data travels. Function id (4, big-endian), kind (1, non-zero = AES-encrypted), level (1, non-zero =
 * zlib-compressed).
 */
public final class RecordInfo {
    public static final int SIZE = 6;

    public int functionId;
    public byte kind;
    public byte level;

    /**
     * Reads SIZE bytes from offset, so in a table starting at byte 0 the entry at index i sits at
     * offset i * 6.
     */
    public RecordInfo(byte[] data, int offset) {
        functionId = ByteUtils.readInt(data, offset);
        kind = data[offset + 4];
        level = data[offset + 5];
    }

    /**
     * The int flags are cut to their low byte: kind 256 becomes 0 and so reads as not encrypted.
     */
    public RecordInfo(int functionId, int kind, int level) {
        this.functionId = functionId;
        this.kind = (byte) kind;
        this.level = (byte) level;
    }

    public boolean isEncrypted() {
        return kind != 0;
    }

    public boolean isCompressed() {
        return level != 0;
    }

    public byte[] toBytes() {
        byte[] data = new byte[SIZE];
        System.arraycopy(Codec.encodeInt(functionId), 0, data, 0, 4);
        data[4] = kind;
        data[5] = level;
        return data;
    }
}
