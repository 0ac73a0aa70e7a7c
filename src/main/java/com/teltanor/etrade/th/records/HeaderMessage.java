/*
 * Reads a 54-byte header made of a 4-byte code and 50-byte text, and writes a request led by a
 * one-byte type, followed by a record and two 10-byte fields.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.ByteDecoder;
import com.teltanor.etrade.th.data.FixedRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public final class HeaderMessage extends KmmRequest {

	public static final class Header {
		public String code;
		public String text;
	}

	public HeaderMessage(Activity activity, int userId) {
		super(activity, userId);
	}

	@Override
	public int getMode() {
		return 0x01;
	}

	/**
	 * Missing trailing bytes stay zero in the fixed buffers before decoding; any exception returns
	 * the header as filled so far.
	 */
	public static Header parse(byte[] messageBytes) {
		Header header = new Header();
		ByteArrayInputStream is = new ByteArrayInputStream(messageBytes);
		try {
			byte[] aBytes = new byte[4];
			is.read(aBytes);
			header.code = ByteDecoder.readString(aBytes, 4);

			byte[] bBytes = new byte[50];
			is.read(bBytes);
			header.text = ByteDecoder.readString(bBytes, 50);
		} catch (Exception e) {
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
		return header;
	}

	public static byte[] serialize(char type, FixedRecord record, String first, String second) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			os.write(type);

			byte[] bBytes = record.toBytes();
			os.write(bBytes);

			// Both strings are zero-padded or cut to 10 bytes, so the output is 1 + record length
			// + 20.
			byte[] cBytes = new byte[10];
			byte[] cSrc = first.getBytes();
			System.arraycopy(cSrc, 0, cBytes, 0, Math.min(cSrc.length, 10));
			os.write(cBytes);

			byte[] dBytes = new byte[10];
			byte[] dSrc = second.getBytes();
			System.arraycopy(dSrc, 0, dBytes, 0, Math.min(dSrc.length, 10));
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
		return 0x10301003;
	}

}
