/*
 * onBind returns null, so clients cannot bind and the service is only ever started; its only work
 * happens in onTaskRemoved.
 */
package com.teltanor.etrade.th;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.teltanor.etrade.th.common.Notifier;

/**
 * Started by MainActivity once it may run. It lives as long as the app's task, so that when the
 * user removes the task the ongoing connection status notification is taken down with it.
 */
public class AppService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Notifier.cancelNotification(this);
        // Stopping after the cancel keeps the service from outliving the removed task.
        stopSelf();
    }
}
