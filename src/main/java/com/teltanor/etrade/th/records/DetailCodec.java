/*
 * Builds the request body for a query of detail records and parses the binary reply into
 * DetailData. encode writes a QueryRequest as fixed-width fields into one byte array. decode walks
 * the reply in a single pass: first a record count, then for each record a fixed run of fields
 * followed by a counted list of legs. Both methods are static and share no state; the instance
 * members only supply the mode and function code to the KmmRequest base. Every field is read
 * strictly in wire order, so adding, removing or resizing one read shifts all the fields after it.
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
import java.util.ArrayList;
import java.util.List;

public final class DetailCodec extends KmmRequest {

	public DetailCodec(Activity a, int s) { super(a, s); }

	@Override public final int getMode() { return 1; }
	@Override public final int getFunctionCode() { return 0x92300006; }

	public static final class QueryRequest {
		public FixedRecord account;
		public int start;
		public byte limit;
		/**
		 * Starts empty rather than null because encode reads states.length, which would throw on
		 * null and cut the output short.
		 */
		public byte[] states = new byte[0];
	}

	public static final class DetailRecord {
		public int id;
		public byte state;
		public PreciseDateTime sequence;
		public CalendarDate category;
		public byte symbolType;
		public String symbolCode;
		public String precision;
		public short decimals;
		public String scope;
		public int alertKind;
		public byte option;
		public int frequency;
		public byte period;
		public short source;
		public PreciseDateTime remark;
		public byte alertType;
		public FixedRecord subAccount;
		public char markA;
		public char markB;
		/**
		 * Starts empty, so a record with a leg count of 0, or with no bytes left for its legs,
		 * still has a usable list.
		 */
		public List<ListRecordCodec.Leg> details = new ArrayList<>();

		@Override
		public final boolean equals(Object o) {
			if (!(o instanceof DetailRecord))
				return false;
			DetailRecord that = (DetailRecord) o;
			// Identity is the id alone, so two records that differ in every other field still
			// compare equal, and List.contains or remove matches records by id.
			return that.id == this.id;
		}

		/**
		 * A constant hash stays consistent with the id-only equals, because records with equal ids
		 * always share it; every record hashes alike in hash-based collections.
		 */
		@Override
		public final int hashCode() { return 0; }
	}

	public static final class DetailData {
		public List<DetailRecord> records = new ArrayList<>();
	}

	/**
	 * Layout: account, 4-byte start, limit byte, 4-byte state count, then the state bytes.
	 * An empty state list writes a count of 0 and nothing more.
	 */
	public static byte[] encode(QueryRequest r) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// Any exception ends the writing, and the bytes written up to that point are still
		// returned; a null account fails first and gives an empty array.
		try {
			os.write(r.account.toBytes());
			os.write(BitUtil.intToBytes(r.start));
			// write(int) keeps only the low 8 bits, so a negative limit byte is sent unchanged as
			// its two's-complement byte.
			os.write(r.limit);
			os.write(BitUtil.intToBytes(r.states.length));
			for (int i = 0; i < r.states.length; ++i)
				os.write(r.states[i]);
		} catch (Exception e) {
		} finally {
			try { os.close(); } catch (Exception e2) {}
		}
		return os.toByteArray();
	}

	public static DetailData decode(byte[] data) {
		DetailData result = new DetailData();
		// The stream is made before the try, so a null data array throws to the caller instead of
		// yielding an empty result.
		ByteArrayInputStream is = new ByteArrayInputStream(data);
		try {
			byte[] countBytes = new byte[4];
			// read(byte[]) may fill fewer than 4 bytes on short input; the unread tail stays zero,
			// and the same holds for every fixed-size read below.
			is.read(countBytes);
			int n = ByteDecoder.readInt(countBytes);

			// The fixed fields of one record take 129 bytes before its legs, so a record with 2
			// legs spans 129 + 2 × 99 = 327 bytes. The loop stops at the stated count or when the
			// stream is empty, whichever comes first; a record begun with too few bytes left is
			// still added.
			for (int i = 0; i < n && is.available() > 0; ++i) {
				DetailRecord e = new DetailRecord();

				byte[] idBytes = new byte[4];
				is.read(idBytes);
				e.id = ByteDecoder.readInt(idBytes);

				e.state = (byte) is.read();

				byte[] sequenceBytes = new byte[7];
				is.read(sequenceBytes);
				e.sequence = new PreciseDateTime(sequenceBytes);

				byte[] categoryBytes = new byte[4];
				is.read(categoryBytes);
				e.category = new CalendarDate(categoryBytes);

				e.symbolType = (byte) is.read();

				byte[] codeBytes = new byte[20];
				is.read(codeBytes);
				e.symbolCode = ByteDecoder.readString(codeBytes, 20);

				byte[] precisionBytes = new byte[40];
				is.read(precisionBytes);
				e.precision = ByteDecoder.readString(precisionBytes, 40);

				byte[] decimalsBytes = new byte[2];
				is.read(decimalsBytes);
				e.decimals = ByteDecoder.readShort(decimalsBytes);

				byte[] scopeBytes = new byte[2];
				is.read(scopeBytes);
				e.scope = ByteDecoder.readString(scopeBytes, 2);

				byte[] kindBytes = new byte[4];
				is.read(kindBytes);
				e.alertKind = ByteDecoder.readInt(kindBytes);

				e.option = (byte) is.read();

				byte[] frequencyBytes = new byte[4];
				is.read(frequencyBytes);
				e.frequency = ByteDecoder.readInt(frequencyBytes);

				e.period = (byte) is.read();

				byte[] sourceBytes = new byte[2];
				is.read(sourceBytes);
				e.source = ByteDecoder.readShort(sourceBytes);

				byte[] remarkBytes = new byte[7];
				is.read(remarkBytes);
				e.remark = new PreciseDateTime(remarkBytes);

				e.alertType = (byte) is.read();

				// The sub-account is read as a fixed 22-byte block.
				byte[] subAccountBytes = new byte[22];
				is.read(subAccountBytes);
				e.subAccount = new FixedRecord(subAccountBytes);

				e.markA = (char) is.read();
				e.markB = (char) is.read();

				byte[] legCountBytes = new byte[4];
				is.read(legCountBytes);
				int legCount = ByteDecoder.readInt(legCountBytes);

				// Each leg takes 4 + 15 + 80 = 99 bytes: five 3-byte groups of single bytes and
				// ten 8-byte longs. The available() guard ends the loop when data runs out.
				for (int j = 0; j < legCount && is.available() > 0; ++j) {
					ListRecordCodec.Leg inner = new ListRecordCodec.Leg();

					byte[] indexBytes = new byte[4];
					is.read(indexBytes);
					inner.index = ByteDecoder.readInt(indexBytes);

					inner.field1 = (byte) is.read();
					inner.operator1 = (byte) is.read();
					inner.floorCeil1 = (char) is.read();

					byte[] value1Bytes = new byte[8];
					is.read(value1Bytes);
					inner.value1 = ByteDecoder.readLong(value1Bytes);

					byte[] priceBytes = new byte[8];
					is.read(priceBytes);
					inner.price = ByteDecoder.readLong(priceBytes);

					inner.field2 = (byte) is.read();
					inner.operator2 = (byte) is.read();
					inner.floorCeil2 = (char) is.read();

					byte[] value2Bytes = new byte[8];
					is.read(value2Bytes);
					inner.value2 = ByteDecoder.readLong(value2Bytes);

					byte[] costBytes = new byte[8];
					is.read(costBytes);
					inner.cost = ByteDecoder.readLong(costBytes);

					inner.field3 = (byte) is.read();
					inner.operator3 = (byte) is.read();
					inner.floorCeil3 = (char) is.read();

					byte[] value3Bytes = new byte[8];
					is.read(value3Bytes);
					inner.value3 = ByteDecoder.readLong(value3Bytes);

					byte[] taxBytes = new byte[8];
					is.read(taxBytes);
					inner.tax = ByteDecoder.readLong(taxBytes);

					inner.field4 = (byte) is.read();
					inner.operator4 = (byte) is.read();
					inner.floorCeil4 = (char) is.read();

					byte[] value4Bytes = new byte[8];
					is.read(value4Bytes);
					inner.value4 = ByteDecoder.readLong(value4Bytes);

					byte[] totalBytes = new byte[8];
					is.read(totalBytes);
					inner.total = ByteDecoder.readLong(totalBytes);

					inner.field5 = (byte) is.read();
					inner.operator5 = (byte) is.read();
					inner.floorCeil5 = (char) is.read();

					byte[] value5Bytes = new byte[8];
					is.read(value5Bytes);
					inner.value5 = ByteDecoder.readLong(value5Bytes);

					byte[] reserveBytes = new byte[8];
					is.read(reserveBytes);
					inner.reserve = ByteDecoder.readLong(reserveBytes);

					e.details.add(inner);
				}
				// Added only after all of its legs are read, so an exception mid-record drops that
				// record but keeps the ones before it.
				result.records.add(e);
			}
		} catch (Exception e) {
		} finally {
			try { is.close(); } catch (Exception e2) {}
		}
		// Holds whatever was parsed before the data ended or an exception stopped the loop; empty
		// input gives an empty list.
		return result;
	}
}
