/*
 * Shortens a volume for display with the same thresholds as AmountFormatter.formatAmount, scaling
 * to K or M and formatting through AppConfig's shared formatters.
 */
package com.teltanor.etrade.th.common;

public final class VolumeFormatter
{
	public static String formatVolume ( final long vol )
	{
		if ( vol < 100000L ) {
			return AppConfig.groupedNoDecimal.format ( vol );
		} else if ( vol < 10000000L ) {
			// Dividing by 1000.0 keeps the fraction: 123,456 becomes 123.456 before formatting,
			// not 123.
			return AppConfig.groupedNoDecimal.format ( vol / 1000.0 ) + "K";
		} else if ( vol < 100000000L ) {
			return AppConfig.grouped2DecimalsAlt.format ( (double) vol / 1000000.0 ) + "M";
		} else if ( vol < 1000000000L ) {
			return AppConfig.grouped1DecimalAlt.format ( (double) vol / 1000000.0 ) + "M";
		} else {
			return AppConfig.groupedNoDecimal.format ( (double) vol / 1000000.0 ) + "M";
		}
	}
}
