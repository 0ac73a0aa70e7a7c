/*
 * Starts the developer settings activity with the caller's class, a level and a text value as
 * extras, then finishes the caller.
 */
package com.teltanor.etrade.th.developer;

import android.app.Activity;
import android.content.Intent;

public final class DeveloperSettingNavigator {
    // static
    public static void openDeveloperSetting(Activity activity, int level, String pwd) {
        Intent intent = new Intent();
        intent.setClass(activity, DeveloperSettingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // current page
        intent.putExtra(SettingKeys.extraTagKey, activity.getClass());
        intent.putExtra(SettingKeys.extraLevelKey, level);
        intent.putExtra(SettingKeys.extraPwdKey, pwd);
        
        activity.startActivity(intent);
        // The caller closes right after the launch, so only its class, passed above, goes with the
        // new screen.
        activity.finish();
    }
}
