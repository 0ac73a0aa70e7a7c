/*
 * Decodes a 78-byte response into a ShortRecord holding a code, a symbol, a count, a date and
 * time, four prices and a volume. It also encodes a request body for exactly one Symbol. The
 * public serialize wraps its single argument in an array, and the private serializeAll writes the
 * count and one 22-byte block. The KmmRequest overrides give the function code and mode. All
 * exceptions are caught and ignored, so both methods return partial data when something goes
 * wrong.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public final class ShortRecordCodec extends KmmRequest {

	public ShortRecordCodec(Activity from, int responseTid) {
		super(from, responseTid);
	}

	@Override
	public final int getFunctionCode() {
		return 0xa0000009;
	}

	@Override
	public final int getMode() {
		return 3;
	}

	public static final class ShortRecord {
		public String code;
		public byte symbolType;
		public String symbolCode;
		public int count;
		public short year;
		public byte minute;
		public byte second;
		public byte month;
		public byte day;
		public byte hour;
		public int openPrice;
		public int highPrice;
		public int lowPrice;
		public int closePrice;
		public long tradeVolume;


	}

	/**
	 * Layout: 22 code, 1 type, 20 symbol code, a 4-byte count, a 2-byte year, five single time
	 * bytes, four 4-byte prices, then an 8-byte volume, for 78 bytes in total.
	 */
	public static ShortRecord parse(byte[] body) {
		ShortRecord shortRecord = new ShortRecord();
		ByteArrayInputStream bais = new ByteArrayInputStream(body);
		try {
			byte[] stockCode = new byte[22];
			bais.read(stockCode);
			shortRecord.code = ByteDecoder.readString(stockCode, 22);

			int rawType = bais.read();
			shortRecord.symbolType = (byte) rawType;

			byte[] rawSymbolCode = new byte[20];
			bais.read(rawSymbolCode);
			shortRecord.symbolCode = ByteDecoder.readString(rawSymbolCode, 20);

			byte[] rawCount = new byte[4];
			bais.read(rawCount);
			shortRecord.count = ByteDecoder.readInt(rawCount);

			byte[] rawYear = new byte[2];
			bais.read(rawYear);
			shortRecord.year = ByteDecoder.readShort(rawYear);

			// The single time bytes arrive as minute, second, month, day and hour, in that order.
			// The reads must keep this sequence, not calendar order, or the values land in the
			// wrong fields.
			int rawMinute = bais.read();
			shortRecord.minute = (byte) rawMinute;

			int rawSecond = bais.read();
			shortRecord.second = (byte) rawSecond;

			int rawMonth = bais.read();
			shortRecord.month = (byte) rawMonth;

			int rawDay = bais.read();
			shortRecord.day = (byte) rawDay;

			int rawHour = bais.read();
			shortRecord.hour = (byte) rawHour;

			byte[] rawOpen = new byte[4];
			bais.read(rawOpen);
			shortRecord.openPrice = ByteDecoder.readInt(rawOpen);

			byte[] rawHigh = new byte[4];
			bais.read(rawHigh);
			shortRecord.highPrice = ByteDecoder.readInt(rawHigh);

			byte[] rawLow = new byte[4];
			bais.read(rawLow);
			shortRecord.lowPrice = ByteDecoder.readInt(rawLow);

			byte[] rawClose = new byte[4];
			bais.read(rawClose);
			shortRecord.closePrice = ByteDecoder.readInt(rawClose);

			byte[] rawVolume = new byte[8];
			bais.read(rawVolume);
			shortRecord.tradeVolume = ByteDecoder.readLong(rawVolume);

		} catch (Exception ignore) {
		} finally {
			try{ bais.close(); } catch (Exception ignore) {}
		}
		return shortRecord;
	}

	/**
	 * Serialize only one request item.
	 */
	public static byte[] serialize(Symbol item) {
		// Wrapping the argument keeps serializeAll's array indexing. A null item throws on
		// data.type inside it, and that exception is caught, leaving the count alone.
		return serializeAll(new Symbol[] {item});
	}

	private static byte[] serializeAll(Symbol[] items) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			int limit = 1;
			byte[] length = BitUtil.intToBytes(limit);
			baos.write(length);
			for(int i=0; i<limit; i++) {
				Symbol data = items[i];
				byte[] buf = new byte[22];

				byte[] typeByte = new byte[1];
				typeByte[0] = data.type;
				System.arraycopy(typeByte, 0, buf, 0, 1);

				// The default charset encodes the text from byte 1 onward. Text longer than 21
				// bytes throws in arraycopy, and the block is skipped.
				byte[] code = data.text.getBytes();
				System.arraycopy(code, 0, buf, 1, code.length);

				baos.write(buf);
			}
		} catch (Exception ignore) {
		} finally {
			try{ baos.close();}catch(Exception ignore){}
		}
		return baos.toByteArray();
	}
}
