/*
 * Small byte-array helpers for the frame code: big-endian int reads, the XOR checksum, reversal
 * and a hex dump to standard output.
 */
package com.teltanor.transport.util;

import java.io.PrintStream;

public final class ByteUtils {

    /** Big-endian int at the offset. */
    public static int readInt(byte[] data, int offset) {
        // Each byte is masked with 0xff before shifting so a negative byte adds no sign bits: 00
        // 00 01 2C reads as 300.
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
    }

    /** XOR of all bytes: the frame checksum (taken with the checksum byte set to 0). */
    public static byte xorChecksum(byte[] data) {
        byte sum = 0;
        for (byte b : data) {
            // For example 01 02 03 XOR to 00, and an empty array gives 0.
            sum ^= b;
        }
        return sum;
    }

    /** A copy in reverse order. */
    public static byte[] reverse(byte[] data) {
        byte[] reversed = new byte[data.length];
        for (int n = 0; n < data.length; n++) {
            reversed[n] = data[data.length - 1 - n];
        }
        return reversed;
    }

    /** Prints the bytes in hex, 16 a line. */
    public static void dumpHex(byte[] data) {
        PrintStream out = System.out;
        StringBuilder line = new StringBuilder();
        for (int n = 0; n < data.length; n++) {
            line.append(String.format("%02X ", data[n] & 0xff));
            // A line is printed after every 16th byte and after the last one, so 20 bytes give a
            // line of 16 and a line of 4, and an empty array prints nothing.
            if (n % 16 == 15 || n == data.length - 1) {
                out.println(line);
                line.setLength(0);
            }
        }
    }
}
