package com.teltanor.etrade.th;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.developer.DeveloperSettingActivity;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.PositionReportCodec;
import com.teltanor.stub.StandInServer;
import com.teltanor.transport.Packet;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** The jobs from the app's start to its session: connection, log-in and its links, preload, pushes, log-out. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    /**
     * One harness per test instance. Tests overwrite its server and port fields as they go, so a
     * test that needs its own port must set it before calling start.
     */
    private final AppHarness app = new AppHarness();

    @After
    public void tearDown() {
        // Runs after failed tests too, so what one test started is not left running for the next.
        app.stop();
    }

    /** The texts of the dialog on top, or "" if none is shown. */
    private static String dialogText() {
        // Only the most recently created dialog counts, and only while it is still showing, so a
        // dismissed dialog gives the empty string. Its view texts are joined with newlines so
        // callers can match any one of them with contains.
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        if (dialog != null && dialog.isShowing()) {
            AppHarness.texts(dialog.getWindow().getDecorView(), texts);
        }
        return String.join("\n", texts);
    }

    /**
     * Fills both fields and clicks log-in without waiting. Callers wait for the outcome
     * themselves.
     */
    private void logIn(String user, String password) {
        ((EditText) app.shown(R.id.et_user)).setText(user);
        ((EditText) app.shown(R.id.et_password)).setText(password);
        app.shown(R.id.btn_login).performClick();
    }

    @Test
    public void lostConnectionShowsReconnectingUntilTheServerIsBack() throws Exception {
        app.login();
        // The port is saved before closing so that the replacement server can listen where the app
        // still expects it.
        int port = app.server.getPort();
        app.server.close();
        // Both conditions must hold at once: the dialog alone, or the notification title alone,
        // does not pass.
        app.waitFor("the reconnecting dialog", () -> dialogText().contains("Reconnecting...")
                && status().equals("Connection lost."));

        // Reopening on the saved port with the same data file lets the app's reconnect succeed.
        // After that the dialog must be gone and the main screen still present.
        app.server = StandInServer.open(port, 0, "stubs/standin-data.txt").start();
        app.waitFor("the reconnection", () -> status().equals("eTrade is running."));
        assertFalse(dialogText().contains("Reconnecting..."));
        assertNotNull(app.shown(R.id.btn_market));
    }

    @Test
    public void closedPortGivesTheRetryDialogAfterTheRetries() throws Exception {
        // Binding to port 0 takes a free port from the system. Closing it at once leaves nothing
        // listening there, so every connect attempt fails.
        try (ServerSocket free = new ServerSocket(0)) {
            app.port = free.getLocalPort();
        }
        app.start();
        // The connecting dialog shows first. The retry dialog appears only once the retries have
        // run out.
        app.waitFor("the connecting dialog", () -> dialogText().contains("Connecting..."));
        Thread.sleep(15000); // the transport's retries, 5 s apart
        app.waitFor("the retry dialog", () -> dialogText().contains("Cannot connect to the server."));

        app.server.close();
        // A server now listens on the port the app kept failing on, so pressing the retry button
        // reaches it and leads to the Login screen.
        app.server = StandInServer.open(app.port, 0, "stubs/standin-data.txt").start();
        AppHarness.dialogButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.waitFor("the Login screen", () -> app.shown(R.id.et_user) != null);
    }

    /** The title of the app's status notification. */
    private String status() {
        // The status notification is looked up by a fixed tag and id. Before it is posted, the
        // title counts as empty.
        Notification status = shadowOf(app.activity.getSystemService(NotificationManager.class)).getNotification("Undefine", 10000);
        return status == null ? "" : status.extras.getString(Notification.EXTRA_TITLE, "");
    }

    @Test
    public void wrongPasswordStaysOnLoginAndFlaggedAccountMustChangeIt() throws Exception {
        app.start();
        app.waitFor("the Login screen", () -> app.shown(R.id.et_user) != null);
        logIn("1000001", "wrong");
        // The server's error code and text appear in the dialog. After OK, the log-in button must
        // still be there.
        app.waitFor("the error", () -> dialogText().contains("Login failed: E002 (Wrong password)"));
        AppHarness.dialogButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNotNull(app.shown(R.id.btn_login));

        // This account is one the server flags for a password change: the terms dialog comes
        // first, then the change form. Only logging in again with the new password reaches the
        // Market screen.
        logIn("1000003", "temp1234");
        app.waitFor("the terms of use", () -> AppHarness.dialogButton(AlertDialog.BUTTON_NEGATIVE) != null);
        AppHarness.dialogButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // Accept
        app.waitFor("the change password dialog", () -> dialogText().contains("Change password"));
        // The change-password fields live in the dialog's own view, not in the activity, so they
        // are looked up from its decor view.
        View form = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) form.findViewById(R.id.et_newpwd)).setText("fresh123");
        ((EditText) form.findViewById(R.id.et_confirmpwd)).setText("fresh123");
        AppHarness.dialogButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.waitFor("the change confirmed", () -> dialogText().contains("Password changed. Please log in again."));
        AppHarness.dialogButton(AlertDialog.BUTTON_POSITIVE).performClick();

        logIn("1000003", "fresh123");
        app.waitFor("the Market screen", () -> app.shown(R.id.btn_market) != null);
    }

    @Test
    public void disclaimerLinkOpensTheCommonWebScreenWithItsPage() throws Exception {
        app.start();
        app.waitFor("the Login screen", () -> app.shown(R.id.tv_version) != null);
        // Tapping the version text is what opens the disclaimer.
        app.shown(R.id.tv_version).performClick();
        app.waitFor("the web screen", () -> app.shown(R.id.web) != null
                && ((TextView) app.shown(R.id.tv_title)).getText().toString().equals("Disclaimer"));
        String url = shadowOf((WebView) app.shown(R.id.web)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://127.0.0.1:" + app.server.getHttpPort() + "/"));
        try (InputStream page = new URL(url).openStream()) {
            assertTrue(page.readAllBytes().length > 0);
        }
    }

    @Test
    public void orderReportReachesTheToast() throws Exception {
        app.login();
        // A buy of 100 PTT at the floor, 24.20 (below the last price, so it stays open), placed with the app's own request
        PositionReportCodec.OrderRequest order = new PositionReportCodec.OrderRequest();
        order.type = 1;
        // The product code is the account of the session's first item, so the login must have
        // filled that list; an empty list would throw here.
        order.productCode = SessionState.getInstance().items.get(0).account;
        order.symbol = "PTT";
        order.priceFlag = 'B';
        order.price = 100; // volume
        order.stopPrice = 2420; // price in hundredths
        order.quantity = 100;
        order.account = "";
        order.accountSuffix = "";
        // The listener does nothing because the test checks the app's reaction, the report toast,
        // rather than the direct response.
        new PositionReportCodec(app.activity, 0).send(
                PositionReportCodec.encode("1234", SessionState.getInstance().sessionKey, order),
                new KmmRequest.ResponseListener() {
                    public void onResult(Packet packet) {}
                    public void onFinish() {}
                });

        // Polls for a toast whose custom view holds tv_symbol, so a plain text toast shown
        // meanwhile is not taken for the report.
        app.waitFor("the order report toast", () -> ShadowToast.getLatestToast() != null
                && ShadowToast.getLatestToast().getView() != null
                && ShadowToast.getLatestToast().getView().findViewById(R.id.tv_symbol) != null);
        View report = ShadowToast.getLatestToast().getView();
        // The assertions trace the request: the symbol as sent, stopPrice 2420 shown as 24.20, and
        // the 100 in price shown as the volume.
        assertEquals("PTT", ((TextView) report.findViewById(R.id.tv_symbol)).getText().toString());
        assertEquals("24.20", ((TextView) report.findViewById(R.id.tv_price)).getText().toString());
        assertEquals("100", ((TextView) report.findViewById(R.id.tv_vol)).getText().toString());
    }

    /** The intent of the notification MyFirebaseMessagingService raises for a push. */
    private Intent push(String screenId, String id) {
        // The bundle carries the push keys the service reads. Content is fixed, while ScreenID and
        // ID come from each call.
        Bundle data = new Bundle();
        data.putString("Content", "Open");
        data.putString("ScreenID", screenId);
        data.putString("ID", id);
        // A fresh service is built for each push and the last posted notification is taken, so its
        // contentIntent belongs to this message. If no notification was posted, get throws.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));
        ShadowNotificationManager notifications = shadowOf(service.getSystemService(NotificationManager.class));
        List<Notification> all = notifications.getAllNotifications();
        // The pending intent's saved intent is what tapping the notification would deliver to the
        // activity.
        return shadowOf(all.get(all.size() - 1).contentIntent).getSavedIntent();
    }

    @Test
    public void pushForTheAccountOpensItsScreen() throws Exception {
        app.login();
        // A push for another ID is delivered first. The main looper is run to idle so that any
        // work it posted has happened before the test asserts that the Portfolio screen stayed
        // away.
        app.activity.onNewIntent(push("3000", "I1000002"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(app.shown(R.id.btn_portfolio));

        // Only the push whose ID belongs to the logged-in account leads to the Portfolio screen.
        app.activity.onNewIntent(push("3000", "I1000001"));
        app.waitFor("the Portfolio screen", () -> app.shown(R.id.btn_portfolio) != null);
    }

    /**
     * Sends a down and an up at the same time and point through dispatchTouchEvent, so the view's
     * touch handling runs, which performClick would bypass.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void manyTapsOnPasswordHoldingAcmeOpenDeveloperSettings() throws Exception {
        app.start();
        app.waitFor("the Login screen", () -> app.shown(R.id.et_password) != null);
        EditText password = (EditText) app.shown(R.id.et_password);
        password.setText("acme");
        // Ten taps with the text set must not start anything. getNextStartedActivity also removes
        // what it returns, so null here proves nothing was started yet.
        for (int i = 0; i < 10; i++) {
            tap(password);
        }
        assertNull(shadowOf(app.activity).getNextStartedActivity());

        // The eleventh tap starts the developer settings screen and finishes the current activity.
        tap(password);
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(DeveloperSettingActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void logOutButtonReturnsToLogin() throws Exception {
        app.login();
        app.shown(R.id.btn_logout).performClick();
        app.waitFor("the Login screen", () -> app.shown(R.id.et_user) != null);
        // After log-out, both the Market and log-out buttons must be gone, not just the Login
        // fields shown.
        assertNull(app.shown(R.id.btn_market));
        assertNull(app.shown(R.id.btn_logout));
    }
}
