/*
 * Builds a WebView set up for in-app browsing. Downloads started by a page go to the system
 * DownloadManager, every link loads inside the same WebView, and certificate errors are put to the
 * user through Dialogs.showTitledDialog. All setup happens in the constructor, so callers only
 * take webView and add it to their layout. downloadDirectory is read each time a download starts,
 * so changing it later affects the downloads that follow.
 */
package com.teltanor.etrade.th.common;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Environment;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.teltanor.etrade.th.R;

import java.io.File;

/**
 * WebView with file-download support and basic SSL error handling.
 */
public final class BrowserView {
    /**
     * Used both as the directory type given to Environment.getExternalStoragePublicDirectory and
     * as the dirType for DownloadManager, so the folder prepared here and the folder the file
     * lands in stay the same.
     */
    public String downloadDirectory = Environment.DIRECTORY_DOWNLOADS;
    /**
     * Supplies the DownloadManager service and the context for the certificate-error dialog.
     */
    Context mContext;
    public WebView webView;

    public BrowserView(Context ctx) {
        mContext = ctx;
        webView = new WebView(ctx);

        // File download listener.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // The name comes from the URL, the Content-Disposition header and the MIME type,
                // and is used both for the deletion check and as the download destination.
                String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
                File dir = new File(Environment.getExternalStoragePublicDirectory(downloadDirectory), "");
                // Creates the folder when it is missing; the result of mkdirs is not checked.
                if (!dir.exists() || !dir.isDirectory()) dir.mkdirs();

                File f = new File(Environment.getExternalStoragePublicDirectory(downloadDirectory), fileName);
                // A file left over from an earlier download with the same name is removed before
                // the request is queued, so the new file is written to a free path.
                if (f.exists()) f.delete();

                DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
                // The system notification stays visible during the download and after it
                // completes.
                req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                req.setDestinationInExternalPublicDir(downloadDirectory, fileName);
                ((DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(req);
            }
        });

        webView.setWebChromeClient(new WebChromeClient());

        // WebSettings — explicitly disable password storage
        WebSettings settings = webView.getSettings();
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        // JavaScript and DOM storage are on, and zoom is offered through the built-in controls;
        // LOAD_DEFAULT lets the normal HTTP cache rules choose between cache and network.
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDomStorageEnabled(true);

        // WebViewClient with SSL error handling
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
                // Each way out of the dialog settles the SslErrorHandler: Back and a cancel both
                // call cancel(), and Continue calls proceed().
                DialogInterface.OnClickListener backListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                };
                DialogInterface.OnClickListener continueListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.proceed();
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        handler.cancel();
                    }
                };
                // Touches outside the dialog no longer cancel it, overriding the true that
                // buildDialog sets, so a stray tap cannot close it; the back key still cancels and
                // reaches cancelListener.
                Dialogs.showTitledDialog(mContext, mContext.getString(R.string.ssl_error_title), mContext.getString(R.string.ssl_error_msg), mContext.getString(R.string.ssl_error_back), backListener, mContext.getString(R.string.ssl_error_continue), continueListener, cancelListener).dialog.setCanceledOnTouchOutside(false);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every requested URL is loaded into this same WebView, and returning true tells
                // WebView that the load has been handled here.
                view.loadUrl(url);
                return true;
            }
        });
    }
}
