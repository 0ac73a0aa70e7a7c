/*
 * Decodes a 109-byte order-style response into an ExtendedRecord and encodes a request body made
 * of a count followed by one 22-byte block for each FixedRecord. The KmmRequest overrides supply
 * this request's function code and mode. parse consumes the body strictly in sequence, so
 * inserting or resizing a field shifts every later one. Both methods swallow exceptions and return
 * partial results rather than failing.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.time.CalendarDate;
import com.teltanor.core.time.TimeOfDay;
import com.teltanor.etrade.th.data.FixedRecord;
import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

public final class ExtendedRecordCodec extends KmmRequest {

	public ExtendedRecordCodec(Activity from, int responseTid) {
		super(from, responseTid);
	}

	@Override
	public final int getFunctionCode() {
		return 0xb030000a;
	}

	@Override
	public final int getMode() {
		return 3;
	}

	public static final class ExtendedRecord{
		public FixedRecord raw;
		public byte flag;
		public String orderNo;
		public String account;
		public byte kind;
		public String name;
		public CalendarDate date;
		public TimeOfDay time;
		public byte orderGroup;
		public char position;
		public int volume;
		public int matchedVolume;
		public int orderPrice;
		public int matchedPrice;
		public char sideCode;
		public byte priceType;
		public byte validity;
		public byte status;
		public int valueS;
		public String textT;
		public String textU;
		public int valueV;
		public int valueW;
	}

	/**
	 * Layout in order: 22 raw, 1, 10 order number, 8 account, 1, 20 name, 4 date, 3 time, 1, 1, four ints,
	 * 1, 1, 1, 1, an int, 4 text, 2 text, two ints; 109 bytes in all.
	 */
	public static ExtendedRecord parse(byte[] body) {
		ExtendedRecord extendedRecord = new ExtendedRecord();
		ByteArrayInputStream bais = new ByteArrayInputStream(body);
		try {
			// The first 22 bytes go unchanged to FixedRecord. Its constructor, not this method,
			// decides how they are split up.
			byte[] rawRaw = new byte[22];
			bais.read(rawRaw);
			FixedRecord record = new FixedRecord(rawRaw);
			extendedRecord.raw = record;

			int rawFlag = bais.read();
			extendedRecord.flag = (byte) rawFlag;

			byte[] rawOrderNo = new byte[10];
			bais.read(rawOrderNo);
			extendedRecord.orderNo = ByteDecoder.readString(rawOrderNo, 10);

			byte[] account = new byte[8];
			bais.read(account);
			extendedRecord.account = ByteDecoder.readString(account, 8);

			int rawKind = bais.read();
			extendedRecord.kind = (byte) rawKind;

			byte[] stockName = new byte[20];
			bais.read(stockName);
			extendedRecord.name = ByteDecoder.readString(stockName, 20);

			byte[] rawDate = new byte[4];
			bais.read(rawDate);
			// Date and time are kept as raw 4-byte and 3-byte groups handed to CalendarDate and
			// TimeOfDay, and only those constructors know how the bytes are read.
			extendedRecord.date = new CalendarDate(rawDate);


			byte[] rawTime = new byte[3];
			bais.read(rawTime);
			extendedRecord.time = new TimeOfDay(rawTime, 0);

			int rawOrderGroup = bais.read();
			extendedRecord.orderGroup = (byte) rawOrderGroup;

			// Unlike the byte fields, a missing byte here becomes char 0xFFFF, because -1 cast to
			// char wraps around. sideCode below behaves the same way.
			char rawPosition = (char) bais.read();
			extendedRecord.position = rawPosition;

			byte[] rawVolume = new byte[4];
			bais.read(rawVolume);
			extendedRecord.volume = ByteDecoder.readInt(rawVolume);

			byte[] rawMatchedVolume = new byte[4];
			bais.read(rawMatchedVolume);
			extendedRecord.matchedVolume = ByteDecoder.readInt(rawMatchedVolume);

			byte[] rawOrderPrice = new byte[4];
			bais.read(rawOrderPrice);
			extendedRecord.orderPrice = ByteDecoder.readInt(rawOrderPrice);

			byte[] rawMatchedPrice = new byte[4];
			bais.read(rawMatchedPrice);
			extendedRecord.matchedPrice = ByteDecoder.readInt(rawMatchedPrice);

			char rawSideCode = (char) bais.read();
			extendedRecord.sideCode = rawSideCode;

			int rawPriceType = bais.read();
			extendedRecord.priceType = (byte) rawPriceType;

			int rawValidity = bais.read();
			extendedRecord.validity = (byte) rawValidity;

			int rawStatus = bais.read();
			extendedRecord.status = (byte) rawStatus;

			byte[] rawValueS = new byte[4];
			bais.read(rawValueS);
			extendedRecord.valueS = ByteDecoder.readInt(rawValueS);

			// These two short text fields are decoded the same way as the longer ones, with their
			// lengths of 4 and 2 passed to readString.
			byte[] textT = new byte[4];
			bais.read(textT);
			extendedRecord.textT = ByteDecoder.readString(textT, 4);

			byte[] textU = new byte[2];
			bais.read(textU);
			extendedRecord.textU = ByteDecoder.readString(textU, 2);

			byte[] rawValueV = new byte[4];
			bais.read(rawValueV);
			extendedRecord.valueV = ByteDecoder.readInt(rawValueV);

			byte[] rawValueW = new byte[4];
			bais.read(rawValueW);
			extendedRecord.valueW = ByteDecoder.readInt(rawValueW);

		} catch (Exception ignore) {
		} finally {
			try{ bais.close(); } catch (Exception ignore) {}
		}
		// If the body ends early or a decoder throws, the fields not yet reached keep their Java
		// defaults: null, 0 or the zero-decoded values.
		return extendedRecord;
	}

	/**
	 * Writes items.size() as the count, then one 22-byte block per item. An empty list yields the
	 * count alone. A null item throws inside the loop, the exception is caught, and the output
	 * holds only the blocks written before it.
	 */
	public static byte[] serialize(List<FixedRecord> items) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			int limit = items.size();
			byte[] length = BitUtil.intToBytes(limit);
			baos.write(length);
			for(int i=0; i<limit; i++) {
				FixedRecord data = items.get(i);
				byte[] buf = new byte[22];
				byte[] toWrite = data.toBytes();
				// Each block is cut or padded to exactly 22 bytes. A 30-byte toBytes() result
				// keeps its first 22 bytes, and a 10-byte result is followed by 12 zero bytes.
				System.arraycopy(toWrite, 0, buf, 0, Math.min(buf.length, toWrite.length));
				baos.write(buf);
			}
		} catch (Exception ignore) {
		} finally {
			try{ baos.close();}catch(Exception ignore){}
		}
		return baos.toByteArray();
	}
}
