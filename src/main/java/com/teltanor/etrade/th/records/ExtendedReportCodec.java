/*
 * Builds the request body for one or more extended order entries and parses the reply into a
 * title, a subtitle and a list of report entries. encode wraps a single request and defers to
 * encodeAll, which writes a fixed-width header, an item count and then each item's fields in a set
 * order. decode reads a differently shaped reply: a 4-byte title, a 50-byte subtitle, a count, and
 * 18-byte entries. The static methods share no state; the instance members only give the base
 * class its mode and function code.
 */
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
		 * Sent as exactly two bytes, so longer values are cut and shorter ones are padded with
		 * zero bytes.
		 */
		public String code = "FN";
		public int quantity;
		public char separator = ' ';
		public String remark;
		public char sign = ' ';
		public int expiry;
		/**
		 * Read from AppConfig when the request is created, so a later change to channelCode does
		 * not reach an existing request.
		 */
		public String currency = AppConfig.channelCode;
		public String account;
		public String accountSuffix;
		/**
		 * These defaults give encodeAll a non-null value to call toBytes on; leaving one null
		 * would end the output partway through an item.
		 */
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

	public static byte[] encode(String title, String subtitle, ExtendedOrderRequest r) {
		return encodeAll(title, subtitle, new ExtendedOrderRequest[]{ r });
	}

	public static byte[] encodeAll(String title, String subtitle, ExtendedOrderRequest[] items) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			byte[] titleBytes = new byte[10];
			byte[] rawTitle = title.getBytes();
			// Fixed-width text: bytes in the default charset are copied up to the width and the
			// rest stay zero, so "AB" becomes 2 bytes plus 8 zeros, and a 12-byte title keeps only
			// its first 10.
			System.arraycopy(rawTitle, 0, titleBytes, 0, Math.min(rawTitle.length, 10));
			os.write(titleBytes);

			byte[] subtitleBytes = new byte[40];
			byte[] rawSubtitle = subtitle.getBytes();
			System.arraycopy(rawSubtitle, 0, subtitleBytes, 0, Math.min(rawSubtitle.length, 40));
			os.write(subtitleBytes);

			int n = items.length;
			// The count always equals the number of items written, because the loop below writes
			// every element without skipping.
			os.write(BitUtil.intToBytes(n));

			// Each item takes 91 bytes of fixed fields, plus whatever productCode and the three
			// date and time blocks produce.
			for (int i = 0; i < n; ++i) {
				ExtendedOrderRequest it = items[i];
				os.write(BitUtil.intToBytes(it.orderNo));
				os.write(it.type);
				// productCode, symbol, remark, account and accountSuffix have no defaults; a null
				// one throws a NullPointerException that the catch absorbs, so the returned bytes
				// stop partway through that item.
				os.write(it.productCode.toBytes());
				os.write(it.market);

				byte[] symbolBytes = new byte[20];
				byte[] rawSymbol = it.symbol.getBytes();
				System.arraycopy(rawSymbol, 0, symbolBytes, 0, Math.min(rawSymbol.length, 20));
				os.write(symbolBytes);

				// A char is written as its low 8 bits only, so characters above U+00FF do not
				// survive.
				os.write(it.priceFlag);
				os.write(it.sideFlag);
				os.write(BitUtil.intToBytes(it.price));
				os.write(it.action);
				os.write(BitUtil.intToBytes(it.stopPrice));
				os.write(it.tradeType);

				byte[] codeBytes = new byte[2];
				byte[] rawCode = it.code.getBytes();
				System.arraycopy(rawCode, 0, codeBytes, 0, Math.min(rawCode.length, 2));
				os.write(codeBytes);

				os.write(BitUtil.intToBytes(it.quantity));
				os.write(it.separator);

				byte[] remarkBytes = new byte[20];
				byte[] rawRemark = it.remark.getBytes();
				System.arraycopy(rawRemark, 0, remarkBytes, 0, Math.min(rawRemark.length, 20));
				os.write(remarkBytes);

				os.write(it.sign);
				os.write(BitUtil.intToBytes(it.expiry));

				byte[] currencyBytes = new byte[2];
				byte[] rawCurrency = it.currency.getBytes();
				System.arraycopy(rawCurrency, 0, currencyBytes, 0, Math.min(rawCurrency.length, 2));
				os.write(currencyBytes);

				byte[] accountBytes = new byte[10];
				byte[] rawAccount = it.account.getBytes();
				System.arraycopy(rawAccount, 0, accountBytes, 0, Math.min(rawAccount.length, 10));
				os.write(accountBytes);

				byte[] accountSuffixBytes = new byte[8];
				byte[] rawAccountSuffix = it.accountSuffix.getBytes();
				System.arraycopy(rawAccountSuffix, 0, accountSuffixBytes, 0, Math.min(rawAccountSuffix.length, 8));
				os.write(accountSuffixBytes);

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

	public static ReportData decode(byte[] data) {
		ReportData result = new ReportData();
		ByteArrayInputStream is = new ByteArrayInputStream(data);
		try {
			// The reply header is 4 + 50 + 4 = 58 bytes, not the 54-byte header that encodeAll
			// writes.
			byte[] titleBytes = new byte[4];
			is.read(titleBytes);
			result.title = ByteDecoder.readString(titleBytes, 4);

			byte[] subtitleBytes = new byte[50];
			is.read(subtitleBytes);
			result.subtitle = ByteDecoder.readString(subtitleBytes, 50);

			byte[] countBytes = new byte[4];
			is.read(countBytes);
			int n = ByteDecoder.readInt(countBytes);

			// Each entry is 4 + 10 + 4 = 18 bytes, so a count of 3 needs 54 bytes after the
			// header; the loop ends early once available() reaches 0.
			for (int i = 0; i < n && is.available() > 0; ++i) {
				ReportEntry e = new ReportEntry();

				byte[] sequenceBytes = new byte[4];
				is.read(sequenceBytes);
				e.sequence = ByteDecoder.readInt(sequenceBytes);

				byte[] nameBytes = new byte[10];
				is.read(nameBytes);
				e.name = ByteDecoder.readString(nameBytes, 10);

				byte[] valueBytes = new byte[4];
				is.read(valueBytes);
				e.value = new CalendarDate(valueBytes);

				result.entries.add(e);
			}
		} catch (Exception e) {
		} finally {
			try { is.close(); } catch (Exception e2) {}
		}
		return result;
	}
}
