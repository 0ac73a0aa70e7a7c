/*
 * Keeps only the function id of a push header, parsed through Header, which needs at least 11
 * bytes.
 */
package com.teltanor.transport.protocol;

import com.teltanor.protocol.Header;

/**
 * A push frame's 11-byte header (layout in com.teltanor.protocol.Header): the pushed function.
 */
public final class PushHeader {
    public int functionId;

    public PushHeader(byte[] data) {
        functionId = new Header(data).sessionId;
    }
}
