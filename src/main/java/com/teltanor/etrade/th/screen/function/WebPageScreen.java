/*
 * Shows a web page in a WebView that starts by loading a login URL. The URL is built from the
 * configured base URL, the session's account number and session key, and the app's version name.
 * hideKeyboard, which the constructor runs, sets up the WebView and loads that URL once.
 * hideKeyboard and the lifecycle hooks are final, so a subclass can only change which event it
 * consumes; this class consumes Open8002.
 */
package com.teltanor.etrade.th.screen.function;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.net.http.SslError;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent.ScreenEventType;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.Dialogs;
import com.teltanor.etrade.th.common.DeviceInfo;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.screen.FunctionScreen;

import java.io.PrintStream;

public class WebPageScreen 
extends ScreenFunction
{
	// _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ 
	// private members
	private WebView webView;

	// _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ 
	// constructor
	public WebPageScreen( FunctionScreen bindScreen, ViewGroup containerViewGroup )
	{
		super( bindScreen, containerViewGroup );
		rootView3 = hideKeyboard( );
	}

	// _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ 
	// events
	@Override
	protected boolean consumeEvent( ScreenFunction from, ScreenEventType type, Object info )
	{
		if( type == ScreenEventType.Open8002 )
		{
			// Open8002 counts as consumed even before loading; dirty is cleared through the
			// handler only when loaded is set.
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

	// _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ 
	// override ScreenFunction
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected final View hideKeyboard( )
	{
		View result = LayoutInflater.from( screen.activity ).inflate( 
				R.layout.function_8002_main, container, false );

		webView = (WebView) result.findViewById( R.id.web );
		webView.setWebChromeClient( new WebChromeClient( ) );

		// setup webView's settings
		WebSettings webSettings = webView.getSettings( );
		// Same settings as the common web screen: no saved passwords or form data, JavaScript and
		// DOM storage on, zoom with built-in controls, and the default cache mode.
		webSettings.setSavePassword( false );
		webSettings.setSaveFormData( false );
		webSettings.setJavaScriptEnabled( true );
		webSettings.setSupportZoom( true );
		webSettings.setBuiltInZoomControls( true );
		webSettings.setCacheMode( WebSettings.LOAD_DEFAULT );
		webSettings.setDomStorageEnabled( true );

		// initialize web view client
		webView.setWebViewClient( new WebViewClient( )
		{
			@Override
			public boolean shouldOverrideUrlLoading( WebView view, String url )
			{
				// Links load in this same WebView and are reported as handled, so they never leave
				// the screen.
				view.loadUrl( url );
				return true;
			}

			@Override
			public void onPageFinished( WebView view, String url )
			{
				super.onPageFinished( view, url );
			}

			@Override
			public void onReceivedError( WebView view, int errorCode, String description, String failingUrl )
			{
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onReceivedSslError( final WebView view, final SslErrorHandler sslHandler, final SslError error )
			{
				OnClickListener onBack = new OnClickListener( )
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						sslHandler.cancel( );
					}
				};

				OnClickListener onContinue = new OnClickListener( )
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						sslHandler.proceed( );
					}
				};

				OnCancelListener onCancel = new OnCancelListener( )
				{
					@Override
					public void onCancel( DialogInterface arg0 )
					{
						sslHandler.cancel( );
					}
				};

				// The load waits until the handler is answered. Back and a back-key dismissal
				// cancel, and Continue proceeds. Outside touches are ignored so the dialog cannot
				// close unanswered.
				Dialogs.showTitledDialog( 
						screen.activity, 
						screen.activity.getString( R.string.ssl_error_title ), 
						screen.activity.getString( R.string.ssl_error_msg ), 
						screen.activity.getString( R.string.ssl_error_back ), 
						onBack, 
						screen.activity.getString( R.string.ssl_error_continue ), 
						onContinue, 
						onCancel ).dialog.setCanceledOnTouchOutside( false );
			}	// public void onReceivedSslError
		} );	// webView.setWebViewClient

		// The placeholders take, in order, base URL, account number, session key and version name.
		// All are read at inflation time, so later SessionState changes do not reach a page that
		// is already built.
		String login = String.format( AppConfig.urlKey8Login, 
									AppConfig.webBaseUrl,
									SessionState.getInstance( ).accountNo,
									SessionState.getInstance( ).sessionKey, 
									DeviceInfo.getVersionName( screen.activity ) );

		if( AppConfig.isEnabled ){ PrintStream out = System.out; }

		// The login URL is the first and only page this class loads itself.
		webView.loadUrl( login );

		return result;
	}	// protected View hideKeyboard() 

	// override ScreenFunction
	@Override
	protected final void destroy( )
	{
	}	// protected void destroy

	// override ScreenFunction
	@Override
	protected final void getLayoutWidth()
	{
	}

	// override ScreenFunction
	@Override
	public final void getFlags()
	{
	}
}	// public class WebPageScreen extends ScreenFunction
