package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;
import com.teltanor.etrade.th.data.FixedRecord;
import com.teltanor.core.time.PreciseDateTime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Single-record reply: the header is followed by a fixed sequence of fields with no repeating
 * part.
 */
public final class OrderFile extends KmmRequest {

	public static final class StatusNotice {
		public FixedRecord header;
		public int alertId;
		public byte flag;
		public int count;
		public FixedRecord detail;
		public PreciseDateTime account;
		public int amount;
		public byte type;
		public long price;
		public byte sign;
		public long total;
		public byte mark;
		public long balance;
		public byte status;
		public long limit;
		public byte rank;
		public long volume;
	}

	public OrderFile(Activity activity, int userId) {
		super(activity, userId);
	}

	@Override
	public int getMode() {
		return 0x03;
	}

	/**
	 * On short input the exception is printed and a partly filled Record is returned rather than
	 * null.
	 */
	public static StatusNotice decode(byte[] messageBytes) {
		StatusNotice record = new StatusNotice();
		ByteArrayInputStream is = new ByteArrayInputStream(messageBytes);
		try {
			byte[] cBytes = new byte[0x16];
			is.read(cBytes);
			record.header = new FixedRecord(cBytes);

			byte[] aBytes = new byte[4];
			is.read(aBytes);
			record.alertId = ByteDecoder.readInt(aBytes);

			record.flag = (byte) is.read();

			byte[] a0Bytes = new byte[4];
			is.read(a0Bytes);
			record.count = ByteDecoder.readInt(a0Bytes);

			// The second 22-byte block uses the same FixedRecord width as the header.
			byte[] a1Bytes = new byte[0x16];
			is.read(a1Bytes);
			record.detail = new FixedRecord(a1Bytes);

			byte[] a2Bytes = new byte[7];
			is.read(a2Bytes);
			record.account = new PreciseDateTime(a2Bytes);

			byte[] a3Bytes = new byte[4];
			is.read(a3Bytes);
			record.amount = ByteDecoder.readInt(a3Bytes);

			record.type = (byte) is.read();

			// Each 8-byte long is preceded by a one-byte field, so field order must match the
			// sender exactly.
			byte[] a4Bytes = new byte[8];
			is.read(a4Bytes);
			record.price = ByteDecoder.readLong(a4Bytes);

			record.sign = (byte) is.read();

			byte[] a5Bytes = new byte[8];
			is.read(a5Bytes);
			record.total = ByteDecoder.readLong(a5Bytes);

			record.mark = (byte) is.read();

			byte[] a6Bytes = new byte[8];
			is.read(a6Bytes);
			record.balance = ByteDecoder.readLong(a6Bytes);

			record.status = (byte) is.read();

			byte[] a7Bytes = new byte[8];
			is.read(a7Bytes);
			record.limit = ByteDecoder.readLong(a7Bytes);

			record.rank = (byte) is.read();

			byte[] a8Bytes = new byte[8];
			is.read(a8Bytes);
			record.volume = ByteDecoder.readLong(a8Bytes);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
		return record;
	}

	/**
	 * Output is a 4-byte count plus 22 bytes per record, e.g. 2 records give 4 + 44 = 48 bytes.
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
		return os.toByteArray();
	}

	@Override
	public int getFunctionCode() {
		return -751828988;
	}

}
