/*
 * Builds a request of labelled product items and reads back a short reply made of a code and a
 * message. encode writes a 10-byte title, a 40-byte subtitle and the item count, then for each
 * item the productCode block, two single-byte flags and a 20-byte label. decode reads only a fixed
 * 54-byte reply, with no count or list.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;
import com.teltanor.etrade.th.data.FixedRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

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

	public static byte[] encode(String title, String subtitle, ReplyItem[] items) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			byte[] titleBytes = new byte[10];
			byte[] rawTitle = title.getBytes();
			System.arraycopy(rawTitle, 0, titleBytes, 0, Math.min(rawTitle.length, 10));
			os.write(titleBytes);

			byte[] subtitleBytes = new byte[40];
			byte[] rawSubtitle = subtitle.getBytes();
			System.arraycopy(rawSubtitle, 0, subtitleBytes, 0, Math.min(rawSubtitle.length, 40));
			os.write(subtitleBytes);

			int n = items.length;
			os.write(BitUtil.intToBytes(n));

			for (int i = 0; i < n; ++i) {
				ReplyItem it = items[i];
				os.write(it.productCode.toBytes());
				// Chars go out as their low 8 bits, one byte each.
				os.write(it.side);
				os.write(it.flag);

				byte[] labelBytes = new byte[20];
				// A null label throws here, and the returned bytes stop right after this item's
				// flags.
				byte[] rawLabel = it.label.getBytes();
				System.arraycopy(rawLabel, 0, labelBytes, 0, Math.min(rawLabel.length, 20));
				os.write(labelBytes);
			}
		} catch (Exception e) {
		} finally {
			try { os.close(); } catch (Exception e2) {}
		}
		return os.toByteArray();
	}

	public static ReplyHeader decode(byte[] data) {
		ReplyHeader result = new ReplyHeader();
		ByteArrayInputStream is = new ByteArrayInputStream(data);
		try {
			// Input shorter than 54 bytes leaves the unread part of these buffers zero.
			byte[] codeBytes = new byte[4];
			is.read(codeBytes);
			result.code = ByteDecoder.readString(codeBytes, 4);

			byte[] messageBytes = new byte[50];
			is.read(messageBytes);
			result.message = ByteDecoder.readString(messageBytes, 50);
		} catch (Exception e) {
		} finally {
			try { is.close(); } catch (Exception e2) {}
		}
		return result;
	}
}
