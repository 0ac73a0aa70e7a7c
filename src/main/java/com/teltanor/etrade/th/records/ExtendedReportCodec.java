package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.time.CalendarDate;
import com.teltanor.core.time.TimeOfDay;
import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;
import com.teltanor.etrade.th.data.FixedRecord;
import com.teltanor.etrade.th.common.AppConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Request for function 0x30320001; it has the same framing and reply as PositionReportCodec but a
 * longer per-order block.
 */
public final class ExtendedReportCodec extends KmmRequest {

	public ExtendedReportCodec(Activity a, int s) { super(a, s); }

	@Override public final int getMode() { return 1; }
	@Override public final int getFunctionCode() { return 0x30320001; }

	public static final class ExtendedOrderRequest {
		public int orderNo;
		public byte type;
		public FixedRecord productCode;
		public byte market;
		public String symbol;
		public char priceFlag;
		public char sideFlag;
		public int price;
		public byte action;
		public int stopPrice;
		public byte tradeType;
		/**
		 * Defaults to a 2-byte code field; values longer than 2 bytes are cut when encoded.
		 */
		public String code = "FN";
		public int quantity;
		public char separator = ' ';
		public String remark;
		public char sign = ' ';
		public int expiry;
		public String currency = AppConfig.channelCode;
		public String account;
		public String accountSuffix;
		public CalendarDate amountValue = new CalendarDate(0, 0, 0);
		public CalendarDate extraCode = new CalendarDate(0, 0, 0);
		public TimeOfDay extraFlag = new TimeOfDay(0, 0);
		public byte extraValue;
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
	 * Wraps one order in a batch of one so the count field reads 1.
	 */
	public static byte[] encode(String title, String subtitle, ExtendedOrderRequest r) {
		return encodeAll(title, subtitle, new ExtendedOrderRequest[]{ r });
	}

	/**
	 * Field order differs from PositionReportCodec: priceFlag and sideFlag come before price, and
	 * action sits between price and stopPrice. Keep both sides of the protocol in step when
	 * reordering.
	 */
	public static byte[] encodeAll(String title, String subtitle, ExtendedOrderRequest[] items) {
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
				ExtendedOrderRequest it = items[i];
				os.write(BitUtil.intToBytes(it.orderNo));
				os.write(it.type);
				os.write(it.productCode.toBytes());
				os.write(it.market);

				byte[] b5 = new byte[20];
				byte[] b6 = it.symbol.getBytes();
				System.arraycopy(b6, 0, b5, 0, Math.min(b6.length, 20));
				os.write(b5);

				// Each char field is written as its low byte only.
				os.write(it.priceFlag);
				os.write(it.sideFlag);
				os.write(BitUtil.intToBytes(it.price));
				os.write(it.action);
				os.write(BitUtil.intToBytes(it.stopPrice));
				os.write(it.tradeType);

				byte[] b7 = new byte[2];
				byte[] b8 = it.code.getBytes();
				System.arraycopy(b8, 0, b7, 0, Math.min(b8.length, 2));
				os.write(b7);

				os.write(BitUtil.intToBytes(it.quantity));
				os.write(it.separator);

				// Remark is a fixed 20 bytes, zero-padded or truncated.
				byte[] b9 = new byte[20];
				byte[] bA = it.remark.getBytes();
				System.arraycopy(bA, 0, b9, 0, Math.min(bA.length, 20));
				os.write(b9);

				os.write(it.sign);
				// Expiry is written as 4 bytes in BitUtil's int layout.
				os.write(BitUtil.intToBytes(it.expiry));

				byte[] bB = new byte[2];
				byte[] bC = it.currency.getBytes();
				System.arraycopy(bC, 0, bB, 0, Math.min(bC.length, 2));
				os.write(bB);

				byte[] bD = new byte[10];
				byte[] bE = it.account.getBytes();
				System.arraycopy(bE, 0, bD, 0, Math.min(bE.length, 10));
				os.write(bD);

				byte[] bF = new byte[8];
				byte[] bG = it.accountSuffix.getBytes();
				System.arraycopy(bG, 0, bF, 0, Math.min(bG.length, 8));
				os.write(bF);

				// Three value objects then a trailing channel byte end each order block. Their
				// widths come from their own toBytes.
				os.write(it.amountValue.toBytes());
				os.write(it.extraCode.toBytes());
				os.write(it.extraFlag.toBytes());
				os.write(it.extraValue);
			}
		} catch (Exception e) {
		} finally {
			try { os.close(); } catch (Exception e2) {}
		}
		return os.toByteArray();
	}

	/**
	 * Decoding matches PositionReportCodec.decode: a 4-byte title, a 50-byte subtitle, a count,
	 * then 18-byte entries.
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

			// The available() guard stops a count larger than the remaining data from producing
			// padded entries past the end.
			for (int i = 0; i < n && is.available() > 0; ++i) {
				ReportEntry e = new ReportEntry();

				byte[] c1 = new byte[4];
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
