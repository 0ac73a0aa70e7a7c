/*
 * Maps the 56-byte frame header to and from fields at the fixed offsets of the layout table; the
 * constructor parses a received header and Serialize builds one for sending.
 */
package com.teltanor.transport.protocol;

import com.teltanor.transport.util.ByteUtils;
import com.teltanor.transport.util.Codec;

import java.nio.charset.StandardCharsets;

/**
 * The 56-byte header in front of every client frame and every server reply. Integers are big-endian.
 * <pre>
 *  0      start     0x1B
 *  1      kind      0 = this header (1 = the 11-byte push header, com.teltanor.protocol.Header)
 *  2      mode      1 = subscribe frame
 *  3-6    code      4 ASCII, zero-padded: the client's channel on requests, the status on replies ("0000" = OK)
 *  7      statusA
 *  8      statusB
 *  9-12   serialNo  function id
 * 13-16   batchNo   serial (the sending screen's id)
 * 17-20   offset    owner (listener group) id
 * 21-24   limit     length of the body that follows
 * 25-54   zero
 * 55      checkSum  XOR over the whole frame, taken with this byte 0
 * </pre>
 */
public final class PacketHeader {
    public static final int SIZE = 56;

    public byte start = 0x1B;
    public byte kind = 0;
    public byte mode;
    public String code;
    public byte statusA;
    public byte statusB;
    public int serialNo;
    public int batchNo;
    public int offset;
    public int limit;
    public byte checkSum;

    public PacketHeader() {}

    /**
     * Needs at least SIZE bytes. The code's four ASCII bytes are trimmed, and trim removes the
     * zero padding because it drops every char up to U+0020.
     */
    public PacketHeader(byte[] data) {
        start = data[0];
        kind = data[1];
        mode = data[2];
        code = new String(data, 3, 4, StandardCharsets.US_ASCII).trim();
        statusA = data[7];
        statusB = data[8];
        serialNo = ByteUtils.readInt(data, 9);
        batchNo = ByteUtils.readInt(data, 13);
        offset = ByteUtils.readInt(data, 17);
        limit = ByteUtils.readInt(data, 21);
        checkSum = data[55];
    }

    /**
     * Bytes 25 to 54 are never written, so they stay zero from the new array.
     */
    public byte[] Serialize() {
        byte[] data = new byte[SIZE];
        data[0] = start;
        data[1] = kind;
        data[2] = mode;
        // A null code leaves bytes 3-6 zero. A code longer than four chars is cut to its first
        // four, and a shorter one is zero-padded: "12" gives 31 32 00 00.
        if (code != null) {
            byte[] text = code.getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(text, 0, data, 3, Math.min(text.length, 4));
        }
        data[7] = statusA;
        data[8] = statusB;
        System.arraycopy(Codec.encodeInt(serialNo), 0, data, 9, 4);
        System.arraycopy(Codec.encodeInt(batchNo), 0, data, 13, 4);
        System.arraycopy(Codec.encodeInt(offset), 0, data, 17, 4);
        System.arraycopy(Codec.encodeInt(limit), 0, data, 21, 4);
        // checkSum is written as stored; nothing here computes the XOR.
        data[55] = checkSum;
        return data;
    }
}
