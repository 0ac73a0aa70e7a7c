/*
 * Four checkboxes for order notification by toast, sound, vibration and status bar. Each starts
 * from an AppConfig field and is saved to the account preferences. onShow writes each box as 1 or
 * 0 under its MsgNotify key and then calls AppPreferences.loadMsgNotifyToast.
 */
package com.teltanor.etrade.th.screen.function;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.AppPreferences;

public final class OrderNotificationSettingScreen extends SearchPanel {
	private CheckBox toastCheckBox;
	private CheckBox soundCheckBox;
	private CheckBox vibrationCheckBox;
	private CheckBox statusBarCheckBox;

	public OrderNotificationSettingScreen(ScreenFunction screen) {
		super(screen);
	}

	@Override
	public View createView(ViewGroup container) {
		LayoutInflater inflater = LayoutInflater.from(screen.screen2.activity);
		View view = inflater.inflate(R.layout.function_0001_order_notification, container, false);

		toastCheckBox = (CheckBox) view.findViewById(R.id.cb_toast);
		soundCheckBox = (CheckBox) view.findViewById(R.id.cb_sound);
		vibrationCheckBox = (CheckBox) view.findViewById(R.id.cb_vibration);
		statusBarCheckBox = (CheckBox) view.findViewById(R.id.cb_statusbar);

		// Each box starts checked only when its AppConfig field is exactly 1; the toast box reads
		// defaultTab and the status bar box reads loadState.
		toastCheckBox.setChecked(AppConfig.defaultTab == 1);
		soundCheckBox.setChecked(AppConfig.msgNotifySound == 1);
		vibrationCheckBox.setChecked(AppConfig.msgNotifyVibrate == 1);
		statusBarCheckBox.setChecked(AppConfig.loadState == 1);

		return view;
	}

	@Override
	public void onShow() {
		// The file name comes from AppPreferences.getAccountPrefsName, the same file that holds
		// the default account.
		SharedPreferences prefs = screen.screen2.activity.getSharedPreferences(AppPreferences.getAccountPrefsName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("MsgNotifyToast", toastCheckBox.isChecked() ? 1 : 0);
		editor.putInt("MsgNotifySound", soundCheckBox.isChecked() ? 1 : 0);
		editor.putInt("MsgNotifyVibrate", vibrationCheckBox.isChecked() ? 1 : 0);
		editor.putInt("MsgNotifyStatusBar", statusBarCheckBox.isChecked() ? 1 : 0);
		editor.commit();

		AppPreferences.loadMsgNotifyToast(screen.screen2.activity);
	}	
}
