package com.teltanor.core.task;

import java.io.UnsupportedEncodingException;

public final class ByteDecoder {
	public static int readInt(final byte[] bytes) {
		// Big-endian: masking with 0xFF treats each byte as unsigned, e.g. bytes 0,0,1,2 give 258.
		return (int) ((long) (bytes[0] & 0xFF) * (long) Math.pow(256, 3) + (long) (bytes[1] & 0xFF) * (long) Math.pow(256, 2) + (bytes[2] & 0xFF) * 256 + (bytes[3] & 0xFF));
	}

	public static String readString(final byte[] bytes, final int len) {
		// Uses the platform default charset; surrounding whitespace is trimmed.
		return new String(bytes, 0, len).trim();
	}
	
	public static String readStringCharset(final byte[] bytes, final int len, final String charset) {
		try {
			return new String(bytes, 0, len, charset).trim();
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
	
	/**
	 * <p>
	 * Attempts to read a zero-terminated string from the first 40 bytes of the
	 * byte array. The string is terminated earlier if a zero byte is reached.
	 * </p>
	 * @param bytes Byte array to parse the string from.
	 * @param charset The encoding of the character represented by the series
	 * of bytes in the array.
	 * @return The string interpreted from the bytes given in <b>bytes</b>,
	 * trimmed at the first zero byte. If <b>charset</b> is invalid, then
	 * an empty string is returned.
	 */
	public static String readNullTerminatedString(final byte[] bytes, final String charset) {
		try {
			// Exactly 40 bytes are decoded, so shorter arrays throw an index exception.
			String str = new String(bytes, 0, 40, charset);
	
			// Searches for the character U+0000, which the int value of the zero byte designates.
			int firstNull = str.indexOf((byte) 0x00);
			
			
			if (firstNull == -1)
				return str;
			else
				return str.substring(0, firstNull);
		}
		catch (UnsupportedEncodingException ex) {
			// Charset is invalid.
			return "";
		}
	}
	
	public static short readShort(byte[] bytes) {
		// Big-endian, unsigned bytes; values above 32767 wrap negative when cast, matching
		// shortToBytes.
		return (short) ((bytes[0] & 0xFF) * 256 + (bytes[1] & 0xFF));
	}
	
	public static long readLong(byte[] bytes) {
		return (long) ((long) (bytes[0] & 0xFF) * (long) Math.pow(256, 7) + (long) (bytes[1] & 0xFF) * (long) Math.pow(256, 6) + (long) (bytes[2] & 0xFF) * (long) Math.pow(256, 5) + (long) (bytes[3] & 0xFF) * (long) Math.pow(256, 4) + (long) (bytes[4] & 0xFF) * (long) Math.pow(256, 3) + (long) (bytes[5] & 0xFF) * (long) Math.pow(256, 2) + (bytes[6] & 0xFF) * 256 + (bytes[7] & 0xFF));
	}
	
	/**
	 * <p>
	 * Attempts to read a zero-terminated string from the first 40 bytes of the
	 * byte array. The string is terminated earlier if a zero byte is reached.
	 * </p>
	 * @param bytes Byte array to parse the string from.
	 * @return The string interpreted from the bytes given in <b>bytes</b>,
	 * trimmed at the first zero byte.
	 */
	public static String readFixedString(final byte[] bytes) {
		// Uses the default charset and needs at least 40 bytes.
		String str = new String(bytes, 0, 40);
		
		int firstNull = str.indexOf((byte) 0x00);
		
		if (firstNull == -1)
			return str;
		else
			return str.substring(0, firstNull);
	}
}
