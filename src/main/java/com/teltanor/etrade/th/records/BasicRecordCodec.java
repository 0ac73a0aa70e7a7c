/*
 * Decodes one fixed-layout binary response into a BasicRecord and encodes a request body for a
 * single symbol. The KmmRequest overrides supply the function code and mode for this record type.
 * parse reads the body in sequence through one ByteArrayInputStream, so each field's offset
 * depends on every field read before it. serialize writes a count followed by one 22-byte symbol
 * block. Both methods swallow every exception and return whatever they had built by then.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public final class BasicRecordCodec extends KmmRequest {

	public BasicRecordCodec(Activity from, int responseTid) {
		super(from, responseTid);
	}

	@Override
	public final int getFunctionCode() {
		return 0xa0000001;
	}

	@Override
	public final int getMode() {
		return 3;
	}

	public static final class BasicRecord {

		public String code;
		public byte symbolType;
		public String symbolCode;
		public int tickNumber;
		public byte hour;
		public byte minute;
		public byte second;
		public int valueH;
		public int valueI;
		public int valueJ;
		public int valueK;
		public int valueL;
		public int valueM;
		public int valueN;
		public int valueO;
		public int upCount;
		public int downCount;
		public int ceilingCount;
		public int floorCount;
		public int flatCount;
	}

	/**
	 * Reads 102 bytes in this order: a 22-byte code, 1 type byte, a 20-byte symbol code, a 4-byte
	 * tick number, three single bytes for hour, minute and second, eight 4-byte values, then five
	 * 4-byte counts. A shorter body does not fail. A bulk read past the end returns -1 and leaves
	 * its zero-filled array untouched, so those fields decode from zeros.
	 */
	public static BasicRecord parse(byte[] body) {
		BasicRecord basicRecord = new BasicRecord();
		ByteArrayInputStream bais = new ByteArrayInputStream(body);
		try {
			byte[] stockCode = new byte[22];
			bais.read(stockCode);
			basicRecord.code = ByteDecoder.readString(stockCode, 22);

			int rawType = bais.read();
			// At end of stream read() yields -1, and the cast stores it as byte -1 rather than 0,
			// unlike the fields read into zero-filled arrays.
			basicRecord.symbolType = (byte) rawType;

			byte[] rawSymbolCode = new byte[20];
			bais.read(rawSymbolCode);
			basicRecord.symbolCode = ByteDecoder.readString(rawSymbolCode, 20);

			byte[] rawTickNumber = new byte[4];
			bais.read(rawTickNumber);
			basicRecord.tickNumber = ByteDecoder.readInt(rawTickNumber);

			int rawHour = bais.read();
			basicRecord.hour = (byte) rawHour;

			int rawMinute = bais.read();
			basicRecord.minute = (byte) rawMinute;

			int rawSecond = bais.read();
			basicRecord.second = (byte) rawSecond;

			byte[] rawValueH = new byte[4];
			bais.read(rawValueH);
			basicRecord.valueH = ByteDecoder.readInt(rawValueH);

			byte[] rawValueI = new byte[4];
			bais.read(rawValueI);
			basicRecord.valueI = ByteDecoder.readInt(rawValueI);

			byte[] rawValueJ = new byte[4];
			bais.read(rawValueJ);
			basicRecord.valueJ = ByteDecoder.readInt(rawValueJ);

			byte[] rawValueK = new byte[4];
			bais.read(rawValueK);
			basicRecord.valueK = ByteDecoder.readInt(rawValueK);

			byte[] rawValueL = new byte[4];
			bais.read(rawValueL);
			basicRecord.valueL = ByteDecoder.readInt(rawValueL);

			byte[] rawValueM = new byte[4];
			bais.read(rawValueM);
			basicRecord.valueM = ByteDecoder.readInt(rawValueM);

			byte[] rawValueN = new byte[4];
			bais.read(rawValueN);
			basicRecord.valueN = ByteDecoder.readInt(rawValueN);

			byte[] rawValueO = new byte[4];
			bais.read(rawValueO);
			basicRecord.valueO = ByteDecoder.readInt(rawValueO);

			byte[] rawUpCount = new byte[4];
			bais.read(rawUpCount);
			basicRecord.upCount = ByteDecoder.readInt(rawUpCount);

			byte[] rawDownCount = new byte[4];
			bais.read(rawDownCount);
			basicRecord.downCount = ByteDecoder.readInt(rawDownCount);

			byte[] rawCeilingCount = new byte[4];
			bais.read(rawCeilingCount);
			basicRecord.ceilingCount = ByteDecoder.readInt(rawCeilingCount);

			byte[] rawFloorCount = new byte[4];
			bais.read(rawFloorCount);
			basicRecord.floorCount = ByteDecoder.readInt(rawFloorCount);

			byte[] rawFlatCount = new byte[4];
			bais.read(rawFlatCount);
			basicRecord.flatCount = ByteDecoder.readInt(rawFlatCount);
		} catch (Exception ignore) {
		} finally {
			try{ bais.close(); } catch (Exception ignore) {}
		}
		return basicRecord;
	}

	/**
	 * Serialize only the first request item.
	 */
	public static byte[] serialize(Symbol[] items) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			// The count is fixed at 1, so only items[0] is sent. An empty array throws on the
			// index, the exception is caught, and the output holds only the count.
			int limit = 1;
			byte[] length = BitUtil.intToBytes(limit);
			baos.write(length);
			for(int i=0; i<limit; i++) {
				Symbol data = items[i];
				// Block layout: the type goes in byte 0, the text bytes start at byte 1, and every
				// unused byte stays zero.
				byte[] buf = new byte[22];

				byte[] typeByte = new byte[1];
				typeByte[0] = data.type;
				System.arraycopy(typeByte, 0, buf, 0, 1);

				// getBytes() uses the platform default charset. Text longer than 21 bytes makes
				// the arraycopy throw, so the block is never written and only the count is
				// returned.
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
