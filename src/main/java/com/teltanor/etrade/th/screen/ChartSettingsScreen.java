/*
 * Places a block-trade quick-button function above a block-trade web function and drives a
 * keyboard padding helper over the web function's view. createView builds the helper. onStart
 * attaches it, and onPause and hideKeyboard detach it. Those hooks test it for null because they
 * may run before the view exists. The two functions are recorded in creation order and returned by
 * getFunctions.
 */
package com.teltanor.etrade.th.screen;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenCallback;
import com.teltanor.etrade.th.common.KeyboardPaddingHelper;
import com.teltanor.etrade.th.ScreenRegistry2.Screen;
import com.teltanor.etrade.th.screen.function.BlockTradeQuickButtonScreen;
import com.teltanor.etrade.th.screen.function.BlockTradeWebScreen;
import com.teltanor.etrade.th.screen.function.ScreenFunction;

import java.util.ArrayList;
import java.util.List;

public class ChartSettingsScreen extends FunctionScreen {

    public ChartSettingsScreen(Activity activity, ScreenCallback callback, Screen screen, int legacyId,
            ViewGroup frame) {
        super(activity, callback, screen, legacyId, frame);
    }

    /**
     * Package-private and null until createView; onStart, onPause and hideKeyboard all check it
     * before calling into it.
     */
    KeyboardPaddingHelper slider;

    @Override
    public final void onStart() {
        if (slider != null) {
            slider.attach();
        }
    }

    @Override
    public final void onPause() {
        if (slider != null) {
            slider.detach();
        }
    }

    /**
     * Detaches the helper just as onPause does, so hiding the keyboard and pausing have the same
     * effect on it.
     */
    @Override
    public final void hideKeyboard() {
        if (slider != null) {
            slider.detach();
        }
    }

    private List<ScreenFunction> items;

    @Override
    public final int getFlags() {
        return 4;
    }

    @Override
    protected final View createView() {
        items = new ArrayList<ScreenFunction>();

        LinearLayout menuMain = new LinearLayout(activity);
        menuMain.setOrientation(LinearLayout.VERTICAL);

        // BlockTradeQuickButtonScreen
        BlockTradeQuickButtonScreen quickButton = new BlockTradeQuickButtonScreen(this, menuMain);
        quickButton.blockTradeToggle.setOnOff(false);
        quickButton.blockTradeToggle.setClickable(true);
        quickButton.blockTradeToggle.setClickable(false);
        quickButton.blockTradeToggle.setOnOff(true);
        // The toggle is configured before the function is recorded or its view is requested.
        items.add(quickButton);

        // BlockTradeWebScreen
        BlockTradeWebScreen blockTradeWeb = new BlockTradeWebScreen(this, menuMain);
        items.add(blockTradeWeb);

        // Added with default vertical LinearLayout parameters (full width, wrapped height), so it
        // sits at its own height at the top.
        menuMain.addView(quickButton.notifyScreenChanged());

        menuMain.addView(blockTradeWeb.notifyScreenChanged(), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // notifyScreenChanged is called once more to pass the web function's view to the helper.
        // With an icon menu height of 48 px, the negated value makes extraPadding -48.
        slider = new KeyboardPaddingHelper(activity, blockTradeWeb.notifyScreenChanged());
        // offset by the icon menu height
        slider.extraPadding = -activity.getResources().getDimensionPixelSize(R.dimen.icon_menu_height);
        return menuMain;
    }

    @Override
    protected final List<ScreenFunction> getFunctions() {
        return items;
    }
}
