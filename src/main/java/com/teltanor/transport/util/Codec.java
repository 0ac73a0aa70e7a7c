/*
 * Writes an int as four big-endian bytes, the inverse of ByteUtils.readInt: 300 gives 00 00 01 2C.
 */
package com.teltanor.transport.util;

public final class Codec {

    /** Big-endian, 4 bytes. */
    public static byte[] encodeInt(int value) {
        return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
    }
}
