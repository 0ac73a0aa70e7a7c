/*
 * Hosts the developer settings screen: it loads an INI file from external storage into one
 * IniSettings object, shows SettingPage views as tabs of a ViewPager inside a drawer layout, and
 * writes the settings back when the activity finishes or is destroyed. onCreate accepts the launch
 * only when the intent's tag extra is MainActivity or this class, and hides the content behind a
 * passphrase dialog unless the password extra already matches. Menu actions save, exit with or
 * without saving, delete the file, reload it, or show device info, and a long press on that info
 * unlocks the option tab. The saved flag makes finish and onDestroy together write at most once
 * per instance.
 */
package com.teltanor.etrade.th.developer;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltanor.etrade.th.MainActivity;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.DeviceInfo;
import com.teltanor.etrade.th.common.IniSettings;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DeveloperSettingActivity extends Activity {
   private DrawerLayout drawerLayout;
   private ActionBarDrawerToggle drawerToggle;
   private LinearLayout leftDrawer;
   private IniSettings settings;
   /**
    * saved is set by the first saveSettings call, so finish followed by onDestroy does not write
    * twice; saveOnFinish is cleared on every exit path that must discard edits, such as a rejected
    * launch tag or a cancelled password dialog.
    */
   private boolean saved = false, saveOnFinish = true;

   private ActionBarHelper actionBarHelper;

   /**
    * Writes only on the first call and only while saving is still allowed; saved is set even when
    * saveOnFinish is false, so no later call can write either.
    */
   private void saveSettings() {
      if (!saved) {
         if (saveOnFinish) {
            settings.save();
         }
         saved = true;
      }
   }

   /**
    * Builds a fresh IniSettings from the file on every call, so calling it again from the menu
    * drops unsaved in-memory edits; the pages keep the settings object they were given, which is
    * why they are rebuilt here too.
    */
   private void setupViews() {
      settings = new IniSettings();
      // The path is the external storage root, a slash, and the relative name, which itself
      // contains a subfolder.
      settings.load(Environment.getExternalStorageDirectory().getPath() + "/"
         + SettingKeys.settingsFileName);

      // enable sub-menu checkbox
      CheckBox enableAll = (CheckBox) findViewById(R.id.enable_all);
      // A missing key falls back to "false", so the box starts unchecked; the case-insensitive
      // compare also accepts "TRUE".
      String enable = settings.getValue(SettingKeys.rootSectionKey,
         SettingKeys.enableKey, "false");
      enableAll.setChecked(enable.equalsIgnoreCase("true"));
      enableAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public final void onCheckedChanged(CompoundButton arg0, boolean arg1) {
            // Only the in-memory settings change here; the file is written later by save or on
            // finish.
            settings
               .setValue(SettingKeys.rootSectionKey, SettingKeys.enableKey,
                  arg1 ? "true" : "false");
         }
      });

      PagerTabStrip pagerTitleStrip = (PagerTabStrip) findViewById(R.id.pagertab);
      pagerTitleStrip.setTabIndicatorColor(Color.BLUE);
      pagerTitleStrip.setBackgroundResource(R.drawable.developer_setting_tab);
      ViewPager mViewPager = (ViewPager) findViewById(R.id.viewpager);

      List<SettingPage> pages = new ArrayList<SettingPage>();
      pages.add(new ServerSettingPage(this, settings));

      // An absent or zero level shows only the server tab; any positive level adds the option tab,
      // so level 1 gives two tabs.
      int level = getIntent().getIntExtra(SettingKeys.extraLevelKey, 0);
      if (level > 0) {
         pages.add(new OptionPage(this, settings));
      }
      // A new adapter replaces the old one, so after a reload the pager shows only the newly built
      // pages.
      TabPagerAdapter pagerAdapter = new TabPagerAdapter(pages);
      mViewPager.setAdapter(pagerAdapter);
   }

   /**
    * Uses each page's cached View as the pager key: instantiateItem adds and returns that same
    * View, so isViewFromObject can compare by identity, and destroyItem removes it from the
    * container while the page keeps it for reuse.
    */
   public final class TabPagerAdapter extends PagerAdapter {
      List<SettingPage> pages;

      public TabPagerAdapter(List<SettingPage> pages) {
         this.pages = pages;
      }

      @Override
      public final int getCount() {
         return pages.size();
      }

      @Override
      public final boolean isViewFromObject(View paramView, Object paramObject) {
         return paramView == paramObject;
      }

      @Override
      public final CharSequence getPageTitle(int position) {
         return pages.get(position).getTitle();
      }

      @Override
      public final Object instantiateItem(ViewGroup container, int position) {
         // getView creates the view once, so both calls here yield the same instance.
         container.addView(pages.get(position).getView());
         return pages.get(position).getView();
      }

      @Override
      public final void destroyItem(ViewGroup container, int position, Object object) {
         container.removeView(pages.get(position).getView());
      }

   }

   @Override
   public void finish() {
      // onDestroy also calls saveSettings; the saved flag turns that second call into a no-op.
      saveSettings();
      super.finish();
   }

   @Override
   public void onConfigurationChanged(Configuration config) {
      super.onConfigurationChanged(config);
      // reload the toggle's drawables, then sync its state
      drawerToggle.onConfigurationChanged(config);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // The tag is compared by reference with the two Class objects; any other tag, or none,
      // rejects the launch.
      boolean start = false;
      Serializable tag = getIntent().getSerializableExtra(
         SettingKeys.extraTagKey);
      if (tag == MainActivity.class) {
         start = true;
      }
      if (tag == DeveloperSettingActivity.class) {
         start = true;
      }
      // A rejected launch finishes without saving; finish does not return from onCreate, so the
      // rest of this method still runs and builds the views.
      if (start == false) {
         saveOnFinish = false;
         finish();
      }
      setContentView(R.layout.developer_setting_main_main);
      drawerLayout = (DrawerLayout) findViewById(R.id.layout_drawer_root);
      leftDrawer = (LinearLayout) findViewById(R.id.layout_left_drawer);
      // to intercept MotionEvents on left drawer, and do nothing
      leftDrawer.setOnTouchListener(new View.OnTouchListener() {
         @Override
         public boolean onTouch(View v, MotionEvent event) {
            return true;
         }
      });

      drawerLayout.setDrawerListener(new DrawerCallbacks());

      // shadow of the start drawer
      Drawable shadow = ContextCompat.getDrawable(drawerLayout.getContext(),
         R.drawable.drawer_shadow);
      drawerLayout.setDrawerShadow(shadow, GravityCompat.START);

      // title of the start drawer, stored on the side it resolves to
      String drawerTitle = getString(R.string.developer_title);
      drawerLayout.setDrawerTitle(GravityCompat.START, drawerTitle);

      // Initialize actionbarhelper according to the api version.
      if (Build.VERSION.SDK_INT >= 14) {
         actionBarHelper = new ActionBarHelperHoneycomb();
      } else {
         actionBarHelper = new ActionBarHelper();
      }
      actionBarHelper.init();

      // Created here because onPostCreate, onConfigurationChanged and the drawer callbacks all
      // call into it.
      drawerToggle = new ActionBarDrawerToggle(this,
         drawerLayout, R.drawable.ic_setting, R.string.developer_title, R.string.developer_title);
      setupViews();

      // With no password extra, or one that differs from the fixed passphrase (compared ignoring
      // case), the content is hidden and a dialog asks for it; a matching extra skips the dialog.
      String pwd = getIntent().getStringExtra(SettingKeys.extraPwdKey);
      if (pwd == null || !pwd.equalsIgnoreCase("example")) {
         drawerLayout.setVisibility(View.GONE);
         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         View v = LayoutInflater.from(this).inflate(
            R.layout.developer_verify_pwd, null, false);
         final EditText et = (EditText) v.findViewById(R.id.et_pwd);
         final ImageView iv = (ImageView) v.findViewById(R.id.iv_error);
         iv.setVisibility(View.GONE);
         builder.setView(v);
         // The positive button gets a null listener here and its own View.OnClickListener after
         // show(), because a dialog button listener would dismiss the dialog even on a wrong
         // entry.
         builder.setPositiveButton(R.string.ok, null);
         builder.setNegativeButton(R.string.cancel,
            new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface arg0, int arg1) {
                  saveOnFinish = false;
                  finish();
               }
            });
         // Back or another cancel is handled like the Cancel button: the activity closes without
         // saving.
         builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
               saveOnFinish = false;
               finish();
            }
         });
         final AlertDialog dialog = builder.create();
         // Touching outside must not dismiss the dialog, or the hidden content would stay hidden
         // with nothing left to unlock it.
         dialog.setCanceledOnTouchOutside(false);
         dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public final void onShow(DialogInterface dialog) {
               InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
               imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
            }
         });
         dialog.show();
         // getButton only returns the button once the dialog has been shown, so this must follow
         // show().
         Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
         ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View arg0) {
               // A match dismisses the dialog and reveals the content; otherwise the error icon
               // appears and shakes while the dialog stays open for another try.
               if (et.getText().toString().equalsIgnoreCase("example")) {
                  dialog.dismiss();
                  drawerLayout.setVisibility(View.VISIBLE);
               } else {
                  iv.setVisibility(View.VISIBLE);
                  Animation shakeAnim = AnimationUtils.loadAnimation(
                     DeveloperSettingActivity.this, R.anim.prompt);
                  iv.startAnimation(shakeAnim);
               }
            }
         });
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // Inflate the menu; this adds items to the action bar if it is present.
      getMenuInflater().inflate(R.menu.developer_setting, menu);
      return true;
   }

   @Override
   protected void onDestroy() {
      saveSettings();
      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // the home button toggles the start drawer
      boolean ret = drawerToggle.onOptionsItemSelected(item);
      if (ret) {
         return true;
      }
      // Each handled item sets ret so the method returns true below; unknown items reach super.
      switch (item.getItemId()) {
      case R.id.save:
         // This writes directly rather than through saveSettings, so saved stays false and finish
         // will write again.
         settings.save();
         ret = true;
         break;
      // Clearing saveOnFinish and falling through to exit means both items finish, but only exit
      // lets finish write the file.
      case R.id.exit_nosave:
         saveOnFinish = false;
      case R.id.exit:
         finish();
         ret = true;
         break;
      // The file is deleted only if present, and the reload below then reads the path as it now
      // stands.
      case R.id.remove_file:
         File file = new File(Environment.getExternalStorageDirectory()
            .getPath()
            + "/"
            + SettingKeys.settingsFileName);
         if (file.exists()) {
            file.delete();
         }
         // falls through to reload the settings
      case R.id.restore:
         // Re-reads the file and rebuilds the tabs, discarding in-memory edits.
         setupViews();
         ret = true;
         break;
      case R.id.info:
         StringBuilder info = new StringBuilder();
         info.append("VersionCode: " + DeviceInfo.getVersionCode(this));
         info.append("\nVersionName: " + DeviceInfo.getVersionName(this));
         info.append("\nBuild: " + DeviceInfo.getBuildTime(this).toString());
         info.append("\nDeviceID: " + DeviceInfo.getAndroidId(this));

         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         builder.setTitle(R.string.developer_menu_info);
         TextView tv = new TextView(this);
         tv.setText(info.toString());
         builder.setView(tv);
         builder.setPositiveButton(R.string.ok, null);
         builder.create().show();
         // The long press sets level 1 on the activity's intent and rebuilds the pages, so the
         // option tab appears; returning false leaves the event unconsumed.
         tv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
               getIntent().putExtra(SettingKeys.extraLevelKey, 1);
               setupViews();
               return false;
            }
         });
         ret = true;
         break;
      default:
         break;
      }

      if (ret) {
         return true;
      }
      return super.onOptionsItemSelected(item);
   }

   @Override
   protected void onPostCreate(Bundle savedInstanceState) {
      super.onPostCreate(savedInstanceState);
      // Sync the toggle state after onRestoreInstanceState has occurred.
      drawerToggle.syncState();
   }

   /**
    * Forwards drawer events to the toggle so its indicator follows the drawer, and to the helper
    * so the title tracks open and closed; state changes are ignored.
    */
   final class DrawerCallbacks implements DrawerLayout.DrawerListener {

      @Override
      public final void onDrawerClosed(View aview) {
         drawerToggle.onDrawerClosed(aview);
         actionBarHelper.onDrawerClosed();
      }

      @Override
      public final void onDrawerSlide(View aview, float f) {
         drawerToggle.onDrawerSlide(aview, f);
      }

      @Override
      public final void onDrawerStateChanged(int newState) {
      }

      @Override
      public final void onDrawerOpened(View aview) {
         drawerToggle.onDrawerOpened(aview);
         actionBarHelper.onDrawerOpened();
      }

   }

   /**
    * Use together with the drawer toggle, this sets the action bar title on
    * API 14 and above.
    */
   final class ActionBarHelperHoneycomb extends ActionBarHelper {
      /**
       * Taken in the constructor, so the activity's action bar must exist when this helper is
       * created in onCreate.
       */
      private final ActionBar actionBar;
      private CharSequence drawerTitle, activityTitle;

      ActionBarHelperHoneycomb() {
         actionBar = getActionBar();
      }

      @Override
      public void init() {
         actionBar.setDisplayHomeAsUpEnabled(true);
         actionBar.setHomeButtonEnabled(true);
         // Both titles are captured from the activity title here, and the open and close callbacks
         // reapply these captured values.
         activityTitle = getTitle();
         drawerTitle = getTitle();
      }

      @Override
      public void onDrawerOpened() {
         super.onDrawerOpened();
         actionBar.setTitle(drawerTitle);
      }

      @Override
      public void onDrawerClosed() {
         super.onDrawerClosed();
         actionBar.setTitle(activityTitle);
      }
   }

   /**
    * Base helper whose methods do nothing, used below API 14 so callers need no version checks.
    */
   class ActionBarHelper {
      public void init() {

      }

      public void onDrawerOpened() {

      }

      public void onDrawerClosed() {

      }

   }
}
