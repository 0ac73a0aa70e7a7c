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

/**
 * Request for function 0x92300006; each reply record carries a nested list of ListRecordCodec.Leg.
 */
public final class DetailCodec extends KmmRequest {

	public DetailCodec(Activity a, int s) { super(a, s); }

	@Override public final int getMode() { return 1; }
	@Override public final int getFunctionCode() { return 0x92300006; }

	public static final class QueryRequest {
		public FixedRecord account;
		public int start;
		public byte limit;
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
		public short shortCode;
		public String scope;
		public int amount;
		public byte option;
		public int frequency;
		public byte period;
		public short source;
		public PreciseDateTime remark;
		public byte alertType;
		public FixedRecord productCode;
		public char markA;
		public char markB;
		public List<ListRecordCodec.Leg> details = new ArrayList<>();

		/**
		 * Equality uses only id, so records with the same id compare equal whatever their other
		 * fields.
		 */
		@Override
		public final boolean equals(Object o) {
			if (!(o instanceof DetailRecord))
				return false;
			DetailRecord that = (DetailRecord) o;
			return that.id == this.id;
		}

		/**
		 * A constant hash stays consistent with id-based equals, but every record shares one hash
		 * bucket.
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
		try {
			os.write(r.account.toBytes());
			os.write(BitUtil.intToBytes(r.start));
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
		ByteArrayInputStream is = new ByteArrayInputStream(data);
		try {
			byte[] b1 = new byte[4];
			is.read(b1);
			int n = ByteDecoder.readInt(b1);

			// Every record is a fixed-width header followed by a 4-byte leg count and that many
			// legs.
			for (int i = 0; i < n && is.available() > 0; ++i) {
				DetailRecord e = new DetailRecord();

				byte[] c1 = new byte[4];
				is.read(c1);
				e.id = ByteDecoder.readInt(c1);

				// read() returns -1 at end of stream, which the cast stores as (byte) 0xFF.
				e.state = (byte) is.read();

				byte[] c2 = new byte[7];
				is.read(c2);
				e.sequence = new PreciseDateTime(c2);

				byte[] c3 = new byte[4];
				is.read(c3);
				e.category = new CalendarDate(c3);

				e.symbolType = (byte) is.read();

				byte[] c4 = new byte[20];
				is.read(c4);
				e.symbolCode = ByteDecoder.readString(c4, 20);

				byte[] c5 = new byte[40];
				is.read(c5);
				e.precision = ByteDecoder.readString(c5, 40);

				byte[] c6 = new byte[2];
				is.read(c6);
				e.shortCode = ByteDecoder.readShort(c6);

				byte[] c7 = new byte[2];
				is.read(c7);
				e.scope = ByteDecoder.readString(c7, 2);

				byte[] c8 = new byte[4];
				is.read(c8);
				e.amount = ByteDecoder.readInt(c8);

				e.option = (byte) is.read();

				byte[] c9 = new byte[4];
				is.read(c9);
				e.frequency = ByteDecoder.readInt(c9);

				e.period = (byte) is.read();

				byte[] cA = new byte[2];
				is.read(cA);
				e.source = ByteDecoder.readShort(cA);

				byte[] cB = new byte[7];
				is.read(cB);
				e.remark = new PreciseDateTime(cB);

				e.alertType = (byte) is.read();

				// The product code is read as a fixed 22-byte block.
				byte[] cC = new byte[22];
				is.read(cC);
				e.productCode = new FixedRecord(cC);

				// Single bytes are widened to char, so only values 0 to 255 appear, or 0xFFFF at
				// end of stream.
				e.markA = (char) is.read();
				e.markB = (char) is.read();

				byte[] cD = new byte[4];
				is.read(cD);
				int m = ByteDecoder.readInt(cD);

				// Each leg takes 4 + 15 + 80 = 99 bytes: five 3-byte groups of single bytes and
				// ten 8-byte longs. The available() guard ends the loop when data runs out.
				for (int j = 0; j < m && is.available() > 0; ++j) {
					ListRecordCodec.Leg inner = new ListRecordCodec.Leg();

					byte[] d1 = new byte[4];
					is.read(d1);
					inner.index = ByteDecoder.readInt(d1);

					inner.kind = (byte) is.read();
					inner.status = (byte) is.read();
					inner.code1 = (char) is.read();

					byte[] d2 = new byte[8];
					is.read(d2);
					// Longs are 8 bytes, decoded by ByteDecoder.readLong.
					inner.amount = ByteDecoder.readLong(d2);

					byte[] d3 = new byte[8];
					is.read(d3);
					inner.price = ByteDecoder.readLong(d3);

					inner.side = (byte) is.read();
					inner.flag = (byte) is.read();
					inner.code2 = (char) is.read();

					byte[] d4 = new byte[8];
					is.read(d4);
					inner.quantity = ByteDecoder.readLong(d4);

					byte[] d5 = new byte[8];
					is.read(d5);
					inner.cost = ByteDecoder.readLong(d5);

					inner.mark = (byte) is.read();
					inner.tag = (byte) is.read();
					inner.code3 = (char) is.read();

					byte[] d6 = new byte[8];
					is.read(d6);
					inner.fee = ByteDecoder.readLong(d6);

					byte[] d7 = new byte[8];
					is.read(d7);
					inner.tax = ByteDecoder.readLong(d7);

					inner.unit = (byte) is.read();
					inner.rank = (byte) is.read();
					inner.code4 = (char) is.read();

					byte[] d8 = new byte[8];
					is.read(d8);
					inner.value = ByteDecoder.readLong(d8);

					byte[] d9 = new byte[8];
					is.read(d9);
					inner.total = ByteDecoder.readLong(d9);

					inner.grade = (byte) is.read();
					inner.level = (byte) is.read();
					inner.code5 = (char) is.read();

					byte[] dA = new byte[8];
					is.read(dA);
					inner.balance = ByteDecoder.readLong(dA);

					byte[] dB = new byte[8];
					is.read(dB);
					inner.reserve = ByteDecoder.readLong(dB);

					e.details.add(inner);
				}
				result.records.add(e);
			}
		} catch (Exception e) {
		} finally {
			try { is.close(); } catch (Exception e2) {}
		}
		return result;
	}
}
