package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.time.CalendarDate;
import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;
import com.teltanor.etrade.th.model.Symbol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Account detail request and response, function code 0x50300011.
 */
public final class AccountDetailMessage extends KmmRequest {

	public AccountDetailMessage(Activity activity, int requestCode) {
		super(activity, requestCode);
	}

	@Override
	public final int getMode() {
		return 1;
	}

	@Override
	public final int getFunctionCode() {
		return 0x50300011;
	}

	/**
	 * Parses an account detail response.
	 * <p>
	 * Layout: item count (4), then the items, each followed by its legs.
	 * </p>
	 * 
	 * @param data response body
	 * @return the parsed list; fields stay unset where the data ends early
	 */
	public static AccountList parse(byte[] data) {
		AccountList result = new AccountList();
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		try {
			byte[] buffer;
			int count;
			{ // add item count (4)
				buffer = new byte[4];
				bis.read(buffer);
				count = ByteDecoder.readInt(buffer);
			}
			// Each item without legs is 144 bytes, and this covers the 4-byte leg count. Every leg
			// adds 20 more, so an item with 2 legs takes 184 bytes. All reads are sequential, so
			// any width or order change shifts every later field.
			for (int c = 0; c < count && bis.available() > 0; c++) {
				AccountDetail item = new AccountDetail();
				// add Kind (1)
				item.kind = (byte) bis.read();
				// add Name (20)
				{
					buffer = new byte[20];
					bis.read(buffer);
					// Name is a fixed 20-byte field and is decoded by ByteDecoder.readString with
					// that length.
					item.name = ByteDecoder.readString(buffer, 20);
				}
				// add Status (1)
				item.status = (byte) bis.read();
				// add PrevClose (4)
				{
					buffer = new byte[4];
					bis.read(buffer);
					item.prevClose = ByteDecoder.readInt(buffer);
				}
				// add RefPrice (4)
				{
					buffer = new byte[4];
					bis.read(buffer);
					item.refPrice = ByteDecoder.readInt(buffer);
				}
				// add CeilingPrice (4)
				{
					buffer = new byte[4];
					bis.read(buffer);
					item.ceilingPrice = ByteDecoder.readInt(buffer);
				}
				// add FloorPrice (4)
				{
					buffer = new byte[4];
					bis.read(buffer);
					item.floorPrice = ByteDecoder.readInt(buffer);
				}
				// add Decimals (2)
				{
					buffer = new byte[2];
					bis.read(buffer);
					// Decimals is the only 2-byte field in the item. Reading 4 here would misalign
					// everything after it.
					item.decimals = ByteDecoder.readShort(buffer);
				}
				// add Cost (4)
				{
					buffer = new byte[4];
					bis.read(buffer);
					item.cost = ByteDecoder.readInt(buffer);
				}
				// add HighPrice (4)
				{
					buffer = new byte[4];
					bis.read(buffer);
					item.highPrice = ByteDecoder.readInt(buffer);
				}
				// add LowPrice (4)
				{
					buffer = new byte[4];
					bis.read(buffer);
					item.lowPrice = ByteDecoder.readInt(buffer);
				}
				// add OpenVolume (8)
				{
					// Open, buy, sell and total volume are 8-byte longs, unlike the 4-byte prices
					// before them.
					buffer = new byte[8];
					bis.read(buffer);
					item.openVolume = ByteDecoder.readLong(buffer);
				}
				// add BuyVolume (8)
				{
					buffer = new byte[8];
					bis.read(buffer);
					item.buyVolume = ByteDecoder.readLong(buffer);
				}
				// add SellVolume (8)
				{
					buffer = new byte[8];
					bis.read(buffer);
					item.sellVolume = ByteDecoder.readLong(buffer);
				}
				// add TotalVolume (8)
				{
					buffer = new byte[8];
					bis.read(buffer);
					item.totalVolume = ByteDecoder.readLong(buffer);
				}
				// add Sequence (4)
				{
					buffer = new byte[4];
					bis.read(buffer);
					item.sequence = ByteDecoder.readInt(buffer);
				}
				// add Mode (1)
				item.mode = (byte) bis.read();
				// add AvgPrice (4)
				{
					buffer = new byte[4];
					bis.read(buffer);
					item.avgPrice = ByteDecoder.readInt(buffer);
				}
				// add StatusFlags (4)
				{
					buffer = new byte[4];
					bis.read(buffer);
					item.statusFlags = ByteDecoder.readInt(buffer);
				}
				// add ExFlags (4)
				{
					buffer = new byte[4];
					bis.read(buffer);
					item.exFlags = ByteDecoder.readInt(buffer);
				}
				// add BuyPrice (4)
				{
					buffer = new byte[4];
					bis.read(buffer);
					item.bidPrice = ByteDecoder.readInt(buffer);
				}
				// add ProjectedPrice (4)
				{
					buffer = new byte[4];
					bis.read(buffer);
					item.projectedPrice = ByteDecoder.readInt(buffer);
				}
				// add Total (8)
				{
					buffer = new byte[8];
					bis.read(buffer);
					item.totalValue = ByteDecoder.readLong(buffer);
				}
				// add OpenPrice (4)
				{
					buffer = new byte[4];
					bis.read(buffer);
					item.openPrice = ByteDecoder.readInt(buffer);
				}
				// add PreOpenPrice (4)
				{
					buffer = new byte[4];
					bis.read(buffer);
					item.preOpenPrice = ByteDecoder.readInt(buffer);
				}
				// add SecondOpenPrice (4)
				{
					buffer = new byte[4];
					bis.read(buffer);
					item.secondOpenPrice = ByteDecoder.readInt(buffer);
				}
				// add Grade (1)
				item.grade = (char) bis.read();
				// add Level (1)
				item.level = (byte) bis.read();
				// add TradeFlag (1)
				item.tradeFlag = (char) bis.read();
				// add matchRate (8)
				{
					buffer = new byte[8];
					bis.read(buffer);
					// MatchRate is the last fixed field before the leg count. Grade, level and
					// trade flag just before it are single bytes, with grade and trade flag widened
					// to char.
					item.matchRate = ByteDecoder.readLong(buffer);
				}
				int legCount;
				// add leg count (4)
				{
					buffer = new byte[4];
					bis.read(buffer);
					legCount = ByteDecoder.readInt(buffer);
				}
				// Legs are nested inside their item and must be read before the next item. A zero
				// or negative leg count adds no legs.
				for (int d = 0; d < legCount && bis.available() > 0; d++) {
					DetailLeg leg = new DetailLeg();
					// add Date (4)
					{
						buffer = new byte[4];
						bis.read(buffer);
						// The 4 bytes here are decoded as a CalendarDate, not as an int.
						leg.date = new CalendarDate(buffer);
					}
					// add Open (4)
					{
						buffer = new byte[4];
						bis.read(buffer);
						leg.open = ByteDecoder.readInt(buffer);
					}
					// add High (4)
					{
						buffer = new byte[4];
						bis.read(buffer);
						leg.high = ByteDecoder.readInt(buffer);
					}
					// add Low (4)
					{
						buffer = new byte[4];
						bis.read(buffer);
						leg.low = ByteDecoder.readInt(buffer);
					}
					// add Close (4)
					{
						buffer = new byte[4];
						bis.read(buffer);
						leg.close = ByteDecoder.readInt(buffer);
					}
					item.legs.add(leg);
				}
				// As in the leg loop, an item is kept even when the data ended inside it.
				result.accounts.add(item);
			}
		} catch (Exception ex) {
		} finally {
			try {
				bis.close();
			} catch (Exception ex) {
			}
		}
		return result;
	}

	/** Account List */
	public static final class AccountList {
		public List<AccountDetail> accounts;

		public AccountList() {
			accounts = new ArrayList<AccountDetail>();
		}
	}

	/** Account Detail */
	public static final class AccountDetail {
		public byte kind;
		public String name;
		public byte status;
		public int prevClose;
		public int refPrice;
		public int ceilingPrice;
		public int floorPrice;
		public short decimals;
		public int cost;
		public int highPrice;
		public int lowPrice;
		public long openVolume;
		public long buyVolume;
		public long sellVolume;
		public long totalVolume;

		public int sequence;
		public byte mode;
		public int avgPrice;
		public int statusFlags;
		public int exFlags;
		public int bidPrice;
		public int projectedPrice;
		public long totalValue;
		public int openPrice;
		public int preOpenPrice;
		public int secondOpenPrice;
		public char grade;
		public byte level;
		public char tradeFlag;
		public long matchRate;
		public List<DetailLeg> legs;

		public AccountDetail() {
			legs = new ArrayList<DetailLeg>();
		}
	}

	/** Detail Leg */
	public static final class DetailLeg {
		public CalendarDate date;
		public int open;
		public int high;
		public int low;
		public int close;
	}

	/**
	 * Builds the request body for a single symbol.
	 * <p>
	 * Layout: code (4), symbol count (4), then per symbol type (1) and text (20).
	 * </p>
	 */
	public static byte[] encode(int code, Symbol symbol) {
		// A single symbol is wrapped in an array, so the count written is 1.
		return encodeAll(code, new Symbol[] { symbol });
	}

	/** Builds the request body for the given symbols. */
	private static byte[] encodeAll(int code, Symbol[] symbols) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			// add code (4)
			byte[] buffer = BitUtil.intToBytes(code);
			bos.write(buffer);
			// add symbol count (4)
			buffer = BitUtil.intToBytes(symbols.length);
			bos.write(buffer);
			for (int c = 0; c < symbols.length; c++) {
				// add CodeType (1)
				bos.write(symbols[c].type);
				// add Symbol (20)
				buffer = new byte[20]; // max length
				// Symbol text uses the platform default charset. It is cut to 20 bytes and
				// zero-padded when shorter.
				byte[] token = symbols[c].text.getBytes();
				System.arraycopy(token, 0, buffer, 0, Math.min(token.length, buffer.length));
				bos.write(buffer);
			}
		} catch (Exception ex) {
		} finally {
			try {
				bos.close();
			} catch (Exception ex) {
			}
		}
		// A body built without errors is 8 bytes plus 21 per symbol, so one symbol gives 29 bytes.
		return bos.toByteArray();
	}

}
