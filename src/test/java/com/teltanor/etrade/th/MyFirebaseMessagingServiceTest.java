/*
 * Builds MyFirebaseMessagingService with Robolectric, feeds it push data directly and reads the
 * posted notifications through the shadow NotificationManager. One test checks that data with
 * Content yields one notification. Its content intent opens MainActivity with the data in a BASIC
 * bundle, and for screen 1000 it carries buy and sell actions. The other test checks that data
 * without Content posts nothing.
 */
package com.teltanor.etrade.th;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A push message's data becomes a notification whose intent carries it to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    private MyFirebaseMessagingService service;
    private NotificationManager manager;

    @Before
    public void setUp() {
        // create() runs the service's onCreate, so it has a context for getSystemService before
        // onMessageReceived is called.
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Takes alternating keys and values, so ("ScreenID", "1000") puts ScreenID = 1000; an odd
     * count throws on the missing value.
     */
    private static RemoteMessage message(String... pairs) {
        Bundle data = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            data.putString(pairs[i], pairs[i + 1]);
        }
        return new RemoteMessage(data);
    }

    @Test
    public void contentBecomesANotificationThatOpensMainActivityWithTheData() {
        service.onMessageReceived(message("Content", "Order filled<br>PTT", "ScreenID", "1000", "ID", "I1234"));

        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        // getSavedIntent gives the Intent that the PendingIntent was built from, so its target and
        // extras can be checked.
        Intent intent = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        Bundle basic = intent.getBundleExtra("BASIC");
        // The data reaches MainActivity inside BASIC with FROM_GCM set to true and the same
        // ScreenID and ID values.
        assertTrue(basic.getBoolean("FROM_GCM"));
        assertEquals("1000", basic.getString("ScreenID"));
        assertEquals("I1234", basic.getString("ID"));
        // Screen 1000 (order entry) adds buy and sell buttons.
        Notification.Action[] actions = shown.get(0).actions;
        assertEquals(2, actions.length);
        // Each action's saved intent carries its side as the action string, B first and then S.
        assertEquals("B", shadowOf(actions[0].actionIntent).getSavedIntent().getAction());
        assertEquals("S", shadowOf(actions[1].actionIntent).getSavedIntent().getAction());
    }

    @Test
    public void dataWithoutContentShowsNothing() {
        service.onMessageReceived(message("ScreenID", "1000", "ID", "I1234"));

        // No Content means no notification at all, even with a screen and an ID present.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }
}
