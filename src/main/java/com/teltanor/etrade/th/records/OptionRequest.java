/*
 * Decodes a reply that lists options and the symbols filed under each, and builds the 8-byte
 * request for it. parse first reads the options into a list and into a map keyed by code. It then
 * reads the symbols and attaches each one to the option whose code it carries. Option also
 * provides the ALL sentinel and copy helpers that return an Option with the same fields.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.ByteDecoder;
import com.teltanor.etrade.th.model.Symbol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class OptionRequest extends KmmRequest {
    public OptionRequest(Activity activity, int screen) {
        super(activity, screen);
    }

    public static final class OptionList {
        public List<Option> options;

        public OptionList() {
            this.options = new ArrayList<Option>();
        }
    }

    public static final class Option {
        public byte code;
        public String label;
        public int sequence;
        public List<Symbol> children;


        /**
         * A sentinel with default fields: code 0, a null label and no children. toString
         * recognises it by identity, so a copy of ALL prints its null label, not "All".
         */
        public static Option ALL;
        static {
            ALL = new Option();
        }

        public Option() {
            this.children = new ArrayList<>();
        }

        @Override
        public String toString() {
            if (this == ALL) return "All";
            return this.label;
        }

        public Option copy() {
            Option result = new Option();
            result.code = this.code;
            result.label = this.label;
            result.sequence = this.sequence;
            // The children list is new but holds the same Symbol objects, so changing a symbol
            // shows in both options.
            result.children.addAll(children);
            return result;
        }

        /**
         * Return a option without symbols
         */
        public Option shallowCopy() {
            Option result = new Option();
            result.code = this.code;
            result.label = this.label;
            result.sequence = this.sequence;
            return result;
        }

        @Override
        public Object clone() {
            // Delegates to copy instead of Object.clone, so the result gets its own children list.
            return this.copy();
        }
    }

    public static OptionList parse(byte[] buffer) {
        OptionList result = new OptionList();
        ByteArrayInputStream stream = new ByteArrayInputStream(buffer);
        // With duplicate codes, the later option replaces the earlier in the map. Symbols then
        // attach only to it, though both options stay in the list.
        Map<Byte, Option> optionMap = new HashMap<Byte, Option>();
        try {
            byte[] intBuffer = new byte[4];
            byte[] codeBuffer;
            byte[] titleBuffer;
            stream.read(intBuffer);
            int length = ByteDecoder.readInt(intBuffer);
            // Each option takes 45 bytes: a 1-byte code, a 40-byte label and a 4-byte sequence.
            for (int i = 0; i < length; i++) {
                Option item = new Option();
                // read() returns -1 once the data runs out, and the cast turns that into code -1.
                item.code = (byte) stream.read();
                titleBuffer = new byte[40];
                stream.read(titleBuffer);
                item.label = ByteDecoder.readStringCharset(titleBuffer, 40, "UTF-16LE");
                intBuffer = new byte[4];
                stream.read(intBuffer);
                item.sequence = ByteDecoder.readInt(intBuffer);
                result.options.add(item);
                optionMap.put(item.code, item);
            }
            intBuffer = new byte[4];
            stream.read(intBuffer);
            length = ByteDecoder.readInt(intBuffer);
            // Each symbol takes 66 bytes: an option code, a type, a 20-byte text and 44 more bytes
            // that are read and discarded to keep the records aligned.
            for (int i = 0; i < length; i++) {
                Symbol symbol = new Symbol();
                byte itemCode = (byte)stream.read();
                symbol.type = (byte) stream.read();
                codeBuffer = new byte[20];
                stream.read(codeBuffer);
                symbol.text = ByteDecoder.readString(codeBuffer, 20);
                stream.read(new byte[4]);
                stream.read(new byte[40]);
                Option option = optionMap.get(itemCode);
                // Symbols whose code names no parsed option are dropped.
                if (option != null) option.children.add(symbol);
            }
        } catch (Exception ignored) {
        } finally {
            try {
                stream.close();
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * Serialize
     * @param symType
     * @param optionCode
     * {
     *  char[7] - symbol type, zero padded
     *  byte - option code
     * }
     */
    public static byte[] build(String symType, byte optionCode) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            byte[] textBuffer;
            textBuffer = new byte[7];
            // Uses default-charset bytes, truncated or zero-padded to 7. The option code follows
            // as a single byte.
            byte[] intBuffer = symType.getBytes();
            System.arraycopy(intBuffer, 0, textBuffer, 0, Math.min(intBuffer.length, textBuffer.length));
            stream.write(textBuffer);
            stream.write(optionCode);
        } catch (Exception ignored) {
        } finally {
            try {
                stream.close();
            } catch (Exception ignored) {
            }
        }
        return stream.toByteArray();
    }

    @Override
    public final int getMode() {
        return 1;
    }

    @Override
    public final int getFunctionCode() {
        return 623906820;
    }
}
