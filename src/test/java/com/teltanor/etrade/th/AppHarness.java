/*
 * Starts the app under Robolectric against a local StandInServer and gives tests small helpers for
 * reading and driving its screens. start() must run first, because it fills the server and
 * activity fields that every instance helper reads. login() builds on it by typing credentials and
 * accepting the terms dialog. waitFor drives the main looper until a polled condition holds, and
 * shown, dialogButton and texts report only views that are actually visible, so a half-built
 * screen reads as absent. stop() shuts down whatever start() managed to create.
 */
package com.teltanor.etrade.th;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.teltanor.etrade.th.developer.SettingKeys;
import com.teltanor.stub.StandInServer;

import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as its host does: the stand-in server on free loopback ports, the app's own
 * developer INI pointing at it, the permissions granted, then MainActivity built by Robolectric.
 */
final class AppHarness {
    /**
     * Created by start() and closed by stop(); tests use it to read the HTTP port and to push
     * trades.
     */
    StandInServer server;
    MainActivity activity;
    /** The socket port the app's setting names, if not the stand-in's (0). */
    int port;

    /**
     * The order matters: the server must be listening before the INI is written, because the INI
     * carries its ports, and the INI, Android id and permissions must all exist before the
     * activity is built so the app finds them when it starts.
     */
    MainActivity start() throws Exception {
        server = StandInServer.open(0, 0, "stubs/standin-data.txt").start();
        File ini = new File(Environment.getExternalStorageDirectory(), SettingKeys.settingsFileName);
        // Creates the storage directory first, because FileWriter fails if the parent directory is
        // missing.
        ini.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(ini)) {
            // When port is 0, the live socket port from server.getPort() goes into the Server
            // entry; when a test sets port to, say, 5000, the app is pointed at 5000 instead. The
            // web link always uses the server's HTTP port.
            out.write("[ROOT]\nEnable=true\n[SERVER]\nEnable=true\nServer=127.0.0.1," + (port != 0 ? port : server.getPort())
                    + ",StandIn\nServerIndex=0\nEnableWebLink=true\nWebLink=http://127.0.0.1:"
                    + server.getHttpPort() + "/AnywhereDoor\n");
        }
        Application app = RuntimeEnvironment.getApplication();
        // Every phone has an Android id; Robolectric's device has none until the host sets one
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c9a17e2b04d86");
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CALL_PHONE");
        // setup() carries the activity through create, start and resume, so its first screen is
        // laid out when this returns.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    /** Starts the app and logs in with the data file's first account, up to the first screen (Market). */
    MainActivity login() throws Exception {
        start();
        waitFor("the Login screen", () -> shown(R.id.et_user) != null);
        ((EditText) shown(R.id.et_user)).setText("1000001");
        ((EditText) shown(R.id.et_password)).setText("pass1234");
        shown(R.id.btn_login).performClick();
        // Polls until the terms dialog's button is both created and visible, because dialogButton
        // returns null until then.
        waitFor("the terms of use", () -> dialogButton(AlertDialog.BUTTON_NEGATIVE) != null);
        dialogButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // Accept
        waitFor("the Market screen", () -> shown(R.id.btn_market) != null);
        return activity;
    }

    /** The button of the alert dialog on top, if one is shown. */
    static View dialogButton(int which) {
        // Only the most recently created alert dialog is considered; an older dialog still on
        // screen under it is never seen.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View button = dialog != null && dialog.isShowing() ? dialog.getButton(which) : null;
        // Returns null for a missing, dismissed or hidden button, so callers can poll it safely
        // inside waitFor.
        return button != null && button.isShown() ? button : null;
    }

    /**
     * Opens the stock pick dialog of the field, types the symbol, lets its typed-text filter run as it does while a
     * user types, then taps OK.
     */
    static void pick(View field, String symbol) {
        // Assumes the click opens the pick dialog synchronously, so the latest alert dialog is
        // that one.
        field.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.et_stkname)).setText(symbol);
        // Runs the work the typed text posted to the main looper, so the filtered result exists
        // before OK reads it.
        shadowOf(Looper.getMainLooper()).idle();
        dialog.findViewById(R.id.btn_ok).performClick();
    }

    /** Runs the main looper until the condition holds, or fails after the timeout. */
    void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is 20 seconds of wall-clock time, because the server answers on its own
        // threads rather than on the looper.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Each round first delivers the main-looper messages the server's replies posted, then
            // sleeps 20 ms so those threads can make progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The view with this id, if it is shown in the activity's window. */
    View shown(int id) {
        View view = activity.getWindow().getDecorView().findViewById(id);
        // isShown() is false if this view or any ancestor is hidden or detached, so a view on an
        // inactive tab counts as absent.
        return view != null && view.isShown() ? view : null;
    }

    /** The texts of the shown text views under the view, in layout order. */
    static void texts(View view, List<String> out) {
        // A hidden view ends the walk for its whole subtree, so texts on hidden pages are never
        // collected.
        if (!view.isShown()) {
            return;
        }
        // Buttons and EditTexts are TextViews too, so labels and typed input are collected; empty
        // texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * Each step is guarded, so this works after a start() that failed partway through or never
     * ran.
     */
    void stop() {
        if (activity != null) {
            activity.finish();
        }
        if (server != null) {
            server.close();
        }
    }
}
