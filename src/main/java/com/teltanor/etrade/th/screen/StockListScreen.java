/*
 * Builds a vertical stack from an info function opened on tab 0, a detail switch function and a
 * banner, and fixes the flags at 1. Items are recorded as info, switch, banner. Views are added as
 * info, banner, switch, so the switch view is last and fills the remaining height.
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
import com.teltanor.etrade.th.screen.function.DetailSwitchFunction;
import com.teltanor.etrade.th.screen.function.InfoFunction;
import com.teltanor.etrade.th.screen.function.ScreenFunction;

import java.util.ArrayList;
import java.util.List;

public class StockListScreen extends FunctionScreen {

    public StockListScreen(Activity activity, ScreenCallback callback, Screen screen, int legacyId, ViewGroup frame) {
        super(activity, callback, screen, legacyId, frame);
    }

    /**
     * Null until createView runs; getFunctions returns it directly.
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
        // Tab 0 is selected before the view is requested.
        common.selectTab(0);
        items.add(common);

        // second
        DetailSwitchFunction switchFunction = new DetailSwitchFunction(this, left);
        items.add(switchFunction);

        // third
        BannerFunction b = new BannerFunction(this, left);
        items.add(b);
        
        // Info and banner are added with default parameters, so they keep full width and wrapped
        // height at the top.
        left.addView(common.notifyScreenChanged());
        left.addView(b.notifyScreenChanged());
        // MATCH_PARENT on this last child lets the switch view fill the space below the banner.
        left.addView(switchFunction.notifyScreenChanged(), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        
        return left;
    }

    @Override
    protected final List<ScreenFunction> getFunctions() {
        return items;
    }

}
