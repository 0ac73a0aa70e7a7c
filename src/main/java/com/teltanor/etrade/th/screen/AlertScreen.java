/*
 * Shows a single search function that fills a vertical layout and reports it as the screen's only
 * function. getBackgroundMode is fixed at 8 instead of using the inherited value.
 */
package com.teltanor.etrade.th.screen;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.teltanor.etrade.th.ScreenCallback;
import com.teltanor.etrade.th.ScreenRegistry2.Screen;
import com.teltanor.etrade.th.screen.function.ScreenFunction;
import com.teltanor.etrade.th.screen.function.SearchScreen;

import java.util.ArrayList;
import java.util.List;

public class AlertScreen extends FunctionScreen {

    public AlertScreen(Activity activity, ScreenCallback callback, Screen screen, int legacyId, ViewGroup frame) {
        super(activity, callback, screen, legacyId, frame);
    }

    /**
     * Assigned in createView and null before it, so getFunctions returns null until the view
     * exists.
     */
    private List<ScreenFunction> items;

    @Override
    public final int getBackgroundMode() {
        return 8;
    }

    @Override
    protected final View createView() {
        items = new ArrayList<ScreenFunction>();

        LinearLayout menuMain = new LinearLayout(activity);
        menuMain.setOrientation(LinearLayout.VERTICAL);

        // SearchScreen
        SearchScreen searchBox = new SearchScreen(this, menuMain);
        // This is the only entry, so getFunctions always returns a one-element list once
        // createView has run.
        items.add(searchBox);

        // MATCH_PARENT in both directions makes the search view cover the whole layout, because it
        // is the only child.
        menuMain.addView(searchBox.notifyScreenChanged(), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        return menuMain;
    }

    @Override
    protected final List<ScreenFunction> getFunctions() {
        return items;
    }
}
