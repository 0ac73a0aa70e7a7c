/*
 * Decodes a binary account-holdings reply into a list of entries and encodes one symbol into the
 * request body, while fixing the mode and function-code values that KmmRequest asks its subclasses
 * for. parse reads a 4-byte count followed by fixed 22-byte records (1+4+8+4+1+4) in field order.
 * serialize writes one type byte and a 20-byte symbol field. Both are static and share no state
 * with instances.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.ByteDecoder;
import com.teltanor.etrade.th.model.Symbol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class AccountSummaryResponse extends KmmRequest {
    public static final class HoldingEntry {
        public byte kind = 0;
        public int code = 0;
        public long quantity = 0;
        public int cost = 0;
        public byte flag = 0;
        public int value = 0;
    }

    public static final class HoldingTable {
        public List<HoldingEntry> holdings = new ArrayList();
    }
    @Override
    public final int getMode() {
        return 1;
    }

    @Override
    public final int getFunctionCode() {
        return 1345388550;
    }

    public AccountSummaryResponse(Activity owner, int callback) {
        super(owner, callback);
    }

    /**
     * The loop stops at the count or when the stream runs dry, whichever comes first. Any
     * exception is swallowed, so a table holding whatever was decoded is always returned. For
     * example, a count of 3 with 50 bytes after it yields two full entries (44 bytes) and a third
     * built from the remaining 6, where unread buffer positions stay zero.
     */
    public static HoldingTable parse(final byte[] bytes) {
        final HoldingTable resp = new HoldingTable();
        final ByteArrayInputStream bais = new ByteArrayInputStream(bytes);

        try {
            byte[] intBuf = new byte[4];
            bais.read(intBuf);
            final int limit = ByteDecoder.readInt(intBuf);
            for (int i = 0; i < limit && bais.available() > 0; i += 1) {
                final HoldingEntry holding = new HoldingEntry();
                // At end of stream read() returns -1, which the cast stores as byte -1.
                holding.kind = (byte) bais.read();
                bais.read(intBuf = new byte[4]);
                holding.code = ByteDecoder.readInt(intBuf);
                byte[] longBuf = new byte[8];
                bais.read(longBuf);
                holding.quantity = ByteDecoder.readLong(longBuf);
                bais.read(intBuf = new byte[4]);
                holding.cost = ByteDecoder.readInt(intBuf);
                holding.flag = (byte) bais.read();
                bais.read(intBuf = new byte[4]);
                holding.value = ByteDecoder.readInt(intBuf);

                resp.holdings.add(holding);
            }
        } catch (Exception ex) {

        } finally {
            try {
                bais.close();
            } catch (Exception ex) {
            }
        }

        return resp;
    }

    /**
     * Produces 21 bytes: the low 8 bits of type, then the symbol text's default-charset bytes cut
     * or zero-padded to 20. A null symbol throws before any write, giving an empty array.
     */
    public static byte[] serialize(final Symbol symb) {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            baos.write(symb.type);
            byte[] temp;
            temp = new byte[20];
            final byte[] symbol = symb.text.getBytes();
            System.arraycopy(symbol, 0, temp, 0, Math.min(symbol.length, 20));
            baos.write(temp);
        } catch (Exception ex) {

        } finally {
            try {
                baos.close();
            } catch (Exception ex) {
            }
        }

        return baos.toByteArray();
    }
}
