/*
 * Builds the request body for order entries and parses the reply into a title, a subtitle and a
 * list of report entries. encode wraps one request in an array for encodeAll, which writes a
 * 54-byte header of title, subtitle and count, then each item field by field. decode reads a
 * 58-byte header followed by 18-byte entries, stopping at the stated count or when the data runs
 * out. The static methods share no state.
 */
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
		/**
		 * Copied from AppConfig at construction; only its first two bytes are sent.
		 */
		public String currency = AppConfig.channelCode;
		public String account;
		public String accountSuffix;
		/**
		 * The default keeps toBytes from throwing when the caller sets no date.
		 */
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

	public static byte[] encode(String title, String subtitle, OrderRequest r) {
		return encodeAll(title, subtitle, new OrderRequest[]{ r });
	}

	public static byte[] encodeAll(String title, String subtitle, OrderRequest[] items) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			byte[] titleBytes = new byte[10];
			byte[] rawTitle = title.getBytes();
			// The title is truncated or zero-padded to 10 bytes and the subtitle to 40, so "Q1"
			// sends 'Q', '1' and then 8 zero bytes.
			System.arraycopy(rawTitle, 0, titleBytes, 0, Math.min(rawTitle.length, 10));
			os.write(titleBytes);

			byte[] subtitleBytes = new byte[40];
			byte[] rawSubtitle = subtitle.getBytes();
			System.arraycopy(rawSubtitle, 0, subtitleBytes, 0, Math.min(rawSubtitle.length, 40));
			os.write(subtitleBytes);

			int n = items.length;
			os.write(BitUtil.intToBytes(n));

			// Each item is 64 bytes of fixed fields plus the productCode and amountValue blocks;
			// unlike the extended layout, price and stopPrice sit next to each other and there is
			// no remark or expiry.
			for (int i = 0; i < n; ++i) {
				OrderRequest it = items[i];
				os.write(BitUtil.intToBytes(it.orderNo));
				os.write(it.type);
				// A null productCode, symbol, account or accountSuffix throws a
				// NullPointerException that the catch absorbs, so the returned bytes end partway
				// through this item.
				os.write(it.productCode.toBytes());
				os.write(it.market);

				byte[] symbolBytes = new byte[20];
				byte[] rawSymbol = it.symbol.getBytes();
				System.arraycopy(rawSymbol, 0, symbolBytes, 0, Math.min(rawSymbol.length, 20));
				os.write(symbolBytes);

				// Byte and char fields keep only their low 8 bits on the wire.
				os.write(it.oddLot);
				os.write(it.priceFlag);
				os.write(BitUtil.intToBytes(it.price));
				os.write(BitUtil.intToBytes(it.stopPrice));
				os.write(it.separator);
				os.write(it.tradeType);
				os.write(it.validity);
				os.write(BitUtil.intToBytes(it.quantity));
				os.write(it.sideFlag);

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
			byte[] titleBytes = new byte[4];
			is.read(titleBytes);
			result.title = ByteDecoder.readString(titleBytes, 4);

			byte[] subtitleBytes = new byte[50];
			is.read(subtitleBytes);
			result.subtitle = ByteDecoder.readString(subtitleBytes, 50);

			byte[] countBytes = new byte[4];
			is.read(countBytes);
			int n = ByteDecoder.readInt(countBytes);

			// When the count exceeds the data, the loop stops once available() reaches 0, but an
			// entry begun with fewer than 18 bytes left is still added with zero-filled buffers.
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
		// Holds whatever was parsed before the data ended or an exception stopped the loop.
		return result;
	}
}
