/*
 * Decodes a fixed 109-byte status notice into StatusNotice, and encodes a list of FixedRecords as
 * a counted array of 22-byte slots. decode reads fields strictly in declaration order. encode
 * writes a 4-byte count from BitUtil.intToBytes, followed by the slots.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;
import com.teltanor.etrade.th.data.FixedRecord;
import com.teltanor.core.time.PreciseDateTime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

public final class OrderFile extends KmmRequest {

	/**
	 * Fields are declared in wire order, with one-byte fields placed between the 8-byte longs;
	 * sign comes before total.
	 */
	public static final class StatusNotice {
		public FixedRecord header;
		public int alertId;
		public byte state;
		public int count;
		public FixedRecord subAccount;
		public PreciseDateTime time;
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

	/**
	 * Returns 0x03, unlike the 0x01 of the message classes in this package.
	 */
	@Override
	public int getMode() {
		return 0x03;
	}

	/**
	 * The layout totals 109 bytes: 64 bytes through amount (22+4+1+4+22+7+4), then five pairs of
	 * one byte and an 8-byte long, running from type/price to rank/volume.
	 */
	public static StatusNotice decode(byte[] messageBytes) {
		StatusNotice record = new StatusNotice();
		ByteArrayInputStream is = new ByteArrayInputStream(messageBytes);
		try {
			byte[] headerBytes = new byte[0x16];
			is.read(headerBytes);
			record.header = new FixedRecord(headerBytes);

			byte[] alertIdBytes = new byte[4];
			is.read(alertIdBytes);
			record.alertId = ByteDecoder.readInt(alertIdBytes);

			record.state = (byte) is.read();

			byte[] countBytes = new byte[4];
			is.read(countBytes);
			record.count = ByteDecoder.readInt(countBytes);

			byte[] subAccountBytes = new byte[0x16];
			is.read(subAccountBytes);
			record.subAccount = new FixedRecord(subAccountBytes);

			byte[] timeBytes = new byte[7];
			is.read(timeBytes);
			record.time = new PreciseDateTime(timeBytes);

			byte[] amountBytes = new byte[4];
			is.read(amountBytes);
			record.amount = ByteDecoder.readInt(amountBytes);

			record.type = (byte) is.read();

			byte[] priceBytes = new byte[8];
			is.read(priceBytes);
			record.price = ByteDecoder.readLong(priceBytes);

			record.sign = (byte) is.read();

			byte[] totalBytes = new byte[8];
			is.read(totalBytes);
			record.total = ByteDecoder.readLong(totalBytes);

			record.mark = (byte) is.read();

			byte[] balanceBytes = new byte[8];
			is.read(balanceBytes);
			record.balance = ByteDecoder.readLong(balanceBytes);

			record.status = (byte) is.read();

			byte[] limitBytes = new byte[8];
			is.read(limitBytes);
			record.limit = ByteDecoder.readLong(limitBytes);

			record.rank = (byte) is.read();

			byte[] volumeBytes = new byte[8];
			is.read(volumeBytes);
			record.volume = ByteDecoder.readLong(volumeBytes);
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
	 * A FixedRecord longer than 22 bytes is truncated and a shorter one zero-padded, so three
	 * records always give 4 + 66 = 70 bytes, and an empty list gives only the 4-byte count.
	 */
	public static byte[] encode(List<FixedRecord> records) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			int length = records.size();
			byte[] countBytes = BitUtil.intToBytes(length);
			os.write(countBytes);

			for (int i = 0; i < length; i++) {
				FixedRecord record = records.get(i);
				byte[] slotBytes = new byte[0x16]; // pad to 22 bytes
				byte[] recordBytes = record.toBytes();
				System.arraycopy(recordBytes, 0, slotBytes, 0, Math.min(0x16, recordBytes.length));
				os.write(slotBytes);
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
