/*
 * Pairs a KmmRequest subclass (mode 1, fixed function code) with two static codecs. decode reads a
 * four-byte status and a counted list of 21-byte market/code entries into a Confirmation. encode
 * packs status, sequence, market and a two-byte code into an 11-byte request. Errors in either
 * helper are swallowed and the partial result is returned.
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

/**
 * <pre>
 * 交易結果確認
 * </pre>
 */
public final class ConfirmMessage extends KmmRequest {
    public ConfirmMessage(Activity parent, int connectMode) {
        super(parent, connectMode);
    }
    @Override
    public final int getMode() {
        return 1;
    }
    @Override
    public final int getFunctionCode() {
        return 1345323039;
    }


    public static final class Confirmation {
        public int status;
        public List<Symbol> orders;

        public Confirmation() {
            orders = new ArrayList<Symbol>();
        }
    }


    /**
     * decode Confirm from byte[]
     * @param src	byte array source
     * @return		decoded object
     */
    public static Confirmation decode(byte[] src) {
        Confirmation confirm = new Confirmation();
        ByteArrayInputStream bis = new ByteArrayInputStream(src);
        try {
            byte[] status = new byte[4];
            bis.read(status);
            confirm.status = ByteDecoder.readInt(status);
            byte [] entryCount = new byte[4];
            bis.read(entryCount);
            // Ends at the declared count or when no bytes remain. Each entry is one market byte
            // plus a 20-byte code, so a count of 2 consumes 42 bytes after the eight-byte header.
            for(int i=0, n = ByteDecoder.readInt(entryCount); i < n && bis.available() > 0; i++) {
                Symbol record = new Symbol();
                record.type = (byte)bis.read();		// byte 0
                byte code[] = new byte[20];			// byte 1 - 20
                bis.read(code);
                record.text = ByteDecoder.readString(code, 20);
                confirm.orders.add(record);
            }
        } catch (Exception e) {
            ;
        } finally {
            try {bis.close();} catch (Exception e) {}
        }
        return confirm;
    }

    public static byte[] encode(int status, int seq, byte market, String code) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // status and seq each become four bytes through BitUtil.intToBytes, so their byte
            // order is whatever that helper produces.
            bos.write(BitUtil.intToBytes(status));
            bos.write(BitUtil.intToBytes(seq));
            bos.write(market);
            byte[] buffer = new byte[2];
            byte[] srcBytes = code.getBytes();
            // Only the first two code bytes are kept, and shorter codes are zero-padded; "A"
            // becomes 'A' followed by 0. A null code leaves the output at nine bytes.
            System.arraycopy(srcBytes, 0, buffer, 0, Math.min(srcBytes.length, 2));
            bos.write(buffer);
        } catch (Exception e) {
            ;
        } finally {
            try {bos.close();} catch (Exception e) {}
        }
        return bos.toByteArray();
    }
}
