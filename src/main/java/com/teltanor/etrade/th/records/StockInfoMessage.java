package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;
import com.teltanor.etrade.th.model.Symbol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stock info request and response, function code 0x50300022.
 */
public final class StockInfoMessage extends KmmRequest {

	public StockInfoMessage(Activity activity, int requestCode) {
		super(activity, requestCode);
	}

	@Override
	public final int getMode() {
		return 1;
	}

	@Override
	public final int getFunctionCode() {
		return 0x50300022;
	}

	/**
	 * Builds the request body for a single symbol.
	 * <p>
	 * Layout: count (4), type (1), text (20).
	 * </p>
	 */
	public static byte[] encode(Symbol symbol) {
		// A single symbol is wrapped in an array, so the count written is 1 and the body is 25
		// bytes.
		return encodeAll(new Symbol[] { symbol });
	}

	/** Builds the request body for the given symbols. */
	private static byte[] encodeAll(Symbol[] symbols) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			// add symbol count (4)
			byte[] buffer = BitUtil.intToBytes(symbols.length);
			bos.write(buffer);
			for (int c = 0; c < symbols.length; c++) {
				// add CodeType (1)
				bos.write(symbols[c].type);
				// add Symbol (20)
				buffer = new byte[20]; // max length
				// The text uses the platform default charset. It is cut to 20 bytes and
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
		return bos.toByteArray();
	}

	/**
	 * Parses a StockInfoList response.
	 * <p>
	 * Layout: item count (4), then the items.
	 * </p>
	 * 
	 * @param data response body
	 * @return the parsed list; fields stay unset where the data ends early
	 */
	public static StockInfoList parse(byte[] data) {
		StockInfoList result = new StockInfoList();
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		try {
			byte[] buffer;
			int count;
			{ // add item count (4)
				buffer = new byte[4];
				bis.read(buffer);
				count = ByteDecoder.readInt(buffer);
			}
			// Each stock record is 312 bytes, read strictly in sequence. Any change in width or
			// order shifts every field after it. The loop ends at the count or when the data runs
			// out.
			for (int c = 0; c < count && bis.available() > 0; c++) {
				StockInfo item = new StockInfo();
				// add Category (1)
				item.category = (byte) bis.read();
				// add Symbol (20)
				buffer = new byte[20];
				bis.read(buffer);
				item.symbol = ByteDecoder.readString(buffer, 20);
				// add Level (1)
				item.level = (byte) bis.read();
				// add GroupId (1)
				item.group = (byte) bis.read();
				// add Volume (4)
				{
					buffer = new byte[4];
					bis.read(buffer);
					item.volume = ByteDecoder.readInt(buffer);
				}
				// add Turnover (4)
				{
					buffer = new byte[4];
					bis.read(buffer);
					item.turnover = ByteDecoder.readInt(buffer);
				}
				// add Shares (4)
				{
					buffer = new byte[4];
					bis.read(buffer);
					item.shares = ByteDecoder.readInt(buffer);
				}
				// add Capital (4)
				{
					buffer = new byte[4];
					bis.read(buffer);
					item.capital = ByteDecoder.readInt(buffer);
				}
				// add Ratio (2)
				{
					buffer = new byte[2];
					bis.read(buffer);
					// Ratio is a 2-byte short between 4-byte fields, so it must stay 2 bytes wide.
					item.ratio = ByteDecoder.readShort(buffer);
				}
				// add Dividend (4)
				{
					buffer = new byte[4];
					bis.read(buffer);
					item.dividend = ByteDecoder.readInt(buffer);
				}
				// add Bonus (4)
				{
					buffer = new byte[4];
					bis.read(buffer);
					item.bonus = ByteDecoder.readInt(buffer);
				}
				// add Split (4)
				{
					buffer = new byte[4];
					bis.read(buffer);
					item.split = ByteDecoder.readInt(buffer);
				}
				// add MarketCapital (8)
				{
					buffer = new byte[8];
					bis.read(buffer);
					// These four fields are 8-byte longs. Reading them as ints would misalign the
					// record.
					item.marketCap = ByteDecoder.readLong(buffer);
				}
				// add FloatCapital (8)
				{
					buffer = new byte[8];
					bis.read(buffer);
					item.floatCap = ByteDecoder.readLong(buffer);
				}
				// add Equity (8)
				{
					buffer = new byte[8];
					bis.read(buffer);
					item.equity = ByteDecoder.readLong(buffer);
				}
				// add NetAssets (8)
				{
					buffer = new byte[8];
					bis.read(buffer);
					item.netAssets = ByteDecoder.readLong(buffer);
				}
				// add Eps (4)
				{
					buffer = new byte[4];
					bis.read(buffer);
					item.eps = ByteDecoder.readInt(buffer);
				}
				// add Dirty (1)
				item.dirty = (byte) bis.read();
				// add PE (4)
				{
					buffer = new byte[4];
					bis.read(buffer);
					item.pe = ByteDecoder.readInt(buffer);
				}
				// add PB (4)
				{
					buffer = new byte[4];
					bis.read(buffer);
					item.pb = ByteDecoder.readInt(buffer);
				}
				// add ROE (4)
				{
					buffer = new byte[4];
					bis.read(buffer);
					item.roe = ByteDecoder.readInt(buffer);
				}
				// add DividendYield (4)
				{
					buffer = new byte[4];
					bis.read(buffer);
					item.dividendYield = ByteDecoder.readInt(buffer);
				}
				// add Beta (4)
				{
					buffer = new byte[4];
					bis.read(buffer);
					item.beta = ByteDecoder.readInt(buffer);
				}
				// add turnoverrate (4)
				{
					buffer = new byte[4];
					bis.read(buffer);
					item.turnoverRate = ByteDecoder.readInt(buffer);
				}
				// add amplitude (4)
				{
					buffer = new byte[4];
					bis.read(buffer);
					item.amplitude = ByteDecoder.readInt(buffer);
				}
				// add exchange (8)
				{
					buffer = new byte[8];
					bis.read(buffer);
					// Exchange is read as an 8-byte long, unlike the 4-byte fields on either side
					// of it.
					item.exchange = ByteDecoder.readLong(buffer);
				}
				// add BidVol (4)
				{
					buffer = new byte[4];
					bis.read(buffer);
					item.bidVol = ByteDecoder.readInt(buffer);
				}
				// add AskVol (4)
				{
					buffer = new byte[4];
					bis.read(buffer);
					item.askVol = ByteDecoder.readInt(buffer);
				}
				// add LastVol (4)
				{
					buffer = new byte[4];
					bis.read(buffer);
					item.lastVol = ByteDecoder.readInt(buffer);
				}
				// add Board (1)
				item.board = (char) bis.read();
				// add TradeMode (1)
				item.tradeMode = (byte) bis.read();
				// add Unit (1)
				item.unit = (char) bis.read();
				// add OpenPrice (4)
				{
					buffer = new byte[4];
					bis.read(buffer);
					// The 3 single bytes just before this are board, trade mode and unit. Board
					// and unit are widened to char.
					item.openPrice = ByteDecoder.readInt(buffer);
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
				// add Name, first part (40); the same bytes also give the alias
				{
					buffer = new byte[40];
					bis.read(buffer);
					// The same 40 bytes are decoded twice. Name uses readFixedString, and alias
					// uses readString with length 40.
					item.name = ByteDecoder.readFixedString(buffer);
					item.alias = ByteDecoder.readString(buffer, 40);
				}
				// add Name, second part (40)
				{
					buffer = new byte[40];
					bis.read(buffer);
					// The name spans two 40-byte fields. The second part is appended before
					// trimming, so the split point leaves no gap, and only the outer whitespace of
					// the joined name is removed.
					item.name = item.name + ByteDecoder.readFixedString(buffer);
					item.name = item.name.trim();
				}
				// add code (2)
				{
					buffer = new byte[2];
					bis.read(buffer);
					// Code is a 2-byte string read with an explicit length of 2.
					item.code = ByteDecoder.readString(buffer, 2);
				}
				// add market (40)
				{
					buffer = new byte[40];
					bis.read(buffer);
					item.market = ByteDecoder.readString(buffer, 40);
				}
				// add LotType (1)
				item.lotType = (byte) bis.read();
				// add Note (20)
				{
					buffer = new byte[20];
					bis.read(buffer);
					item.note = ByteDecoder.readString(buffer, 20);
				}
				// add Rank (2)
				{
					buffer = new byte[2];
					bis.read(buffer);
					// Rank is a 2-byte short placed between the 20-byte note and the 4-byte price
					// fields.
					item.rank = ByteDecoder.readShort(buffer);
				}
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
				// add SettlePrice (4)
				{
					buffer = new byte[4];
					bis.read(buffer);
					item.settlePrice = ByteDecoder.readInt(buffer);
				}
				// add Abbreviate (2)
				{
					buffer = new byte[2];
					bis.read(buffer);
					// Abbrev is the last 2 bytes of the record, and the next stock starts right
					// after it.
					item.abbrev = ByteDecoder.readString(buffer, 2);
				}
				// A partly read stock is still added, and fields past the end of the data keep
				// their defaults.
				result.stocks.add(item);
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

	/** Stock Info List */
	public static final class StockInfoList {
		public List<StockInfo> stocks;

		public StockInfoList() {
			stocks = new ArrayList<StockInfo>();
		}
	}

	/** Stock Info */
	public static final class StockInfo {

		public byte category;
		public String symbol;
		public byte level;
		public byte group;
		public int volume;
		public int turnover;
		public int shares;
		public int capital;
		public short ratio;
		public int dividend;
		public int bonus;
		public int split;
		public long marketCap;
		public long floatCap;
		public long equity;
		public long netAssets;
		public int eps;
		public byte dirty;
		public int pe;
		public int pb;
		public int roe;
		public int dividendYield;
		public int beta;
		public int turnoverRate;
		public int amplitude;
		public long exchange;

		public int bidVol;
		public int askVol;
		public int lastVol;

		public char board;
		public byte tradeMode;
		public char unit;
		public int openPrice;
		public int highPrice;
		public int lowPrice;
		public String name;
		public String code;
		public String alias;
		public String market;
		public byte lotType;
		public String note;
		public short rank;
		public int prevClose;
		public int refPrice;
		public int settlePrice;
		public String abbrev;
	}
	
}
