/*
 * Points AppConfig.webBaseUrl at a local address, puts an account number and a session key in
 * SessionState, and builds WebScreen and WebPageScreen on a ChartMenuScreen. Each test compares
 * the last URL the page's WebView was asked to load with the expected portal address. The
 * Robolectric shadow only records that URL, so nothing needs to listen at the address.
 */
package com.teltanor.etrade.th.screen.function;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenCallback;
import com.teltanor.etrade.th.ScreenRegistry2;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.screen.ChartMenuScreen;
import com.teltanor.etrade.th.screen.FunctionScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;

/** E-Service (key 3) and help (key 8) open the portal page for their key with the signed-in account and session. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    private FunctionScreen screen;
    private String base;

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScreenCallback callback = (ScreenCallback) Proxy.newProxyInstance(ScreenCallback.class.getClassLoader(),
                new Class<?>[] {ScreenCallback.class}, (proxy, method, args) -> null);
        screen = new ChartMenuScreen(activity, callback, ScreenRegistry2.Screen.S8000, 8000, new FrameLayout(activity));
        // A server socket on port 0 gets a free port, and try-with-resources closes it before the
        // URL is used.
        try (ServerSocket free = new ServerSocket(0)) {
            base = "http://127.0.0.1:" + free.getLocalPort();
        }
        AppConfig.webBaseUrl = base;
        SessionState.getInstance().accountNo = "A100000";
        SessionState.getInstance().sessionKey = "K42";
    }

    private String loaded(ScreenFunction page) {
        // Robolectric's shadow returns the URL last passed to loadUrl on the page's web view.
        return shadowOf((WebView) page.notifyScreenChanged().findViewById(R.id.web)).getLastLoadedUrl();
    }

    @Test
    public void eServiceAddressCarriesKey3AndSession() {
        // Key 3 and channel 04 are fixed. Login and Session come from the SessionState values set
        // in setUp, and Version is the installed 1.0.0.
        assertEquals(base + "/AnywhereDoor.aspx?Key=3&Channel=04&Login=A100000&Session=K42&Version=1.0.0",
                loaded(new WebScreen(screen, new FrameLayout(screen.activity))));
    }

    @Test
    public void helpAddressCarriesKey8AndSession() {
        // Same address as the e-service page but with Key=8.
        assertEquals(base + "/AnywhereDoor.aspx?Key=8&Channel=04&Login=A100000&Session=K42&Version=1.0.0",
                loaded(new WebPageScreen(screen, new FrameLayout(screen.activity))));
    }
}
