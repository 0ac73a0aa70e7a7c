package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.time.CalendarDate;
import com.teltanor.core.time.PreciseDateTime;
import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;
import com.teltanor.etrade.th.model.Symbol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Quote list request and response, function code 0x5030001C.
 */
public final class QuoteListMessage extends KmmRequest {

	public QuoteListMessage(Activity activity, int requestCode) {
		super(activity, requestCode);
	}

	@Override
	public final int getMode() {
		return 1;
	}

	@Override
	public final int getFunctionCode() {
		return 0x5030001C;
	}

	/**
	 * Builds the request body.
	 * <p>
	 * Layout: symbol (40 bytes, UTF-16LE), factor (1), account (8), begin
	 * date, end date, start (4), limit (4).
	 * </p>
	 */
	public static byte[] build(String symbol, byte factor, String account, CalendarDate begin, CalendarDate end, int start, int limit) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			byte[] buffer;
			// add symbol (40)
			buffer = new byte[40]; // max length
			// UTF-16LE takes two bytes per character, so this 40-byte field holds at most 20
			// characters. Longer symbols are cut at 40 bytes and shorter ones are zero-padded.
			byte[] token = symbol.getBytes("UTF-16LE");
			System.arraycopy(token, 0, buffer, 0, Math.min(token.length, buffer.length));
			bos.write(buffer);
			// add factor (1)
			bos.write(factor);
			// add account (8)
			buffer = new byte[8]; // max length
			// The account uses the platform default charset, unlike the symbol. Only the first 8
			// bytes are kept, and a shorter account is zero-padded.
			token = account.getBytes();
			System.arraycopy(token, 0, buffer, 0, Math.min(token.length, buffer.length));
			bos.write(buffer);
			// add begin/end dates
			bos.write(begin.toBytes());
			bos.write(end.toBytes());
			// add start and limit (4 each)
			bos.write(BitUtil.intToBytes(start));
			bos.write(BitUtil.intToBytes(limit));
		} catch (Exception ex) {
		} finally {
			try {
				bos.close();
			} catch (Exception ex) {
			}
		}
		// If a write throws, the bytes written up to that point are still returned. The body can
		// then be shorter than the full layout.
		return bos.toByteArray();
	}

	/**
	 * Parses a QuoteList response.
	 * <p>
	 * Layout: total (4), item count (4), then the items.
	 * </p>
	 * 
	 * @param data response body
	 * @return the parsed list; fields stay unset where the data ends early
	 */
	public static QuoteList parse(byte[] data) {
		QuoteList result = new QuoteList();
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		try {
			byte[] buffer;
			int count;
			{ // add total (4)
				buffer = new byte[4];
				bis.read(buffer);
				result.total = ByteDecoder.readInt(buffer);
			}
			{ // add item count (4)
				buffer = new byte[4];
				bis.read(buffer);
				count = ByteDecoder.readInt(buffer);
			}
			// The loop ends at the declared count or when no bytes remain, whichever comes first.
			// A zero or negative count yields an empty list, while total is still set.
			for (int c = 0; c < count && bis.available() > 0; c++) {
				QuoteItem item = new QuoteItem();
				{ // add timestamp (8)
					buffer = new byte[8];
					bis.read(buffer);
					item.timestamp = ByteDecoder.readLong(buffer);
				}
				{ // add code (8)
					buffer = new byte[8];
					bis.read(buffer);
					item.code = ByteDecoder.readString(buffer, 8);
				}
				{ // add date (7)
					buffer = new byte[7];
					bis.read(buffer);
					item.date = new PreciseDateTime(buffer);
				}
				// add description (200, UTF-16LE)
				buffer = new byte[200]; // max length
				// 200 bytes of UTF-16LE hold up to 100 characters.
				bis.read(buffer);
				item.description = ByteDecoder.readStringCharset(buffer, 200, "UTF-16LE");
				int symbolCount;
				{ // add symbol count (4)
					buffer = new byte[4];
					bis.read(buffer);
					// This count applies only to this item. The symbols it announces must be
					// consumed before the next item's timestamp starts.
					symbolCount = ByteDecoder.readInt(buffer);
				}
				// add symbols: type (1) + text (20)
				for (int d = 0; d < symbolCount && bis.available() > 0; d++) {
					// Each symbol is a 1-byte type followed by 20 bytes of text, so 21 bytes per
					// symbol. Three symbols take 63 bytes after the count.
					byte flag = (byte) bis.read();
					{
						buffer = new byte[20];
						bis.read(buffer);
						String token_ = ByteDecoder.readString(buffer, 20);
						Symbol symbol = new Symbol(flag, token_);
						item.details.add(symbol);
					}
				}
				// The item is added even if the stream ran out partway through. Any field after
				// that point keeps its default value.
				result.items.add(item);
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

	/** Quote List */
	public static final class QuoteList {
		public int total;
		public List<QuoteItem> items;

		public QuoteList() {
			items = new ArrayList<QuoteItem>();
		}
	}

	/** Quote Item */
	public static final class QuoteItem {
		public long timestamp;
		public String code;
		public PreciseDateTime date;
		public String description;
		public byte flag;
		public List<Symbol> details;

		public QuoteItem() {
			details = new ArrayList<Symbol>();
		}
	}

}
