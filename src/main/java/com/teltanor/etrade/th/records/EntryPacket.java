/*
 * Encodes entry requests into one byte array and decodes the reply into a list of entries.
 * buildRequest writes a zero-padded user and access token, a request count and then one block per
 * request. parseEntries reads a count and then that many fixed-size entries. Both stop at the
 * first exception and return what they had built so far.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;
import com.teltanor.etrade.th.data.FixedRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class EntryPacket extends KmmRequest {
	public static final class Request {
		/**
		 * Only the low 8 bits are sent, since it goes through OutputStream.write(int).
		 */
		public char kind;
		public FixedRecord account;
		public int count;
		public int limit;
	}
	
	public static final class Result {
		public int id;
		public String name;
		public String description;
	}
	
	public static final class EntryList {
		public List<Result> entries;
		
		public EntryList() {
			entries = new ArrayList<Result>();
		}
	}

	public EntryPacket(Activity target, int destination) {
		super(target, destination);
	}

	@Override
	public final int getFunctionCode() {
		return 0x30300003;
	}

	@Override
	public final int getMode() {
		return 1;
	}
	
	public static EntryList parseEntries(byte[] data) {
		EntryList list = new EntryList();
		
		ByteArrayInputStream buffer = new ByteArrayInputStream(data);
		
		try {
			byte[] header = new byte[4];
			buffer.read(header);
			int count = ByteDecoder.readInt(header);
			
			// Each entry takes 4 + 4 + 50 = 58 bytes, so a count of 2 expects 4 + 116 = 120 bytes
			// of data. Reads past the end leave the buffers zero-filled instead of throwing.
			for (int index = 0; index < count; index++) {
				Result entry = new Result();
				
				byte[] bytes = new byte[4];
				buffer.read(bytes);
				entry.id = ByteDecoder.readInt(bytes);
				
				bytes = new byte[4];
				buffer.read(bytes);
				entry.name = ByteDecoder.readString(bytes, 4);
				
				bytes = new byte[50];
				buffer.read(bytes);
				entry.description = ByteDecoder.readString(bytes, 50);
				
				list.entries.add(entry);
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
	
	public static byte[] buildRequest(String user, String accessToken, Request[] requests) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		
		try {
			// Write the user
			byte[] bytes = new byte[10];
			// getBytes uses the platform default charset. A 3-byte user is followed by 7 zero
			// bytes, and bytes past the tenth are dropped.
			byte[] characters = user.getBytes();
			System.arraycopy(characters, 0, bytes, 0, Math.min(characters.length, 10));
			buffer.write(bytes);
			
			// Write the access token
			bytes = new byte[40];
			characters = accessToken.getBytes();
			System.arraycopy(characters, 0, bytes, 0, Math.min(characters.length, 40));
			buffer.write(bytes);
			
			int count = requests.length;
			buffer.write(BitUtil.intToBytes(count));
			
			for (int index = 0; index < count; index++) {
				Request request = requests[index];
				
				// Write the type of entry
				buffer.write(request.kind);
				
				// Write the account
				buffer.write(request.account.toBytes());
				
				// Write the count
				buffer.write(BitUtil.intToBytes(request.count));
				
				// Write the limit
				buffer.write(BitUtil.intToBytes(request.limit));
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
		
		// Closing a ByteArrayOutputStream has no effect, so toByteArray still returns everything
		// written. A null user or token yields an empty array.
		return buffer.toByteArray();
	}
}
