package com.teltanor.etrade.th.common;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * A helper class for adding necessary padding when a keyboard shows. Takes the decor view
 * of a Window and listens for layout changes. Upon a layout change that indicates that an onscreen
 * keyboard has appeared, add padding necessary to bring the bottom of the content view above
 * the top of the keyboard.
 */
public final class KeyboardPaddingHelper {
	
	/**
	 * The constructor already registers the layout listener. Calling attach without an earlier
	 * detach registers it a second time.
	 */
	public KeyboardPaddingHelper ( final Activity activity, final View view )
	{
		this.decorView = activity.getWindow().getDecorView();
		this.contentView = view;
		this.decorView.getViewTreeObserver().addOnGlobalLayoutListener ( layoutListener );
	}
	
	
	View decorView;
	View contentView;
	public int extraPadding = 0;
	
	
	public final void attach()
	{
		this.decorView.getViewTreeObserver().addOnGlobalLayoutListener ( layoutListener );
	}
	
	
	public final void detach()
	{
		// removeOnGlobalLayoutListener exists only from Jelly Bean on; earlier releases offer only
		// the older removeGlobalOnLayoutListener name.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
			this.decorView.getViewTreeObserver().removeOnGlobalLayoutListener ( layoutListener );
		}
		else {
			this.decorView.getViewTreeObserver().removeGlobalOnLayoutListener ( layoutListener );
		}
	}
	
	
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
    {
        @Override
        public void onGlobalLayout()
        {
            final Rect r = new Rect();
            decorView.getWindowVisibleDisplayFrame(r);

            final int screenHeight = decorView.getRootView().getHeight();

            // The part of the root view below the visible frame is taken as the keyboard height.
            // For example, a root height of 1920 with a visible bottom of 1100 gives 820.
            final int keypadHeight = screenHeight - r.bottom;
            
            // A 100dp threshold keeps small gaps, such as a navigation bar, from being treated as
            // a keyboard.
            if ( keypadHeight > DensityUtil.dpToPx(decorView.getContext(), 100) ) {
                // Padding is applied only while the bottom padding is zero, so repeated layouts do
                // not re-pad. A later change in keyboard height is therefore not picked up. All
                // other sides are set to zero.
                if ( contentView.getPaddingBottom() == 0 ) {
                	// set the content view's padding for an on screen keyboard
                    contentView.setPadding ( 0, 0, 0, keypadHeight + extraPadding );
                }
            } else {
                if ( contentView.getPaddingBottom() != 0 ) {
                	// set the content view's padding for a lack of onscreen keyboard
                    contentView.setPadding(0, 0, 0, 0);
                }
            }
        }
    };
}
