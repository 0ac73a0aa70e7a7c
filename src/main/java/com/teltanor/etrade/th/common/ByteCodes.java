/*
 * Byte-code predicates: isKnownMarket accepts 0, 1 or 2 by combining isZeroOrOne and isTwo, and
 * isTenth tests for 10.
 */
package com.teltanor.etrade.th.common;

public final class ByteCodes {
	public static boolean isZeroOrOne(byte value) {
		return value == 0 | value == 1;
	}

	public static boolean isTwo(byte value) {
		return value == 2;
	}

	public static boolean isTenth(byte value) {
		return value == 10;
	}

	public static boolean isKnownMarket(byte value) {
		return isZeroOrOne(value) | isTwo(value);
	}
}
