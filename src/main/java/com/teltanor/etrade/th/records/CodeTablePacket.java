/*
 * Decodes a reply made of two counted sections, product code records followed by rate records,
 * read back to back from one stream. Each code is appended to codes and also indexed in codeIndex
 * by its type and code, so callers can look one up without scanning the list. parse is the only
 * static entry point. It swallows exceptions and returns whatever sections were filled before the
 * failure.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.ByteDecoder;
import com.teltanor.core.time.CalendarDate;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CodeTablePacket extends KmmRequest {
    public CodeTablePacket(Activity activity, int timeout) {
        super(activity, timeout);
    }

    @Override
    public final int getFunctionCode() {
        return 0x50300015;
    }

    @Override
    public final int getMode() {
        return 1;
    }

    /**
     * One 64-byte code record: 1 type, 2 code, 60 name bytes in UTF-16LE (at most 30 UTF-16 units)
     * and 1 flag.
     */
    public static final class Code {
        public byte   type;
        public String code;
        public String name;
        public byte   flag;

        @Override
        public final Object clone() {
            Code result = new Code();
            result.type = this.type;
            result.code = this.code;
            result.name = this.name;
            result.flag = this.flag;
            return result;
        }
    }

    /**
     * One 28-byte rate record made of seven 4-byte fields, read in declaration order.
     */
    public static final class Rate {
        public int id;
        public int minValue;
        public int maxValue;
        public int precision;
        public CalendarDate time;
        public int rate;
        public int level;
    }

    public static final class Table {
        public List<Code> codes = new ArrayList<>();
        public List<Rate> rates = new ArrayList<>();

        // 以 "類別-代碼" 為鍵
        public Map<String, Code> codeIndex = new HashMap<>();
    }

    public static Table parse(byte[] data) {
        Table result = new Table();
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        byte[] buffer;
        try {
            // 代碼類別筆數
            buffer = new byte[4];
            bais.read(buffer);
            final int codeCount = ByteDecoder.readInt(buffer);
            for (int i = 0; i < codeCount; i ++) {
                // The code section ends early only when the stream is empty; otherwise the stated
                // count is followed, and a short last record gets zero-filled fields.
                if (bais.available() <= 0) {
                    break;
                }
                Code record = new Code();
                // 商品類別
                record.type = (byte) bais.read();
                // 商品代碼
                buffer = new byte[2];
                bais.read(buffer);
                record.code = ByteDecoder.readString(buffer, 2);
                // 名稱
                buffer = new byte[60];
                bais.read(buffer);
                record.name = ByteDecoder.readStringCharset(buffer, 60, "UTF-16LE");
                // 另類幣別旗標
                record.flag = (byte) bais.read();
                result.codes.add(record);
                result.codeIndex.put(record.type + "-" + record.code, record);
            }

            // 稅率筆數
            buffer = new byte[4];
            bais.read(buffer);
            final int rateCount = ByteDecoder.readInt(buffer);
            for (int i = 0; i < rateCount; i ++) {
                if (bais.available() <= 0) {
                    break;
                }
                Rate record = new Rate();
                // 代號
                buffer = new byte[4];
                bais.read(buffer);
                record.id = ByteDecoder.readInt(buffer);
                // 成交價下限
                buffer = new byte[4];
                bais.read(buffer);
                record.minValue = ByteDecoder.readInt(buffer);
                // 成交價上限
                buffer = new byte[4];
                bais.read(buffer);
                record.maxValue = ByteDecoder.readInt(buffer);
                // 小數位差
                buffer = new byte[4];
                bais.read(buffer);
                record.precision = ByteDecoder.readInt(buffer);
                // 生效日
                buffer = new byte[4];
                bais.read(buffer);
                record.time = new CalendarDate(buffer);
                // 稅率
                buffer = new byte[4];
                bais.read(buffer);
                record.rate = ByteDecoder.readInt(buffer);
                // 層級
                buffer = new byte[4];
                bais.read(buffer);
                record.level = ByteDecoder.readInt(buffer);
                result.rates.add(record);
            }
        } catch (Exception e) {
        } finally {
            try {
                bais.close();
            } catch (Exception e) {}
        }
        return result;
    }
}
