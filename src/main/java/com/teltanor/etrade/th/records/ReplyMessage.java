/*
 * Encodes a 28-byte request made of a flag, a 20-byte account, a type byte, a filler byte, a
 * one-byte code and a four-byte quantity. Decodes the reply into a Reply holding a type byte, a
 * 20-byte account string and a counted list of Symbol entries. Each reply entry is 25 bytes: a
 * market byte, a 20-byte code, and a four-byte result stored in Symbol.result. Both helpers
 * swallow exceptions and return what was built.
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

public final class ReplyMessage extends KmmRequest {
    public ReplyMessage(Activity parent, int connectMode) {
        super(parent, connectMode);
    }
    @Override
    public final int getMode() {
        return 1;
    }
    @Override
    public final int getFunctionCode() {
        return 1345323030;
    }
    /**
     * <code>
     type					byte
     account					char(20)
     orderCount				int  // 筆數
     </code>
     */
    public static final class Reply {
        public byte type;
        public String account;
        public List<Symbol> orders;

        public Reply() {
            orders = new ArrayList<Symbol>();
        }
    }
    /*
     * Symbol
     id          char(1)
     product     char(20)
     result      int
     */

    /**
     * decode Reply from byte[]
     * @param src	byte array source
     * @return		decoded object
     */
    public static Reply decode(byte[] src) {
        Reply data = new Reply();
        ByteArrayInputStream bis = new ByteArrayInputStream(src);
        try {
            data.type = (byte) bis.read();
            byte[] acc = new byte[20];
            bis.read(acc);
            data.account = ByteDecoder.readString(acc, 20);
            byte[] num = new byte[4];
            bis.read(num);
            // Entries start right after the 25-byte header (1 + 20 + 4). The loop stops at the
            // declared count or at end of data, whichever comes first.
            for(int i = 0, n = ByteDecoder.readInt(num); i < n && bis.available() > 0; i++) {
                Symbol str = new Symbol();
                str.type = (byte)bis.read();
                byte symCode[] = new byte[20];
                bis.read(symCode);
                str.text = ByteDecoder.readString(symCode, 20);
                // read result
                byte[] resultCode = new byte[4];
                // The four-byte result makes each entry 25 bytes; skipping this read would
                // misalign every later entry by four bytes.
                bis.read(resultCode);
                str.result = ByteDecoder.readInt(resultCode);
                data.orders.add(str);
            }
        } catch (Exception e) {
            ;
        } finally {
            try {bis.close();} catch (Exception e) {}
        }
        return data;
    }

    public static byte[] encode(byte flag, String account, byte type, String code, int qty) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            bos.write(flag);
            byte[] buffer = new byte[20];
            byte[] srcBytes = account.getBytes();
            // The account is encoded in the platform default charset, truncated to 20 bytes and
            // zero-padded. A null account throws, leaving only the flag byte.
            System.arraycopy(srcBytes, 0, buffer, 0, Math.min(srcBytes.length, 20));
            bos.write(buffer);

            bos.write(type);
            // The zero filler keeps the code at offset 23: flag 0, account 1–20, type 21, filler
            // 22.
            bos.write(0); // filler

            buffer = new byte[1];
            srcBytes = code.getBytes();
            // Only the first byte of code is sent, so "BS" goes out as 'B'; an empty code sends a
            // zero byte.
            System.arraycopy(srcBytes, 0, buffer, 0, Math.min(srcBytes.length, 1));
            bos.write(buffer);
            // The quantity goes through BitUtil.intToBytes and fills offsets 24–27, closing the
            // request at 28 bytes.
            bos.write(BitUtil.intToBytes(qty));
        } catch (Exception e) {
            ;
        } finally {
            try {
                bos.close();
            } catch (Exception e) {
            }
        }
        return bos.toByteArray();
    }
}
