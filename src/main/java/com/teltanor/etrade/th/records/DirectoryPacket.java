/*
 * Decodes a directory reply into groups, sectors, labels and tickers, and builds the one-byte
 * request that asks for it. parse reads four sections in a fixed order, each a 4-byte count
 * followed by fixed-width entries, so a wrong count shifts every later section. Tickers are also
 * sorted into four alphabetical buckets that share the same entry objects as the full ticker list.
 * The class pairs a fixed function code with static encode and parse helpers.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.ByteDecoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class DirectoryPacket extends KmmRequest {

    public static final class GroupEntry {
        public int groupId;
        public String groupName;
    }

    public static final class SectorEntry {
        public int sectorId;
        public String sectorName;
    }

    public static final class LabelEntry {
        public String code;
        public String label;

        @Override
        public String toString() {
            return label;
        }
    }

    public static final class TickerEntry {
        public byte kind;
        public String text;

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * tickersAF to tickersTZ hold the same TickerEntry objects as tickers, grouped by the first
     * character of text, so a change to one entry shows in both lists.
     */
    public static final class DirectoryResult {
        public List<GroupEntry> groups = new ArrayList<>();
        public List<SectorEntry> sectors = new ArrayList<>();
        public List<LabelEntry> labels = new ArrayList<>();
        public List<TickerEntry> tickers = new ArrayList<>();
        public List<TickerEntry> tickersAF = new ArrayList<>();
        public List<TickerEntry> tickersGL = new ArrayList<>();
        public List<TickerEntry> tickersMS = new ArrayList<>();
        public List<TickerEntry> tickersTZ = new ArrayList<>();
    }

    public DirectoryPacket(Activity ctx, int funcCode) {
        super(ctx, funcCode);
    }

    @Override
    public int getMode() {
        return 1;
    }

    @Override
    public int getFunctionCode() {
        // This fixed code is returned whatever funcCode the constructor was given.
        return 0x20310001;
    }

    /**
     * Any exception ends parsing and the lists built so far are returned, so a truncated reply
     * gives a partly filled result rather than an error.
     */
    public static DirectoryResult parse(byte[] raw) {
        DirectoryResult result = new DirectoryResult();
        ByteArrayInputStream in = new ByteArrayInputStream(raw);

        try {
            byte[] lenBuf = new byte[4];
            in.read(lenBuf);
            int grpCount = ByteDecoder.readInt(lenBuf);

            // Each group entry is 44 bytes, a 4-byte id and a 40-byte name. The available check
            // runs only before an entry starts, so a short final entry leaves the unread tail of
            // its buffers as zeros.
            for (int i = 0; i < grpCount && in.available() > 0; i++) {
                GroupEntry ge = new GroupEntry();
                byte[] gidBuf = new byte[4];
                in.read(gidBuf);
                ge.groupId = ByteDecoder.readInt(gidBuf);
                byte[] gnBuf = new byte[40];
                in.read(gnBuf);
                ge.groupName = ByteDecoder.readString(gnBuf, gnBuf.length);
                result.groups.add(ge);
            }

            byte[] secLenBuf = new byte[4];
            in.read(secLenBuf);
            int secCount = ByteDecoder.readInt(secLenBuf);

            // Sector entries use the same 44-byte layout as groups.
            for (int i = 0; i < secCount && in.available() > 0; i++) {
                SectorEntry se = new SectorEntry();
                byte[] sidBuf = new byte[4];
                in.read(sidBuf);
                se.sectorId = ByteDecoder.readInt(sidBuf);
                byte[] snBuf = new byte[40];
                in.read(snBuf);
                se.sectorName = ByteDecoder.readString(snBuf, snBuf.length);
                result.sectors.add(se);
            }

            byte[] labelLenBuf = new byte[4];
            in.read(labelLenBuf);
            int labelCount = ByteDecoder.readInt(labelLenBuf);

            // Label entries are 12 bytes, a 2-byte code and a 10-byte label.
            for (int i = 0; i < labelCount && in.available() > 0; i++) {
                LabelEntry le = new LabelEntry();
                byte[] codeBuf = new byte[2];
                in.read(codeBuf);
                le.code = ByteDecoder.readString(codeBuf, codeBuf.length);
                byte[] lblBuf = new byte[10];
                in.read(lblBuf);
                le.label = ByteDecoder.readString(lblBuf, lblBuf.length);
                // A label with code "13" goes to the front of the list. If several labels carry
                // that code, the last one read ends up first.
                if (le.code.equals("13")) {
                    result.labels.add(0, le);
                } else {
                    result.labels.add(le);
                }
            }

            byte[] tickerLenBuf = new byte[4];
            in.read(tickerLenBuf);
            int tickerCount = ByteDecoder.readInt(tickerLenBuf);

            // Ticker entries are 21 bytes, one kind byte and 20 bytes of text.
            for (int i = 0; i < tickerCount && in.available() > 0; i++) {
                TickerEntry te = new TickerEntry();
                te.kind = (byte) in.read();
                byte[] txtBuf = new byte[20];
                in.read(txtBuf);
                te.text = ByteDecoder.readString(txtBuf, txtBuf.length);
                result.tickers.add(te);

                // Only uppercase A to Z fall into a bucket, so a ticker starting with a digit, a
                // lowercase letter or another character stays only in tickers. For example,
                // "KBANK" goes to tickersGL and "9CO" goes to no bucket.
                char first = te.text.charAt(0);
                if (first >= 'A' && first <= 'F') {
                    result.tickersAF.add(te);
                } else if (first >= 'G' && first <= 'L') {
                    result.tickersGL.add(te);
                } else if (first >= 'M' && first <= 'S') {
                    result.tickersMS.add(te);
                } else if (first >= 'T' && first <= 'Z') {
                    result.tickersTZ.add(te);
                }
            }
        } catch (Exception e) {
        } finally {
            try { in.close(); } catch (Exception ignored) {}
        }
        return result;
    }

    /**
     * The request body is the single byte 1, with no other fields.
     */
    public static byte[] encodeRequest() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(1);
        } catch (Exception e) {
        } finally {
            try { out.close(); } catch (Exception ignored) {}
        }
        return out.toByteArray();
    }
}
