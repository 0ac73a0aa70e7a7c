/*
 * Drives a vertical menu of seven entries: favorites, watch, order, info, portfolio, settings and
 * logout. hideKeyboard inflates the layout and stores a MenuTag on each entry, holding its icon,
 * its label and its normal and selected drawables. highlight and unhighlight restyle an entry from
 * that tag alone. Clicking watch, order, info, portfolio or settings dispatches OpenNearScreen
 * with an index. selectMenu highlights an entry by the same indices. dismissPopup closes any open
 * popup and unhighlights all entries, and the lifecycle hooks and getBackgroundMode call it.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent;
import com.teltanor.etrade.th.ScreenRegistry;
import com.teltanor.etrade.th.screen.FunctionScreen;

public final class FunctionMenuScreen extends ScreenFunction {

    /**
     * Stored as the view tag of each menu entry, so the static styling helpers can find the
     * entry's child views and drawables from the entry view alone.
     */
    final class MenuTag {
        public ImageView icon;
        public TextView label;
        public int normalIconRes;
        public int selectedIconRes;

        public MenuTag(ImageView icon, TextView label, int normalIconRes, int selectedIconRes) {
            this.icon = icon;
            this.label = label;
            this.normalIconRes = normalIconRes;
            this.selectedIconRes = selectedIconRes;
        }
    }

    /**
     * The click listener compares the clicked entry with this field to detect a second click;
     * resetMenus sets it back to null.
     */
    private View selectedMenu;
    private LinearLayout favoriteMenu = null;
    private LinearLayout watchMenu = null;
    private LinearLayout orderMenu = null;
    private LinearLayout infoMenu = null;
    private LinearLayout portMenu = null;
    private LinearLayout settingMenu = null;
    private LinearLayout logoutMenu = null;
    private View highlightedView = null;
    /**
     * Non-null only while a popup is open; onStart and getBackgroundMode test it, and dismissPopup
     * clears it.
     */
    private PopupWindow popup = null;
    private float downX;
    private float downY;

    public FunctionMenuScreen(FunctionScreen screenHost, ViewGroup viewGroup) {
        super(screenHost, viewGroup);
        this.rootView3 = hideKeyboard();
    }

    /**
     * Every entry must carry a MenuTag first, which hideKeyboard sets up; a view without a tag
     * gets a null tag and fails when its icon is read.
     */
    private static void unhighlight(View view) {
        view.setBackgroundResource(R.drawable.menu1);
        MenuTag menuTag = (MenuTag) view.getTag();
        menuTag.icon.setImageResource(menuTag.normalIconRes);
        menuTag.label.setTextColor(-3750202);
    }

    /**
     * Mirrors unhighlight, using the selected drawable, the menu2 background and a label color of
     * -1.
     */
    private static void highlight(View view) {
        view.setBackgroundResource(R.drawable.menu2);
        MenuTag menuTag = (MenuTag) view.getTag();
        menuTag.icon.setImageResource(menuTag.selectedIconRes);
        menuTag.label.setTextColor(-1);
    }

    /**
     * Clearing selectedMenu as well means the next click on any entry is not treated as a second
     * click.
     */
    private void resetMenus() {
        unhighlight(this.favoriteMenu);
        unhighlight(this.watchMenu);
        unhighlight(this.orderMenu);
        unhighlight(this.infoMenu);
        unhighlight(this.portMenu);
        unhighlight(this.settingMenu);
        unhighlight(this.logoutMenu);
        this.selectedMenu = null;
    }

    @Override
    protected final void getLayoutWidth() {
    }

    @Override
    public final void getFlags() {
        // Dismisses the popup and resets every highlight, even when no popup is open.
        dismissPopup();
    }

    @Override
    public final void onStart() {
        // Runs only when a popup is open, so a highlight set through selectMenu survives an
        // ordinary start.
        if (this.popup != null) {
            dismissPopup();
        }
    }

    @Override
    public final void destroy() {
    }

    @Override
    public final boolean consumeEvent(ScreenFunction screen, ScreenEvent.ScreenEventType screenEventType, Object obj) {
        return false;
    }

    @Override
    public final boolean getBackgroundMode() {
        // Returns true when the call was used to close the popup, and false when there was nothing
        // to close.
        if (this.popup != null) {
            dismissPopup();
            return true;
        }
        return false;
    }

    @Override
    protected final View hideKeyboard() {
        View inflate = LayoutInflater.from(screen.activity).inflate(R.layout.function_icon2, this.container, false);
        this.favoriteMenu = (LinearLayout) inflate.findViewById(R.id.btn_favorite);
        this.watchMenu = (LinearLayout) inflate.findViewById(R.id.btn_watch);
        this.orderMenu = (LinearLayout) inflate.findViewById(R.id.btn_order);
        this.infoMenu = (LinearLayout) inflate.findViewById(R.id.btn_info);
        this.portMenu = (LinearLayout) inflate.findViewById(R.id.btn_port);
        this.settingMenu = (LinearLayout) inflate.findViewById(R.id.btn_more);
        this.logoutMenu = (LinearLayout) inflate.findViewById(R.id.btn_logout);
        // Favorites uses the same drawable for both states, so its icon does not change when it is
        // highlighted.
        this.favoriteMenu.setTag(new MenuTag((ImageView) this.favoriteMenu.findViewById(R.id.img), (TextView) this.favoriteMenu.findViewById(R.id.text), R.drawable.favorite, R.drawable.favorite));
        this.watchMenu.setTag(new MenuTag((ImageView) this.watchMenu.findViewById(R.id.img), (TextView) this.watchMenu.findViewById(R.id.text), R.drawable.menu_chart, R.drawable.menu_chart_on));
        this.orderMenu.setTag(new MenuTag((ImageView) this.orderMenu.findViewById(R.id.img), (TextView) this.orderMenu.findViewById(R.id.text), R.drawable.menu_order, R.drawable.menu_order_on));
        this.infoMenu.setTag(new MenuTag((ImageView) this.infoMenu.findViewById(R.id.img), (TextView) this.infoMenu.findViewById(R.id.text), R.drawable.menu_info, R.drawable.menu_info_on));
        this.portMenu.setTag(new MenuTag((ImageView) this.portMenu.findViewById(R.id.img), (TextView) this.portMenu.findViewById(R.id.text), R.drawable.menu_portfolio, R.drawable.menu_portfolio_on));
        this.settingMenu.setTag(new MenuTag((ImageView) this.settingMenu.findViewById(R.id.img), (TextView) this.settingMenu.findViewById(R.id.text), R.drawable.menu_setting, R.drawable.menu_setting_on));
        this.logoutMenu.setTag(new MenuTag((ImageView) this.logoutMenu.findViewById(R.id.img), (TextView) this.logoutMenu.findViewById(R.id.text), R.drawable.menu_logout, R.drawable.menu_logout_on));
        // Six entries share menuClickListener; logout gets its own listener below and is never
        // compared there.
        this.favoriteMenu.setOnClickListener(this.menuClickListener);
        this.watchMenu.setOnClickListener(this.menuClickListener);
        this.orderMenu.setOnClickListener(this.menuClickListener);
        this.infoMenu.setOnClickListener(this.menuClickListener);
        this.portMenu.setOnClickListener(this.menuClickListener);
        this.settingMenu.setOnClickListener(this.menuClickListener);
        this.logoutMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Passes false to logout, where the icon screen's logout button passes true.
                screen.navigator.logout(false);
            }
        });
        if (!ScreenRegistry.enabled) {
            // Visibility 8 is View.GONE, which removes the favorites entry while the registry is
            // disabled.
            this.favoriteMenu.setVisibility(8);
        }
        return inflate;
    }

    /**
     * Unhighlights all entries and then highlights one: 0 watch, 1 info, 2 order, 3 portfolio, 4
     * settings. Any other value leaves nothing highlighted. The indices match those sent by
     * menuClickListener, and selectedMenu is left unchanged.
     */
    public final void selectMenu(int i) {
        unhighlight(this.favoriteMenu);
        unhighlight(this.watchMenu);
        unhighlight(this.orderMenu);
        unhighlight(this.infoMenu);
        unhighlight(this.portMenu);
        unhighlight(this.settingMenu);
        unhighlight(this.logoutMenu);
        if (i == 0) {
            highlight(this.watchMenu);
        } else if (i == 2) {
            highlight(this.orderMenu);
        } else if (i == 1) {
            highlight(this.infoMenu);
        } else if (i == 3) {
            highlight(this.portMenu);
        } else if (i == 4) {
            highlight(this.settingMenu);
        }
    }

    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            // A second click on the entry already in selectedMenu closes the popup and resets the
            // menu instead of sending the event again.
            if (FunctionMenuScreen.this.selectedMenu == view) {
                FunctionMenuScreen.this.dismissPopup();
            } else if (view == FunctionMenuScreen.this.favoriteMenu) {
            } else {
                if (view == FunctionMenuScreen.this.watchMenu) {
                    // The number sent with OpenNearScreen is the same index that selectMenu uses
                    // to highlight this entry.
                    FunctionMenuScreen.this.dispatchEvent(FunctionMenuScreen.this, ScreenEvent.ScreenEventType.OpenNearScreen, 0);
                } else if (view == FunctionMenuScreen.this.orderMenu) {
                    FunctionMenuScreen.this.dispatchEvent(FunctionMenuScreen.this, ScreenEvent.ScreenEventType.OpenNearScreen, 2);
                } else if (view == FunctionMenuScreen.this.infoMenu) {
                    FunctionMenuScreen.this.dispatchEvent(FunctionMenuScreen.this, ScreenEvent.ScreenEventType.OpenNearScreen, 1);
                } else if (view == FunctionMenuScreen.this.portMenu) {
                    FunctionMenuScreen.this.dispatchEvent(FunctionMenuScreen.this, ScreenEvent.ScreenEventType.OpenNearScreen, 3);
                } else if (view == FunctionMenuScreen.this.settingMenu) {
                    FunctionMenuScreen.this.dispatchEvent(FunctionMenuScreen.this, ScreenEvent.ScreenEventType.OpenNearScreen, 4);
                }
            }
        }
    };

    /**
     * Can be called when no popup is open; it then only resets the stored touch coordinates to -1
     * and unhighlights every entry.
     */
    public final void dismissPopup() {
        this.downX = -1.0f;
        this.downY = -1.0f;
        if (this.popup != null) {
            this.popup.dismiss();
            this.popup = null;
        }
        resetMenus();
    }
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public final void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
            // The popup is dismissed and the menu reset before the chosen group screen opens.
            FunctionMenuScreen.this.dismissPopup();
            ScreenRegistry.ScreenGroup screenGroup = (ScreenRegistry.ScreenGroup) adapterView.getItemAtPosition(i);
            ScreenRegistry.openGroupScreen(FunctionMenuScreen.this, screenGroup);
        }
    };
}
