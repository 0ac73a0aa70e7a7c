/*
 * Decodes a single order reply of fixed layout into OrderDetail, and encodes a count-prefixed list
 * of 22-byte FixedRecord headers as the request. parseOrder reads each field once in declaration
 * order, 72 bytes in all, and leaves later fields null or zero if an exception stops it partway.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.time.CalendarDate;
import com.teltanor.core.time.PreciseDateTime;
import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;
import com.teltanor.etrade.th.data.FixedRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

public final class OrderRecord extends KmmRequest {

	public static final class OrderDetail {

		public FixedRecord header;
		public int orderId;
		public byte status;
		public PreciseDateTime date;
		public CalendarDate time;
		public byte type;
		public String account;
		public short quantity;
		public String symbol;
		public short market;
		public PreciseDateTime expiry;
	}

	public OrderRecord(Activity activity, int options) {

		super(activity, options);
	}

	public static OrderDetail parseOrder(byte[] bytes) {

		OrderDetail data = new OrderDetail();

		ByteArrayInputStream body = new ByteArrayInputStream(bytes);

		try {

			byte[] temp = new byte[22];

			body.read(temp);

			// This 22-byte block has the same width as each slot that encodeHeaders writes for a
			// header.
			data.header = new FixedRecord(temp);

			temp = new byte[4];

			body.read(temp);

			data.orderId = ByteDecoder.readInt(temp);

			data.status = (byte) body.read();

			temp = new byte[7];

			body.read(temp);

			data.date = new PreciseDateTime(temp);

			temp = new byte[4];

			body.read(temp);

			data.time = new CalendarDate(temp);

			data.type = (byte) body.read();

			temp = new byte[20];

			body.read(temp);

			data.account = ByteDecoder.readString(temp, 20);

			temp = new byte[2];

			body.read(temp);

			data.quantity = ByteDecoder.readShort(temp);

			temp = new byte[2];

			body.read(temp);

			data.symbol = ByteDecoder.readString(temp, 2);

			temp = new byte[2];

			body.read(temp);

			data.market = ByteDecoder.readShort(temp);

			temp = new byte[7];

			body.read(temp);

			data.expiry = new PreciseDateTime(temp);

		} catch (Exception e) {

			// 發生錯誤時回傳已解析的部分
		} finally {

			try {

				body.close();

			} catch (Exception e) {
			}
		}

		return data;
	}

	@Override
	public final int getMode() {

		return 3;
	}

	@Override
	public final int getFunctionCode() {

		return -751828991;
	}

	/**
	 * Writes the count prefix, then one 22-byte slot per header, so two headers add 44 bytes after
	 * the prefix; a null list yields an empty array, and a null element stops output after the
	 * slots already written.
	 */
	public static byte[] encodeHeaders(List<FixedRecord> headers) {

		ByteArrayOutputStream body = new ByteArrayOutputStream();

		try {

			int size = headers.size();

			body.write(BitUtil.intToBytes(size));

			for (int i = 0; i < size; i++) {

				FixedRecord header = headers.get(i);

				byte[] temp = new byte[22];

				byte[] value = header.toBytes();

				// Longer toBytes output is cut to 22 bytes and shorter output is zero-padded,
				// which keeps every slot the same width.
				System.arraycopy(value, 0, temp, 0, Math.min(
						22, value.length));

				body.write(temp);
			}

		} catch (Exception e) {

			// 發生錯誤時回傳已寫入的部分
		} finally {

			try {

				body.close();

			} catch (Exception e) {
			}
		}

		return body.toByteArray();
	}
}
