/*
 * Builds a vertical stack from an info function opened on tab 1, a news function container and a
 * banner, and fixes the flags at 1. Functions are recorded in the order info, news, banner. Views
 * are laid out as info, banner, news, so the news container sits last and fills the remaining
 * height.
 */
package com.teltanor.etrade.th.screen;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.teltanor.etrade.th.ScreenCallback;
import com.teltanor.etrade.th.ScreenRegistry2.Screen;
import com.teltanor.etrade.th.screen.function.BannerFunction;
import com.teltanor.etrade.th.screen.function.InfoFunction;
import com.teltanor.etrade.th.screen.function.NewsFunctionContainer;
import com.teltanor.etrade.th.screen.function.ScreenFunction;

import java.util.ArrayList;
import java.util.List;

public class StockListAltScreen extends FunctionScreen {

    public StockListAltScreen(Activity activity, ScreenCallback callback, Screen screen, int legacyId, ViewGroup frame) {
        super(activity, callback, screen, legacyId, frame);
    }

    /**
     * Null until createView; getFunctions returns it unchanged.
     */
    private List<ScreenFunction> items;

    @Override
    public final int getFlags() {
        return 1;
    }

    @Override
    protected final View createView() {
        items = new ArrayList<ScreenFunction>();
        LinearLayout left = new LinearLayout(activity);
        left.setOrientation(LinearLayout.VERTICAL);
        
        // first
        InfoFunction common = new InfoFunction(this, left);
        // Tab 1 is selected before notifyScreenChanged is asked for the view.
        common.selectTab(1);
        items.add(common);

        // second
        NewsFunctionContainer newsContainer = new NewsFunctionContainer(this, left);
        items.add(newsContainer);

        // third
        BannerFunction b = new BannerFunction(this, left);
        items.add(b);
        
        // The info and banner views use default vertical LinearLayout parameters (full width,
        // wrapped height).
        left.addView(common.notifyScreenChanged());
        left.addView(b.notifyScreenChanged());
        // Only this last child gets MATCH_PARENT, so the news container takes whatever height the
        // two views above leave.
        left.addView(newsContainer.notifyScreenChanged(), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        
        return left;
    }

    @Override
    protected final List<ScreenFunction> getFunctions() {
        return items;
    }

}
