/*
 * Decodes a binary index reply into an IndexMap: a 4-byte count, then that many fixed 24-byte
 * entries. Each entry holds a 2-byte key, a kind byte, a 15-byte label and two 3-byte times. Each
 * decoded entry is appended to the list for its key, so entries that share a key keep their input
 * order. The class also overrides getFunctionCode and getMode from KmmRequest with constants.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.ByteDecoder;
import com.teltanor.core.time.TimeOfDay;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class IndexRecordCodec extends KmmRequest {

    public static final class IndexEntry {
        public String key;
        public byte kind;
        public String label;
        public TimeOfDay start;
        public TimeOfDay end;

        @Override
        public final String toString() {
            return this.label;
        }
    }

    @Override
    public final int getFunctionCode() {
        return 540147714;
    }

    public IndexRecordCodec(Activity activity, int screen) {
        super(activity, screen);
    }

    @Override
    public final int getMode() {
        return 1;
    }

    /**
     * Fields are read strictly in wire order. Short data does not fail: read(byte[]) leaves the
     * unread tail of each array as zeros and read() returns -1, so truncated input still yields
     * entries built from those values. A zero or negative count gives an empty map.
     */
    public static IndexMap parseIndex(byte[] data) {
        IndexMap indexMap = new IndexMap();
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        try {
            try {
                byte[] countBytes = new byte[4];
                byteArrayInputStream.read(countBytes);
                int count = ByteDecoder.readInt(countBytes);
                // Example: a count of 2 consumes 4 + 2 × 24 = 52 bytes, and any bytes after that
                // are ignored.
                for (int i = 0; i < count; i++) {
                    IndexEntry indexEntry = new IndexEntry();
                    byte[] keyBytes = new byte[2];
                    byteArrayInputStream.read(keyBytes);
                    indexEntry.key = ByteDecoder.readString(keyBytes, 2);
                    // At the end of the data read() returns -1, so the kind becomes -1.
                    indexEntry.kind = (byte) byteArrayInputStream.read();
                    byte[] labelBytes = new byte[15];
                    byteArrayInputStream.read(labelBytes);
                    indexEntry.label = ByteDecoder.readString(labelBytes, 15);
                    byte[] startBytes = new byte[3];
                    byteArrayInputStream.read(startBytes);
                    indexEntry.start = new TimeOfDay(startBytes, 0);
                    byte[] endBytes = new byte[3];
                    byteArrayInputStream.read(endBytes);
                    indexEntry.end = new TimeOfDay(endBytes, 0);
                    // entries are grouped by their key
                    List<IndexEntry> list = indexMap.index.get(indexEntry.key);
                    if (list == null) {
                        ArrayList arrayList = new ArrayList();
                        indexMap.index.put(indexEntry.key, arrayList);
                        list = arrayList;
                    }
                    list.add(indexEntry);
                }
                try {
                    byteArrayInputStream.close();
                } catch (Exception e) {
                }
            } catch (Exception e2) {
                try {
                    byteArrayInputStream.close();
                } catch (Exception e3) {
                }
            }
            return indexMap;
        } catch (Throwable th) {
            try {
                byteArrayInputStream.close();
            } catch (Exception e4) {
            }
            throw th;
        }
    }

    public static final class IndexMap {
        /**
         * Keys map to entries in arrival order, while HashMap gives no order across keys.
         */
        public Map<String, List<IndexEntry>> index = new HashMap();
    }
}
