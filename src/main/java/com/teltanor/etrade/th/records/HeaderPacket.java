/*
 * Builds a fixed three-detail record block for a user and reads a single 4-byte code from the
 * reply. buildRecords writes a 7-byte zero-padded user, the count 3 and then three detail blocks.
 * parseHeader decodes only the first four bytes of the data.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public final class HeaderPacket extends KmmRequest {
	public static final class Detail {
		public char type;
		public int sequence;
		public byte flag;
		public int amount;
	}
	
	public static final class Header {
		public String code;
	}
	
	public HeaderPacket(Activity target, int destination) {
		super(target, destination);
	}
	
	@Override
	public final int getFunctionCode() {
		return 0x25301010;
	}

	@Override
	public final int getMode() {
		return 1;
	}
	
	public static Header parseHeader(byte[] data) {
		Header header = new Header();
		
		ByteArrayInputStream buffer = new ByteArrayInputStream(data);
		
		try {
			// Data shorter than four bytes leaves the rest of the array zero, and any bytes after
			// the fourth are ignored.
			byte[] bytes = new byte[4];
			buffer.read(bytes);
			header.code = ByteDecoder.readString(bytes, 4);
		} catch (Exception ex) {
			// Continue
		} finally {
			try {
				buffer.close();
			} catch (Exception ex) {
				// Ignore this exception
			}
		}
		
		return header;
	}
	
	public static byte[] buildRecords(String user, Detail[] details) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		
		try {
			byte[] bytes = new byte[7];
			byte[] characters = user.getBytes();
			System.arraycopy(characters, 0, bytes, 0, Math.min(characters.length, 7));
			buffer.write(bytes);
			
			// The count is fixed at 3, so details must hold at least three elements and any extra
			// ones are ignored. With fewer, the loop throws and only the bytes written so far are
			// returned.
			buffer.write(BitUtil.intToBytes(3));
			
			for (int index = 0; index < 3; index++) {
				Detail detail = details[index];
				
				// Write type character
				buffer.write(detail.type);
				
				// Write sequence
				buffer.write(BitUtil.intToBytes(detail.sequence));
				
				// Write flag
				buffer.write(detail.flag);
				
				// Write amount
				buffer.write(BitUtil.intToBytes(detail.amount));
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
		
		return buffer.toByteArray();
	}
}
