/*
 * Posts two kinds of status-bar notification. Message notifications use the "Msg" tag and an id
 * from nextNotificationId, which cycles from 1 to 40 through SharedPreferences. Up to 40 can
 * therefore be shown at once before a reused id replaces the older one. The other kind is a single
 * ongoing notification under tag "Undefine" and id 10000 that opens MainActivity; showNotification
 * replaces it and cancelNotification removes it.
 */
package com.teltanor.etrade.th.common;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.teltanor.etrade.th.MainActivity;
import com.teltanor.etrade.th.R;

import java.util.List;

/**
 * Status-bar notification helpers: message notifications with a rolling id
 * kept in SharedPreferences, and the fixed "Undefine"/10000 notification.
 */
public final class Notifier {

    public static void cancelNotification(Context context) {
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel("Undefine", 10000);
    }

    /**
     * The id also serves as the PendingIntent request code for the content intent and every
     * action, which keeps them apart from intents made for other ids. actions must not be null; an
     * empty list adds no buttons.
     */
    public static void showMessageNotification(Context context, CharSequence ractTitle, CharSequence ractContent, CharSequence bigContent, CharSequence subText, Intent intent, List<NotifyAction> actions) {
        int notificationId = nextNotificationId(context);
        PendingIntent content = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, AppConfig.defaultMsgChannel);
        builder.setSmallIcon(R.drawable.ic_notification_small);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_small));
        builder.setWhen(System.currentTimeMillis());
        // 5 combines DEFAULT_SOUND (1) and DEFAULT_LIGHTS (4); vibration is not included.
        builder.setDefaults(5);
        builder.setAutoCancel(true);

        if (subText != null) {
            builder.setSubText(subText);
        }

        builder.setContentTitle(ractTitle);
        builder.setContentText(ractContent);
        // The expanded view shows bigContent, while the collapsed view shows ractContent.
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(bigContent));
        builder.setContentIntent(content);

        for (NotifyAction action : actions) {
            PendingIntent pitent = PendingIntent.getActivity(context, notificationId, action.intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(new NotificationCompat.Action(action.icon, action.title, pitent));
        }

        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify("Msg", notificationId, builder.build());
    }

    /**
     * Ongoing and not auto-cancelled, so the user cannot swipe it away; only cancelNotification or
     * another post with the same tag and id changes it.
     */
    public static void showNotification(Context context, String ractTitle, String ractContent, String channelId) {
        // A launcher MAIN intent aimed at MainActivity, used with request code 10000.
        Intent i = new Intent(Intent.ACTION_MAIN, null, context, MainActivity.class);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        i.setAction(Intent.ACTION_MAIN);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 10000, i, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setSmallIcon(R.drawable.ic_notification_small);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_small));
        builder.setSubText((CharSequence)null);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(false);
        builder.setContentTitle(ractTitle);
        builder.setContentText(ractContent != null ? ractContent : "");
        builder.setOngoing(true);
        builder.setContentIntent(contentIntent);

        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify("Undefine", 10000, builder.build());
    }

    /**
     * Reads the last id, adds one and wraps past 40: with nothing stored it returns 1, and after
     * 40 it returns 1 again. commit() writes to storage before returning.
     */
    public static int nextNotificationId(Context context) {
        final String PREF_NAME = "Common";
        final String KEY_MSG_NOTIFICATION_ID = "MsgNotificationId";
        final int MAX_COUNT = 40;

        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        int id = pref.getInt(KEY_MSG_NOTIFICATION_ID, 0) + 1;
        if (id > MAX_COUNT) {
            id = 1;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(KEY_MSG_NOTIFICATION_ID, id);
        editor.commit();

        return id;
    }

    /**
     * An action button for a message notification; icon defaults to 0 and can be set after
     * construction.
     */
    public static final class NotifyAction {
        public int icon = 0;
        public CharSequence title;
        public Intent intent;

        public NotifyAction(CharSequence title, Intent intent) {
            this.title = title;
            this.intent = intent;
        }
    }
}
