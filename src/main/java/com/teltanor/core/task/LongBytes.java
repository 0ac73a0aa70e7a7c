package com.teltanor.core.task;

/**
 * <p>
 * Methods for translating the long data type to a byte array.
 * </p>
 */
public final class LongBytes {
	/**
	 * <p>
	 * Obtain a byte array representation of the long primitive type, <b>long</b>.
	 * </p>
	 * @param src The long number to convert into a byte array.
	 * @return Byte array representing the long primitive type (64 bits).
	 */
	public static byte[] longToBytes(long src) {
		byte[] bytes = new byte[8];
		
		// The int shift sign-extends, giving a mask of all bits from bit 24 upwards.
		long three = 0x00000000FF << 24;
		
		// Shifting the masked value right by 56 leaves the top byte in the low 8 bits, and the
		// byte cast keeps just those bits.
		bytes[0] = (byte) ((three & src) >> 56);
		bytes[1] = (byte) ((three & src) >> 48);
		bytes[2] = (byte) ((three & src) >> 40);
		bytes[3] = (byte) ((three & src) >> 32);
		bytes[4] = (byte) ((three & src) >> 24);

		long two = 0x00000000FF << 16;
		
		bytes[5] = (byte) ((two & src) >> 16);

		long one = 0x00000000FF << 8;
		
		bytes[6] = (byte) ((one & src) >> 8);
		bytes[7] = (byte) (src & 0x00000000FF);
		
		return bytes;
	}
}
