/*
 * Describes the columns of the DwStrategy list, each identified by a long field code. Static
 * helpers map a code to a pixel width, a localized title and header-cell styling. styleHeaderCell
 * finds the field for a header position through currentFieldOrder, so that array decides both
 * column order and per-column styling. Unknown codes fall back to width 80 and an empty title
 * rather than failing.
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

public final class DwStrategyColumns {

	/**
	 * Field codes are consecutive integers 1 through 0x17, not bit flags, so each names a single
	 * column and cannot be combined into a mask; every method here compares them with ==.
	 */
	public static long
		CODE = 				0x0000000000000001L,
		DEAL_PRICE =		0x0000000000000002L,
		CHANGE =			0x0000000000000003L,
		CHANGE_RANGE =		0x0000000000000004L,
		VOL =				0x0000000000000005L,
		TOTAL_VOL =			0x0000000000000006L,
		OPEN_REF_PRICE =	0x0000000000000007L,
		YST_PRICE =			0x0000000000000008L,
		HIGH_PRICE =		0x0000000000000009L,
		LOW_PRICE =			0x000000000000000AL,
		UPSTOP_PRICE =		0x000000000000000BL,
		DOWNSTOP_PRICE =	0x000000000000000CL,
		BID_PRICE =			0x000000000000000DL,
		ASK_PRICE =			0x000000000000000EL,
		AMOUNT =			0x000000000000000FL,
		UNDERLYING =		0x0000000000000010L,
		TYPE =				0x0000000000000011L,
		ISSUER =			0x0000000000000012L,
		DEAL_PRICE_U =		0x0000000000000013L,
		EFFECTIVE_GEARING = 0x0000000000000014L,
		MONEY =				0x0000000000000015L,
		LTD =				0x0000000000000016L,
		TTM =				0x0000000000000017L;

	/** Returns the width for the column with the field <tt>field</tt> */
	public static int getColumnWidth ( final long field )
	{
		// Every price code, including DEAL_PRICE_U, plus VOL, the change codes, EFFECTIVE_GEARING,
		// MONEY and LTD get 90. TOTAL_VOL and CODE get 100, and AMOUNT is the widest at 110.
		if ( (field == DEAL_PRICE) || (field == DEAL_PRICE) || (field == OPEN_REF_PRICE) || (field == YST_PRICE) ||
				(field == HIGH_PRICE) || (field == LOW_PRICE) || (field == UPSTOP_PRICE) || (field == DOWNSTOP_PRICE) ||
				(field == BID_PRICE) || (field == ASK_PRICE) )
		{
			return 90;
		}
		else if ( (field == DEAL_PRICE_U) )
		{
			return 90;
		}
		else if ( field == VOL )
		{
			return 90;
		}
		else if ( field == TOTAL_VOL )
		{
			return 100;
		}
		else if ( (field == CHANGE) || (field == CHANGE_RANGE) || (field == EFFECTIVE_GEARING) || (field == MONEY) )
		{
			return 90;
		}
		else if ( field == AMOUNT )
		{
			return 110;
		}
		else if ( field == CODE )
		{
			return 100;
		}
		else if ( (field == UNDERLYING) )
		{
			return 80;
		}
		else if ( (field == TYPE) )
		{
			return 60;
		}
		else if ( (field == ISSUER) )
		{
			return 80;
		}
		else if ( (field == LTD) )
		{
			return 90;
		}
		else if ( (field == TTM ) )
		{
			return 70;
		}

		else {
			// Any code not listed, including values outside 1..0x17, gets 80, the same as
			// UNDERLYING and ISSUER.
			return 80;
		}
	}


	public static String getFieldTitle ( final Context ctx, final long field )
	{


		String retval = "";

		int id = 0;
		if ( field == CODE ) id = R.string.dwstrategy_list_field_code;
		else if ( field == DEAL_PRICE ) id = R.string.dwstrategy_list_field_deal_price;
		else if ( field == CHANGE ) id = R.string.dwstrategy_list_field_change;
		else if ( field == CHANGE_RANGE ) id = R.string.dwstrategy_list_field_change_range;
		else if ( field == VOL ) id = R.string.dwstrategy_list_field_vol;
		else if ( field == TOTAL_VOL ) id = R.string.dwstrategy_list_field_total_vol;
		else if ( field == OPEN_REF_PRICE ) id = R.string.dwstrategy_list_field_open_ref_price;
		else if ( field == YST_PRICE ) id = R.string.dwstrategy_list_field_yst_price;
		else if ( field == HIGH_PRICE ) id = R.string.dwstrategy_list_field_high_price;
		else if ( field == LOW_PRICE ) id = R.string.dwstrategy_list_field_low_price;
		else if ( field == UPSTOP_PRICE ) id = R.string.dwstrategy_list_field_upstop_price;
		else if ( field == DOWNSTOP_PRICE ) id = R.string.dwstrategy_list_field_downstop_price;
		else if ( field == BID_PRICE ) id = R.string.dwstrategy_list_field_bid_price;
		else if ( field == ASK_PRICE ) id = R.string.dwstrategy_list_field_ask_price;
		else if ( field == AMOUNT ) id = R.string.dwstrategy_list_field_amount;
		else if ( field == UNDERLYING ) id = R.string.dwstrategy_list_field_underlying;
		else if ( field == TYPE ) id = R.string.dwstrategy_list_field_type;
		else if ( field == ISSUER ) id = R.string.dwstrategy_list_field_issuer;
		else if ( field == DEAL_PRICE_U ) id = R.string.dwstrategy_list_field_deal_price_u;
		else if ( field == EFFECTIVE_GEARING ) id = R.string.dwstrategy_list_field_effective_gearing;
		else if ( field == MONEY ) id = R.string.dwstrategy_list_field_money;
		else if ( field == LTD ) id = R.string.dwstrategy_list_field_ltd;
		else if ( field == TTM ) id = R.string.dwstrategy_list_field_ttm;
 		// Zero marks no match because generated resource ids are never 0, so getString runs only
 		// for a recognized field and any other code returns an empty string, never null.
 		if ( id != 0 ) {
 			retval = ctx.getString ( id );
		}

		return retval;
	}

	/**
	 * Holds the same fourteen codes in the same order as DEFAULT_FIELD_ORDER. VOL, OPEN_REF_PRICE,
	 * YST_PRICE and the HIGH/LOW, UPSTOP/DOWNSTOP and BID/ASK prices have widths and titles but
	 * appear in neither list.
	 */
	public static final long[] FIELD_ORDER = {
		CODE,
		TYPE,
		ISSUER,
		UNDERLYING,
		DEAL_PRICE_U,
		DEAL_PRICE,
		CHANGE,
		CHANGE_RANGE,
		EFFECTIVE_GEARING,
		MONEY,
		LTD,
		TTM,
		TOTAL_VOL,
		AMOUNT	
		
	};
	
	public static final long[] DEFAULT_FIELD_ORDER = {
		CODE,
		TYPE,
		ISSUER,
		UNDERLYING,
		DEAL_PRICE_U,
		DEAL_PRICE,
		CHANGE,
		CHANGE_RANGE,
		EFFECTIVE_GEARING,
		MONEY,
		LTD,
		TTM,
		TOTAL_VOL,
		AMOUNT
	};

	/**
	 * This starts as the very same array object as DEFAULT_FIELD_ORDER, so writing elements
	 * through it also changes the default; assign a new array to reorder columns without touching
	 * the default.
	 */
	public static long[] currentFieldOrder = DEFAULT_FIELD_ORDER;


	public static int DEFAULT_DIRECTION = 1;

	public static int WIDTH_SMALL = 20;
	public static int WIDTH_LARGE = 30;
	public static int WIDTH_XLARGE = 40;


	/**
	 * position indexes currentFieldOrder and must be within its length, or an
	 * ArrayIndexOutOfBoundsException is thrown. A view that is neither a Button nor a TextView
	 * fails the cast below.
	 */
	public static void styleHeaderCell ( final View view, final int position )
	{
		final long field = currentFieldOrder[position];
		int gravity;
		// CODE and UNDERLYING align left, TYPE and ISSUER are centered, and every other column
		// aligns right.
		if ( (field == CODE) || (field == UNDERLYING) ) {
			gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
		} else if ( (field == TYPE) || (field == ISSUER) ) {
			gravity = Gravity.CENTER;
		} else {
			gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
		}

		// Buttons are always centered and skip the background and white text, so the gravity
		// chosen above reaches only TextView cells.
		if ( view instanceof Button ) {
			((Button) view).setGravity(Gravity.CENTER);
		} else {
			if (position == 0) {
				view.setBackgroundResource(R.drawable.listview_header);
			}
			((TextView) view).setGravity(gravity);
			((TextView) view).setTextColor(Color.WHITE);
		}
		
		// The 10 dp floor is converted to pixels against the activity held by SessionState, which
		// must already be set when header cells are styled.
		if(view instanceof MaskAutoResizeTextView) {
			final int minTexSizeInDP = 10;
			final int minTexSizeInPX = DensityUtil.dpToPx(SessionState.getInstance().activity,
					minTexSizeInDP);
		    MaskAutoResizeTextView maskTextView = (MaskAutoResizeTextView) (view);
		    maskTextView.setMinTextSize(minTexSizeInPX);
		}
	}
}
