/*
 * Builds the developer option tab: each checkbox starts from a ROOT-section value of the shared
 * IniSettings and writes its new value back on click, and a text field does the same for the
 * screen alive depth. Edits only change the in-memory settings; the activity decides whether they
 * reach the file. SettingPage.getView calls createView once and caches the result.
 */
package com.teltanor.etrade.th.developer;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.IniSettings;

public final class OptionPage extends SettingPage {
   Context context;
   IniSettings settings;

   public OptionPage(Context context, IniSettings settings) {
      super();
      this.context = context;
      this.settings = settings;
   }

   @Override
   public final View createView() {
      // Inflated with no parent and not attached, because the pager adapter adds the view to its
      // container later.
      View v = LayoutInflater.from(context).inflate(
         R.layout.developer_setting_option, null, false);
      String s;

      final CheckBox cbx0 = (CheckBox) v.findViewById(R.id.cbx0);
      // A missing key reads as "false", so the box starts unchecked.
      s = settings.getValue(SettingKeys.rootSectionKey, SettingKeys.debugKey, "false");
      cbx0.setChecked((s.equalsIgnoreCase("true")) ? true : false);
      // A click listener rather than a checked-change listener, so the setChecked above never
      // triggers a write; only user clicks do.
      cbx0.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View arg0) {
            settings.setValue(SettingKeys.rootSectionKey, SettingKeys.debugKey, cbx0
               .isChecked() ? "true" : "false");
         }
      });

      // Option 1
      final CheckBox cbx1 = (CheckBox) v.findViewById(R.id.cbx1);
      s = settings.getValue(SettingKeys.rootSectionKey,
         SettingKeys.showOnReconnectKey, "false");
      cbx1.setChecked((s.equalsIgnoreCase("true")) ? true : false);
      cbx1.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View arg0) {
            settings.setValue(SettingKeys.rootSectionKey,
               SettingKeys.showOnReconnectKey,
               cbx1.isChecked() ? "true" : "false");
         }
      });

      // Option 2
      final CheckBox cbx2 = (CheckBox) v.findViewById(R.id.cbx2);
      s = settings.getValue(SettingKeys.rootSectionKey, SettingKeys.showOnIconKey,
         "false");
      cbx2.setChecked((s.equalsIgnoreCase("true")) ? true : false);
      cbx2.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View arg0) {
            settings.setValue(SettingKeys.rootSectionKey, SettingKeys.showOnIconKey,
               cbx2.isChecked() ? "true" : "false");
         }
      });

      // Option 3
      final CheckBox cbx3 = (CheckBox) v.findViewById(R.id.cbx3);
      // This flag is inverted: checked stores "0" and unchecked stores "1". The default "1" leaves
      // the box unchecked; a stored "0" checks it, and clicking then stores "1".
      s = settings.getValue(SettingKeys.rootSectionKey, SettingKeys.functionModeKey,
         "1");
      cbx3.setChecked((s.equalsIgnoreCase("0")) ? true : false);
      cbx3.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View arg0) {
            settings.setValue(SettingKeys.rootSectionKey, SettingKeys.functionModeKey,
               cbx3.isChecked() ? "0" : "1");
         }
      });

      // Option 4
      final CheckBox cbx4 = (CheckBox) v.findViewById(R.id.cbx4);
      s = settings.getValue(SettingKeys.rootSectionKey, SettingKeys.hideStatusBarKey,
         "false");
      cbx4.setChecked((s.equalsIgnoreCase("true")) ? true : false);
      cbx4.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View arg0) {
            settings.setValue(SettingKeys.rootSectionKey,
               SettingKeys.hideStatusBarKey, cbx4.isChecked() ? "true"
                  : "false");
         }
      });

      // Option 5
      final CheckBox cbx5 = (CheckBox) v.findViewById(R.id.cbx5);
      s = settings.getValue(SettingKeys.rootSectionKey, SettingKeys.enableRotateKey,
         "false");
      cbx5.setChecked((s.equalsIgnoreCase("true")) ? true : false);
      cbx5.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View arg0) {
            settings.setValue(SettingKeys.rootSectionKey,
               SettingKeys.enableRotateKey, cbx5.isChecked() ? "true"
                  : "false");
         }
      });

      // Option 7
      final CheckBox cbx6 = (CheckBox) v.findViewById(R.id.cbx7);
      s = settings.getValue(SettingKeys.rootSectionKey,
         SettingKeys.customizeScreenAliveDepthKey, "false");
      cbx6.setChecked((s.equalsIgnoreCase("true")) ? true : false);
      cbx6.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View arg0) {
            settings.setValue(SettingKeys.rootSectionKey,
               SettingKeys.customizeScreenAliveDepthKey, cbx6.isChecked()
                  ? "true" : "false");
         }
      });

      // Option 8
      final EditText et = (EditText) v.findViewById(R.id.et_alive_depth);
      // A missing value defaults to "-1", which is what the field then shows.
      s = settings.getValue(SettingKeys.rootSectionKey,
         SettingKeys.screenAliveDepthKey, Integer.toString(-1));
      et.setText(s);
      et.addTextChangedListener(new TextWatcher() {
         @Override
         public void afterTextChanged(Editable arg0) {
            String s = arg0.toString();
            if (s.equals("")) {
               s = Integer.toString(-1);
            }
            settings.setValue(SettingKeys.rootSectionKey,
               SettingKeys.screenAliveDepthKey, s);
         }

         @Override
         public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
            int arg3) {
         }

         @Override
         public void onTextChanged(CharSequence arg0, int arg1, int arg2,
            int arg3) {
         }

      });


      return v;
   }

   @Override
   public final String getTitle() {
      // The tab title comes from string resources, so it follows the device language.
      return context.getResources().getString(
         R.string.developer_page_name_option);
   }
}
