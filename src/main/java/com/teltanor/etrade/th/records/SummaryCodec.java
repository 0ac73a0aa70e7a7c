/*
 * Builds a summary request and parses the reply into indexed name and value entries. encode always
 * writes a count of 1, followed by the kind byte, the productCode block and the 4-byte count of
 * items[0]. decode reads a count and then 58-byte entries until either the count or the data runs
 * out.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;
import com.teltanor.etrade.th.data.FixedRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class SummaryCodec extends KmmRequest {

	public SummaryCodec(Activity a, int s) { super(a, s); }

	@Override public final int getMode() { return 1; }
	@Override public final int getFunctionCode() { return 0x92300005; }

	public static final class SummaryRequest {
		public char kind;
		public FixedRecord productCode;
		public int count;
	}

	public static final class SummaryEntry {
		public int index;
		public String name;
		public String value;
	}

	public static final class SummaryData {
		public List<SummaryEntry> entries = new ArrayList<>();
	}

	public static byte[] encode(SummaryRequest[] items) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			// only the first request is sent
			os.write(BitUtil.intToBytes(1));

			// Runs exactly once; an empty array throws at items[0], and the output is then just
			// the 4-byte count of 1.
			for (int i = 0; i <= 0; ++i) {
				SummaryRequest it = items[0];
				os.write(it.kind);
				os.write(it.productCode.toBytes());
				os.write(BitUtil.intToBytes(it.count));
			}
		} catch (Exception e) {
		} finally {
			try { os.close(); } catch (Exception e2) {}
		}
		return os.toByteArray();
	}

	public static SummaryData decode(byte[] data) {
		SummaryData result = new SummaryData();
		ByteArrayInputStream is = new ByteArrayInputStream(data);
		try {
			byte[] countBytes = new byte[4];
			is.read(countBytes);
			int n = ByteDecoder.readInt(countBytes);

			// Each entry is 4 + 4 + 50 = 58 bytes, so two entries need 116 bytes after the count;
			// a short final entry is still added with zero-filled buffers.
			for (int i = 0; i < n && is.available() > 0; ++i) {
				SummaryEntry e = new SummaryEntry();

				byte[] indexBytes = new byte[4];
				is.read(indexBytes);
				e.index = ByteDecoder.readInt(indexBytes);

				byte[] nameBytes = new byte[4];
				is.read(nameBytes);
				e.name = ByteDecoder.readString(nameBytes, 4);

				byte[] valueBytes = new byte[50];
				is.read(valueBytes);
				e.value = ByteDecoder.readString(valueBytes, 50);

				result.entries.add(e);
			}
		} catch (Exception e) {
		} finally {
			try { is.close(); } catch (Exception e2) {}
		}
		return result;
	}
}
