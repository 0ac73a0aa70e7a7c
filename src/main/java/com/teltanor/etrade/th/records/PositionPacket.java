/*
 * Decodes a positions reply into groups, each holding its own list of items. The payload nests a
 * count of groups and, inside each group, a count of items, so both loops read from one shared
 * stream in strict order. Each item mixes fixed-width fields with a length-prefixed name, and a
 * bad name length in any item ends parsing for the whole reply.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.ByteDecoder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class PositionPacket extends KmmRequest {

    public static final class PositionItem {
        public int itemId;
        public String itemCode;
        public byte flagA;
        public byte flagB;
        public byte flagC;
        public String itemName;
    }

    public static final class PositionGroup {
        public byte groupType;
        public String groupName;
        public List<PositionItem> items = new ArrayList<>();
    }

    public static final class PositionResult {
        public List<PositionGroup> groups = new ArrayList<>();
    }

    public PositionPacket(Activity ctx, int funcCode) {
        super(ctx, funcCode);
    }

    @Override
    public int getMode() {
        return 1;
    }

    @Override
    public int getFunctionCode() {
        return 0x20300006;
    }

    public static PositionResult parse(byte[] raw) {
        PositionResult result = new PositionResult();
        ByteArrayInputStream in = new ByteArrayInputStream(raw);

        try {
            byte[] countBuf = new byte[4];
            in.read(countBuf);
            int groupCount = ByteDecoder.readInt(countBuf);

            // Each group header is 45 bytes: a type byte, a 40-byte name and a 4-byte item count.
            // The loop stops early once the stream is empty.
            for (int g = 0; g < groupCount && in.available() > 0; g++) {
                PositionGroup grp = new PositionGroup();
                grp.groupType = (byte) in.read();

                byte[] gnBuf = new byte[40];
                in.read(gnBuf);
                grp.groupName = ByteDecoder.readString(gnBuf, gnBuf.length);

                byte[] icBuf = new byte[4];
                in.read(icBuf);
                int itemCount = ByteDecoder.readInt(icBuf);

                // Each item has a 51-byte fixed part: a 4-byte id, a 40-byte code, three flag
                // bytes and a 4-byte name length. That many name bytes follow.
                for (int j = 0; j < itemCount && in.available() > 0; j++) {
                    PositionItem item = new PositionItem();

                    byte[] idBuf = new byte[4];
                    in.read(idBuf);
                    item.itemId = ByteDecoder.readInt(idBuf);

                    byte[] icdBuf = new byte[40];
                    in.read(icdBuf);
                    item.itemCode = ByteDecoder.readString(icdBuf, icdBuf.length);

                    item.flagA = (byte) in.read();
                    item.flagB = (byte) in.read();
                    item.flagC = (byte) in.read();

                    byte[] nLenBuf = new byte[4];
                    in.read(nLenBuf);
                    int nLen = ByteDecoder.readInt(nLenBuf);
                    // Throwing here leaves the current group out of the result, because a group is
                    // added only after its item loop finishes. Groups read earlier are kept.
                    if (nLen > in.available()) {
                        throw new IOException("length exceeds remaining payload");
                    }
                    byte[] nBuf = new byte[nLen];
                    in.read(nBuf);
                    item.itemName = ByteDecoder.readString(nBuf, nBuf.length);

                    grp.items.add(item);
                }

                // The group is added only after all of its items, so a group cut short by an
                // exception never appears half-filled.
                result.groups.add(grp);
            }
        } catch (Exception e) {
        } finally {
            try { in.close(); } catch (Exception ignored) {}
        }
        return result;
    }
}
