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

    public IndexRecordCodec(Activity activity, int i) {
        super(activity, i);
    }

    @Override
    public final int getMode() {
        return 1;
    }

    public static IndexMap parseIndex(byte[] bArr) {
        IndexMap indexMap = new IndexMap();
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bArr);
        try {
            try {
                byte[] bArr2 = new byte[4];
                byteArrayInputStream.read(bArr2);
                int readInt = ByteDecoder.readInt(bArr2);
                for (int i = 0; i < readInt; i++) {
                    IndexEntry indexEntry = new IndexEntry();
                    byte[] bArr3 = new byte[2];
                    byteArrayInputStream.read(bArr3);
                    indexEntry.key = ByteDecoder.readString(bArr3, 2);
                    indexEntry.kind = (byte) byteArrayInputStream.read();
                    byte[] bArr4 = new byte[15];
                    byteArrayInputStream.read(bArr4);
                    indexEntry.label = ByteDecoder.readString(bArr4, 15);
                    byte[] bArr5 = new byte[3];
                    byteArrayInputStream.read(bArr5);
                    indexEntry.start = new TimeOfDay(bArr5, 0);
                    byte[] bArr6 = new byte[3];
                    byteArrayInputStream.read(bArr6);
                    indexEntry.end = new TimeOfDay(bArr6, 0);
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
        public Map<String, List<IndexEntry>> index = new HashMap();
    }
}
