/*
 * Decodes an alert notice made of a 22-byte header, a fixed-size DetailCodec.DetailRecord body and
 * a counted list of ListRecordCodec.Leg entries. It also encodes a list of FixedRecords as a
 * counted array of 22-byte slots, the same way OrderFile does. decode reads every field in
 * sequence from one ByteArrayInputStream, so statement order is the wire layout.
 */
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

public final class PositionFile extends KmmRequest {

	/**
	 * alert is null when decoding fails before the body is complete, while header may still be
	 * set.
	 */
	public static final class AlertNotice {
		public FixedRecord header;
		public DetailCodec.DetailRecord alert;
	}

	public PositionFile(Activity activity, int userId) {
		super(activity, userId);
	}

	@Override
	public int getMode() {
		// Returns 0x03 like OrderFile, unlike the 0x01 of the message classes.
		return 0x03;
	}

	/**
	 * The fixed part before the legs is 151 bytes: 22 for the header and 129 for the body,
	 * including its 4-byte leg count. Each leg then takes 99 bytes, so a notice with two legs is
	 * 349 bytes.
	 */
	public static AlertNotice decode(byte[] messageBytes) {
		AlertNotice container = new AlertNotice();
		ByteArrayInputStream is = new ByteArrayInputStream(messageBytes);
		try {
			byte[] headerBytes = new byte[0x16];
			is.read(headerBytes);
			container.header = new FixedRecord(headerBytes);

			// The body is built locally and attached to the container only after every leg is
			// read, so a failure anywhere leaves alert null.
			DetailCodec.DetailRecord body = new DetailCodec.DetailRecord();

			byte[] idBytes = new byte[4];
			is.read(idBytes);
			body.id = ByteDecoder.readInt(idBytes);

			body.state = (byte) is.read();

			byte[] sequenceBytes = new byte[7];
			is.read(sequenceBytes);
			body.sequence = new PreciseDateTime(sequenceBytes);

			byte[] categoryBytes = new byte[4];
			is.read(categoryBytes);
			body.category = new CalendarDate(categoryBytes);

			body.symbolType = (byte) is.read();

			byte[] codeBytes = new byte[20];
			is.read(codeBytes);
			body.symbolCode = ByteDecoder.readString(codeBytes, 20);

			// precision is read as a 40-byte string, and decimals follows as a 2-byte short.
			byte[] precisionBytes = new byte[40];
			is.read(precisionBytes);
			body.precision = ByteDecoder.readString(precisionBytes, 40);

			byte[] decimalsBytes = new byte[2];
			is.read(decimalsBytes);
			body.decimals = ByteDecoder.readShort(decimalsBytes);

			byte[] scopeBytes = new byte[2];
			is.read(scopeBytes);
			body.scope = ByteDecoder.readString(scopeBytes, 2);

			byte[] kindBytes = new byte[4];
			is.read(kindBytes);
			body.alertKind = ByteDecoder.readInt(kindBytes);

			body.option = (byte) is.read();

			byte[] frequencyBytes = new byte[4];
			is.read(frequencyBytes);
			body.frequency = ByteDecoder.readInt(frequencyBytes);

			body.period = (byte) is.read();

			byte[] sourceBytes = new byte[2];
			is.read(sourceBytes);
			body.source = ByteDecoder.readShort(sourceBytes);

			byte[] remarkBytes = new byte[7];
			is.read(remarkBytes);
			body.remark = new PreciseDateTime(remarkBytes);

			body.alertType = (byte) is.read();

			byte[] subAccountBytes = new byte[22];
			is.read(subAccountBytes);
			body.subAccount = new FixedRecord(subAccountBytes);

			// Each mark is one raw byte widened to a char.
			body.markA = (char) is.read();
			body.markB = (char) is.read();

			byte[] legCountBytes = new byte[4];
			is.read(legCountBytes);
			int legCount = ByteDecoder.readInt(legCountBytes);

			// Reads up to legCount legs and stops early once the stream is empty; a trailing
			// partial leg is still added.
			for (int i = 0; i < legCount && is.available() > 0; i++) {
				// A leg is a 4-byte index plus five 19-byte groups. Each group holds field,
				// operator and floorCeil bytes, a value long, and one more long (price, cost, tax,
				// total or reserve).
				ListRecordCodec.Leg leg = new ListRecordCodec.Leg();

				byte[] indexBytes = new byte[4];
				is.read(indexBytes);
				leg.index = ByteDecoder.readInt(indexBytes);

				leg.field1 = (byte) is.read();
				leg.operator1 = (byte) is.read();
				leg.floorCeil1 = (char) is.read();

				byte[] value1Bytes = new byte[8];
				is.read(value1Bytes);
				leg.value1 = ByteDecoder.readLong(value1Bytes);

				byte[] priceBytes = new byte[8];
				is.read(priceBytes);
				leg.price = ByteDecoder.readLong(priceBytes);

				leg.field2 = (byte) is.read();
				leg.operator2 = (byte) is.read();
				leg.floorCeil2 = (char) is.read();

				byte[] value2Bytes = new byte[8];
				is.read(value2Bytes);
				leg.value2 = ByteDecoder.readLong(value2Bytes);

				byte[] costBytes = new byte[8];
				is.read(costBytes);
				leg.cost = ByteDecoder.readLong(costBytes);

				leg.field3 = (byte) is.read();
				leg.operator3 = (byte) is.read();
				leg.floorCeil3 = (char) is.read();

				byte[] value3Bytes = new byte[8];
				is.read(value3Bytes);
				leg.value3 = ByteDecoder.readLong(value3Bytes);

				byte[] taxBytes = new byte[8];
				is.read(taxBytes);
				leg.tax = ByteDecoder.readLong(taxBytes);

				leg.field4 = (byte) is.read();
				leg.operator4 = (byte) is.read();
				leg.floorCeil4 = (char) is.read();

				byte[] value4Bytes = new byte[8];
				is.read(value4Bytes);
				leg.value4 = ByteDecoder.readLong(value4Bytes);

				byte[] totalBytes = new byte[8];
				is.read(totalBytes);
				leg.total = ByteDecoder.readLong(totalBytes);

				leg.field5 = (byte) is.read();
				leg.operator5 = (byte) is.read();
				leg.floorCeil5 = (char) is.read();

				byte[] value5Bytes = new byte[8];
				is.read(value5Bytes);
				leg.value5 = ByteDecoder.readLong(value5Bytes);

				byte[] reserveBytes = new byte[8];
				is.read(reserveBytes);
				leg.reserve = ByteDecoder.readLong(reserveBytes);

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
	 * Produces the same output as OrderFile.encode: a 4-byte count, then each record cut or
	 * zero-padded to 22 bytes, so two records give 48 bytes.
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
		return -751828989;
	}

}
