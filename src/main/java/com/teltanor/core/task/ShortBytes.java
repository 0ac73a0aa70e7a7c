/*
 * Splits a short into two big-endian bytes, high byte first; e.g. 0x1234 becomes {0x12, 0x34}.
 */
package com.teltanor.core.task;

public final class ShortBytes {
	public static byte[] shortToBytes(final short src) {
		byte[] bytes = new byte[2];
		
		bytes[0] = (byte) ((0xFF00 & src) >> 8);
		bytes[1] = (byte) (0x00FF & src);
		
		return bytes;
	}
}
