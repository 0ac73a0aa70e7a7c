/*
 * Describes watchlist columns, each identified by a long field code. Static helpers map a code to
 * a pixel width, a localized title and header styling. currentFieldOrder decides which field sits
 * at each position of the main header, which styleHeaderCell reads. HEADER_FIELDS lays out a
 * separate header, with call fields on one side of STRIKE and put fields on the other, styled by
 * styleCenteredHeader. Unknown codes fall back to width 80 and an empty title.
 */
package com.teltanor.etrade.th.common;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.teltanor.component.MaskAutoResizeTextView;
import com.teltanor.etrade.th.R;

public final class WatchlistColumns {

	/**
	 * Each field has its own distinct value, and every method here compares codes with ==, so a
	 * code must equal one constant exactly; any other value reaches the default branches.
	 */
	public static long
		CODE =					0x0000000000000001L,
		DEAL_PRICE =			0x0000000000000002L,
		CHANGE =				0x0000000000000004L,
		CHANGE_RANGE =			0x0000000000000008L,
		VOL =					0x0000000000000010L,
		TOTAL_VOL =				0x0000000000000020L,
		OPEN_REF_PRICE =		0x0000000000000040L,
		YST_PRICE =				0x0000000000000080L,
		HIGH_PRICE =			0x0000000000000100L,
		LOW_PRICE =				0x0000000000000200L,
		UPSTOP_PRICE =			0x0000000000000400L,
		DOWNSTOP_PRICE =		0x0000000000000800L,
		BID_PRICE =				0x0000000000001000L,
		ASK_PRICE =				0x0000000000002000L,
		AMOUNT =				0x0000000000004000L,
		STRIKE =				0x0000000000008000L,
		DEAL_PRICE_CALL =		0x0000000000010000L,
		DEAL_PRICE_PUT =		0x0000000000020000L,
		CHANGE_CALL =			0x0000000000040000L,
		CHANGE_PUT =			0x0000000000080000L,
		BID_VOL =				0x0000000000100000L,
		ASK_VOL =				0x0000000000200000L,
		BID_PRICE_CALL =		0x0000000000400000L,
		BID_PRICE_PUT =			0x0000000000800000L,
		ASK_PRICE_CALL =		0x0000000001000000L,
		ASK_PRICE_PUT =			0x0000000002000000L,
		TOTAL_VOL_CALL =		0x0000000004000000L,
		TOTAL_VOL_PUT =			0x0000000008000000L,
		NAME =					0x0000000010000000L,
		OPEN =					0x0000000020000000L,
		AVG =					0x0000000040000000L,
		P_VOL =					0xFFFFFFFF80000000L,
		P_SETTLE =				0x0000000100000000L,
		SWING_RANGE =			0x0000000200000000L,
		MARKET_P =				0x0000000400000000L,
		INDUSTRY_NAME =			0x0000000800000000L,
		CHANGE_DAY =			0x0000001000000000L,
		OI =					0x0000002000000000L,
		OI_CHANGE =				0x0000004000000000L,
		BID_VOL_CALL =			0x0000008000000000L,
		BID_VOL_PUT =			0x0000010000000000L,
		ASK_VOL_CALL =			0x0000020000000000L,
		ASK_VOL_PUT =			0x0000040000000000L,
		AVG_CALL =				0x0000080000000000L,
		AVG_PUT =				0x0000100000000000L,
		CHANGE_RANGE_CALL =		0x0000200000000000L,
		CHANGE_RANGE_PUT =		0x0000400000000000L,
		FLAG =					0x0000800000000000L,
		PE =					0x0001000000000000L,
		PBV =					0x0002000000000000L,
		DIV_YIELD =				0x0004000000000000L,
		EPS =					0x0008000000000000L,
		PROJECTED_PRICE =		0x0010000000000000L,
		PROJECTED_VOL =			0x0020000000000000L;

	
	/** Returns the width for the column with the field <tt>field</tt> */
	public static int getColumnWidth ( final long field )
	{
		// The first four groups cover prices, volumes, total volumes and changes; all of them
		// resolve to 90 except the total-volume group, which gets 100.
		if ( (field == DEAL_PRICE) || (field == DEAL_PRICE) || (field == OPEN_REF_PRICE) || (field == YST_PRICE) ||
				(field == HIGH_PRICE) || (field == LOW_PRICE) || (field == UPSTOP_PRICE) || (field == DOWNSTOP_PRICE) ||
				(field == BID_PRICE) || (field == ASK_PRICE) || (field == STRIKE) || (field == DEAL_PRICE_CALL) ||
				(field == DEAL_PRICE_PUT) || (field == BID_PRICE_CALL) || (field == BID_PRICE_PUT) || (field == ASK_PRICE_CALL) ||
				(field == ASK_PRICE_PUT) || (field == OPEN) ||  (field == AVG) || (field == P_SETTLE) || (field == AVG_CALL) ||
				(field == AVG_PUT) || (field == PROJECTED_PRICE) )
		{
			return 90;
		}
		
		else if ( (field == VOL) || (field == BID_VOL) || (field == ASK_VOL) || (field == OI) ||
				(field == OI_CHANGE) || (field == BID_VOL_CALL) || (field == BID_VOL_PUT) ||
				(field == ASK_VOL_CALL) || (field == ASK_VOL_PUT) || (field == PROJECTED_VOL) )
		{
			return 90;
		}
		
		else if ( (field == TOTAL_VOL) || (field == TOTAL_VOL_CALL) || (field == TOTAL_VOL_PUT) || (field == P_VOL) )
		{
			return 100;
		}
		
		else if ( (field == CHANGE) || (field == CHANGE_RANGE) || (field == CHANGE_CALL) || (field == CHANGE_PUT) || (field == SWING_RANGE) || (field == MARKET_P) ||
				(field == CHANGE_RANGE_CALL) || (field == CHANGE_RANGE_PUT) )
		{
			return 90;
		}
		
		else if ( field == AMOUNT )
		{
			return 110;
		}
		
		else if ( field == CODE )
		{
			// CODE is 80 here, far narrower than NAME, which at 220 is the widest column;
			// INDUSTRY_NAME takes 100.
			return 80;
		}
		
		else if ( field == NAME )
		{
			return 220;
		}
		
		else if ( field == INDUSTRY_NAME )
		{
			return 100;
		}
		
		else if ( field == CHANGE_DAY )
		{
			// CHANGE_DAY and FLAG are listed explicitly but resolve to the same 80 as the
			// fallback.
			return 80;
		}
		
		else if ( field == FLAG )
		{
			return 80;
		}
		
		else
		{
			// This is the fallback for every other code; among the ordered fields it covers PE,
			// PBV, DIV_YIELD and EPS.
			return 80;
		}
	}

	
	public static String getFieldTitle ( final Context ctx, final long field )
	{
		// Every constant declared above has a title branch, so only an unknown code leaves this as
		// the empty string; callers never receive null.
		String retval = "";

		int id = 0;
		if ( field == CODE ) id = R.string.watchlist_field_code;
		else if ( field == DEAL_PRICE ) id = R.string.watchlist_field_deal_price;
		else if ( field == CHANGE ) id = R.string.watchlist_field_change;
		else if ( field == CHANGE_RANGE ) id = R.string.watchlist_field_change_range;
		else if ( field == VOL ) id = R.string.watchlist_field_vol;
		else if ( field == TOTAL_VOL ) id = R.string.watchlist_field_total_vol;
		else if ( field == OPEN_REF_PRICE ) id = R.string.watchlist_field_open_ref_price;
		else if ( field == YST_PRICE ) id = R.string.watchlist_field_yst_price;
		else if ( field == HIGH_PRICE ) id = R.string.watchlist_field_high_price;
		else if ( field == LOW_PRICE ) id = R.string.watchlist_field_low_price;
		else if ( field == UPSTOP_PRICE ) id = R.string.watchlist_field_upstop_price;
		else if ( field == DOWNSTOP_PRICE ) id = R.string.watchlist_field_downstop_price;
		else if ( field == BID_PRICE ) id = R.string.watchlist_field_bid_price;
		else if ( field == ASK_PRICE ) id = R.string.watchlist_field_ask_price;
		else if ( field == AMOUNT ) id = R.string.watchlist_field_amount;
		else if ( field == BID_VOL ) id = R.string.watchlist_field_bid_vol;
		else if ( field == ASK_VOL ) id = R.string.watchlist_field_ask_vol;
		else if ( field == STRIKE ) id = R.string.watchlist_field_strike;
		else if ( field == DEAL_PRICE_CALL ) id = R.string.watchlist_field_deal_price_call;
		else if ( field == DEAL_PRICE_PUT ) id = R.string.watchlist_field_deal_price_put;
		else if ( field == CHANGE_CALL ) id = R.string.watchlist_field_change_call;
		else if ( field == CHANGE_PUT ) id = R.string.watchlist_field_change_put;
		else if ( field == BID_PRICE_CALL ) id = R.string.watchlist_field_bid_price_call;
		else if ( field == BID_PRICE_PUT ) id = R.string.watchlist_field_bid_price_put;
		else if ( field == ASK_PRICE_CALL ) id = R.string.watchlist_field_ask_price_call;
		else if ( field == ASK_PRICE_PUT ) id = R.string.watchlist_field_ask_price_put;
		else if ( field == TOTAL_VOL_CALL ) id = R.string.watchlist_field_total_vol_call;
		else if ( field == TOTAL_VOL_PUT ) id = R.string.watchlist_field_total_vol_put;

		
		else if ( field == NAME ) id = R.string.watchlist_field_name;
		else if ( field == OPEN ) id = R.string.watchlist_field_open;
		else if ( field == AVG ) id = R.string.watchlist_field_avg;
		else if ( field == P_VOL ) id = R.string.watchlist_field_p_vol;
		else if ( field == P_SETTLE ) id = R.string.watchlist_field_p_settle;
		else if ( field == SWING_RANGE ) id = R.string.watchlist_field_swing_range;
		else if ( field == MARKET_P ) id = R.string.watchlist_field_market_p;
		else if ( field == INDUSTRY_NAME ) id = R.string.watchlist_field_industry_name;
		else if ( field == CHANGE_DAY ) id = R.string.watchlist_field_change_day;
		else if ( field == OI ) id = R.string.watchlist_field_oi;
		else if ( field == OI_CHANGE ) id = R.string.watchlist_field_oi_change;
		else if ( field == BID_VOL_CALL ) id = R.string.watchlist_field_bid_vol_call;
		else if ( field == BID_VOL_PUT ) id = R.string.watchlist_field_bid_vol_put;
		else if ( field == ASK_VOL_CALL ) id = R.string.watchlist_field_ask_vol_call;
		else if ( field == ASK_VOL_PUT ) id = R.string.watchlist_field_ask_vol_put;
		else if ( field == AVG_CALL ) id = R.string.watchlist_field_avg_call;
		else if ( field == AVG_PUT ) id = R.string.watchlist_field_avg_put;
		else if ( field == CHANGE_RANGE_CALL ) id = R.string.watchlist_field_change_range_call;
		else if ( field == CHANGE_RANGE_PUT ) id = R.string.watchlist_field_change_range_put;
		else if ( field == FLAG ) id = R.string.watchlist_field_flag;
		else if ( field == PE ) id = R.string.watchlist_field_pe;
		else if ( field == PBV ) id = R.string.watchlist_field_pbv;
		else if ( field == DIV_YIELD ) id = R.string.watchlist_field_div_yield;
		else if ( field == EPS ) id = R.string.watchlist_field_eps;
		else if ( field == PROJECTED_PRICE ) id = R.string.watchlist_field_projected_price;
		else if ( field == PROJECTED_VOL ) id = R.string.watchlist_field_projected_vol;

		// Zero stays the no-match marker because generated resource ids are never 0, so getString
		// runs only for a recognized field.
		if ( id != 0 ) {
			retval = ctx.getString ( id );
		}

		return retval;
	}


	/**
	 * Holds the same thirty-three codes in the same order as DEFAULT_FIELD_ORDER. It leaves out
	 * OPEN_REF_PRICE, FLAG and every call, put and STRIKE field; the call, put and STRIKE fields
	 * sit in HEADER_FIELDS and FLAG in FLAG_FIELDS.
	 */
	public static final long[] FIELD_ORDER = {
		CODE,
		DEAL_PRICE,
		CHANGE,
		CHANGE_RANGE,
		SWING_RANGE,
		AVG,
		VOL,
		TOTAL_VOL,
		P_VOL,
		AMOUNT,
		BID_VOL,
		BID_PRICE,
		ASK_PRICE,
		ASK_VOL,
		YST_PRICE,
		P_SETTLE,
		OPEN,
		HIGH_PRICE,
		LOW_PRICE,
		UPSTOP_PRICE,
		DOWNSTOP_PRICE,
		CHANGE_DAY,
		OI,
		OI_CHANGE,
		MARKET_P,
		INDUSTRY_NAME,
		NAME,
		PROJECTED_PRICE,
		PROJECTED_VOL,
		PE,
		PBV,
		DIV_YIELD,
		EPS
	};

	public static final long[] DEFAULT_FIELD_ORDER = {
		CODE,
		DEAL_PRICE,
		CHANGE,
		CHANGE_RANGE,
		SWING_RANGE,
		AVG,
		VOL,
		TOTAL_VOL,
		P_VOL,
		AMOUNT,
		BID_VOL,
		BID_PRICE,
		ASK_PRICE,
		ASK_VOL,
		YST_PRICE,
		P_SETTLE,
		OPEN,
		HIGH_PRICE,
		LOW_PRICE,
		UPSTOP_PRICE,
		DOWNSTOP_PRICE,
		CHANGE_DAY,
		OI,
		OI_CHANGE,
		MARKET_P,
		INDUSTRY_NAME,
		NAME,
		PROJECTED_PRICE,
		PROJECTED_VOL,
		PE,
		PBV,
		DIV_YIELD,
		EPS
	};

	/**
	 * This starts as the very same array object as DEFAULT_FIELD_ORDER, so writing elements
	 * through it also changes the default; assign a new array to reorder columns without touching
	 * the default.
	 */
	public static long[] currentFieldOrder = DEFAULT_FIELD_ORDER;

	/**
	 * Nine call fields come first, then STRIKE at index 9, then nine put fields;
	 * styleCenteredHeader indexes this array, so a header position must be 0..18.
	 */
	public static long[] HEADER_FIELDS = {
		TOTAL_VOL_CALL,
		AVG_CALL,
		DEAL_PRICE_CALL,
		CHANGE_CALL,
		CHANGE_RANGE_CALL,
		BID_VOL_CALL,
		BID_PRICE_CALL,
		ASK_PRICE_CALL,
		ASK_VOL_CALL,
		STRIKE,
		DEAL_PRICE_PUT,
		CHANGE_PUT,
		CHANGE_RANGE_PUT,
		BID_VOL_PUT,
		BID_PRICE_PUT,
		ASK_PRICE_PUT,
		ASK_VOL_PUT,
		AVG_PUT,
		TOTAL_VOL_PUT
	};

	/**
	 * A single-entry list holding FLAG, which appears in neither FIELD_ORDER nor HEADER_FIELDS.
	 */
	public static final long[] FLAG_FIELDS = {
		FLAG
	};


	public static int DEFAULT_DIRECTION = 1;

	public static int WIDTH_SMALL = 20;
	public static int ZERO_OFFSET = 0;
	public static int WIDTH_MEDIUM = 20;
	public static int WIDTH_LARGE = 30;
	public static int WIDTH_XLARGE = 40;


	/**
	 * position indexes currentFieldOrder and must be within its length; non-Button views are cast
	 * to TextView, so other view types fail here.
	 */
	public static void styleHeaderCell ( final View view, final int position )
	{
		final long field = currentFieldOrder[position];
		int gravity;
		// Only CODE, NAME and INDUSTRY_NAME align left; every other column aligns right, and
		// unlike the other header styles there is no centered case.
		if ( (field == CODE) || (field == NAME) || (field == INDUSTRY_NAME) ) {
			gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
		} else {
			gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
		}

		// Buttons are centered regardless of field and skip the background and white text, so the
		// computed gravity applies only to TextView cells.
		if ( view instanceof Button ) {
			((Button) view).setGravity(Gravity.CENTER);
		} else {

			// Only the leftmost cell gets the header drawable here.
			if (position == 0) {
				view.setBackgroundResource(R.drawable.listview_header);
			}
			((TextView) view).setGravity(gravity);
			((TextView) view).setTextColor(Color.WHITE);
		}

		// The 10 dp floor is converted to pixels using the activity held by SessionState, which
		// must already be set when headers are styled.
		if(view instanceof MaskAutoResizeTextView) {
			final int minTexSizeInDP = 10;
			final int minTexSizeInPX = DensityUtil.dpToPx(SessionState.getInstance().activity,
					minTexSizeInDP);
		    MaskAutoResizeTextView maskTextView = (MaskAutoResizeTextView) (view);
		    maskTextView.setMinTextSize(minTexSizeInPX);
		}
	}


	/**
	 * Centers every cell of the HEADER_FIELDS header in white text; position must be within 0..18,
	 * and the view must be a TextView.
	 */
	public static void styleCenteredHeader ( final View view, final int position )
	{
		final long field = HEADER_FIELDS[position];

		((TextView) view).setGravity(Gravity.CENTER);
		((TextView) view).setTextColor(Color.WHITE);
		// Only the STRIKE cell, between the call and put groups, gets the header background.
		if ( field == STRIKE ) {
			view.setBackgroundResource(R.drawable.listview_header);
		}
	}
}
