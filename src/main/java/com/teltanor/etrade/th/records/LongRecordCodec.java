/*
 * Decodes a response of 104 bytes into a LongRecord: a code, a name, two single-byte fields, five
 * 4-byte prices and five 8-byte volumes. It also encodes a request body that carries only the
 * first Symbol of an array. The KmmRequest overrides give this request's function code and mode.
 * parse reads the fields in sequence from one stream, so each field's position depends on the
 * fields before it. Both methods catch and ignore every exception.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public final class LongRecordCodec extends KmmRequest {

	public LongRecordCodec(Activity from, int responseTid) {
		super(from, responseTid);
	}

	@Override
	public final int getFunctionCode() {
		return 0xa0000002;
	}

	@Override
	public final int getMode() {
		return 3;
	}

	public static final class LongRecord {
		public String code;
		public byte flag;
		public String name;
		public byte side;
		public int price1;
		public int price2;
		public int price3;
		public int price4;
		public int price5;
		public long volume1;
		public long volume2;
		public long volume3;
		public long volume4;
		public long volume5;
	}

	/**
	 * Layout: 22 code, 1 flag, 20 name, 1 side, 20 bytes of prices, then 40 bytes of volumes.
	 * Fields past the end of a short body decode from zero-filled arrays, except that a missing
	 * single byte becomes -1.
	 */
	public static LongRecord parse(byte[] body) {
		LongRecord longRecord = new LongRecord();
		ByteArrayInputStream bais = new ByteArrayInputStream(body);
		try {
			byte[] stockCode = new byte[22];
			bais.read(stockCode);
			longRecord.code = ByteDecoder.readString(stockCode, 22);

			int rawFlag = bais.read();
			longRecord.flag = (byte) rawFlag;

			byte[] stockName = new byte[20];
			bais.read(stockName);
			longRecord.name = ByteDecoder.readString(stockName, 20);

			int rawSide = bais.read();
			longRecord.side = (byte) rawSide;

			byte[] rawPrice1 = new byte[4];
			bais.read(rawPrice1);
			longRecord.price1 = ByteDecoder.readInt(rawPrice1);

			byte[] rawPrice2 = new byte[4];
			bais.read(rawPrice2);
			longRecord.price2 = ByteDecoder.readInt(rawPrice2);

			byte[] rawPrice3 = new byte[4];
			bais.read(rawPrice3);
			longRecord.price3 = ByteDecoder.readInt(rawPrice3);

			byte[] rawPrice4 = new byte[4];
			bais.read(rawPrice4);
			longRecord.price4 = ByteDecoder.readInt(rawPrice4);

			byte[] rawPrice5 = new byte[4];
			bais.read(rawPrice5);
			longRecord.price5 = ByteDecoder.readInt(rawPrice5);

			// The volumes take 8 bytes each and go through readLong, unlike the 4-byte prices
			// before them, so the two groups differ in width.
			byte[] rawVolume1 = new byte[8];
			bais.read(rawVolume1);
			longRecord.volume1 = ByteDecoder.readLong(rawVolume1);

			byte[] rawVolume2 = new byte[8];
			bais.read(rawVolume2);
			longRecord.volume2 = ByteDecoder.readLong(rawVolume2);

			byte[] rawVolume3 = new byte[8];
			bais.read(rawVolume3);
			longRecord.volume3 = ByteDecoder.readLong(rawVolume3);

			byte[] rawVolume4 = new byte[8];
			bais.read(rawVolume4);
			longRecord.volume4 = ByteDecoder.readLong(rawVolume4);

			byte[] rawVolume5 = new byte[8];
			bais.read(rawVolume5);
			longRecord.volume5 = ByteDecoder.readLong(rawVolume5);

		} catch (Exception ignore) {
		} finally {
			try{ bais.close(); } catch (Exception ignore) {}
		}
		// The record comes back even after a failure, with the fields not yet read left at their
		// defaults.
		return longRecord;
	}

	/**
	 * Serialize only one request item.
	 */
	public static byte[] serialize(Symbol[] items) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			// Only items[0] is encoded, whatever the array's length. An empty array throws here,
			// and the result is the count alone.
			int limit = 1;
			byte[] length = BitUtil.intToBytes(limit);
			baos.write(length);
			for(int i=0; i<limit; i++) {
				Symbol data = items[i];
				byte[] buf = new byte[22];

				byte[] typeByte = new byte[1];
				typeByte[0] = data.type;
				System.arraycopy(typeByte, 0, buf, 0, 1);

				// The text is encoded with the default charset starting at byte 1. More than 21
				// bytes overflows the 22-byte block, the exception is caught, and the block is
				// dropped.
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
