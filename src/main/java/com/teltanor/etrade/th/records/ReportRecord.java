/*
 * Decodes a report reply into ReportPayload: a count-prefixed list of 33-byte Symbol entries, a
 * count-prefixed list of 12-byte rows keyed by their index, then a 42-byte tail of mode, title,
 * level and label. encodeHeader builds the 3-byte request from two strings. ReportKey and
 * ReportHeader are holders that parseReport does not fill.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;
import android.util.SparseArray;

import com.teltanor.core.time.CalendarDate;
import com.teltanor.core.task.ByteDecoder;
import com.teltanor.etrade.th.model.Symbol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class ReportRecord extends KmmRequest {

	public static final class ReportKey {

		public int id;

		public Symbol first;
		public Symbol second;

		// 僅以 id 比較
		@Override
		public final boolean equals(Object other) {

			if (other == null) {

				return false;
			}

			ReportKey key = (ReportKey) other;

			return key.id == id;
		}

		/**
		 * Returns the same value for every key, which stays consistent with equals comparing id
		 * alone.
		 */
		@Override
		public final int hashCode() {

			return 0;
		}
	}

	public static final class ReportHeader {

		public String code;

		public String name;

		public byte flag;

		public int count;

		public byte status;

		public CalendarDate date;

		public String text;

		public List<ReportKey> items;

		public String note;

		public int number;

		public ReportHeader() {

			items = new ArrayList<ReportKey>();
		}
	}

	public static final class ReportRow {

		public int index;

		public CalendarDate data;

		public int size;
	}

	public static final class ReportPayload {

		public byte mode;

		public String title;

		public byte level;

		public String label;

		public List<Symbol> entries;

		/**
		 * Keyed by each row's own index field, not by its position in the buffer.
		 */
		public SparseArray<ReportRow> indexed;

		public ReportPayload() {

			entries = new ArrayList<Symbol>();
			indexed = new SparseArray<ReportRow>();
		}
	}

	public ReportRecord(Activity activity, int options) {

		super(activity, options);
	}

	public static ReportPayload parseReport(byte[] bytes) {

		ReportPayload data = new ReportPayload();

		ByteArrayInputStream body = new ByteArrayInputStream(bytes);

		try {

			byte[] temp = new byte[4];

			body.read(temp);

			int size = ByteDecoder.readInt(temp);

			for (int i = 0; i < size && body.available() > 0; i++) {

				Symbol item = new Symbol();

				item.type = (byte) body.read();

				temp = new byte[20];

				body.read(temp);

				item.text = ByteDecoder.readString(temp, 20);

				temp = new byte[3];

				body.read(temp);

				// With display and suffix taking 3 and 1 bytes, each entry is 1 + 20 + 3 + 1 + 4 +
				// 4 = 33 bytes.
				item.display = ByteDecoder.readString(temp, 3);

				temp = new byte[1];

				body.read(temp);

				item.suffix = ByteDecoder.readString(temp, 1);

				temp = new byte[4];

				body.read(temp);

				item.start = ByteDecoder.readInt(temp);

				temp = new byte[4];

				body.read(temp);

				item.end = ByteDecoder.readInt(temp);

				data.entries.add(item);
			}

			temp = new byte[4];

			body.read(temp);

			int size2 = ByteDecoder.readInt(temp);

			for (int i = 0; i < size2 && body.available() > 0; i++) {

				ReportRow item = new ReportRow();

				temp = new byte[4];

				body.read(temp);

				item.index = ByteDecoder.readInt(temp);

				temp = new byte[4];

				body.read(temp);

				item.data = new CalendarDate(temp);

				temp = new byte[4];

				body.read(temp);

				item.size = ByteDecoder.readInt(temp);

				// A repeated index replaces the earlier row, so indexed can hold fewer rows than
				// size2.
				data.indexed.put(item.index, item);
			}

			// The tail is read whatever made the loops stop; if the buffer is already spent, mode
			// and level become -1 and the strings come from zero-filled arrays.
			data.mode = (byte) body.read();

			temp = new byte[20];

			body.read(temp);

			data.title = ByteDecoder.readString(temp, 20);

			data.level = (byte) body.read();

			temp = new byte[20];

			body.read(temp);

			data.label = ByteDecoder.readString(temp, 20);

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

		return 1;
	}

	@Override
	public final int getFunctionCode() {

		return 1345323012;
	}

	/**
	 * Writes code cut or zero-padded to 2 bytes and flag to 1 byte, in the platform default
	 * charset; code "ABC" with flag "YZ" gives the bytes A, B, Y. A null argument throws inside
	 * the try, and the result holds only what was written before it.
	 */
	public static byte[] encodeHeader(String code, String flag) {

		ByteArrayOutputStream body = new ByteArrayOutputStream();

		try {

			byte[] temp = new byte[2];

			byte[] value = code.getBytes();

			System.arraycopy(value, 0, temp, 0, Math.min(value.length, 2));

			body.write(temp);

			temp = new byte[1];

			value = flag.getBytes();

			System.arraycopy(value, 0, temp, 0, Math.min(value.length, 1));

			body.write(temp);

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
