/*
 * Shows a fingerprint login checkbox and keeps entries in the Common preferences in step with it.
 * Checking the box first requires DeviceInfo.isFingerprintReady, then sends an AccountInfoRequest
 * built from the device's Android ID. A "0000" user id in the reply stores the returned user name
 * and the session account number; unchecking the box removes both entries. The checked state
 * itself is saved as FingerprintLoginEnable only when onShow runs.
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
import com.teltanor.etrade.th.common.DeviceInfo;
import com.teltanor.etrade.th.common.Dialogs;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.records.AccountInfoRequest;
import com.teltanor.etrade.th.records.KmmRequest.ResponseListener;
import com.teltanor.transport.Packet;

public final class FingerprintSettingScreen extends SearchPanel {

	CheckBox fingerprintCheckBox;

	/**
	 * The most recent request. A reply to any earlier request no longer matches this field and is
	 * dropped.
	 */
	AccountInfoRequest loginRequest;

	public FingerprintSettingScreen(ScreenFunction screen) {
		super(screen);
	}

	@Override
	public View createView(ViewGroup container) {
		LayoutInflater inflater = LayoutInflater.from(screen.screen2.activity);
		View view = inflater.inflate(R.layout.function_0001_fingerprint_login, container, false);
		fingerprintCheckBox = (CheckBox) view.findViewById(R.id.cb_enable);

		SharedPreferences prefs = screen.screen2.activity.getSharedPreferences("Common", Context.MODE_PRIVATE);
		// The box is disabled unless the session's account number is one of the
		// semicolon-separated entries in Accounts; for example, "A1;B2" allows A1 and B2.
		String[] accountNos = prefs.getString("Accounts", "").split(";");
		boolean accountExist = false;
		for (String accountNo : accountNos) {
			if (accountNo.equals(SessionState.getInstance().accountNo)) {
				accountExist = true;
				break;
			}
		}

		if (!accountExist)
			fingerprintCheckBox.setEnabled(false);

		// The box starts checked only when AppConfig.defaultSort is exactly 1.
		final boolean fingerprintLoginEnable = AppConfig.defaultSort == 1;
		fingerprintCheckBox.setChecked(fingerprintLoginEnable);
		
		fingerprintCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (((CheckBox) v).isChecked()) {
					// If the device is not ready, the click is undone and no request is sent.
					if (!DeviceInfo.isFingerprintReady(screen.screen2.activity, true)) {
						fingerprintCheckBox.setChecked(false);
						return;
					}

					final AccountInfoRequest request = new AccountInfoRequest(screen.screen2.activity, screen.screen2.screenType);
					loginRequest = request;
					request.send(AccountInfoRequest.build(DeviceInfo.getAndroidId(screen.screen2.activity)), new ResponseListener() {
						@Override
						public void onResult(final Packet packet) {
							request.reset();

							screen.screen2.activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Ignore responses of a request that has been superseded
									if (request != loginRequest)
										return;

									AccountInfoRequest.AccountInfo info = AccountInfoRequest.parse(packet.payload);
									// Any user id other than "0000" shows an error and unchecks
									// the box, leaving the stored fingerprint entries untouched.
									if (info.userId.equals("0000")) {
										SharedPreferences.Editor editor = screen.screen2.activity.getSharedPreferences("Common", Context.MODE_PRIVATE).edit();
										editor.putString("FingerprintData", info.userName);
										editor.putString("FingerprintAccount", SessionState.getInstance().accountNo);
										editor.commit();
									} else {
										Dialogs.showMessage(screen.screen2.activity, R.string.setting_fingerprint_login_error);
										fingerprintCheckBox.setChecked(false);
									}
								}
							});
						}

						@Override
						public void onFinish() {
							request.reset();

							// Posted to the UI thread like onResult.
							screen.screen2.activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									fingerprintCheckBox.setChecked(false);
								}
							});
						}
					});
				} else {
					// Unchecking removes the stored entries at once, without a server request.
					SharedPreferences.Editor editor = screen.screen2.activity.getSharedPreferences("Common", Context.MODE_PRIVATE).edit();
					editor.remove("FingerprintData");
					editor.remove("FingerprintAccount");
					editor.commit();
				}
			}
		});

		return view;
	}

	@Override
	public void onShow() {
		SharedPreferences prefs = screen.screen2.activity.getSharedPreferences("Common", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Saved as 1 or 0, then reloaded through AppPreferences.
		editor.putInt("FingerprintLoginEnable", fingerprintCheckBox.isChecked() ? 1 : 0);
		editor.commit();

		AppPreferences.loadFingerprintEnabled(screen.screen2.activity);
	}
}
