/*
 * Builds the settings quick-button strip: four toggle tabs (setting, my-favorite setting,
 * watchlist setting, message setting) and a "more" button. hideKeyboard runs once from the
 * constructor and inflates the layout into rootView3. It gives every tab the same on/off text
 * colour and background pair, and wires the tabs to Open0001, Open0004, Open0005 and Open0006 in
 * that order, each with a null payload. The more button opens the shared popup menu, whose window
 * is kept in morePopup for getFlags to dismiss. selectTab is how the owner highlights the current
 * tab, and consumeEvent ignores all events.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListPopupWindow;

import com.teltanor.component.MyToggleButton;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent;
import com.teltanor.etrade.th.common.MoreMenuPopup;
import com.teltanor.etrade.th.screen.FunctionScreen;

public final class SettingFunction
extends ScreenFunction {
    /**
     * Null until the first tap on more; replaced on each later tap.
     */
    private ListPopupWindow morePopup;

    private ImageButton moreButton;
    private MyToggleButton settingButton;
    private MyToggleButton myFavoriteSettingButton;
    private MyToggleButton watchlistSettingButton;
    private MyToggleButton messageSettingButton;

    public SettingFunction(FunctionScreen screen, ViewGroup container) {
        super(screen, container);
        this.rootView3 = this.hideKeyboard();
    }

    @Override
    protected final void destroy() {

    }

    @Override
    public final void getFlags() {
        // Does nothing when the menu was never opened or has already been closed.
        if (this.morePopup != null && this.morePopup.isShowing()) {
            this.morePopup.dismiss();
        }
    }

    @Override
    protected final void getLayoutWidth() {

    }

    @Override
    protected final boolean consumeEvent(ScreenFunction source, ScreenEvent.ScreenEventType eventType, Object object) {
        return false;
    }

    /**
     * Indexes 0 to 3 select setting, my-favorite, watchlist and message setting, in the order
     * their click events are wired. Any other index leaves all four off and clickable. For
     * example, selectTab(3) first turns all four off and clickable, then sets message setting
     * non-clickable and on.
     */
    public final void selectTab(int index) {
        this.settingButton.setOnOff(false);
        this.myFavoriteSettingButton.setOnOff(false);
        this.watchlistSettingButton.setOnOff(false);
        this.messageSettingButton.setOnOff(false);
        this.settingButton.setClickable(true);
        this.myFavoriteSettingButton.setClickable(true);
        this.watchlistSettingButton.setClickable(true);
        this.messageSettingButton.setClickable(true);
        // The if/else chain selects at most one tab. Because the reset above always runs, the
        // previously active tab never stays highlighted.
        if (index == 0) {
            this.settingButton.setClickable(false);
            this.settingButton.setOnOff(true);
        } else if (index == 1) {
            this.myFavoriteSettingButton.setClickable(false);
            this.myFavoriteSettingButton.setOnOff(true);
        } else if (index == 2) {
            this.watchlistSettingButton.setClickable(false);
            this.watchlistSettingButton.setOnOff(true);
        } else if (index == 3) {
            this.messageSettingButton.setClickable(false);
            this.messageSettingButton.setOnOff(true);
        }
    }

    @Override
    protected final View hideKeyboard() {
        // All five ids must exist in the layout with the cast types: the moreButton lookup is an
        // ImageButton, and the rest are MyToggleButton.
        View view = LayoutInflater.from(this.screen.activity).inflate(R.layout.function_quickbutton_setting, this.container, false);
        this.moreButton = (ImageButton)view.findViewById(R.id.btn_show_more_list);
        this.settingButton = (MyToggleButton)view.findViewById(R.id.btn_setting);
        this.myFavoriteSettingButton = (MyToggleButton)view.findViewById(R.id.btn_myfavorite_setting);
        this.watchlistSettingButton = (MyToggleButton)view.findViewById(R.id.btn_watchlist_setting);
        this.messageSettingButton = (MyToggleButton)view.findViewById(R.id.btn_message_setting);
        this.settingButton.setOnOffTextColor(-1);
        this.myFavoriteSettingButton.setOnOffTextColor(-1);
        this.watchlistSettingButton.setOnOffTextColor(-1);
        this.messageSettingButton.setOnOffTextColor(-1);
        // tab_select and tab_unselect are passed in the same order for every tab, so all four
        // share one look.
        this.settingButton.setBackgroundResources(R.drawable.tab_select, R.drawable.tab_unselect);
        this.myFavoriteSettingButton.setBackgroundResources(R.drawable.tab_select, R.drawable.tab_unselect);
        this.watchlistSettingButton.setBackgroundResources(R.drawable.tab_select, R.drawable.tab_unselect);
        this.messageSettingButton.setBackgroundResources(R.drawable.tab_select, R.drawable.tab_unselect);
        this.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                morePopup = MoreMenuPopup.showMoreMenu(SettingFunction.this, SettingFunction.this.moreButton);
            }
        });
        this.settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                SettingFunction.this.dispatchEvent(SettingFunction.this, ScreenEvent.ScreenEventType.Open0001, null);
            }
        });
        this.myFavoriteSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                SettingFunction.this.dispatchEvent(SettingFunction.this, ScreenEvent.ScreenEventType.Open0004, null);
            }
        });
        this.watchlistSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                SettingFunction.this.dispatchEvent(SettingFunction.this, ScreenEvent.ScreenEventType.Open0005, null);
            }
        });
        this.messageSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                SettingFunction.this.dispatchEvent(SettingFunction.this, ScreenEvent.ScreenEventType.Open0006, null);
            }
        });
        return view;
    }
}
