/*
 * Shrinks a money amount for display by choosing units, thousands (K) or millions (M) from its
 * magnitude, then formatting the scaled value with one of AppConfig's shared formatters.
 */
package com.teltanor.etrade.th.common;

public final class AmountFormatter {

	public static String formatAmount(double amount) {
		if (amount < 100000.0) {
			return AppConfig.groupedNoDecimalAlt.format(amount);
		} else if (amount < 10000000.0) {
			// Example: 2,500,000 lands in this tier, scales to 2500 and gets K appended.
			return AppConfig.groupedNoDecimalAlt.format(amount / 1000.0) + "K";
		} else if (amount < 100000000.0) {
			return AppConfig.grouped2DecimalsAlt2.format(amount / 1000000.0) + "M";
		} else if (amount < 1000000000.0) {
			return AppConfig.grouped1DecimalAlt2.format(amount / 1000000.0) + "M";
		} else {
			return AppConfig.groupedNoDecimalAlt.format(amount / 1000000.0) + "M";
		}
	}

	public static String formatAmountCompact ( double amount )
	{
		if ( amount < 100000 ) {
			return AppConfig.groupedNoDecimalAlt.format ( amount );
		} else if ( amount < 10000000 ) {
			return AppConfig.groupedNoDecimalAlt.format ( amount / 1000 ) + "K";
		} else {
			// This method has fewer tiers than formatAmount, so every amount from 10 million up
			// takes the two-decimal M form.
			return AppConfig.grouped2DecimalsAlt2.format ( amount / 1000000 ) + "M";
		}
	}

}
