/*
 * Decodes a watchlist reply into symbols and builds a request from a change flag, a symbol type
 * and a position. parse reads a 4-byte count and then one 22-byte entry per symbol.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;
import com.teltanor.etrade.th.model.Symbol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class WatchlistPacket extends KmmRequest {

    public static final class WatchlistResult {
        public List<Symbol> entries = new ArrayList<>();
    }

    public WatchlistPacket(Activity ctx, int funcCode) {
        super(ctx, funcCode);
    }

    @Override
    public int getMode() {
        return 1;
    }

    @Override
    public int getFunctionCode() {
        return 0x20310002;
    }

    public static WatchlistResult parse(byte[] raw) {
        WatchlistResult result = new WatchlistResult();
        ByteArrayInputStream in = new ByteArrayInputStream(raw);

        try {
            byte[] countBuf = new byte[4];
            in.read(countBuf);
            int count = ByteDecoder.readInt(countBuf);

            // Each entry is a type byte, 20 bytes of text and one suffix byte. The loop stops
            // early once the stream is empty.
            for (int i = 0; i < count && in.available() > 0; i++) {
                Symbol s = new Symbol();
                s.type = (byte) in.read();
                byte[] tBuf = new byte[20];
                in.read(tBuf);
                s.text = ByteDecoder.readString(tBuf, tBuf.length);
                s.suffix = "" + (char) in.read();
                result.entries.add(s);
            }
        } catch (Exception e) {
        } finally {
            try { in.close(); } catch (Exception ignored) {}
        }
        return result;
    }

    public static byte[] encode(byte changeTypeFlag, int symbolType, byte position) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // The two single bytes surround symbolType, whose byte form comes from BitUtil.
            out.write(changeTypeFlag);
            out.write(BitUtil.intToBytes(symbolType));
            out.write(position);
        } catch (Exception e) {
        } finally {
            try { out.close(); } catch (Exception ignored) {}
        }
        return out.toByteArray();
    }
}
