/*
 * Decodes a 48-byte response into a SmallRecord and encodes a request body for any number of
 * Symbols. The KmmRequest overrides supply this request's function code and mode. Unlike the
 * single-symbol writers, serialize sends every element, and it caps each text so a block never
 * overflows.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public final class SmallRecordCodec extends KmmRequest {

	public SmallRecordCodec(Activity from, int responseTid) {
		super(from, responseTid);
	}

	@Override
	public final int getFunctionCode() {
		return 0xa000000c;
	}

	@Override
	public final int getMode() {
		return 3;
	}

	public static final class SmallRecord {
		public String code;
		public byte flag;
		public String name;
		public byte field;
		public int value;
	}

	/**
	 * Layout: 22 code, 1 flag, 20 name, 1 field byte, then a 4-byte value. If the body is short,
	 * the missing bytes decode as zero, or as -1 for the single-byte reads.
	 */
	public static SmallRecord parse(byte[] body) {
		SmallRecord smallRecord = new SmallRecord();
		ByteArrayInputStream bais = new ByteArrayInputStream(body);
		try {
			byte[] stockCode = new byte[22];
			bais.read(stockCode);
			smallRecord.code = ByteDecoder.readString(stockCode, 22);

			int rawFlag = bais.read();
			smallRecord.flag = (byte) rawFlag;

			byte[] stockName = new byte[20];
			bais.read(stockName);
			smallRecord.name = ByteDecoder.readString(stockName, 20);

			int rawField = bais.read();
			smallRecord.field = (byte) rawField;

			byte[] rawValue = new byte[4];
			bais.read(rawValue);
			smallRecord.value = ByteDecoder.readInt(rawValue);
		} catch (Exception ignore) {
		} finally {
			try{ bais.close(); } catch (Exception ignore) {}
		}
		return smallRecord;
	}

	public static byte[] serialize(Symbol[] items) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			// The count written equals items.length, so a zero-length array yields only the count.
			// A null array throws before anything is written and gives an empty result.
			int limit = items.length;
			byte[] length = BitUtil.intToBytes(limit);
			baos.write(length);
			for(int i=0; i<limit; i++) {
				Symbol data = items[i];
				byte[] buf = new byte[22];

				byte[] typeByte = new byte[1];
				typeByte[0] = data.type;
				System.arraycopy(typeByte, 0, buf, 0, 1);

				byte[] code = data.text.getBytes();
				// The copy is capped at 20 bytes, so byte 21 always stays zero. A 25-byte text
				// keeps its first 20 bytes in bytes 1 through 20.
				System.arraycopy(code, 0, buf, 1, Math.min(code.length, 20));

				baos.write(buf);
			}
		} catch (Exception ignore) {
		} finally {
			try{ baos.close();}catch(Exception ignore){}
		}
		return baos.toByteArray();
	}
}
