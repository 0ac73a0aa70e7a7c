/*
 * Decodes a two-level table. The top level is a counted list of groups, each with kind and level
 * bytes, a 20-byte label, and its own counted list of symbols. Each symbol holds a two-byte code
 * and a 60-byte UTF-16LE name. Every decoded symbol keeps a reference to its owning group, so the
 * table can be walked from groups down or from a symbol up. encode writes four market/level header
 * pairs behind a four-byte count, and both helpers swallow exceptions and return the partial
 * result.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Symbol Table
 */
public final class SymbolTableMessage extends KmmRequest {
    public SymbolTableMessage(Activity parent, int connectMode) {
        super(parent, connectMode);
    }
    @Override
    public final int getMode() {
        return 1;
    }
    @Override
    public final int getFunctionCode() {
        return 1345323009;
    }

    /**
     * This nested type is distinct from com.teltanor.etrade.th.model.Symbol. decode sets group to
     * the SymbolGroup whose items list contains this symbol.
     */
    public static final class Symbol {
        public String code;
        public String name;
        public SymbolGroup group;
    }

    public static final class SymbolGroup {
        public byte kind;
        public byte level;
        public String label;

        public List<Symbol> items;

        public SymbolGroup() {
            items = new ArrayList<Symbol>();
        }
    }

    public static final class SymbolTable {
        public List<SymbolGroup> groups;

        public SymbolTable() {
            groups = new ArrayList<SymbolGroup>();
        }
    }

    /**
     * The constructor sets level to 0; callers change it by assigning the public field before
     * encode.
     */
    public static final class GroupHeader {
        public byte market;
        public byte level;
        public GroupHeader(byte market) {
            this.market = market;
            level = 0;
        }
    }
    /**
     * decode SymbolTable from byte[]
     * @param src	byte array source
     * @return		decoded object
     */
    public static SymbolTable decode(byte[] src) {
        SymbolTable symbols = new SymbolTable();
        ByteArrayInputStream bis = new ByteArrayInputStream(src);
        try {
            byte [] groupCount = new byte[4];
            bis.read(groupCount);
            // Each group is a 26-byte header followed by 62 bytes per symbol, so a group with 3
            // symbols spans 26 + 186 = 212 bytes.
            for(int i=0, n = ByteDecoder.readInt(groupCount); i < n && bis.available() > 0; i++) {
                SymbolGroup group = new SymbolGroup();
                group.kind = (byte)bis.read(); // byte 0
                group.level = (byte)bis.read();	// byte 1
                byte code[] = new byte[20];		// byte 2 - 21
                bis.read(code);
                group.label = ByteDecoder.readString(code, 20);
                byte [] entryCount = new byte[4];
                bis.read(entryCount);
                // The inner loop shares the stream with the outer one. If it stops early at end of
                // data, the outer loop's available() check also fails and decoding ends.
                for(int j=0, m = ByteDecoder.readInt(entryCount); j < m && bis.available() > 0; j++) {
                    Symbol symbol = new Symbol();
                    byte smcB[] = new byte[2];
                    bis.read(smcB);
                    symbol.code = ByteDecoder.readString(smcB, 2);
                    byte symb[] = new byte[60];
                    bis.read(symb);
                    // The 60 bytes hold up to 30 UTF-16 code units, and readStringCharset receives
                    // the full field width.
                    symbol.name = ByteDecoder.readStringCharset(symb, 60, "UTF-16LE");
                    symbol.group = group;
                    group.items.add(symbol);
                }
                // A group is added only after all its items are read, so a group interrupted by an
                // exception is left out while the groups completed before it remain.
                symbols.groups.add(group);
            }
        } catch (Exception e) {
            ;
        } finally {
            try {bis.close();} catch (Exception e) {}
        }
        return symbols;
    }

    public static byte [] encode(GroupHeader[] codes) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // groupSize is fixed at four, so codes must have at least four elements. With fewer,
            // indexing throws inside the try and the output stops after the pairs already written.
            // A full request is 4 + 4×2 = 12 bytes.
            int groupSize = 4;
            bos.write(BitUtil.intToBytes(groupSize));
            for(int i=0; i < groupSize; i++) {
                // Each header contributes its market byte and then its level byte, keeping the low
                // eight bits of each.
                bos.write(codes[i].market);
                bos.write(codes[i].level);
            }
        } catch (Exception e) {
            ;
        } finally {
            try {bos.close();} catch (Exception e) {}
        }
        return bos.toByteArray();
    }
}
