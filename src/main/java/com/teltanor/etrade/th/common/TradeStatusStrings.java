/*
 * Maps a trade status byte to its localized label, with status 3 worded by trade kind; statuses
 * without a label yield an empty string.
 */
package com.teltanor.etrade.th.common;

import android.content.Context;

import com.teltanor.etrade.th.R;

public final class TradeStatusStrings {

	/**
	 * Statuses 0 to 17 and 200 each have their own string resource; any other value returns an
	 * empty string, never null.
	 */
	public static String getTradeStatusText ( final Context ctx, final byte inTradeKind, byte inStatus )
	{
		int statusResource;
		
		if ( inStatus == 0 ) {
			statusResource = R.string.trade_status_0;
		}
		
		else if ( inStatus == 1 ) {
			statusResource = R.string.trade_status_1;
		}
		else if ( inStatus == 2 ) {
			statusResource = R.string.trade_status_2;
		}
		else if ( inStatus == 3 ) {
			// Status 3 uses trade_status_3 when ByteCodes.isZeroOrOne accepts inTradeKind and
			// trade_status_3_f otherwise; inTradeKind affects no other status.
			statusResource = ByteCodes.isZeroOrOne ( inTradeKind ) ? R.string.trade_status_3 : R.string.trade_status_3_f;
		}
		
		else if ( inStatus == 4 ) {
			statusResource = R.string.trade_status_4;
		}
		
		else if ( inStatus == 5 ) {
			statusResource = R.string.trade_status_5;
		}
		else if ( inStatus == 6 ) {
			statusResource = R.string.trade_status_6;
		}
		else if ( inStatus == 7 ) {
			statusResource = R.string.trade_status_7;
		}
		else if ( inStatus == 8 ) {
			statusResource = R.string.trade_status_8;
		}
		else if ( inStatus == 9 ) {
			statusResource = R.string.trade_status_9;
		}
		else if ( inStatus == 10 ) {
			statusResource = R.string.trade_status_10;
		}
		else if ( inStatus == 11 ) {
			statusResource = R.string.trade_status_11;
		}
		else if ( inStatus == 12 ) {
			statusResource = R.string.trade_status_12;
		}
		else if ( inStatus == 13 ) {
			statusResource = R.string.trade_status_13;
		}
		else if ( inStatus == 14 ) {
			statusResource = R.string.trade_status_14;
		}
		else if ( inStatus == 15 ) {
			statusResource = R.string.trade_status_15;
		}
		else if ( inStatus == 16 ) {
			statusResource = R.string.trade_status_16;
		}
		else if ( inStatus == 17 ) {
			statusResource = R.string.trade_status_17;
		}
		else if ( (inStatus & 0xff) == 200 ) {
			statusResource = R.string.trade_status_200;
		}
		
		else {
			// Zero marks no resource, and the check below skips getString in that case.
			statusResource = 0;
		}

		String result;

		if ( statusResource == 0 ) {
			result = "";
		}
		else {
			result = ctx.getString ( statusResource );
		}

		return result;
	}
}
