/*
 * Decodes a reply of fixed-size items into both a flat list and a grouping by key, and encodes a
 * request as a count followed by account id and eight-byte code pairs. readGroups fills one Index:
 * each item goes into items in arrival order and into the list stored under its Key. keys records
 * each distinct Key once, in the order first seen. Both methods are static and hold no state
 * between calls.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;
import com.teltanor.etrade.th.data.FixedRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GroupedRecordCodec extends KmmRequest {

    public GroupedRecordCodec(final Activity activity, final int timeout) {
        super(activity, timeout);
    }

    @Override
    public final int getMode() { return 1; }

    @Override
    public final int getFunctionCode() { return 556793858; }
    
    
    
    // response specification
    
    public static final class Item {
        public FixedRecord accountId;
        public String date;
        public String memo;
        public char flag;
        public int count;
    }
    
    public static final class Key {
        public FixedRecord accountId;
        public String code;
        public Key(final FixedRecord accountId, final String code) {
            this.accountId = accountId;
            this.code = code;
        }
        @Override
        public final boolean equals(final Object other) {
            // Expects a non-null Key; keys match on equal account id and equal code.
            Key o = (Key) other;
            return accountId.equals(o.accountId) && code.equals(o.code);
        }
        @Override
        public final int hashCode() {
            // A constant keeps hashCode consistent with equals, but every key lands in one HashMap
            // bucket, so each lookup compares against the stored keys through equals.
            return 0;
        }
    }
    
    public static final class Index {
        public List<Item> items = new ArrayList<>();
        public Map<Key, List<Item>> index = new HashMap<>();
        public List<Key> keys = new ArrayList<>();
    }

    public static Index readGroups(final byte[] bytes) {
        Index target = new Index();
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        try {
            byte[] tmp;
            tmp = new byte[4];
            bais.read(tmp);
            final int count = ByteDecoder.readInt(tmp);
            // Each item is 55 bytes: a 22-byte account id, an 8-byte date, a 20-byte memo, a
            // one-byte flag and a four-byte count.
            for (int i = 0; i < count && bais.available() > 0; i ++) {
                Item o = new Item();
                byte[] dat;
                dat = new byte[22];
                bais.read(dat); o.accountId = new FixedRecord(dat);
                dat = new byte[8];
                bais.read(dat); o.date = ByteDecoder.readString(dat, 8);
                dat = new byte[20];
                bais.read(dat); o.memo = ByteDecoder.readString(dat, 20);
                o.flag = (char) bais.read();
                dat = new byte[4];
                bais.read(dat); o.count = ByteDecoder.readInt(dat);
                target.items.add(o);
                // The key pairs the account id with the item's date, which goes into the Key field
                // named code. Items arriving with keys A, B, A give keys [A, B], and index maps A
                // to two items.
                final Key key = new Key(o.accountId, o.date);
                List<Item> list = target.index.get(key);
                if (list == null) {
                    list = new ArrayList<>();
                    target.index.put(key, list);
                    target.keys.add(key);
                }
                list.add(o);
            }
        }
        catch (Exception ex) {
            // malformed data: keep what was read so far
        }
        finally {
            try { bais.close(); } catch (Exception ex) { }
        }
        // On an exception, the Index keeps the items and groups already complete and gives no sign
        // of the failure.
        return target;
    }
    
    
    
    // request specification
    
    public static final class Pair {
        public FixedRecord accountId;
        public String code;
        public Pair(final FixedRecord accountId, final String code) {
            this.accountId = accountId;
            this.code = code;
        }
    }
    
    public static byte[] writeItems(final List<Pair> list) {
        int i;
        byte[] dat;
        byte[] tmp;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            final int count = list.size(); // count
            baos.write(BitUtil.intToBytes(count));
            for (i = 0; i < count; i ++) {
                final Pair o = list.get(i);
                baos.write(o.accountId.toBytes());
                dat = new byte[8];
                // The code is sent in the platform default charset, cut or zero-padded to exactly
                // 8 bytes. A null code or account id ends the write early, and the bytes so far
                // are returned.
                tmp = o.code.getBytes();
                System.arraycopy(tmp, 0, dat, 0, Math.min(tmp.length, 8));
                baos.write(dat);
            }
        }
        catch (Exception ex) {
            // keep what was written so far
        }
        finally {
            try { baos.close(); } catch (Exception ex) { }
        }
        return baos.toByteArray();
    }
    
}
