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
	 * Same fixed prefix as DetailMessage.parse, but with a length-prefixed content string and a
	 * 10-byte currency before the entry list.
	 */
	public static DetailMessage.Document parse(byte[] messageBytes) {
		DetailMessage.Document document = new DetailMessage.Document();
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

			// length-prefixed content
			byte[] a4Bytes = new byte[4];
			is.read(a4Bytes);
			int contentLength = ByteDecoder.readInt(a4Bytes);
			// Rejects negative lengths and lengths beyond the remaining bytes before allocating,
			// so a corrupt prefix cannot trigger a huge allocation; the exception is swallowed and
			// a partly filled Document returned.
			if (contentLength < 0 || contentLength > is.available()) {
				throw new IllegalStateException("content length out of range: " + contentLength);
			}

			byte[] a4b = new byte[contentLength];
			is.read(a4b);
			document.remark = ByteDecoder.readString(a4b, a4b.length);

			byte[] a4c = new byte[10];
			is.read(a4c);
			document.currency = ByteDecoder.readString(a4c, 10);

			byte[] a5b = new byte[4];
			is.read(a5b);
			int remarkCounts = ByteDecoder.readInt(a5b);

			// Entry loop stops early at end of input, so an inflated count cannot produce empty
			// entries.
			for (int i = 0; i < remarkCounts && is.available() > 0; i++) {
				DetailMessage.Entry entry = new DetailMessage.Entry();

				byte[] b0Bytes = new byte[0x16];
				is.read(b0Bytes);
				entry.account = new FixedRecord(b0Bytes);

				byte[] b1Bytes = new byte[0x32];
				is.read(b1Bytes);
				entry.key = ByteDecoder.readString(b1Bytes, 0x32);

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
	 * Layout is record bytes, a 0x24 (36) byte identifier, a 4-byte length with the full content,
	 * then a 0x0F (15) byte code.
	 */
	public static byte[] serialize(FixedRecord record, String identifier, String content, String code) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			byte[] aBytes = record.toBytes();
			os.write(aBytes);

			byte[] bBytes = new byte[0x24];
			byte[] bSrc = identifier.getBytes();
			System.arraycopy(bSrc, 0, bBytes, 0, Math.min(bSrc.length, 0x24));
			os.write(bBytes);

			byte[] cSrc = content.getBytes();
			// Content is never truncated; its length prefix is the encoded byte count, not the
			// character count.
			byte[] cLen = BitUtil.intToBytes(cSrc.length);
			os.write(cLen);
			os.write(cSrc);

			byte[] dBytes = new byte[0x0F];
			byte[] dSrc = code.getBytes();
			System.arraycopy(dSrc, 0, dBytes, 0, Math.min(dSrc.length, 0x0F));
			os.write(dBytes);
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
