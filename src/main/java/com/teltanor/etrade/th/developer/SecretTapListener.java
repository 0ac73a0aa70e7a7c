/*
 * Counts finger lifts on a view and, after more than ten inside one three-second run, opens
 * developer settings. On a text field, the field's text must also equal a fixed word, ignoring
 * case.
 */
package com.teltanor.etrade.th.developer;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.util.Calendar;

public final class SecretTapListener implements View.OnTouchListener {
    int       tapCount = 0;
    Calendar  lastTapTime;

    Activity  activity;

    // constructor
    public SecretTapListener(Activity activity) {
        this.activity = (activity);
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        Calendar curTime = Calendar.getInstance();

        if (event.getAction() == MotionEvent.ACTION_UP) {
            // restart counting when taps are more than 3 seconds apart
            if (this.lastTapTime==null ||
                    curTime.getTimeInMillis()-this.lastTapTime.getTimeInMillis()>3000) {
                // The run's start time is set only here, so later taps do not extend it: every tap
                // must fall within three seconds of the run's first tap.
                this.tapCount = 0;
                this.lastTapTime = curTime;
            }

            this.tapCount++;
            if (this.tapCount > 10) {
                if (view instanceof EditText) {
                    String text = ((EditText)view).getText().toString();
                    if (text.equalsIgnoreCase("acme"))
                        DeveloperSettingNavigator.openDeveloperSetting(this.activity, 0, text);
                } else
                    DeveloperSettingNavigator.openDeveloperSetting(this.activity, 0, null);
            }
        }

        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }
}
