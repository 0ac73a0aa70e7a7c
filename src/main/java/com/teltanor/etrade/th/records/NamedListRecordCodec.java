/*
 * Decodes a response holding a 248-byte header and a variable-length list of Symbol entries into a
 * NamedListRecord. It also encodes a request body whose single 22-byte block carries one char as a
 * byte. The KmmRequest overrides supply this request's function code and mode. The parser trusts
 * the count field in the body only until the stream runs out.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class NamedListRecordCodec extends KmmRequest {

	public NamedListRecordCodec(Activity from, int responseTid) {
		super(from, responseTid);
	}

	@Override
	public final int getFunctionCode() {
		return 0xd4000000;
	}

	@Override
	public final int getMode() {
		return 3;
	}

	public static final class NamedListRecord {
		public String code;
		public byte flag;
		public long longValue;
		public byte flagD;
		public short year;
		public byte month;
		public byte day;
		public byte hour;
		public byte minute;
		public byte second;
		public byte action;
		public String title;
		public String memo;
		/**
		 * Initialized at declaration, so callers get an empty list, never null, even when the
		 * count is zero or parsing stops early.
		 */
		public List<Symbol> items = new ArrayList<Symbol>();
	}

	/**
	 * Header is 22+1+8+1+2 year+5 date-time+1 action+8 title+200 memo = 248 bytes, followed by a
	 * 4-byte count and count entries of 21 bytes each.
	 */
	public static NamedListRecord parse(byte[] body) {
		NamedListRecord namedListRecord = new NamedListRecord();
		ByteArrayInputStream bais = new ByteArrayInputStream(body);
		try {
			byte[] stockCode = new byte[22];
			bais.read(stockCode);
			namedListRecord.code = ByteDecoder.readString(stockCode, 22);

			int rawFlag = bais.read();
			namedListRecord.flag = (byte) rawFlag;

			byte[] rawLongValue = new byte[8];
			bais.read(rawLongValue);
			namedListRecord.longValue = ByteDecoder.readLong(rawLongValue);

			int rawFlagD = bais.read();
			namedListRecord.flagD = (byte) rawFlagD;

			byte[] rawYear = new byte[2];
			bais.read(rawYear);
			namedListRecord.year = ByteDecoder.readShort(rawYear);

			int rawMonth = bais.read();
			namedListRecord.month = (byte) rawMonth;

			int rawDay = bais.read();
			namedListRecord.day = (byte) rawDay;

			int rawHour = bais.read();
			namedListRecord.hour = (byte) rawHour;

			int rawMinute = bais.read();
			namedListRecord.minute = (byte) rawMinute;

			int rawSecond = bais.read();
			namedListRecord.second = (byte) rawSecond;

			int rawAction = bais.read();
			namedListRecord.action = (byte) rawAction;

			byte[] rawTitle = new byte[8];
			bais.read(rawTitle);
			namedListRecord.title = ByteDecoder.readString(rawTitle, 8);

			byte[] rawMemo = new byte[200];
			bais.read(rawMemo);
			// Only the memo is decoded as UTF-16LE, so its 200 bytes hold at most 100 UTF-16 code
			// units. The other strings go through readString.
			namedListRecord.memo = ByteDecoder.readStringCharset(rawMemo, 200, "UTF-16LE");

			byte[] rawCount = new byte[4];
			bais.read(rawCount);
			// A zero or negative count skips the loop. A count larger than the entries actually
			// present is cut short by the end-of-stream check below.
			int cnt = ByteDecoder.readInt(rawCount);
			for(int i=0; i<cnt; i++) {
				int rawItemType = bais.read();
				// read() returns -1 only at end of stream, so the loop stops at a clean entry
				// boundary. An entry that is cut off after its type byte is still added, with the
				// missing code bytes left zero.
				if(rawItemType < 0) {
					break;
				}
				byte itemType = (byte)rawItemType;
				byte[] itemCode = new byte[20];
				bais.read(itemCode);
				String itemText = ByteDecoder.readString(itemCode, 20);
				Symbol s = new Symbol(itemType, itemText);
				namedListRecord.items.add(s);
			}
		} catch (Exception ignore) {
		} finally {
			try{ bais.close(); } catch (Exception ignore) {}
		}
		return namedListRecord;
	}

	/**
	 * Serialize only one request item.
	 */
	public static byte[] serialize(char[] items) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			int limit = 1;
			byte[] length = BitUtil.intToBytes(limit);
			baos.write(length);
			for(int i=0; i<limit; i++) {
				// Only items[0] is encoded, and an empty array throws, so the output holds just
				// the count.
				char data = items[i];
				byte[] buf = new byte[22];

				byte[] index = new byte[1];
				// The cast keeps the low 8 bits: 'A' (0x41) becomes 0x41, and char 0x0141 also
				// becomes 0x41. The other 21 bytes of the block stay zero.
				index[0] = (byte)data;
				System.arraycopy(index, 0, buf, 0, index.length);

				baos.write(buf);
			}
		} catch (Exception ignore) {
		} finally {
			try{ baos.close();}catch(Exception ignore){}
		}
		return baos.toByteArray();
	}
}
