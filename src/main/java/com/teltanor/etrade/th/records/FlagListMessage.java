/*
 * Builds a 22-byte query from a query-type byte and a Symbol, and parses the reply into a FlagList
 * of 22-byte side/flag/code records. Both helpers catch all exceptions and return what they had
 * produced at that point.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.ByteDecoder;
import com.teltanor.etrade.th.model.Symbol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 *  qryType               char(1)
 *  市場別                 char(1)
 *  商品別                 char(20)
 * </pre>
 */
public final class FlagListMessage extends KmmRequest {
    public FlagListMessage(Activity parent, int connectMode) {
        super(parent, connectMode);
    }
    @Override
    public final int getMode() {
        return 1;
    }
    @Override
    public final int getFunctionCode() {
        return 1345323034;
    }

    /**
     * <code>
     * qryType(1), Market(1), Code(20)
     * </code>
     */
    public static byte[] encode(byte qryType, Symbol requests) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // qryType and the market byte take one byte each, forming the two-byte prefix ahead of
            // the 20-byte product field.
            bos.write(qryType);
            bos.write(requests.type); 								// market ID

            byte[] productBuff = new byte[20];			    // product
            byte[] productBytes = requests.text.getBytes();
            // Product text is truncated to 20 bytes and zero-padded. getBytes() uses the platform
            // default charset, so multi-byte text may be cut in the middle of a character.
            System.arraycopy(productBytes, 0 , productBuff, 0, Math.min(productBytes.length, 20));
            bos.write(productBuff);
        } catch (Exception e) {
            ;
        } finally {
            try {bos.close();} catch (Exception e) {}
        }
        return bos.toByteArray();
    }
    /**
     * <code>
     * side(1)
     * flag(1)
     * code(20)
     * </code>
     */
    public static final class Flag {
        public byte side;
        public byte flag;
        public String code;
    }
    /**
     * entries starts empty, so an empty or unreadable reply still gives callers a list to iterate.
     */
    public static final class FlagList {
        public List<Flag> entries;

        public FlagList() {
            entries = new ArrayList<Flag>();
        }
    }
    /**
     * decode FlagList from byte[]
     * @param src	byte array source
     * @return		decoded object
     */
    public static FlagList decode(byte[] src) {
        FlagList flag = new FlagList();
        ByteArrayInputStream bis = new ByteArrayInputStream(src);
        try {
            byte [] entryCount = new byte[4];		// byte 0 - 3
            bis.read(entryCount);
            // Stops at the declared count or at end of data. A record cut short is still added,
            // with side or flag set to (byte)-1 where read() hit the end of the stream.
            for(int i=0, n = ByteDecoder.readInt(entryCount); i < n && bis.available() > 0; i++) {
                Flag record = new Flag();			// Flag
                record.side = (byte)bis.read();		// byte 0
                record.flag = (byte)bis.read();		// byte 1
                byte code[] = new byte[20];			// byte  2 - 21          Code
                bis.read(code);
                record.code = ByteDecoder.readString(code, 20);
                flag.entries.add(record);
            }
        } catch (Exception e) {
            ;
        } finally {
            try {bis.close();} catch (Exception e) {}
        }
        return flag;
    }
}
