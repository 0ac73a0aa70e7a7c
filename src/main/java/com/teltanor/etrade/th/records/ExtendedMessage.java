/*
 * Parses the same reply shape as DetailMessage into a shared DetailMessage.Document, with a
 * length-prefixed remark and a 10-byte currency between the count and the entries. serialize
 * writes a request with a 36-byte identifier and a length-prefixed content string. The layout
 * serialize writes is not the one parse reads.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;
import com.teltanor.etrade.th.data.FixedRecord;
import com.teltanor.core.time.PreciseDateTime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public final class ExtendedMessage extends KmmRequest {

	public ExtendedMessage(Activity activity, int userId) {
		super(activity, userId);
	}

	@Override
	public int getMode() {
		return 0x01;
	}

	/**
	 * Any exception, including a rejected length, ends parsing and returns the fields filled so
	 * far, so remark, currency and entries may be missing.
	 */
	public static DetailMessage.Document parse(byte[] messageBytes) {
		DetailMessage.Document document = new DetailMessage.Document();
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

			// length-prefixed content
			byte[] contentLengthBytes = new byte[4];
			is.read(contentLengthBytes);
			int contentLength = ByteDecoder.readInt(contentLengthBytes);
			// Rejects a negative length, or one above the bytes left (60 with 50 remaining),
			// before the remark buffer is allocated.
			if (contentLength < 0 || contentLength > is.available()) {
				throw new IllegalStateException("content length out of range: " + contentLength);
			}

			byte[] remarkBytes = new byte[contentLength];
			is.read(remarkBytes);
			document.remark = ByteDecoder.readString(remarkBytes, remarkBytes.length);

			byte[] currencyBytes = new byte[10];
			is.read(currencyBytes);
			document.currency = ByteDecoder.readString(currencyBytes, 10);

			byte[] entryCountBytes = new byte[4];
			is.read(entryCountBytes);
			int entryCount = ByteDecoder.readInt(entryCountBytes);

			// Each entry is 73 bytes (22+50+1); the loop also stops once the stream is drained.
			for (int i = 0; i < entryCount && is.available() > 0; i++) {
				DetailMessage.Entry entry = new DetailMessage.Entry();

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
	 * Appends the record bytes, then the identifier padded or truncated to 36 bytes, then a 4-byte
	 * length from BitUtil.intToBytes followed by the whole content, then the code padded or cut to
	 * 15 bytes.
	 */
	public static byte[] serialize(FixedRecord record, String identifier, String content, String code) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			byte[] recordBytes = record.toBytes();
			os.write(recordBytes);

			byte[] identifierBytes = new byte[0x24];
			byte[] rawIdentifier = identifier.getBytes();
			System.arraycopy(rawIdentifier, 0, identifierBytes, 0, Math.min(rawIdentifier.length, 0x24));
			os.write(identifierBytes);

			// Content is never truncated. The prefix holds its byte length, not its character
			// count, so a character that is multi-byte in the default charset counts as more than
			// one.
			byte[] contentBytes = content.getBytes();
			byte[] lengthBytes = BitUtil.intToBytes(contentBytes.length);
			os.write(lengthBytes);
			os.write(contentBytes);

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
		return 0x10301007;
	}

}
