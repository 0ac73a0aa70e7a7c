/*
 * Parses a fixed-layout binary reply into a Document with its list of Entry records, and builds a
 * fixed-width request body from a FixedRecord and two strings. Both static methods walk a byte
 * array field by field, so the order of reads and writes is the wire layout. Mode and function
 * code are supplied through the KmmRequest overrides.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.ByteDecoder;
import com.teltanor.etrade.th.data.FixedRecord;
import com.teltanor.core.time.PreciseDateTime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class DetailMessage extends KmmRequest {

	/**
	 * The trailing comments give each field's width in bytes; this class's parse never sets remark
	 * or currency, so they stay null here.
	 */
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
	 * Reads 187 header bytes (4+128+40+7+4+4), then 73-byte entries (22+50+1), so a 333-byte
	 * message holds two entries. Any exception ends parsing, and the partly filled document is
	 * returned.
	 */
	public static Document parse(byte[] messageBytes) {
		Document document = new Document();
		ByteArrayInputStream is = new ByteArrayInputStream(messageBytes);
		try {
			byte[] nameBytes = new byte[4];
			is.read(nameBytes);
			document.name = ByteDecoder.readString(nameBytes, 4);

			byte[] symbolBytes = new byte[0x80];
			is.read(symbolBytes);
			document.symbol = ByteDecoder.readString(symbolBytes, 0x80);

			byte[] marketBytes = new byte[0x28];
			is.read(marketBytes);
			document.market = ByteDecoder.readString(marketBytes, 0x28);

			byte[] dateBytes = new byte[7];
			is.read(dateBytes);
			document.date = new PreciseDateTime(dateBytes);

			byte[] countBytes = new byte[4];
			is.read(countBytes);
			document.count = ByteDecoder.readInt(countBytes);

			byte[] entryCountBytes = new byte[4];
			is.read(entryCountBytes);
			int entryCounts = ByteDecoder.readInt(entryCountBytes);

			// Stops at the declared count or once no bytes remain, so a short message yields fewer
			// entries.
			for (int i = 0; i < entryCounts && is.available() > 0; i++) {
				Entry entry = new Entry();

				byte[] accountBytes = new byte[0x16];
				is.read(accountBytes);
				entry.account = new FixedRecord(accountBytes);

				byte[] keyBytes = new byte[0x32];
				is.read(keyBytes);
				entry.key = ByteDecoder.readString(keyBytes, 0x32);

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
	 * Writes the record bytes, then identifier and code in the platform charset, each zero-padded
	 * or cut to 10 and 15 bytes; a 12-byte identifier keeps its first 10.
	 */
	public static byte[] serialize(FixedRecord record, String identifier, String code) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			byte[] recordBytes = record.toBytes();
			os.write(recordBytes);

			byte[] identifierBytes = new byte[10];
			byte[] rawIdentifier = identifier.getBytes();
			System.arraycopy(rawIdentifier, 0, identifierBytes, 0, Math.min(rawIdentifier.length, 10));
			os.write(identifierBytes);

			byte[] codeBytes = new byte[0x0F];
			byte[] rawCode = code.getBytes();
			System.arraycopy(rawCode, 0, codeBytes, 0, Math.min(rawCode.length, 0x0F));
			os.write(codeBytes);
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
