/*
 * Parses a reply with PacketHeader and keeps four of its fields under reply names; statusA,
 * statusB, limit and checkSum are not kept.
 */
package com.teltanor.transport.protocol;

/**
 * A server reply's 56-byte header (layout in PacketHeader) under the names the reply side reads.
 */
public final class ResponseHeader {
    public String status;
    public int functionId;
    public int serial;
    public int ownerId;

    public ResponseHeader(byte[] data) {
        PacketHeader header = new PacketHeader(data);
        status = header.code;
        functionId = header.serialNo;
        serial = header.batchNo;
        ownerId = header.offset;
    }
}
