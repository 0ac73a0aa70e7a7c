/*
 * Decodes a reply of counted fixed-size records and builds a request holding just the user name in
 * a 7-byte zero-padded field. Each record carries a code, a quantity, a side byte and a price.
 * Parsing stops at the first exception and returns the records read so far.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.ByteDecoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class RecordPacket extends KmmRequest {
	public static final class Record {
		public String code;
		public int quantity;
		public byte side;
		public int price;
	}
	
	public static final class RecordList {
		public List<Record> records;
		
		public RecordList() {
			records = new ArrayList<Record>();
		}
	}

	public RecordPacket(Activity target, int destination) {
		super(target, destination);
	}

	@Override
	public final int getFunctionCode() {
		return 0x25301011;
	}

	@Override
	public final int getMode() {
		return 1;
	}
	
	public static RecordList parseRecords(byte[] data) {
		RecordList list = new RecordList();
		
		ByteArrayInputStream buffer = new ByteArrayInputStream(data);
		
		try {
			byte[] header = new byte[4];
			buffer.read(header);
			int count = ByteDecoder.readInt(header);
			
			for (int index = 0; index < count; index++) {
				Record record = new Record();
				
				// Each record is 7 + 4 + 1 + 4 = 16 bytes, so a count of 3 needs 4 + 48 = 52
				// bytes.
				byte[] bytes = new byte[7];
				buffer.read(bytes);
				record.code = ByteDecoder.readString(bytes, 7);
				
				bytes = new byte[4];
				buffer.read(bytes);
				record.quantity = ByteDecoder.readInt(bytes);
				
				// At the end of the data, read() returns -1, which the cast turns into the byte -1
				// (0xFF).
				record.side = (byte) buffer.read();
				
				bytes = new byte[4];
				buffer.read(bytes);
				record.price = ByteDecoder.readInt(bytes);
				
				list.records.add(record);
			}
		} catch (Exception ex) {
			// Continue
		} finally {
			try {
				buffer.close();
			} catch (Exception ex) {
				// Ignore this exception
			}
		}
		
		return list;
	}
	
	public static byte[] buildHeader(String user) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		
		try {
			// Write the user
			byte[] bytes = new byte[7];
			// Bytes beyond the seventh are dropped, and a null user yields an empty array.
			byte[] characters = user.getBytes();
			System.arraycopy(characters, 0, bytes, 0, Math.min(characters.length, 7));
			buffer.write(bytes);
		} catch (Exception ex) {
			// Continue
		} finally {
			try {
				buffer.close();
			} catch (Exception ex) {
				// Ignore this exception
			}
		}
		
		return buffer.toByteArray();
	}
}
