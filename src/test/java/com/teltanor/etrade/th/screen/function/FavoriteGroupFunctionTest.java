/*
 * Drives FavoriteGroupFunction against the session's favourite-group list while ConnectionManager
 * is marked connected. Each add, rename or remove sends a request, and reply() dispatches the
 * server answer for it. Changes reach the list only after an accepted "0000" answer, and waitFor()
 * runs the main looper until they do. Duplicate names and the group limit are refused locally with
 * a dialog and no request.
 */
package com.teltanor.etrade.th.screen.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenCallback;
import com.teltanor.etrade.th.ScreenRegistry2;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.records.OptionRequest;
import com.teltanor.etrade.th.screen.ThreeFunctionScreenOne;
import com.teltanor.transport.ConnectionManager;
import com.teltanor.transport.Packet;
import com.teltanor.transport.Subscription;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Favourite groups (0004): add, rename and remove take effect when the server accepts; the group limit. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteGroupFunctionTest {
    private Activity activity;
    private ThreeFunctionScreenOne screen;
    /**
     * The same list object the session holds; the function changes it in place, so assertions read
     * it here.
     */
    private List<OptionRequest.Option> options;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScreenCallback callback = (ScreenCallback) Proxy.newProxyInstance(ScreenCallback.class.getClassLoader(),
                new Class<?>[] {ScreenCallback.class}, (proxy, method, args) -> null);
        screen = new ThreeFunctionScreenOne(activity, callback, ScreenRegistry2.Screen.S0004, 4, new FrameLayout(activity));
        SessionState.getInstance().accountNo = "A100000";
        SessionState.getInstance().accountFilter = new OptionRequest.OptionList();
        options = SessionState.getInstance().accountFilter.options;
        // Codes 1, 2 and 4 are taken, leaving 3 as the lowest free code; sequences run 1 to 3.
        options.add(group(1, "Default", 1));
        options.add(group(2, "Banks", 2));
        options.add(group(4, "Tech", 3));
        // Requests are queued as on a live connection; replies are handed in by reply().
        ConnectionManager.getInstance().connected = true;
    }

    @After
    public void tearDown() {
        ConnectionManager.getInstance().connected = false;
    }

    private static OptionRequest.Option group(int code, String label, int sequence) {
        OptionRequest.Option option = new OptionRequest.Option();
        option.code = (byte) code;
        option.label = label;
        option.sequence = sequence;
        return option;
    }

    /** The server's answer to the request just sent: the newest listener id is that request's. */
    private static void reply(String code) {
        // A new subscription takes the next handle id, so one below it is the listener of the
        // request just sent. This holds only while ids rise by one and nothing else subscribed in
        // between. The probe is then unsubscribed so it does not stay registered.
        Subscription probe = new Subscription();
        int channel = probe.handleId - 1;
        probe.unsubscribe();
        // The result code is the packet body: "0000" is accepted and "9999" refused in these
        // tests.
        ConnectionManager.getInstance().dispatch(new Packet(channel, 2, null, null, 0x25301003, 0, code.getBytes(), "0000"));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 rounds of 10 ms, running work posted to the main looper each round; the
        // final assert fails the test if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private View open() {
        View view = new FavoriteGroupFunction(screen, new FrameLayout(activity)).notifyScreenChanged();
        // Lets work posted while the view was built finish before the test touches it.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    private static void add(View view, String name) {
        ((EditText) view.findViewById(R.id.et_group_name)).setText(name);
        view.findViewById(R.id.btn_new).performClick();
    }

    private static void confirmRemove(View row) {
        row.findViewById(R.id.btn_remove).performClick();
        // Removal goes through the confirmation dialog's positive button; the looper then runs
        // what the click posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the latest dialog shows this text. */
    private static boolean dialogShows(String text) {
        return shows(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals the string exactly.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void addedGroupTakesLowestFreeCodeAndComesLast() throws Exception {
        View view = open();
        add(view, "Energy");
        reply("0000");
        waitFor(() -> options.size() == 4);

        OptionRequest.Option added = options.get(3);
        assertEquals("Energy", added.label);
        // Takes the lowest free code, 3, but sequence 4, one past the highest, so it is listed
        // last.
        assertEquals(3, added.code);
        assertEquals(4, added.sequence);
        assertEquals(4, ((ListView) view.findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void renameAndRemoveApplyOnlyWhenAccepted() throws Exception {
        FavoriteGroupFunction function = new FavoriteGroupFunction(screen, new FrameLayout(activity));
        ListView list = function.notifyScreenChanged().findViewById(R.id.list);
        View row = list.getAdapter().getView(1, null, list);
        EditText name = row.findViewById(R.id.et_group_name);

        name.setText("  ");
        // A name of only spaces is refused before anything is sent.
        assertFalse(function.getOrientation());
        name.setText("Bank stocks");
        assertTrue(function.getOrientation());
        // getFlags() sends the rename, yet the label stays "Banks" until a reply arrives.
        function.getFlags();
        assertEquals("Banks", options.get(1).label);
        reply("0000");
        waitFor(() -> options.get(1).label.equals("Bank stocks"));

        confirmRemove(row);
        // A refused removal only shows a toast and leaves all three groups.
        reply("9999");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(3, options.size());
        confirmRemove(row);
        reply("0000");
        waitFor(() -> options.size() == 2);
        assertEquals("Tech", options.get(1).label);
    }

    @Test
    public void thirtyGroupsBesideTheDefaultAndUniqueNames() throws Exception {
        // Adds codes 5 upward until 30 groups exist, counting Default.
        for (int code = 5; options.size() < 30; code++) {
            options.add(group(code, "G" + code, code));
        }
        View view = open();
        add(view, "Banks");
        assertTrue(dialogShows(activity.getString(R.string.myfavorite_setting_group_name_duplicate)));
        // Clears the recorded dialog, so the assertNull below sees only a dialog opened by the
        // second add.
        ShadowAlertDialog.reset();

        add(view, "Energy");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        reply("0000");
        waitFor(() -> options.size() == 31);

        add(view, "More");
        // At 31 groups (30 beside Default), another add is refused with the limit message
        // formatted with 30, and the list stays at 31.
        assertTrue(dialogShows(activity.getString(R.string.myfavorite_setting_exceed_group_limit, 30)));
        assertEquals(31, options.size());
    }
}
