/*
 * Shows a grid launcher of screen icons grouped into six categories, each chosen with a button
 * above the grid. The constructor calls hideKeyboard, which inflates the layout, wires the
 * listeners, sizes the grid columns to the display width and clicks one category button. That
 * click runs iconClickListener, which restyles the buttons and installs a new IconAdapter over the
 * matching ScreenRegistry group array. Tapping a grid icon passes its ScreenGroup to
 * ScreenRegistry.openGroupScreen. updateColumnCount runs both when the layout is built and on each
 * onStart.
 */
package com.teltanor.etrade.th.screen.function;

import android.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent;
import com.teltanor.etrade.th.ScreenRegistry;
import com.teltanor.etrade.th.developer.SettingKeys;
import com.teltanor.etrade.th.screen.FunctionScreen;

import java.util.ArrayList;
import java.util.List;

public final class FunctionIconScreen extends ScreenFunction {

    /**
     * Lists the ScreenGroup values of one category and looks up each one's icon and title through
     * ScreenRegistry.getEntry only when a row is drawn.
     */
    final class IconAdapter extends BaseAdapter {
        ScreenRegistry.ScreenGroup[] items;

        public IconAdapter(ScreenRegistry.ScreenGroup[] screenGroupArr) {
            List arrayList = new ArrayList();
            for (int i = 0; i < screenGroupArr.length; i++) {
                // The Developer group is kept only while SettingKeys.featureC is true; for
                // example, [A, Developer, B] with featureC false becomes [A, B].
                if (SettingKeys.featureC || screenGroupArr[i] != ScreenRegistry.ScreenGroup.Developer) {
                    arrayList.add(screenGroupArr[i]);
                }
            }
            this.items = (ScreenRegistry.ScreenGroup[]) arrayList.toArray(new ScreenRegistry.ScreenGroup[0]);
        }

        @Override
        public final int getCount() {
            return this.items.length;
        }

        @Override
        public final Object getItem(int i) {
            return this.items[i];
        }

        @Override
        public final long getItemId(int i) {
            return i;
        }

        @Override
        public final View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                // A row is inflated only when no recycled view is passed in, so every visible
                // property must be set again below for each row.
                view = LayoutInflater.from(screen.activity).inflate(R.layout.function_icon_item2, viewGroup, false);
            }
            ScreenRegistry.ScreenEntry entry = ScreenRegistry.getEntry(this.items[i]);
            // The entry's icon drawable becomes the whole cell's background rather than an image
            // inside it.
            view.setBackgroundResource(entry.iconRes);
            ((TextView) view.findViewById(R.id.tv_text)).setText(entry.titleRes);
            return view;
        }
    }

    private ImageButton favoriteButton;
    private Button infoButton;
    private Button moreButton;
    private Button orderButton;
    private Button portButton;
    private GridView iconGrid = null;
    private ImageButton logoutButton = null;
    private Button watchButton = null;

    public FunctionIconScreen(FunctionScreen screenHost, ViewGroup viewGroup) {
        super(screenHost, viewGroup);
        // The two listener fields are initialized after super returns and before this line, so
        // hideKeyboard can attach them without getting null.
        this.rootView3 = hideKeyboard();
    }

    private void updateColumnCount() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        screen.activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Columns are the display width divided by one icon plus its spacing, truncated; for
        // example, 1080 px / (200 + 16) = 5.
        int dimension = (int) (displayMetrics.widthPixels / (screen.activity.getResources().getDimension(R.dimen.icon_width) + screen.activity.getResources().getDimension(R.dimen.icon_spacing)));
        this.iconGrid.setNumColumns(dimension);
    }

    @Override
    public final void destroy() {
    }

    @Override
    public final void getFlags() {
    }

    @Override
    protected final void getLayoutWidth() {
    }

    @Override
    public final void onStart() {
        // Recomputed on every start, so the column count follows the display width at the time the
        // screen starts.
        updateColumnCount();
    }

    @Override
    public final boolean consumeEvent(ScreenFunction screen, ScreenEvent.ScreenEventType screenEventType, Object obj) {
        return false;
    }

    @Override
    protected final View hideKeyboard() {
        // Builds the whole screen, and its result becomes the root view in the constructor.
        View inflate = LayoutInflater.from(screen.activity).inflate(R.layout.function_icon, this.container, false);
        this.favoriteButton = (ImageButton) inflate.findViewById(R.id.btn_favorite);
        this.watchButton = (Button) inflate.findViewById(R.id.btn_watch);
        this.orderButton = (Button) inflate.findViewById(R.id.btn_order);
        this.infoButton = (Button) inflate.findViewById(R.id.btn_info);
        this.portButton = (Button) inflate.findViewById(R.id.btn_port);
        this.iconGrid = (GridView) inflate.findViewById(R.id.gv_icon);
        this.moreButton = (Button) inflate.findViewById(R.id.btn_more);
        this.logoutButton = (ImageButton) inflate.findViewById(R.id.btn_logout);
        // All six category buttons share one listener, which tells them apart by comparing the
        // clicked view with these fields.
        this.favoriteButton.setOnClickListener(this.iconClickListener);
        this.watchButton.setOnClickListener(this.iconClickListener);
        this.orderButton.setOnClickListener(this.iconClickListener);
        this.infoButton.setOnClickListener(this.iconClickListener);
        this.portButton.setOnClickListener(this.iconClickListener);
        this.moreButton.setOnClickListener(this.iconClickListener);
        this.logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                screen.navigator.logout(true);
            }
        });
        // The grid field must already be assigned before this call, because updateColumnCount sets
        // its column count.
        updateColumnCount();
        this.iconGrid.setOnItemClickListener(this.itemClickListener);
        if (!ScreenRegistry.enabled) {
            // Visibility 8 is View.GONE, so the favorites button takes no space while
            // ScreenRegistry.enabled is false.
            this.favoriteButton.setVisibility(8);
        }
        // The initial category is favorites only when the registry is enabled and emptyScreens has
        // at least one entry; otherwise it is watch.
        if (!ScreenRegistry.enabled || ScreenRegistry.emptyScreens.length <= 0) {
            // performClick runs iconClickListener at once, so the grid already has an adapter when
            // this method returns the view.
            this.watchButton.performClick();
        } else {
            this.favoriteButton.performClick();
        }
        return inflate;
    }
    private View.OnClickListener iconClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(final View view) {
            // Every category button is first reset to the plain background, so only the clicked
            // one ends up marked.
            FunctionIconScreen.this.favoriteButton.setBackgroundResource(R.drawable.kgi_button);
            FunctionIconScreen.this.watchButton.setBackgroundResource(R.drawable.kgi_button);
            FunctionIconScreen.this.orderButton.setBackgroundResource(R.drawable.kgi_button);
            FunctionIconScreen.this.infoButton.setBackgroundResource(R.drawable.kgi_button);
            FunctionIconScreen.this.portButton.setBackgroundResource(R.drawable.kgi_button);
            FunctionIconScreen.this.moreButton.setBackgroundResource(R.drawable.kgi_button);
            // The highlight is posted to the clicked view's queue and is applied after this
            // handler returns, on top of the reset above.
            view.post(new Runnable() {
                @Override
                public final void run() {
                    view.setBackgroundResource(R.drawable.kgi_button_special);
                }
            });
            // Each button maps to its own registry array; any other view gets an empty array and
            // therefore an empty grid. The logout button never reaches this listener because it
            // has its own.
            ScreenRegistry.ScreenGroup[] screenGroupArr = view == FunctionIconScreen.this.favoriteButton ? ScreenRegistry.emptyScreens : view == FunctionIconScreen.this.watchButton ? ScreenRegistry.marketScreens : view == FunctionIconScreen.this.orderButton ? ScreenRegistry.orderScreens : view == FunctionIconScreen.this.infoButton ? ScreenRegistry.newsScreens : view == FunctionIconScreen.this.portButton ? ScreenRegistry.portfolioScreens : view == FunctionIconScreen.this.moreButton ? ScreenRegistry.settingScreens : new ScreenRegistry.ScreenGroup[0];
            // A new adapter is built on each click, so the Developer filter uses the current value
            // of featureC.
            IconAdapter iconAdapter = new IconAdapter(screenGroupArr);
            FunctionIconScreen.this.iconGrid.setAdapter(iconAdapter);
            new AlertDialog.Builder(screen.activity).setView(FunctionIconScreen.this.iconGrid);
        }
    };
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public final void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
            // The item comes from the adapter's filtered array, so the position matches the icon
            // that was drawn.
            ScreenRegistry.ScreenGroup screenGroup = (ScreenRegistry.ScreenGroup) adapterView.getItemAtPosition(i);
            ScreenRegistry.openGroupScreen(FunctionIconScreen.this, screenGroup);
        }
    };
}
