/*
 * Shows any web page under a title bar with a return button. An OpenCommonWeb event stores its
 * Pair payload. Later, destroy puts the Pair's key into the title view and loads its value as the
 * URL, so that event must arrive before destroy runs. hideKeyboard configures the WebView once:
 * links stay in the same WebView, downloads go to the system DownloadManager, and SSL errors ask
 * the user through a dialog whether to go back or continue.
 */
package com.teltanor.etrade.th.screen.function;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent.ScreenEventType;
import com.teltanor.etrade.th.common.Dialogs;
import com.teltanor.etrade.th.model.Pair;
import com.teltanor.etrade.th.screen.FunctionScreen;

public final class CommonWebScreen
extends ScreenFunction
{
	// _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ 
	// private members
	private WebView webView;
	private Button returnButton;
	private TextView titleView;
	/**
	 * Title (key) and URL (value) of the page to show; null until an OpenCommonWeb event arrives.
	 */
	private Pair pageInfo;

	// _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ 
	// constructor
	public CommonWebScreen( FunctionScreen bindScreen, ViewGroup containerViewGroup )
	{
		super( bindScreen, containerViewGroup );
		rootView3 = hideKeyboard( );
	}

	// _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ 
	// events
	@Override
	protected boolean consumeEvent( ScreenFunction from, ScreenEventType type, Object info )
	{
		if( type == ScreenEventType.OpenCommonWeb )
		{
			// The payload must be a Pair, because any other type fails this cast with
			// ClassCastException. A null payload is stored without error and only fails later in
			// destroy.
			pageInfo = (Pair) info;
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
	protected View hideKeyboard( )
	{
		View result = LayoutInflater.from( screen.activity ).inflate( 
				R.layout.function_common_web, container, false );

		returnButton = (Button) result.findViewById( R.id.iv_return );
		titleView = (TextView) result.findViewById( R.id.tv_title );
		webView = (WebView) result.findViewById( R.id.web );

		returnButton.setOnClickListener( new View.OnClickListener( ) 
		{
			@Override
			public void onClick( View v )
			{
				// Only notifies the bound screen; it does not step the WebView back through its
				// history.
				screen.notifyScreenChanged( );
			}
		} );

		// add listener to handle downloads
		webView.setDownloadListener( new DownloadListener( )
		{
			@Override
			public void onDownloadStart( 
					String url, String userAgent, String contentDisposition, 
					String mimetype, long contentLength )
			{
				// Each download callback becomes one DownloadManager request built straight from
				// the parsed URL.
				DownloadManager.Request request = new DownloadManager.Request( Uri.parse( url ) );
				
				// notify download status in notification bar
				request.setNotificationVisibility( DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED );
				
				// set default name
				String fileName = URLUtil.guessFileName( url, contentDisposition, mimetype );
				
				// The guessed name goes into the public Downloads directory. For example, a URL
				// ending in report.pdf with no Content-Disposition yields report.pdf.
				request.setDestinationInExternalPublicDir( Environment.DIRECTORY_DOWNLOADS, fileName );

				DownloadManager dm = (DownloadManager) screen.activity.getSystemService( Context.DOWNLOAD_SERVICE );
				// The download id returned by enqueue is dropped, so nothing here tracks or
				// cancels the job.
				dm.enqueue( request );
			}
		} );

		webView.setWebChromeClient( new WebChromeClient( ) );

		// setup webView's settings
		WebSettings webSettings = webView.getSettings( );
		// Passwords and form entries are never saved by the WebView. JavaScript and DOM storage
		// are turned on so script-driven pages work.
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
				// Every clicked link is loaded in this same WebView and reported as handled, so
				// navigation stays on this screen.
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

				// The page load waits until the handler gets cancel or proceed. Back and a
				// back-key dismissal both cancel, and Continue proceeds. Touching outside is
				// disabled so the dialog cannot close without one of these answers.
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

		return result;
	}	// protected View hideKeyboard() 

	// override ScreenFunction
	@Override
	protected void destroy( )
	{
		// Needs pageInfo from an earlier OpenCommonWeb event; if none arrived, pageInfo is null
		// and this line throws NullPointerException.
		titleView.setText( pageInfo.key );
		webView.loadUrl( pageInfo.value );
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
}	// public final class CommonWebScreen extends ScreenFunction
