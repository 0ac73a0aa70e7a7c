/*
 * Three checkboxes for the order confirm popup, last-order and NVDR settings, seeded from
 * AppConfig and stored in the order preferences. onShow writes them as 1 or 0 under Confirm,
 * LastOrder_v2 and NVDR. It then reloads them through AppPreferences.loadOrderSettings and
 * dispatches NVDRSettingChanged when that call returns true.
 */
package com.teltanor.etrade.th.screen.function;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent.ScreenEventType;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.AppPreferences;

public final class OrderSettingScreen extends SearchPanel {
	private CheckBox confirmPopupCheckBox;
	private CheckBox lastOrderCheckBox;
	private CheckBox nvdrCheckBox;

	public OrderSettingScreen(ScreenFunction screen) {
		super(screen);
	}

	@Override
	public View createView(ViewGroup container) {
		LayoutInflater inflater = LayoutInflater.from(screen.screen2.activity);
		View view = inflater.inflate(R.layout.function_0001_order, container, false);

		confirmPopupCheckBox = (CheckBox) view.findViewById(R.id.cb_confirm_popup);
		lastOrderCheckBox = (CheckBox) view.findViewById(R.id.cb_last_order);
		nvdrCheckBox = (CheckBox) view.findViewById(R.id.cb_nvdr);

		// A box is checked only when its field is exactly 1: displayMode for the confirm popup,
		// depthLevel for last order and offsetIndex for NVDR.
		confirmPopupCheckBox.setChecked(AppConfig.displayMode == 1);
		lastOrderCheckBox.setChecked(AppConfig.depthLevel == 1);
		nvdrCheckBox.setChecked(AppConfig.offsetIndex == 1);

		return view;
	}

	@Override
	public void onShow() {
		SharedPreferences prefs = screen.screen2.activity.getSharedPreferences(AppPreferences.getOrderPrefsName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("Confirm", confirmPopupCheckBox.isChecked() ? 1 : 0);
		editor.putInt("LastOrder_v2", lastOrderCheckBox.isChecked() ? 1 : 0);
		editor.putInt("NVDR", nvdrCheckBox.isChecked() ? 1 : 0);
		editor.commit();

		if (AppPreferences.loadOrderSettings(screen.screen2.activity)) {
			screen.screen2.functionEvents.dispatch(ScreenEventType.NVDRSettingChanged, null);
		}
	}	
}
