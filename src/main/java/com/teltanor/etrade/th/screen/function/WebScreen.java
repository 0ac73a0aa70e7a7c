/*
 * Shows an embedded WebView that, when its view is built, opens a page whose address comes from
 * formatting AppConfig.urlKey3Login with the base URL, account number, session key and app
 * version. Links stay inside the same WebView, and a certificate error pauses loading until the
 * user picks back or continue in a dialog. Only Open8000 is consumed, and the pause and reset
 * hooks do nothing, so the page stays as loaded.
 */
package com.teltanor.etrade.th.screen.function;

import android.content.DialogInterface;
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
import com.teltanor.etrade.th.common.DeviceInfo;
import com.teltanor.etrade.th.common.Dialogs;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.screen.FunctionScreen;

import java.io.PrintStream;

// 網頁畫面。
public final class WebScreen extends ScreenFunction {

    /**
     * Bound in hideKeyboard and fully configured there before its first load.
     */
    private WebView webView;

    public WebScreen(FunctionScreen caller, ViewGroup container) {
        super(caller, container);
        // Building the view here also sets up the WebView and requests its first page.
        rootView3 = hideKeyboard();
    }

    @Override
    protected View hideKeyboard() {
        View view = LayoutInflater.from(screen2.activity).inflate(R.layout.function_8000_main, container2, false);
        webView = (WebView) view.findViewById(R.id.web);
        // 內嵌瀏覽器
        webView.setWebChromeClient(new WebChromeClient());
        // All settings are applied before loadUrl, so the very first page is loaded with them.
        WebSettings webSettings = webView.getSettings();
        // 忽略儲存密碼
        webSettings.setSavePassword(false);
        // 忽略表單
        webSettings.setSaveFormData(false);
        // 啟動 javascript
        webSettings.setJavaScriptEnabled(true);
        // 啟動縮放，搭配內嵌縮放控制項
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        // 啟動快取
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 啟動 HTML5 的 localStorage
        webSettings.setDomStorageEnabled(true);
        // 設定 WebViewClient
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Only the default behaviour runs; nothing extra is done when a page finishes or
                // fails to load.
                super.onPageFinished(view, url);
                // 頁面載入完畢
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // 網頁指引頁加載失敗
            }

            // SSL 憑證錯誤時，由使用者選擇返回或繼續
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // 返回：取消載入
                DialogInterface.OnClickListener backClick = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Back cancels the pending load.
                        handler.cancel();
                    }
                };
                final String title = screen2.activity.getString(R.string.ssl_error_title);
                final String content = screen2.activity.getString(R.string.ssl_error_msg);
                final String back = screen2.activity.getString(R.string.ssl_error_back);
                final String next = screen2.activity.getString(R.string.ssl_error_continue);
                DialogInterface.OnClickListener nextClick = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Continue lets the load go on despite the certificate error.
                        handler.proceed();
                    }
                };
                // Cancelling the dialog also calls cancel, so each way out of the dialog answers
                // the handler with either cancel or proceed.
                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        handler.cancel();
                    }
                };
                // Touches outside the dialog are ignored, so it closes only through its buttons or
                // a cancel.
                Dialogs.showTitledDialog(
                        screen2.activity, title, content, back, backClick, next, nextClick, cancelHandler)
                        .dialog.setCanceledOnTouchOutside(false);
            }

            // 轉向另一個網址
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads every requested address in this same WebView and returns true, so links
                // open here instead of in another app.
                view.loadUrl(url);
                return true;
            }
        });

        // Fills the placeholders of AppConfig.urlKey3Login with the base URL, account number,
        // session key and version name, in that order.
        String ncbUrl = String.format(
                AppConfig.urlKey3Login,
                AppConfig.webBaseUrl,
                SessionState.getInstance().accountNo,
                SessionState.getInstance().sessionKey,
                DeviceInfo.getVersionName(screen2.activity));
        if (AppConfig.isEnabled) {
            PrintStream out = System.out;
        }
        // The page is requested as soon as the view is built.
        webView.loadUrl(ncbUrl);
        return view;
    }

    @Override
    protected boolean consumeEvent(ScreenFunction caller, ScreenEventType type, Object options) {
        // Open8000 is consumed; once the screen is loaded, dirty is cleared through the handler
        // after the event finishes, and the page is not reloaded.
        if (type == ScreenEventType.Open8000) {
            if (loaded) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        dirty = false;
                    }
                });
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void destroy() {

    }

    /**
     * No query reset happens here or in getLayoutWidth, unlike the list screens, so the WebView
     * keeps its current page.
     */
    @Override
    public void getFlags() {

    }

    @Override
    protected void getLayoutWidth() {

    }
}
