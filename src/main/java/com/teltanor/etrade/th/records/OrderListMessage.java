/*
 * Encodes a three-byte request: one market byte plus a two-byte code. Decodes the reply's counted
 * list of 21-byte market/code entries into Symbol objects held by an OrderList. Exceptions are
 * swallowed in both directions, leaving a partial result.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.ByteDecoder;
import com.teltanor.etrade.th.model.Symbol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class OrderListMessage extends KmmRequest {
    public OrderListMessage(Activity parent, int connectMode) {
        super(parent, connectMode);
    }

    @Override
    public final int getMode() {
        return 1;
    }

    @Override
    public final int getFunctionCode() {
        return 1345323010;
    }


    public static final class OrderList {
        public List<Symbol> orders;

        public OrderList() {
            orders = new ArrayList<Symbol>();
        }
    }
    /**
     * decode OrderList from byte[]
     * @param src	byte array source
     * @return		decoded object
     */
    public static OrderList decode(byte[] src) {
        OrderList orders = new OrderList();
        ByteArrayInputStream bis = new ByteArrayInputStream(src);
        try {
            byte [] entryCount = new byte[4];		// byte 0 - 3
            bis.read(entryCount);
            // A zero or negative count adds nothing. A very large count is cut off by the
            // available() check once the input runs out.
            for(int i=0, n = ByteDecoder.readInt(entryCount); i < n && bis.available() > 0; i++) {
                Symbol record = new Symbol();
                record.type = (byte)bis.read();		// byte 0
                // Each entry is 21 bytes, so n entries need 4 + 21n bytes of input in total.
                byte code[] = new byte[20];			// byte 1 - 20
                bis.read(code);
                record.text = ByteDecoder.readString(code, 20);
                orders.orders.add(record);
            }
        } catch (Exception e) {
            ;
        } finally {
            try {bis.close();} catch (Exception e) {}
        }
        return orders;
    }

    /**
     * <code>
     Market      char (1)
     Code        char (2)
     </code>
     */
    public static byte[] encode(byte market, String code) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            bos.write(market);
            byte[] buffer = new byte[2];
            byte[] codeBytes = code.getBytes();
            // The code keeps at most two bytes and is zero-padded, so "XYZ" is sent as "XY". A
            // null code throws after the market byte, so the output is that single byte.
            System.arraycopy(codeBytes, 0, buffer, 0, Math.min(codeBytes.length, 2));
            bos.write(buffer);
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
