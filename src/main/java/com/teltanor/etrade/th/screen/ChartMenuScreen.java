/*
 * Stacks an e-service function above a web function and ties a keyboard padding helper to the web
 * function's view. The helper is created in createView. onStart attaches it, and onPause and
 * hideKeyboard detach it. Each of these calls checks for null first, because they can arrive
 * before the view has been built. getFunctions returns both functions in creation order.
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
import com.teltanor.etrade.th.screen.function.EServiceFunction;
import com.teltanor.etrade.th.screen.function.ScreenFunction;
import com.teltanor.etrade.th.screen.function.WebScreen;

import java.util.ArrayList;
import java.util.List;

public class ChartMenuScreen extends FunctionScreen {

    public ChartMenuScreen(Activity activity, ScreenCallback callback, Screen screen, int legacyId, ViewGroup frame) {
        super(activity, callback, screen, legacyId, frame);
    }

    /**
     * Package-private and null until createView assigns it; every lifecycle hook below checks for
     * null before using it.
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
     * Hiding the keyboard detaches the helper the same way a pause does.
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

        // EServiceFunction
        EServiceFunction menu = new EServiceFunction(this, menuMain);
        menu.eServiceButton.setOnOff(false);
        menu.eServiceButton.setClickable(true);
        menu.eServiceButton.setClickable(false);
        menu.eServiceButton.setOnOff(true);
        // The button is configured before the function is recorded and before its view is
        // requested.
        items.add(menu);

        // WebScreen
        WebScreen webPage = new WebScreen(this, menuMain);
        items.add(webPage);

        // Added with the default vertical LinearLayout parameters, which give full width and
        // wrapped height. This keeps the menu at its natural height above the web view.
        menuMain.addView(menu.notifyScreenChanged());

        menuMain.addView(webPage.notifyScreenChanged(), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // notifyScreenChanged is called again here to give the helper the web function's view. The
        // icon menu height is negated for the offset: a dimension of 48 px gives extraPadding -48.
        slider = new KeyboardPaddingHelper(activity, webPage.notifyScreenChanged());
        // offset by the icon menu height
        slider.extraPadding = -activity.getResources().getDimensionPixelSize(R.dimen.icon_menu_height);

        return menuMain;
    }

    @Override
    protected final List<ScreenFunction> getFunctions() {
        return items;
    }
}
