package com.teltanor.core.task;

/**
 * <p>
 * Utilities for examining bit-fields.
 * </p>
 */
public final class BitUtil {
	/**
	 * <p>
	 * Examines a particular bit at the index specified of the integer and
	 * determines if it is on or not.
	 * </p>
	 * @param val Integer to examine.
	 * @param bit Bit on the value <b>val</b> to determine if its being
	 * turned on. Counting starts from 1 at the LSB (least significant bit).
	 * @return True if the bit at the given index is one, false if it is zero.
	 */
	public static boolean testBit(final int val, final int bit) {
		// Bit numbering starts at 1, so bit 1 tests the value 1 and bit 3 tests 4.
		return (val & (1 << (bit - 1))) != 0;
	}
	
	public static byte[] intToBytes(int src) {
		byte[] bytes = new byte[4];
		
		// The arithmetic shift copies the sign bit in, but the byte cast keeps only the low 8
		// bits, so the result is still correct.
		bytes[0] = (byte) ((src & 0xFF000000) >> 24);
		bytes[1] = (byte) ((src & 0x00FF0000) >> 16);
		bytes[2] = (byte) ((src & 0x0000FF00) >> 8);
		bytes[3] = (byte) (src & 0x000000FF);
		
		return bytes;
	}
	
	/**
	 * <p>
	 * Obtains an 8-character string of the hexadecimal representation of an integer.
	 * </p>
	 * @param val Integer to be represented.
	 * @return Uppercase hex string representation of the integer.
	 */
	public static String toHex8(final int val) {
		// Prefixing eight zeros ensures at least eight characters; for example, 255 gives
		// 000000FF.
		String str = "00000000" + Integer.toHexString(val);
		
		return str.substring(str.length() - 8).toUpperCase();
	}
}
