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
 * Position list request and response, function code 0x5030001D.
 */
public final class PositionListMessage extends KmmRequest {

	public PositionListMessage(Activity activity, int requestCode) {
		super(activity, requestCode);
	}

	@Override
	public final int getMode() {
		return 1;
	}

	@Override
	public final int getFunctionCode() {
		return 0x5030001D;
	}

	/**
	 * Builds the request body.
	 * <p>
	 * Only the first symbol is sent; the count is always written as 1.
	 * Layout: count (4), type (1), text (20).
	 * </p>
	 */
	public static byte[] encode(Symbol[] symbols) {
		// The body is 25 bytes: a 4-byte count plus one 21-byte symbol.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			// add symbol count (4)
			byte[] buffer = BitUtil.intToBytes(1);
			// The count is the constant 1, whatever the length of symbols.
			bos.write(buffer);
			// Exactly one iteration is made, so symbols needs at least one element. With an empty
			// array, the exception is swallowed and only the 4-byte count is returned.
			for (int c = 0; c < 1; c++) {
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
	 * Parses a PositionList response.
	 * <p>
	 * Layout: item count (4), then the items.
	 * </p>
	 * 
	 * @param data response body
	 * @return the parsed list; fields stay unset where the data ends early
	 */
	public static PositionList parse(byte[] data) {
		PositionList result = new PositionList();
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		try {
			byte[] buffer;
			int count;
			{ // add item count (4)
				buffer = new byte[4];
				bis.read(buffer);
				count = ByteDecoder.readInt(buffer);
			}
			// Each position is 77 bytes: 1 kind, 20 name, four ints, a 2-byte weight, nine ints
			// and two flag bytes. The loop ends at the count or when the data runs out.
			for (int c = 0; c < count && bis.available() > 0; c++) {
				Position item = new Position();
				// add KIND (1)
				item.type = (byte) bis.read();
				// add NAME (20)
				{
					buffer = new byte[20];
					bis.read(buffer);
					item.name = ByteDecoder.readString(buffer, 20);
				}
				// add COUNT (4)
				{
					buffer = new byte[4];
					bis.read(buffer);
					item.count = ByteDecoder.readInt(buffer);
				}
				// add RATE (4)
				{
					buffer = new byte[4];
					bis.read(buffer);
					item.rate = ByteDecoder.readInt(buffer);
				}
				// add BALANCE (4)
				{
					buffer = new byte[4];
					bis.read(buffer);
					item.balance = ByteDecoder.readInt(buffer);
				}
				// add MARGIN (4)
				{
					buffer = new byte[4];
					bis.read(buffer);
					item.margin = ByteDecoder.readInt(buffer);
				}
				// add weight (2)
				{
					buffer = new byte[2];
					bis.read(buffer);
					// Weight is 2 bytes, the only short in the record. The int fields after it
					// depend on this width.
					item.weight = ByteDecoder.readShort(buffer);
				}
				// add MAXV (4)
				{
					buffer = new byte[4];
					bis.read(buffer);
					item.maxValue = ByteDecoder.readInt(buffer);
				}
				// add MINV (4)
				{
					buffer = new byte[4];
					bis.read(buffer);
					item.minValue = ByteDecoder.readInt(buffer);
				}
				// add OpenAmount (4)
				{
					buffer = new byte[4];
					bis.read(buffer);
					item.openAmount = ByteDecoder.readInt(buffer);
				}
				// add closeamount (4)
				{
					buffer = new byte[4];
					bis.read(buffer);
					item.closeAmount = ByteDecoder.readInt(buffer);
				}
				// add lastprice (4)
				{
					buffer = new byte[4];
					bis.read(buffer);
					item.lastPrice = ByteDecoder.readInt(buffer);
				}
				// add totalQty (4)
				{
					buffer = new byte[4];
					bis.read(buffer);
					item.totalQty = ByteDecoder.readInt(buffer);
				}
				// add buyQty (4)
				{
					buffer = new byte[4];
					bis.read(buffer);
					item.buyQty = ByteDecoder.readInt(buffer);
				}
				// add SellQty (4)
				{
					buffer = new byte[4];
					bis.read(buffer);
					item.sellQty = ByteDecoder.readInt(buffer);
				}
				// add NetQty (4)
				{
					buffer = new byte[4];
					bis.read(buffer);
					item.netQty = ByteDecoder.readInt(buffer);
				}
				// add flag A (1)
				item.flagA = (byte) bis.read();
				// add flag B (1)
				item.flagB = (byte) bis.read();
				// An item is added even when the data ended partway through it, leaving later
				// fields at their defaults.
				result.positions.add(item);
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

	/** Position List */
	public static final class PositionList {
		public List<Position> positions;

		public PositionList() {
			positions = new ArrayList<Position>();
		}

	}

	/** Position */
	public static final class Position {
		public byte type;
		public String name;
		public int count;
		public int rate;
		public int balance;
		public int margin;
		public short weight;
		public int maxValue;
		public int minValue;
		public int openAmount;
		public int closeAmount;
		public int lastPrice;
		public int totalQty;
		public int buyQty;
		public int sellQty;
		public int netQty;
		public byte flagA;
		public byte flagB;
	}

}
