/*
 * Builds a three-tab quick-button bar (search, list and detail) plus a more button. Each tab tap
 * dispatches its own screen event: Open5101, Open5102 or Open5103. The more button opens the
 * shared MoreMenuPopup, and getFlags dismisses it through the stored reference. The click handlers
 * never change tab highlighting; only selectTab sets which toggle is on.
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

public final class DwStrategyQuickButtonScreen 
extends ScreenFunction
{
	// _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ 
	// private members
	private ListPopupWindow popup;

	private ImageButton moreButton;
	private MyToggleButton searchToggle;
	private MyToggleButton listToggle;
	private MyToggleButton detailToggle;

	// _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ 
	// constructor
	public DwStrategyQuickButtonScreen( FunctionScreen bindScreen, ViewGroup containerViewGroup )
	{
		super( bindScreen, containerViewGroup );
		rootView3 = hideKeyboard( );
	}

	// _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ 
	// internal
	public void selectTab( int index )
	{
		// All toggles are reset to off and clickable first, so the previous selection never
		// lingers, whatever index comes in.
		searchToggle.setOnOff( false );
		listToggle.setOnOff( false );
		detailToggle.setOnOff( false );

		searchToggle.setClickable( true );
		listToggle.setClickable( true );
		detailToggle.setClickable( true );

		// The chosen tab is turned on and made unclickable, so tapping it again fires no repeat
		// event. For example, selectTab(1) leaves list on and disabled, with search and detail off
		// and clickable. An index outside 0 to 2 leaves all three off and clickable.
		if( index == 0 )
		{
			searchToggle.setClickable( false );
			searchToggle.setOnOff( true );
		}
		else if( index == 1 )
		{
			listToggle.setClickable( false );
			listToggle.setOnOff( true );
		}
		else if( index == 2 )
		{
			detailToggle.setClickable( false );
			detailToggle.setOnOff( true );
		}
	}	// public void selectTab 

	// _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ 
	// events
	@Override
	protected boolean consumeEvent( ScreenFunction from, ScreenEventType type, Object info )
	{
		// No events are consumed here.
		return false;
	}	// protected boolean consumeEvent 

	// _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ 
	// override ScreenFunction
	@Override
	protected View hideKeyboard( )
	{
		View result = LayoutInflater.from( screen.activity ).inflate( 
				R.layout.function_quickbutton_dw_strategy, container, false ); 

		moreButton = (ImageButton) result.findViewById( R.id.btn_show_more_list );

		searchToggle = (MyToggleButton) result.findViewById( R.id.btn_search );
		listToggle = (MyToggleButton) result.findViewById( R.id.btn_list );
		detailToggle = (MyToggleButton) result.findViewById( R.id.btn_detail );

		// set toggle button's style
		searchToggle.setOnOffTextColor( Color.WHITE );
		listToggle.setOnOffTextColor( Color.WHITE );
		detailToggle.setOnOffTextColor( Color.WHITE );

		// All three toggles share the same tab_select and tab_unselect pair, so they look alike
		// whichever one is current.
		searchToggle.setBackgroundResources( R.drawable.tab_select, R.drawable.tab_unselect );
		listToggle.setBackgroundResources( R.drawable.tab_select, R.drawable.tab_unselect );
		detailToggle.setBackgroundResources( R.drawable.tab_select, R.drawable.tab_unselect );

		// setup: more button
		moreButton.setOnClickListener( new View.OnClickListener( )
		{
			@Override
			public void onClick( View v )
			{
				popup = MoreMenuPopup.showMoreMenu( DwStrategyQuickButtonScreen.this, moreButton );
			}
		} );

		// setup: search
		searchToggle.setOnClickListener( new View.OnClickListener( )
		{
			@Override
			public void onClick( View v )
			{
				// Tab taps only dispatch events with a null payload; the highlight changes only
				// when selectTab is called.
				dispatchEvent( DwStrategyQuickButtonScreen.this, ScreenEventType.Open5101, null );
			}
		} );

		// setup: list
		listToggle.setOnClickListener( new View.OnClickListener( )
		{
			@Override
			public void onClick( View v )
			{
				dispatchEvent( DwStrategyQuickButtonScreen.this, ScreenEventType.Open5102, null );
			}
		} );

		// setup: detail
		detailToggle.setOnClickListener( new View.OnClickListener( )
		{
			@Override
			public void onClick( View v )
			{
				dispatchEvent( DwStrategyQuickButtonScreen.this, ScreenEventType.Open5103, null );
			}
		} );

		return result;
	}	// protected View hideKeyboard() 

	// override ScreenFunction
	@Override
	protected void destroy()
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
		// Does nothing when no popup was ever opened or the last one is already closed.
		if( ( popup != null ) && popup.isShowing( ) )
		{
			popup.dismiss( );
		}
	}
}	// public class DwStrategyQuickButtonScreen extends ScreenFunction
