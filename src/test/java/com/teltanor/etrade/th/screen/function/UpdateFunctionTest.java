/*
 * Serves the latest version string from a JDK HttpServer on a free local port and points
 * AppConfig.webBaseUrl at it. Each test shows an Update EmptyFrameScreen and polls until the
 * proxied callback reports setScreenVisible or a dialog other than the progress dialog appears.
 * The callback stores setScreenVisible's second argument in passed. Any dialog found is checked
 * for the update button and for whether its negative button is visible.
 */
package com.teltanor.etrade.th.screen.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;
import com.teltanor.etrade.th.MainActivity;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenCallback;
import com.teltanor.etrade.th.ScreenRegistry2;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.screen.EmptyFrameScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The installed version (1.0.0, from the manifest) against the one the version page serves: a newer
 * major or minor forces the update, a newer bug-fix offers it, an equal one passes the check.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateFunctionTest {
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads it while the test thread writes it.
     */
    private volatile String latest;
    /**
     * Null until the callback reports the check's outcome, which is how the polling loop tells
     * "not yet" from false.
     */
    private Boolean passed;
    private Activity activity;

    @Before
    public void startVersionPage() throws Exception {
        // Port 0 lets the system choose a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = latest.getBytes(StandardCharsets.US_ASCII);
            // The length sent is the exact byte count of the body, so the client reads the whole
            // version string and no more.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The chosen port is read back after start, since it was only picked by the system.
        AppConfig.webBaseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopVersionPage() {
        // A delay of 0 stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    /** Runs the check and returns the update dialog it shows, or null when it shows none. */
    private AlertDialog check(String version) throws InterruptedException {
        latest = version;
        // SessionState's activity is a MainActivity that is built but never set up, separate from
        // the plain Activity that hosts the screen.
        SessionState.getInstance().activity = Robolectric.buildActivity(MainActivity.class).get();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScreenCallback host = (ScreenCallback) Proxy.newProxyInstance(ScreenCallback.class.getClassLoader(),
                new Class<?>[] {ScreenCallback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setScreenVisible")) passed = (Boolean) args[1];
                    return null;
                });
        EmptyFrameScreen screen = new EmptyFrameScreen(activity, host, ScreenRegistry2.Screen.Update, 0, new FrameLayout(activity));
        screen.createRootView();
        screen.onShow();
        // Up to 200 rounds of 50 ms, about ten seconds. Each round idles the main looper so
        // results posted from the network work reach the UI, and the loop ends once passed is set
        // or a dialog shows.
        for (int i = 0; i < 200 && passed == null && shownDialog() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Null either when no dialog appeared before the time ran out or when the check passed
        // without one.
        return shownDialog();
    }

    /** The dialog on top unless it is the progress dialog. */
    private static AlertDialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no dialog, getLatestDialog gives null, which fails instanceof and casts to a null
        // AlertDialog.
        return dialog instanceof ProgressDialog ? null : (AlertDialog) dialog;
    }

    private void assertUpdateDialog(AlertDialog dialog, boolean offersLater) {
        assertEquals(activity.getString(R.string.update), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // When offersLater is true the negative (later) button must be visible; when false it must
        // be hidden.
        assertEquals(offersLater, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
    }

    @Test
    public void newerMajorForcesTheUpdate() throws Exception {
        // Against the installed 1.0.0, version 2.0.0 must show the update with no way to postpone
        // it.
        assertUpdateDialog(check("2.0.0"), false);
    }

    @Test
    public void newerMinorForcesTheUpdate() throws Exception {
        assertUpdateDialog(check("1.1.0"), false);
    }

    @Test
    public void newerBugFixOffersTheUpdate() throws Exception {
        assertUpdateDialog(check("1.0.1"), true);
    }

    @Test
    public void equalVersionPassesWithoutDialog() throws Exception {
        assertNull(check("1.0.0"));
        // An equal version shows no dialog and the callback receives TRUE.
        assertEquals(Boolean.TRUE, passed);
    }
}
