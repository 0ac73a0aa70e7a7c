/*
 * Encodes a user, one byte of a second credential and a list of options with their child symbols
 * into a byte array, and reads a 4-byte code from the reply. Bit flags choose which sections
 * appear: bit 1 enables the option section and bit 2 the detail section. Both counts are always
 * written ahead of the sections, as 0 when their section is off. Any exception stops writing and
 * returns the bytes produced so far.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;
import com.teltanor.etrade.th.model.Symbol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public final class ItemPacket extends KmmRequest {
	public static int FLAG_ENTRIES = 1;
	public static int FLAG_DETAILS = 2;
	/**
	 * Equals FLAG_ENTRIES | FLAG_DETAILS, so passing it enables both sections.
	 */
	public static int FLAG_RESERVED = 3;
	
	public static final class Item {
		public String code;
	}
	
	public ItemPacket(Activity target, int destination) {
		super(target, destination);
	}

	@Override
	public final int getFunctionCode() {
		return 0x25301003;
	}

	@Override
	public final int getMode() {
		return 1;
	}
	
	public static Item parseItem(byte[] data) {
		Item item = new Item();
		
		ByteArrayInputStream buffer = new ByteArrayInputStream(data);
		
		try {
			byte[] bytes = new byte[4];
			buffer.read(bytes);
			item.code = ByteDecoder.readString(bytes, 4);
		} catch (Exception ex) {
			// Continue
		} finally {
			try {
				buffer.close();
			} catch (Exception ex) {
				// Ignore this exception
			}
		}
		
		return item;
	}
	
	public static byte[] buildSinglePacket(String user, String password, OptionRequest.Option option, int flags) {
		return buildPacket(user, password, new OptionRequest.Option[] { option }, flags);
	}

	public static byte[] buildPacket(String user, String password, OptionRequest.Option[] options, int flags) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		try {
			byte[] account = new byte[7];
			byte[] userBytes = user.getBytes();
			System.arraycopy(userBytes, 0, account, 0, Math.min(userBytes.length, 7));
			buffer.write(account);
			
			// Only the first byte of the second field is sent
			byte[] raw = new byte[1];
			// An empty string leaves this byte zero. For a multi-byte character only the first
			// encoded byte is sent.
			byte[] characters = password.getBytes();
			System.arraycopy(characters, 0, raw, 0, Math.min(characters.length, 1));
			buffer.write(raw);
			
			// Optionally write option count
			if ((flags & FLAG_ENTRIES) == FLAG_ENTRIES) {
				buffer.write(BitUtil.intToBytes(options.length));
			} else {
				buffer.write(BitUtil.intToBytes(0));
			}
			
			// Optionally write detail count
			if ((flags & FLAG_DETAILS) == FLAG_DETAILS) {
				// Options with code 1 contribute no details. For example, options with codes 1, 2
				// and 3 holding 4, 2 and 5 children give a count of 2 + 5 = 7.
				int count = 0;
				
				for (OptionRequest.Option option : options) {
					if (option.code != 1) {
						count += option.children.size();
					}
				}
				
				buffer.write(BitUtil.intToBytes(count));
			} else {
				buffer.write(BitUtil.intToBytes(0));
			}
			
			// Optionally write options
			if ((flags & FLAG_ENTRIES) == FLAG_ENTRIES) {
				for (int index = 0; index < options.length; index++) {
					OptionRequest.Option option = options[index];
					
					// Passed to write(int), so only the low 8 bits are sent.
					buffer.write(option.code);
					
					byte[] label = new byte[40];
					// The label is UTF-16LE in 40 bytes, so at most 20 code units fit. A null
					// label becomes 40 zero bytes.
					byte[] bytes = (option.label != null ? option.label.getBytes("UTF-16LE") : new byte[0]);
					System.arraycopy(bytes, 0, label, 0, Math.min(bytes.length, 40));
					buffer.write(label);
					
					buffer.write(BitUtil.intToBytes(option.sequence));
				}
			}
			
			// Optionally write details
			if ((flags & FLAG_DETAILS) == FLAG_DETAILS) {
				for (int optionIndex = 0; optionIndex < options.length; optionIndex++) {
					OptionRequest.Option option = options[optionIndex];
					
					if (option.code != 1) {
						int count = option.children.size();
						
						// detailSequence restarts at 1 for every option, so each option's children
						// are numbered 1, 2, 3 and so on independently of the other options.
						for (int detailIndex = 0, detailSequence = 1; detailIndex < count; detailIndex++, detailSequence++) {
							Symbol detail = option.children.get(detailIndex);
							
							buffer.write(option.code);
							
							buffer.write(detail.type);
							
							byte[] text = new byte[20];
							byte[] bytes = detail.text.getBytes();
							System.arraycopy(bytes, 0, text, 0, Math.min(bytes.length, 20));
							buffer.write(text);
							
							buffer.write(BitUtil.intToBytes(detailSequence));
						}
					}
				}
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
