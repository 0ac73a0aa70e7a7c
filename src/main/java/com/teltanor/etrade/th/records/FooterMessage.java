/*
 * Reads a 132-byte footer made of a 4-byte code and 128-byte text, and writes a request of a
 * record followed by two 10-byte fields. Both methods catch their own exceptions and return
 * whatever was produced.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.ByteDecoder;
import com.teltanor.etrade.th.data.FixedRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public final class FooterMessage extends KmmRequest {

	public static final class Footer {
		public String code;
		public String text;
	}

	public FooterMessage(Activity activity, int userId) {
		super(activity, userId);
	}

	@Override
	public int getMode() {
		return 0x01;
	}

	/**
	 * When the input is shorter than 132 bytes, the fixed buffers keep zero bytes for the missing
	 * tail before ByteDecoder reads them.
	 */
	public static Footer parse(byte[] messageBytes) {
		Footer footer = new Footer();
		ByteArrayInputStream is = new ByteArrayInputStream(messageBytes);
		try {
			byte[] aBytes = new byte[4];
			is.read(aBytes);
			footer.code = ByteDecoder.readString(aBytes, 4);

			byte[] bBytes = new byte[128];
			is.read(bBytes);
			footer.text = ByteDecoder.readString(bBytes, 128);
		} catch (Exception e) {
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
		return footer;
	}

	/**
	 * Each string is encoded with the platform charset and zero-padded or truncated to exactly 10
	 * bytes, so the output is the record length plus 20.
	 */
	public static byte[] serialize(FixedRecord record, String first, String second) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			byte[] aBytes = record.toBytes();
			os.write(aBytes);

			byte[] bBytes = new byte[10];
			byte[] bSrc = first.getBytes();
			System.arraycopy(bSrc, 0, bBytes, 0, Math.min(bSrc.length, 10));
			os.write(bBytes);

			byte[] cBytes = new byte[10];
			byte[] cSrc = second.getBytes();
			System.arraycopy(cSrc, 0, cBytes, 0, Math.min(cSrc.length, 10));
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
		return 0x10301002;
	}

}
