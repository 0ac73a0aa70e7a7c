/*
 * Builds a menu of eight buttons, each of which dispatches one screen event with a null payload
 * and then calls screen.notifyScreenChanged. Several of those events are the ones other screens
 * here react to: Open8001 for the message list, Open8002 for WebPageScreen and Open8003 for the
 * block trade web page. Open2088, Open8003 and Open5101 are also what the alert, block trade and
 * DW strategy quick buttons send. The menu consumes no events, and its other ScreenFunction hooks
 * are empty.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent.ScreenEventType;
import com.teltanor.etrade.th.screen.FunctionScreen;

public final class MoreMenuScreen 
extends ScreenFunction
{
	// _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ 
	// private members
	private Button dwStrategyButton;
	private Button blockTradeCalcButton;
	private Button helpInfoButton;
	private Button messageBoxButton;
	private Button alertButton;
	private Button monitorButton;
	private Button settingButton;
	private Button eServiceButton;

	// _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ 
	// constructor
	public MoreMenuScreen( FunctionScreen bindScreen, ViewGroup containerViewGroup )
	{
		super( bindScreen, containerViewGroup );
		rootView3 = hideKeyboard( );
	}

	// _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ 
	// events
	@Override
	public boolean consumeEvent( ScreenFunction from, ScreenEventType type, Object info )
	{
		// Returns false for every event; unlike in the other screens, this override is public.
		return false;
	}	// protected boolean consumeEvent 

	// _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ 
	// override ScreenFunction
	@Override
	protected View hideKeyboard( )
	{
		View result = LayoutInflater.from( screen.activity ).inflate( 
				R.layout.function_more_main, container, false );

		// Each lookup is cast without a check, so every id must exist in function_more_main as a
		// Button. Otherwise the cast or the listener setup below throws during construction.
		eServiceButton = (Button) result.findViewById( R.id.btn_e_service );
		settingButton = (Button) result.findViewById( R.id.btn_setting );
		monitorButton = (Button) result.findViewById( R.id.btn_monitor );
		alertButton = (Button) result.findViewById( R.id.btn_alert );
		messageBoxButton = (Button) result.findViewById( R.id.btn_messagebox );
		helpInfoButton = (Button) result.findViewById( R.id.btn_help_info );
		blockTradeCalcButton = (Button) result.findViewById( R.id.btn_block_trade_calculator );
		dwStrategyButton = (Button) result.findViewById( R.id.btn_dw_strategy );

		// e-service
		eServiceButton.setOnClickListener( new View.OnClickListener( ) 
		{
			@Override
			public void onClick( View v )
			{
				// Every handler dispatches before calling notifyScreenChanged, so the event has
				// already gone out when the screen is told of the change.
				dispatchEvent( MoreMenuScreen.this, ScreenEventType.Open8000, null );
				screen.notifyScreenChanged( );
			}
		} );

		// setting
		settingButton.setOnClickListener( new View.OnClickListener( ) 
		{
			@Override
			public void onClick( View v )
			{
				// Only the event type differs between these handlers; the sender is always this
				// menu and the payload is always null.
				dispatchEvent( MoreMenuScreen.this, ScreenEventType.Open0001, null );
				screen.notifyScreenChanged( );
			}
		} );

		// monitor
		monitorButton.setOnClickListener( new View.OnClickListener( ) 
		{
			@Override
			public void onClick( View v )
			{
				dispatchEvent( MoreMenuScreen.this, ScreenEventType.Open1001, null );
				screen.notifyScreenChanged( );
			}
		} );

		// alert
		alertButton.setOnClickListener( new View.OnClickListener( ) 
		{
			@Override
			public void onClick( View v )
			{
				dispatchEvent( MoreMenuScreen.this, ScreenEventType.Open2088, null );
				screen.notifyScreenChanged( );
			}
		} );

		// messagebox
		messageBoxButton.setOnClickListener( new View.OnClickListener( ) 
		{
			@Override
			public void onClick( View v )
			{
				dispatchEvent( MoreMenuScreen.this, ScreenEventType.Open8001, null );
				screen.notifyScreenChanged( );
			}
		} );

		// help info
		helpInfoButton.setOnClickListener( new View.OnClickListener( ) 
		{
			@Override
			public void onClick( View v )
			{
				dispatchEvent( MoreMenuScreen.this, ScreenEventType.Open8002, null );
				screen.notifyScreenChanged( );
			}
		} );

		// block trade calc
		blockTradeCalcButton.setOnClickListener( new View.OnClickListener( ) 
		{
			@Override
			public void onClick( View v )
			{
				dispatchEvent( MoreMenuScreen.this, ScreenEventType.Open8003, null );
				screen.notifyScreenChanged( );
			}
		} );

		// DW strategy
		dwStrategyButton.setOnClickListener( new View.OnClickListener( ) 
		{
			@Override
			public void onClick( View v )
			{
				// The DW strategy entry sends Open5101, the same event as that bar's search tab.
				dispatchEvent( MoreMenuScreen.this, ScreenEventType.Open5101, null );
				screen.notifyScreenChanged( );
			}
		} );

		// The buttons are wired once, when the view is inflated; nothing later rebinds or disables
		// them.
		return result;
	}	// protected View hideKeyboard() 

	// override ScreenFunction
	@Override
	public void destroy( )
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
	}
}	// public class MoreMenuScreen extends ScreenFunction
