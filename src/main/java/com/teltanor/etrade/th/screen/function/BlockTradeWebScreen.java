/*
 * Reuses WebPageScreen's WebView and login page unchanged, and differs only in which event it
 * answers.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.ViewGroup;

import com.teltanor.etrade.th.ScreenEvent.ScreenEventType;
import com.teltanor.etrade.th.screen.FunctionScreen;

public final class BlockTradeWebScreen 
extends WebPageScreen
{
	// _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ 
	// constructor
	public BlockTradeWebScreen( FunctionScreen bindScreen, ViewGroup containerViewGroup )
	{
		super( bindScreen, containerViewGroup );
		rootView3 = hideKeyboard( );
	}

	// _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ 
	// events
	@Override
	protected boolean consumeEvent( ScreenFunction from, ScreenEventType type, Object info )
	{
		// Open8003 is consumed whether or not loaded is set. Only when loaded is true is a task
		// posted to the handler that clears dirty. Any other type is reported as not consumed.
		if( type == ScreenEventType.Open8003 )
		{
			if( loaded )
			{
				handler.post( new Runnable( )
				{
					@Override
					public void run( )
					{
						dirty = false;
					}
				} );
			}

			return true;
		}
		else
		{
			return false;
		}
	}	// protected boolean consumeEvent 
}	// public final class BlockTradeWebScreen  extends WebPageScreen
