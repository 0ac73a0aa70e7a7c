/*
 * Decodes the session reply into a Session (server time, user identity, accounts and notice codes)
 * and encodes the small request for it. parse reads fixed fields, then a length-prefixed name,
 * then two counted lists, all from one stream in that order. Only the name has variable length, so
 * everything after it depends on its length prefix. encode emits the date followed by one mode
 * byte. Both methods swallow exceptions and return the partial result.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.ByteDecoder;
import com.teltanor.core.task.LongBytes;
import com.teltanor.core.time.PreciseDateTime;
import com.teltanor.etrade.th.model.Symbol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class SessionInfoPacket extends KmmRequest {
    public SessionInfoPacket(Activity activity, int timeout) {
        super(activity, timeout);
    }

    @Override
    public final int getFunctionCode() {
        return 0x50300021;
    }

    @Override
    public final int getMode() {
        return 1;
    }

    public static final class Notice {
        public long   timestamp;
        public String message;
    }

    public static final class Session {
        public PreciseDateTime date;
        public String userId;
        public String branch;
        public String userName;
        public List<Symbol> accounts = new ArrayList<>();
        public List<Notice> notices = new ArrayList<>();
    }

    public static Session parse(byte[] data) {
        Session result = new Session();
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        byte[] buffer;
        try {
            // 伺服器時間
            buffer = new byte[7];
            bais.read(buffer);
            result.date = new PreciseDateTime(buffer);
            // 使用者ID
            buffer = new byte[200];
            bais.read(buffer);
            // Reads 200 bytes in UTF-16LE, which is room for 100 UTF-16 units.
            result.userId = ByteDecoder.readStringCharset(buffer, 200, "UTF-16LE");
            // 使用者分行
            buffer = new byte[8];
            bais.read(buffer);
            result.branch = ByteDecoder.readString(buffer, 8);
            // 使用者名稱長度
            buffer = new byte[4];
            bais.read(buffer);
            final int nameLength = ByteDecoder.readInt(buffer);
            // The declared name length is clamped to what is left: a prefix of 40 with 30 bytes
            // remaining reads 30. A negative prefix makes the allocation throw, which ends parsing
            // with userName null and accounts and notices empty.
            buffer = new byte[Math.min(nameLength, bais.available())];
            // 使用者名稱
            bais.read(buffer);
            result.userName = ByteDecoder.readStringCharset(buffer, buffer.length, "UTF-16LE");
            // 帳號數
            buffer = new byte[4];
            bais.read(buffer);
            final int accountCount = ByteDecoder.readInt(buffer);

            // Each account takes 21 bytes (1 type, 20 code) and becomes a Symbol; the loop stops
            // early only when the stream is empty.
            for (int i = 0; i < accountCount; i++) {
                if (bais.available() <= 0) {
                    break;
                }
                // 帳戶類別
                final byte type = (byte) bais.read();
                // 帳戶編號
                buffer = new byte[20];
                bais.read(buffer);
                final String code = ByteDecoder.readString(buffer, 20);
                // 使用者帳戶資料
                result.accounts.add(new Symbol(type, code));
            }
            // 訊息通知筆數
            buffer = new byte[4];
            bais.read(buffer);
            final int noticeCount = ByteDecoder.readInt(buffer);

            // Each notice takes 13 bytes: an 8-byte timestamp and a 5-byte code string.
            for (int i = 0; i < noticeCount; i++) {
                if (bais.available() <= 0) {
                    break;
                }
                Notice record = new Notice();
                // 紀錄時間
                buffer = new byte[8];
                bais.read(buffer);
                record.timestamp = ByteDecoder.readLong(buffer);
                // 訊息內容(code)
                buffer = new byte[5];
                bais.read(buffer);
                record.message = ByteDecoder.readString(buffer, 5);
                result.notices.add(record);
            }
        } catch (Exception e) {
        } finally {
            try {
                bais.close();
            } catch (Exception e) {}
        }
        return result;
    }

    /**
     * date goes through LongBytes.longToBytes, and mode is written as a single byte.
     */
    public static byte[] encode(long date, byte mode) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            baos.write(LongBytes.longToBytes(date));
            baos.write(mode);
        } catch (Exception e) {
        } finally {
            try {
                baos.close();
            } catch (Exception e) {}
        }
        return baos.toByteArray();
    }
}
