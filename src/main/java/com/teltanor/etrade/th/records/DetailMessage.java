package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.ByteDecoder;
import com.teltanor.etrade.th.data.FixedRecord;
import com.teltanor.core.time.PreciseDateTime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Document fields are annotated with their wire widths; these must stay in step with the array
 * sizes in parse.
 */
public final class DetailMessage extends KmmRequest {

	public static final class Document {
		public String name; // C4
		public String symbol; // C128
		public String market; // C40
		public PreciseDateTime date; // C7
		public int count; // L4

		public String remark; // L+C:4+n
		public String currency; // C10

		public List<Entry> entries = new ArrayList<Entry>();
	}

	public static final class Entry {
		public FixedRecord account; // C22
		public String key; // C50
		public char flag; // C1
	}

	public DetailMessage(Activity activity, int userId) {
		super(activity, userId);
	}

	@Override
	public int getMode() {
		return 0x01;
	}

	/**
	 * Field order and widths match the annotations on Document; any exception is swallowed and the
	 * partly filled Document returned.
	 */
	public static Document parse(byte[] messageBytes) {
		Document document = new Document();
		ByteArrayInputStream is = new ByteArrayInputStream(messageBytes);
		try {
			byte[] aBytes = new byte[4];
			is.read(aBytes);
			document.name = ByteDecoder.readString(aBytes, 4);

			byte[] a0Bytes = new byte[0x80];
			is.read(a0Bytes);
			document.symbol = ByteDecoder.readString(a0Bytes, 0x80);

			byte[] a1Bytes = new byte[0x28];
			is.read(a1Bytes);
			document.market = ByteDecoder.readString(a1Bytes, 0x28);

			byte[] a2Bytes = new byte[7];
			is.read(a2Bytes);
			document.date = new PreciseDateTime(a2Bytes);

			byte[] a3Bytes = new byte[4];
			is.read(a3Bytes);
			document.count = ByteDecoder.readInt(a3Bytes);

			byte[] a4Bytes = new byte[4];
			is.read(a4Bytes);
			int entryCounts = ByteDecoder.readInt(a4Bytes);

			// Stops at the declared count or end of data, whichever comes first, so truncated
			// input drops trailing entries.
			for (int i = 0; i < entryCounts && is.available() > 0; i++) {
				Entry entry = new Entry();

				byte[] b0Bytes = new byte[0x16];
				is.read(b0Bytes);
				entry.account = new FixedRecord(b0Bytes);

				byte[] b1Bytes = new byte[0x32];
				is.read(b1Bytes);
				entry.key = ByteDecoder.readString(b1Bytes, 0x32);

				// A missing trailing byte reads as -1 and becomes char 0xFFFF.
				entry.flag = (char) is.read();

				document.entries.add(entry);
			}
		} catch (Exception e) {
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
		return document;
	}

	/**
	 * Identifier is fixed at 10 bytes and code at 15, both truncated or zero-padded.
	 */
	public static byte[] serialize(FixedRecord record, String identifier, String code) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			byte[] aBytes = record.toBytes();
			os.write(aBytes);

			byte[] bBytes = new byte[10];
			byte[] bSrc = identifier.getBytes();
			System.arraycopy(bSrc, 0, bBytes, 0, Math.min(bSrc.length, 10));
			os.write(bBytes);

			byte[] cBytes = new byte[0x0F];
			byte[] cSrc = code.getBytes();
			System.arraycopy(cSrc, 0, cBytes, 0, Math.min(cSrc.length, 0x0F));
			os.write(cBytes);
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
		return 0x10301001;
	}

}
