/*
 * Builds a quick-button bar with one alert toggle and a more button, inflated by hideKeyboard from
 * the constructor and kept in rootView3. Tapping the toggle dispatches an Open2088 screen event.
 * Tapping more opens the shared popup from MoreMenuPopup, whose reference is kept so getFlags can
 * dismiss it while it is showing. No events are consumed, and destroy and getLayoutWidth do
 * nothing.
 */
package com.teltanor.etrade.th.screen.function;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListPopupWindow;

import com.teltanor.component.MyToggleButton;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent.ScreenEventType;
import com.teltanor.etrade.th.common.MoreMenuPopup;
import com.teltanor.etrade.th.screen.FunctionScreen;

public final class AlertQuickButtonScreen 
extends ScreenFunction
{
	// _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ 
	// private members
	private ListPopupWindow popup;

	private ImageButton moreButton;
	public MyToggleButton alertToggle;

	// _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ 
	// constructor
	public AlertQuickButtonScreen( FunctionScreen bindScreen, ViewGroup containerViewGroup )
	{
		super( bindScreen, containerViewGroup );
		rootView3 = hideKeyboard( );
	}

	// _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ 
	// events
	@Override
	protected boolean consumeEvent( ScreenFunction from, ScreenEventType type, Object info )
	{
		// Consumes nothing; the bar only sends events and never reacts to them.
		return false;
	}	// protected boolean consumeEvent 

	// _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ 
	// override ScreenFunction
	@Override
	protected View hideKeyboard( )
	{
		View result = LayoutInflater.from( screen.activity ).inflate( 
				R.layout.function_quickbutton_alert, container, false ); 

		moreButton = (ImageButton) result.findViewById( R.id.btn_show_more_list );
		alertToggle = (MyToggleButton) result.findViewById( R.id.btn_alert );

		// set toggle button's style
		alertToggle.setOnOffTextColor( Color.WHITE );
		alertToggle.setBackgroundResources( R.drawable.tab_select, R.drawable.tab_unselect );

		// setup: more button
		moreButton.setOnClickListener( new View.OnClickListener( )
		{
			@Override
			public void onClick( View v )
			{
				popup = MoreMenuPopup.showMoreMenu( AlertQuickButtonScreen.this, moreButton );
			}
		} );

		// setup: alert
		alertToggle.setOnClickListener( new View.OnClickListener( )
		{
			@Override
			public void onClick( View v )
			{
				// Sends Open2088 with a null payload on every tap; nothing in this class sets the
				// toggle's on/off state.
				dispatchEvent( AlertQuickButtonScreen.this, ScreenEventType.Open2088, null );
			}
		} );

		return result;
	}	// protected View hideKeyboard() 

	// override ScreenFunction
	@Override
	protected void destroy( )
	{
	}	// protected void destroy

	// override ScreenFunction
	@Override
	protected void getLayoutWidth()
	{
	}

	// override ScreenFunction
	@Override
	public void getFlags()
	{
		// The check covers both cases where there is nothing to close: no popup yet, or one
		// already dismissed. Calling getFlags repeatedly therefore does no harm.
		if( ( popup != null ) && popup.isShowing( ) )
		{
			popup.dismiss( );
		}
	}
}	// public class AlertQuickButtonScreen extends ScreenFunction
