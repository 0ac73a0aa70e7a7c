package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;
import com.teltanor.etrade.th.data.FixedRecord;
import com.teltanor.core.time.CalendarDate;
import com.teltanor.core.time.PreciseDateTime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Fixed-layout message codec: parse reads fields strictly in wire order, so inserting, removing or
 * resizing any read shifts every later field.
 */
public final class PositionFile extends KmmRequest {

	public static final class AlertNotice {
		public FixedRecord header;
		public DetailCodec.DetailRecord alert;
	}

	public PositionFile(Activity activity, int userId) {
		super(activity, userId);
	}

	@Override
	public int getMode() {
		return 0x03;
	}

	/**
	 * Never returns null; if the buffer is short or a decoder throws, the exception is printed and
	 * a container with whatever fields were filled so far is returned, with body left null.
	 */
	public static AlertNotice decode(byte[] messageBytes) {
		AlertNotice container = new AlertNotice();
		ByteArrayInputStream is = new ByteArrayInputStream(messageBytes);
		try {
			// The leading 0x16 (22) byte block is the same width serialize pads each record to.
			byte[] cBytes = new byte[0x16];
			is.read(cBytes);
			container.header = new FixedRecord(cBytes);

			DetailCodec.DetailRecord body = new DetailCodec.DetailRecord();

			byte[] aBytes = new byte[4];
			is.read(aBytes);
			body.id = ByteDecoder.readInt(aBytes);

			// InputStream.read returns -1 at end of stream, so a truncated message yields flag
			// bytes of -1 rather than an error.
			body.state = (byte) is.read();

			byte[] a0Bytes = new byte[7];
			is.read(a0Bytes);
			body.sequence = new PreciseDateTime(a0Bytes);

			byte[] a1Bytes = new byte[4];
			is.read(a1Bytes);
			body.category = new CalendarDate(a1Bytes);

			body.symbolType = (byte) is.read();

			byte[] a2Bytes = new byte[20];
			is.read(a2Bytes);
			body.symbolCode = ByteDecoder.readString(a2Bytes, 20);

			byte[] a3Bytes = new byte[40];
			is.read(a3Bytes);
			body.precision = ByteDecoder.readString(a3Bytes, 40);

			byte[] a4Bytes = new byte[2];
			is.read(a4Bytes);
			body.shortCode = ByteDecoder.readShort(a4Bytes);

			byte[] a5Bytes = new byte[2];
			is.read(a5Bytes);
			body.scope = ByteDecoder.readString(a5Bytes, 2);

			byte[] a6Bytes = new byte[4];
			is.read(a6Bytes);
			body.amount = ByteDecoder.readInt(a6Bytes);

			body.option = (byte) is.read();

			byte[] a7Bytes = new byte[4];
			is.read(a7Bytes);
			body.frequency = ByteDecoder.readInt(a7Bytes);

			body.period = (byte) is.read();

			byte[] a8Bytes = new byte[2];
			is.read(a8Bytes);
			body.source = ByteDecoder.readShort(a8Bytes);

			byte[] a9Bytes = new byte[7];
			is.read(a9Bytes);
			body.remark = new PreciseDateTime(a9Bytes);

			body.alertType = (byte) is.read();

			byte[] a10Bytes = new byte[22];
			is.read(a10Bytes);
			body.productCode = new FixedRecord(a10Bytes);

			// These single bytes are widened straight to char, so no charset decoding applies to
			// them.
			body.markA = (char) is.read();
			body.markB = (char) is.read();

			byte[] a11Bytes = new byte[4];
			is.read(a11Bytes);
			int remarkCounts = ByteDecoder.readInt(a11Bytes);

			// Stops at either the declared count or end of input, so a count larger than the data
			// yields fewer legs instead of a loop over empty reads; a zero or negative count
			// yields no legs.
			for (int i = 0; i < remarkCounts && is.available() > 0; i++) {
				ListRecordCodec.Leg leg = new ListRecordCodec.Leg();

				byte[] b0Bytes = new byte[4];
				is.read(b0Bytes);
				leg.index = ByteDecoder.readInt(b0Bytes);

				leg.kind = (byte) is.read();
				leg.status = (byte) is.read();
				leg.code1 = (char) is.read();

				byte[] b1Bytes = new byte[8];
				is.read(b1Bytes);
				leg.amount = ByteDecoder.readLong(b1Bytes);

				byte[] b2Bytes = new byte[8];
				is.read(b2Bytes);
				leg.price = ByteDecoder.readLong(b2Bytes);

				leg.side = (byte) is.read();
				leg.flag = (byte) is.read();
				leg.code2 = (char) is.read();

				byte[] b3Bytes = new byte[8];
				is.read(b3Bytes);
				leg.quantity = ByteDecoder.readLong(b3Bytes);

				byte[] b4Bytes = new byte[8];
				is.read(b4Bytes);
				leg.cost = ByteDecoder.readLong(b4Bytes);

				leg.mark = (byte) is.read();
				leg.tag = (byte) is.read();
				leg.code3 = (char) is.read();

				byte[] b5Bytes = new byte[8];
				is.read(b5Bytes);
				leg.fee = ByteDecoder.readLong(b5Bytes);

				byte[] b6Bytes = new byte[8];
				is.read(b6Bytes);
				leg.tax = ByteDecoder.readLong(b6Bytes);

				leg.unit = (byte) is.read();
				leg.rank = (byte) is.read();
				leg.code4 = (char) is.read();

				byte[] b7Bytes = new byte[8];
				is.read(b7Bytes);
				leg.value = ByteDecoder.readLong(b7Bytes);

				byte[] b8Bytes = new byte[8];
				is.read(b8Bytes);
				leg.total = ByteDecoder.readLong(b8Bytes);

				leg.grade = (byte) is.read();
				leg.level = (byte) is.read();
				leg.code5 = (char) is.read();

				byte[] b9Bytes = new byte[8];
				is.read(b9Bytes);
				leg.balance = ByteDecoder.readLong(b9Bytes);

				byte[] b10Bytes = new byte[8];
				is.read(b10Bytes);
				leg.reserve = ByteDecoder.readLong(b10Bytes);

				body.details.add(leg);
			}

			container.alert = body;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
		return container;
	}

	/**
	 * Layout is a 4-byte count followed by one 22-byte slot per record, so a list of 3 produces 4
	 * + 3 * 22 = 70 bytes.
	 */
	public static byte[] encode(List<FixedRecord> records) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			int length = records.size();
			byte[] aBytes = BitUtil.intToBytes(length);
			os.write(aBytes);

			for (int i = 0; i < length; i++) {
				FixedRecord record = records.get(i);
				byte[] cBytes = new byte[0x16]; // pad to 22 bytes
				byte[] rBytes = record.toBytes();
				// Shorter records are zero-padded and longer ones truncated to 22 bytes, keeping
				// every slot the same width.
				System.arraycopy(rBytes, 0, cBytes, 0, Math.min(0x16, rBytes.length));
				os.write(cBytes);
			}
		} catch (Exception e) {
		} finally {
			try {
				os.close();
			} catch (Exception e) {
			}
		}
		// Any exception is swallowed, so the caller gets only the bytes written before the
		// failure.
		return os.toByteArray();
	}

	@Override
	public int getFunctionCode() {
		return -751828989;
	}

}
