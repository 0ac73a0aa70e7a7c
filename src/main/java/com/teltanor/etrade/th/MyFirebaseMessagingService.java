/*
 * Turns each incoming Firebase data message into a notification that opens MainActivity. The
 * message's key/value data is copied into a Bundle that rides on every launch intent, so the
 * activity sees the original fields plus a FROM_GCM flag. Messages without a "Content" field show
 * nothing.
 */
package com.teltanor.etrade.th;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.teltanor.etrade.th.common.Notifier;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 推播訊息服務
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> params = remoteMessage.getData();

        Bundle basicBundle = new Bundle();
        // Data values are all strings, so each field is copied unchanged under its own key.
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            basicBundle.putString(entry.getKey(), entry.getValue());
        }

        String contentID = basicBundle.getString("Content", null);
        // A message lacking "Content" is dropped silently; the FROM_GCM flag is added only to
        // bundles that lead to a notification.
        if (contentID != null) {
            basicBundle.putBoolean("FROM_GCM", true);

            // A missing ScreenID falls back to "0", which never matches "1000", so such messages
            // get no buy/sell buttons.
            String screenID = basicBundle.getString("ScreenID", "0");

            String title = getBaseContext().getString(R.string.app_name);
            SpannableString titleSP = new SpannableString(title);

            Spanned content = Html.fromHtml(contentID);
            // The second form swaps each "<br>" for a space before parsing, giving single-line
            // text, while content keeps the line breaks.
            Spanned contentSP = Html.fromHtml(contentID.replaceAll("<br>", " "));

            final Intent msgIntent = new Intent(Intent.ACTION_MAIN, null, getBaseContext(), MainActivity.class);
            msgIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // The empty action sets a plain tap apart from the "B" and "S" actions of the buttons
            // below.
            msgIntent.setAction("");
            msgIntent.putExtra("BASIC", basicBundle);

            List<Notifier.NotifyAction> btnList = new ArrayList<>();
            // Only screen "1000" adds buttons; both carry the same bundle as the plain tap and
            // differ only in their action.
            if (screenID.equals("1000")) {
                final Intent buyIntent = new Intent(Intent.ACTION_MAIN, null, getBaseContext(), MainActivity.class);
                buyIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                buyIntent.setAction("B");
                buyIntent.putExtra("BASIC", basicBundle);
                btnList.add(new Notifier.NotifyAction(getBaseContext().getString(R.string.buy), buyIntent
                ));

                final Intent sellIntent = new Intent(Intent.ACTION_MAIN, null, getBaseContext(), MainActivity.class);
                sellIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                sellIntent.setAction("S");
                sellIntent.putExtra("BASIC", basicBundle);
                btnList.add(new Notifier.NotifyAction(getBaseContext().getString(R.string.sell), sellIntent
                ));
            }

            Notifier.showMessageNotification(
                    getBaseContext(), titleSP, content, content, contentSP, msgIntent, btnList);
        }
    }
}
