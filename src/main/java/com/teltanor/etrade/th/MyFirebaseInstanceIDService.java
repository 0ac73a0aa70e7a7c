/*
 * Forwards each refreshed Firebase instance ID token inside the app as a local broadcast.
 */
package com.teltanor.etrade.th;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * 推播服務
 */
public class MyFirebaseInstanceIDService extends com.google.firebase.iid.FirebaseInstanceIdService {

    @Override
    public final void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();

        // Receivers must register for the "tokenReceiver" action and read the "token" extra; a
        // local broadcast stays within the app process.
        Intent intent = new Intent("tokenReceiver");
        LocalBroadcastManager myBN = LocalBroadcastManager.getInstance(MyFirebaseInstanceIDService.this);

        intent.putExtra("token", token);
        myBN.sendBroadcast(intent);
    }
}
