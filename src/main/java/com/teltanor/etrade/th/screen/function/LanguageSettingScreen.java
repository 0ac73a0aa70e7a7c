/*
 * Shows a language spinner with English at index 0 and Thai at index 1, and turns the chosen index
 * into the Locale preference. createView starts on Thai when AppConfig.languageCode is "th" in any
 * letter case, and the listener copies each selected position into selectedLanguage. onShow writes
 * that choice to the Common preferences and, when AppPreferences.loadLocale returns true, offers
 * to restart the app.
 */
package com.teltanor.etrade.th.screen.function;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.teltanor.etrade.th.MainActivity;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.AppPreferences;

public final class LanguageSettingScreen extends SearchPanel {
	private Spinner languageSpinner;

	/**
	 * Index of the chosen item, 0 for English and 1 for Thai, matching the order of the items
	 * array.
	 */
	int selectedLanguage = 0;

	public LanguageSettingScreen(ScreenFunction screen) {
		super(screen);
	}

	private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if (selectedLanguage != position) {
				selectedLanguage = position;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	@Override
	public View createView(ViewGroup container) {
		LayoutInflater inflater = LayoutInflater.from(screen.screen2.activity);
		View view = inflater.inflate(R.layout.function_0001_screen, container, false);

		languageSpinner = (Spinner) view.findViewById(R.id.sp_language);
		// The spinner is disabled, so it shows the current language but cannot be opened here.
		languageSpinner.setEnabled(false);
		languageSpinner.setOnItemSelectedListener(itemSelectedListener);

		String[] items = new String[] { screen.screen2.activity.getResources().getString(R.string.language_english), screen.screen2.activity.getResources().getString(R.string.language_thailand) };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(screen.screen2.activity, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		languageSpinner.setAdapter(adapter);

		// The code is lowered before comparing, so "TH" and "th" both select index 1.
		if (AppConfig.languageCode != null && AppConfig.languageCode.toLowerCase().equals("th"))
			languageSpinner.setSelection(1, true);

		return view;
	}

	@Override
	public void onShow() {
		SharedPreferences prefs = screen.screen2.activity.getSharedPreferences("Common", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// English is stored by removing Locale rather than by writing a value.
		if (selectedLanguage == 0)
			editor.remove("Locale");
		else
			editor.putString("Locale", "th");
		editor.commit();

		if (AppPreferences.loadLocale(screen.screen2.activity)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(screen.screen2.activity);
			builder.setTitle(R.string.setting_screen_languange_changed_title);
			builder.setMessage(R.string.setting_screen_languange_restart_msg);
			builder.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					final Intent intent = new Intent(screen.screen2.activity, MainActivity.class);
					
					// Schedule a relaunch shortly after the process exits
					PendingIntent mPendingIntent = PendingIntent.getActivity(screen.screen2.activity, 123456, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
					AlarmManager mgr = (AlarmManager) screen.screen2.activity.getSystemService(Context.ALARM_SERVICE);
					// The alarm is set 100 ms ahead on the wall clock; System.exit then ends the
					// process, and the alarm starts MainActivity again.
					mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
					
					System.exit(0);
				}
			});
			// No keeps the new locale saved but leaves the process running.
			builder.setNegativeButton(R.string.no, null);
			
			Dialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		}
	}
}
