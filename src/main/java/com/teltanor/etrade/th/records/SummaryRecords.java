/*
 * Decodes a count-prefixed list of 44-byte summary records into SummaryList, reading each record's
 * fields in declaration order: a 4-byte CalendarDate, a kind byte, a 20-byte string, an int, a
 * short, a state byte, an int and a long. Parsing stops at the declared count, when the buffer
 * runs out, or at an exception, and returns the records completed so far.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.time.CalendarDate;
import com.teltanor.core.task.ByteDecoder;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

public final class SummaryRecords extends KmmRequest {

	public static final class SummaryRecord {

		public CalendarDate key;

		public byte kind;

		public String symbol;

		public int count;

		public short level;

		public byte state;

		public int rate;

		public long total;
	}

	public static final class SummaryList {

		public List<SummaryRecord> records;

		public SummaryList() {

			records = new ArrayList<SummaryRecord>();
		}
	}

	public SummaryRecords(Activity activity, int options) {

		super(activity, options);
	}

	public static SummaryList parseSummaries(byte[] bytes) {

		SummaryList data = new SummaryList();

		ByteArrayInputStream body = new ByteArrayInputStream(bytes);

		try {

			byte[] temp = new byte[4];

			body.read(temp);

			// A count larger than the records present ends at the buffer's end through the
			// available() check; zero or a negative count returns an empty list.
			int size = ByteDecoder.readInt(temp);

			for (int i = 0; i < size && body.available() > 0; i++) {

				SummaryRecord item = new SummaryRecord();

				temp = new byte[4];

				body.read(temp);

				item.key = new CalendarDate(temp);

				item.kind = (byte) body.read();

				temp = new byte[20];

				body.read(temp);

				item.symbol = ByteDecoder.readString(temp, 20);

				temp = new byte[4];

				body.read(temp);

				item.count = ByteDecoder.readInt(temp);

				temp = new byte[2];

				body.read(temp);

				item.level = ByteDecoder.readShort(temp);

				item.state = (byte) body.read();

				temp = new byte[4];

				body.read(temp);

				item.rate = ByteDecoder.readInt(temp);

				temp = new byte[8];

				body.read(temp);

				item.total = ByteDecoder.readLong(temp);

				data.records.add(item);
			}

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

		return 1345388548;
	}
}
