/*
 * Decodes a count-prefixed run of fixed-width records from a reply buffer into AccountRecord
 * objects, and builds a length-prefixed request body through encodeWithLength. parseAccountRecords
 * reads a 4-byte count, then reads each record field by field in declaration order until the count
 * is met or the buffer runs out, so the field order of AccountRecord mirrors the wire layout. Any
 * exception ends decoding quietly, and the caller gets the records completed by then.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class AccountRecords extends KmmRequest {

	/**
	 * One decoded record, filled field by field by parseAccountRecords and added to the list only
	 * after its last field has been read.
	 */
	public static final class AccountRecord {

		public byte type;
		public String name;

		public byte flag;
		
		public int amount;
		
		public short rank;
		
		public byte status;
		
		public int openQty;
		public int closeQty;
		
		public int highPrice;
		public int lowPrice;
		
		public int bidPrice;
		public int askPrice;
		
		public int bidSize;
		public int askSize;
		
		public int volume;
		public int prevClose;
		
		public int marginA;
		public int marginB;
		
		public int limit;
		
		public long turnover;
		
		public long timestamp;
		
		public long sequence;
	}

	public static final class AccountRecordList {

		public List<AccountRecord> records;

		public AccountRecordList() {

			records = new ArrayList<AccountRecord>();
		}
	}

	public AccountRecords(Activity activity, int options) {

		super(activity, options);
	}

	public static AccountRecordList parseAccountRecords(byte[] bytes) {

		AccountRecordList data = new AccountRecordList();

		// A null array throws here, outside the try block, so the exception reaches the caller
		// instead of producing an empty list.
		ByteArrayInputStream body = new ByteArrayInputStream(bytes);

		try {

			byte[] temp = new byte[4];

			body.read(temp);

			// The count comes from the buffer itself; zero or a negative value skips the loop and
			// returns an empty list.
			int size = ByteDecoder.readInt(temp);

			// Each record is 105 bytes: 1 + 20 + 1 + 4 + 2 + 1, then thirteen 4-byte ints (52) and
			// three 8-byte longs (24). Field order must match the sender exactly.
			for (int i = 0; i < size && body.available() > 0; i++) {

				// Each field reads into a newly allocated array, so bytes missing at the end of
				// the buffer stay zero, and a single-byte read past the end yields -1 cast to a
				// byte; a record begun before the end is still added.
				AccountRecord item = new AccountRecord();

				item.type = (byte) body.read();

				temp = new byte[20];

				body.read(temp);

				item.name = ByteDecoder.readString(temp, 20);

				item.flag = (byte) body.read();
				
				temp = new byte[4];

				body.read(temp);

				item.amount = ByteDecoder.readInt(temp);
				
				temp = new byte[2];

				body.read(temp);

				item.rank = ByteDecoder.readShort(temp);
				
				item.status = (byte) body.read();
				
				temp = new byte[4];

				body.read(temp);

				item.openQty = ByteDecoder.readInt(temp);
				
				temp = new byte[4];

				body.read(temp);

				item.closeQty = ByteDecoder.readInt(temp);
				
				temp = new byte[4];

				body.read(temp);

				item.highPrice = ByteDecoder.readInt(temp);
				
				temp = new byte[4];

				body.read(temp);

				item.lowPrice = ByteDecoder.readInt(temp);
				
				temp = new byte[4];

				body.read(temp);

				item.bidPrice = ByteDecoder.readInt(temp);
				
				temp = new byte[4];

				body.read(temp);

				item.askPrice = ByteDecoder.readInt(temp);
				
				temp = new byte[4];

				body.read(temp);

				item.bidSize = ByteDecoder.readInt(temp);
				
				temp = new byte[4];

				body.read(temp);

				item.askSize = ByteDecoder.readInt(temp);
				
				temp = new byte[4];

				body.read(temp);

				item.volume = ByteDecoder.readInt(temp);
				
				temp = new byte[4];

				body.read(temp);

				item.prevClose = ByteDecoder.readInt(temp);
				
				temp = new byte[4];

				body.read(temp);

				item.marginA = ByteDecoder.readInt(temp);
				
				temp = new byte[4];

				body.read(temp);

				item.marginB = ByteDecoder.readInt(temp);
				
				temp = new byte[4];

				body.read(temp);

				item.limit = ByteDecoder.readInt(temp);
				
				temp = new byte[8];

				body.read(temp);

				item.turnover = ByteDecoder.readLong(temp);
				
				temp = new byte[8];

				body.read(temp);

				item.timestamp = ByteDecoder.readLong(temp);
				
				temp = new byte[8];

				body.read(temp);

				item.sequence = ByteDecoder.readLong(temp);
				
				data.records.add(item);
			}

		} catch (Exception e) {

			// 發生錯誤時回傳已解析的部分
		} finally {

			try {

				body.close();

			} catch (Exception e) {
			}
		}

		return data;
	}
	
	@Override
	public final int getMode() {

		return 1;
	}

	@Override
	public final int getFunctionCode() {

		// Fixed function code for this request type, returned as is to the KmmRequest base.
		return 1345388551;
	}
	
	/**
	 * Returns the prefix from BitUtil.intToBytes(data.length) followed by a copy of data; a null
	 * array throws inside the try, so the result is then empty.
	 */
	public static byte[] encodeWithLength(byte[] data) {
		
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		
		try {
			
			body.write(BitUtil.intToBytes(data.length));
			
			for (int i = 0; i < data.length; i++) {
				
				// write(int) keeps only the low eight bits, which here is exactly the source byte.
				body.write(data[i]);
			}
			
		} catch (Exception e) {
			
			// 發生錯誤時回傳已寫入的部分
		} finally {
			
			try {
				
				// Closing a ByteArrayOutputStream has no effect, so toByteArray below still
				// returns everything written.
				body.close();
				
			} catch (Exception e) {}
		}
		
		return body.toByteArray();
	}
}
