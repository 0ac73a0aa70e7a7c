package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.time.CalendarDate;
import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;
import com.teltanor.etrade.th.data.FixedRecord;
import com.teltanor.etrade.th.common.AppConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Request for function 0x30310001; encodeAll writes the order frame and decode reads the report
 * reply into ReportData.
 */
public final class PositionReportCodec extends KmmRequest {

	public PositionReportCodec(Activity a, int s) { super(a, s); }

	@Override public final int getMode() { return 1; }
	@Override public final int getFunctionCode() { return 0x30310001; }

	public static final class OrderRequest {
		public int orderNo;
		public byte type;
		public FixedRecord productCode;
		public byte market;
		public String symbol;
		public byte oddLot;
		public char priceFlag;
		public int price;
		public int stopPrice;
		public char separator = ' ';
		public byte tradeType;
		public byte validity;
		public int quantity;
		public char sideFlag = ' ';
		public String currency = AppConfig.channelCode;
		public String account;
		public String accountSuffix;
		public CalendarDate amountValue = new CalendarDate(0, 0, 0);
	}

	public static final class ReportEntry {
		public int sequence;
		public String name;
		public CalendarDate value;
	}

	public static final class ReportData {
		public String title;
		public String subtitle;
		public List<ReportEntry> entries = new ArrayList<>();
	}

	/**
	 * Single order sent as an encodeAll batch of one, so the count field is always 1.
	 */
	public static byte[] encode(String title, String subtitle, OrderRequest r) {
		return encodeAll(title, subtitle, new OrderRequest[]{ r });
	}

	/**
	 * Frame layout: 10-byte title, 40-byte subtitle, 4-byte count, then one fixed-width block per
	 * item. Strings are truncated or zero-padded to their width, and any exception leaves only the
	 * bytes written so far.
	 */
	public static byte[] encodeAll(String title, String subtitle, OrderRequest[] items) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			byte[] b1 = new byte[10];
			byte[] b2 = title.getBytes();
			// Copying at most 10 bytes keeps the field at a fixed width: a 3-byte title gives 3
			// bytes plus 7 zeros.
			System.arraycopy(b2, 0, b1, 0, Math.min(b2.length, 10));
			os.write(b1);

			byte[] b3 = new byte[40];
			byte[] b4 = subtitle.getBytes();
			System.arraycopy(b4, 0, b3, 0, Math.min(b4.length, 40));
			os.write(b3);

			int n = items.length;
			os.write(BitUtil.intToBytes(n));

			for (int i = 0; i < n; ++i) {
				OrderRequest it = items[i];
				os.write(BitUtil.intToBytes(it.orderNo));
				os.write(it.type);
				os.write(it.productCode.toBytes());
				os.write(it.market);

				byte[] b5 = new byte[20];
				byte[] b6 = it.symbol.getBytes();
				System.arraycopy(b6, 0, b5, 0, Math.min(b6.length, 20));
				os.write(b5);

				os.write(it.oddLot);
				// OutputStream.write(int) keeps only the low 8 bits, so a char past 0xFF loses its
				// high byte.
				os.write(it.priceFlag);
				os.write(BitUtil.intToBytes(it.price));
				os.write(BitUtil.intToBytes(it.stopPrice));
				os.write(it.separator);
				os.write(it.tradeType);
				os.write(it.validity);
				os.write(BitUtil.intToBytes(it.quantity));
				os.write(it.sideFlag);

				// Currency is 2 bytes wide, so a longer channel code is cut to its first 2 bytes.
				byte[] b7 = new byte[2];
				byte[] b8 = it.currency.getBytes();
				System.arraycopy(b8, 0, b7, 0, Math.min(b8.length, 2));
				os.write(b7);

				byte[] b9 = new byte[10];
				byte[] bA = it.account.getBytes();
				System.arraycopy(bA, 0, b9, 0, Math.min(bA.length, 10));
				os.write(b9);

				byte[] bB = new byte[8];
				byte[] bC = it.accountSuffix.getBytes();
				System.arraycopy(bC, 0, bB, 0, Math.min(bC.length, 8));
				os.write(bB);

				os.write(it.amountValue.toBytes());
			}
		} catch (Exception e) {
		} finally {
			try { os.close(); } catch (Exception e2) {}
		}
		return os.toByteArray();
	}

	/**
	 * The reply header is 4 + 50 bytes, not the 10 + 40 the request uses. Any exception returns
	 * the fields parsed so far.
	 */
	public static ReportData decode(byte[] data) {
		ReportData result = new ReportData();
		ByteArrayInputStream is = new ByteArrayInputStream(data);
		try {
			byte[] b1 = new byte[4];
			is.read(b1);
			result.title = ByteDecoder.readString(b1, 4);

			byte[] b2 = new byte[50];
			is.read(b2);
			result.subtitle = ByteDecoder.readString(b2, 50);

			byte[] b3 = new byte[4];
			is.read(b3);
			int n = ByteDecoder.readInt(b3);

			// Stops early if the stream runs dry, so a count larger than the body yields fewer
			// entries instead of blocking.
			for (int i = 0; i < n && is.available() > 0; ++i) {
				ReportEntry e = new ReportEntry();

				byte[] c1 = new byte[4];
				// read may return fewer than 4 bytes near the end, leaving the tail of the buffer
				// zero.
				is.read(c1);
				e.sequence = ByteDecoder.readInt(c1);

				byte[] c2 = new byte[10];
				is.read(c2);
				e.name = ByteDecoder.readString(c2, 10);

				byte[] c3 = new byte[4];
				is.read(c3);
				e.value = new CalendarDate(c3);

				result.entries.add(e);
			}
		} catch (Exception e) {
		} finally {
			try { is.close(); } catch (Exception e2) {}
		}
		return result;
	}
}
