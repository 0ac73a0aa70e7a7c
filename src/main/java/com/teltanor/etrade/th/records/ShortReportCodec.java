package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;
import com.teltanor.etrade.th.data.FixedRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Request for function 0x30300001; the reply carries only a code and a message, with no entry
 * list.
 */
public final class ShortReportCodec extends KmmRequest {

	public ShortReportCodec(Activity a, int s) { super(a, s); }

	@Override public final int getMode() { return 1; }
	@Override public final int getFunctionCode() { return 0x30300001; }

	public static final class ReplyItem {
		public FixedRecord productCode;
		public char side;
		public char flag;
		public String label;
	}

	public static final class ReplyHeader {
		public String code;
		public String message;
	}

	/**
	 * Layout: 10-byte title, 40-byte subtitle, 4-byte count, then per item the product code, side,
	 * flag and a 20-byte label. An exception yields a truncated frame.
	 */
	public static byte[] encode(String title, String subtitle, ReplyItem[] items) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			byte[] b1 = new byte[10];
			byte[] b2 = title.getBytes();
			System.arraycopy(b2, 0, b1, 0, Math.min(b2.length, 10));
			os.write(b1);

			byte[] b3 = new byte[40];
			byte[] b4 = subtitle.getBytes();
			System.arraycopy(b4, 0, b3, 0, Math.min(b4.length, 40));
			os.write(b3);

			int n = items.length;
			os.write(BitUtil.intToBytes(n));

			for (int i = 0; i < n; ++i) {
				ReplyItem it = items[i];
				os.write(it.productCode.toBytes());
				// Chars are written as a single byte, so only the low 8 bits reach the wire.
				os.write(it.side);
				os.write(it.flag);

				byte[] b5 = new byte[20];
				byte[] b6 = it.label.getBytes();
				System.arraycopy(b6, 0, b5, 0, Math.min(b6.length, 20));
				os.write(b5);
			}
		} catch (Exception e) {
		} finally {
			try { os.close(); } catch (Exception e2) {}
		}
		return os.toByteArray();
	}

	/**
	 * Reads a 4-byte code and a 50-byte message. Data shorter than 54 bytes leaves the unread part
	 * zero-filled.
	 */
	public static ReplyHeader decode(byte[] data) {
		ReplyHeader result = new ReplyHeader();
		ByteArrayInputStream is = new ByteArrayInputStream(data);
		try {
			byte[] b1 = new byte[4];
			is.read(b1);
			result.code = ByteDecoder.readString(b1, 4);

			byte[] b2 = new byte[50];
			is.read(b2);
			result.message = ByteDecoder.readString(b2, 50);
		} catch (Exception e) {
		} finally {
			try { is.close(); } catch (Exception e2) {}
		}
		return result;
	}
}
