/*
 * Decodes a ranking filter reply into symbols and builds its request from a position item and a
 * saved preference. createRequest reads the "RankingFilter" string from the account's shared
 * preferences and turns it into a 16-bit flag mask. It then passes the item's id and that mask to
 * encode. When no value is saved, the mask comes from the item's flagA instead.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;
import com.teltanor.core.task.ShortBytes;
import com.teltanor.etrade.th.common.AppPreferences;
import com.teltanor.etrade.th.model.Symbol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class RankingFilterPacket extends KmmRequest {

    public static final class FilterResult {
        public List<Symbol> entries = new ArrayList<>();
    }

    public RankingFilterPacket(Activity ctx, int funcCode) {
        super(ctx, funcCode);
    }

    @Override
    public int getMode() {
        return 1;
    }

    @Override
    public int getFunctionCode() {
        return 0x20300007;
    }

    public static FilterResult parse(byte[] raw) {
        FilterResult result = new FilterResult();
        ByteArrayInputStream in = new ByteArrayInputStream(raw);

        try {
            byte[] countBuf = new byte[4];
            in.read(countBuf);
            int count = ByteDecoder.readInt(countBuf);

            // Each entry is 21 bytes, a type byte and 20 bytes of text, with no suffix byte.
            for (int i = 0; i < count && in.available() > 0; i++) {
                Symbol s = new Symbol();
                s.type = (byte) in.read();
                byte[] tBuf = new byte[20];
                in.read(tBuf);
                s.text = ByteDecoder.readString(tBuf, tBuf.length);
                result.entries.add(s);
            }
        } catch (Exception e) {
        } finally {
            try { in.close(); } catch (Exception ignored) {}
        }
        return result;
    }

    /**
     * The body is symbolType, then the flag mask, then a trailing byte 1, in that order.
     */
    public static byte[] encode(int symbolType, short flags) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BitUtil.intToBytes(symbolType));
            out.write(ShortBytes.shortToBytes(flags));
            out.write(1);
        } catch (Exception e) {
        } finally {
            try { out.close(); } catch (Exception ignored) {}
        }
        return out.toByteArray();
    }

    /**
     * Builds the request from the position item and the stored ranking filter bitmask.
     */
    public static byte[] createRequest(Context ctx, PositionPacket.PositionItem item) {
        SharedPreferences prefs = ctx.getSharedPreferences(
                AppPreferences.getAccountPrefsName(), Context.MODE_PRIVATE);
        // The saved value must hold at least three comma-separated integers: category, then opt1,
        // then opt2. Fewer parts or non-numeric ones throw out of this method, because nothing
        // here catches them.
        String saved = prefs.getString("RankingFilter", null);

        short flags = 0x100;

        if (saved != null) {
            String[] parts = saved.split(",");
            int category = Integer.parseInt(parts[0]);
            int opt1 = Integer.parseInt(parts[1]);
            int opt2 = Integer.parseInt(parts[2]);

            // Category 1 uses only opt2 and the high flag bits. For example, opt2 = 6 gives 0x200
            // + 0x400 = 0x600, and opt2 = 5 keeps 0x100 and adds 0x400 for 0x500.
            if (category == 1) {
                // bit 0 of opt2 keeps the base 0x100 flag
                if ((opt2 & 1) <= 0) {
                    flags = 0;
                }
                flags += (short)((opt2 & 2) > 0 ? 0x200 : 0);
                flags += (short)((opt2 & 4) > 0 ? 0x400 : 0);
            } else {
                // Any other category copies the low eight bits of opt1 into flags one bit at a
                // time and ignores opt2. For example, opt1 = 0x113 gives 0x13.
                flags = 0;
                flags += (short)((opt1 & 1) > 0 ? 0x1 : 0);
                flags += (short)((opt1 & 2) > 0 ? 0x2 : 0);
                flags += (short)((opt1 & 4) > 0 ? 0x4 : 0);
                flags += (short)((opt1 & 8) > 0 ? 0x8 : 0);
                flags += (short)((opt1 & 0x10) > 0 ? 0x10 : 0);
                flags += (short)((opt1 & 0x20) > 0 ? 0x20 : 0);
                flags += (short)((opt1 & 0x40) > 0 ? 0x40 : 0);
                flags += (short)((opt1 & 0x80) > 0 ? 0x80 : 0);
            }
        } else {
            // With nothing saved, a nonzero flagA gives 0x1; otherwise the default 0x100 stays.
            if (item.flagA != 0) {
                flags = 0x1;
            }
        }

        // The item's id is sent in the symbolType slot.
        return encode(item.itemId, flags);
    }
}
