package com.teltanor.core.task;

public final class NumericStrings {
	/**
	 * <p>
	 * Strips all leading zeros from a string. If the string consists only of
	 * zeros, the last zero is kept.
	 * </p>
	 * @param numStr The string to trim leading zeros from.
	 * @return The string without leading zeros.
	 */
	public static String stripLeadingZeros(final String numStr) {
		// The lookahead stops the final zero from being removed, so "000" becomes "0".
		return numStr.replaceFirst("^0+(?!$)", "");
	}
	
	/**
	 * <p>
	 * Pads a string with zeros from the left and returns its last <b>len</b> characters.
	 * </p>
	 * @param str The string to pad.
	 * @param len The number of characters in the resulting string.
	 * @return The padded string.
	 */
	public static String padLeft(final String str, final int len) {
		String paddedStr = str;
		
		// Adding len zeros first makes the string at least len long so the substring never goes
		// negative.
		for (int i = 0; i < len; i++) {
			paddedStr = "0".concat(String.valueOf(paddedStr));
		}
		
		// Longer inputs are cut from the left, e.g. "2014" with len 2 gives "14".
		return paddedStr.substring(paddedStr.length() - len);
	}
	
	/**
	 * <p>
	 * Trims leading and trailing zeros, but not in a way that alters the
	 * meaning of the value this string represents. For example,
	 * <b>00341.23000</b> will become <b>341.23</b>, while
	 * <b>00.001230</b> will become <b>0.00123</b>.
	 * </p>
	 * @param numStr Numeric string to trim.
	 * @return The string without useless leading or trailing zeros.
	 */
	public static String trimDecimal(final String numStr) {
		String[] parts = numStr.split("\\.");
		
		// Happens for inputs like "." where split drops every empty part.
		if (parts.length == 0)
			return "0";
		else if (parts.length < 2) {
			while (parts[0].startsWith("0"))
				parts[0] = parts[0].substring(1);
			
			if (parts[0].equals(""))
				return "0";
			else
				return parts[0];
		}
		else {
			while (parts[0].startsWith("0"))
				parts[0] = parts[0].substring(1);
			
			if (parts[0].equals("")) {
				parts[0] = "0";
			}
			
			// With only leading zeros stripped, "00.001230" goes to "0.00123".
			while (parts[1].endsWith("0"))
				parts[1] = parts[1].substring(0, parts[1].length() - 1);
			
			if (parts[1].equals("")) {
				return parts[0];
			}
			else {
				return parts[0] + "." + parts[1];
			}
		}
	}
}
