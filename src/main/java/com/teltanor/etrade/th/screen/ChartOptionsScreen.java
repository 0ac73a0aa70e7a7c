/*
 * Stacks a help-info function above a web page function and links a keyboard padding helper to the
 * web page's view. The helper exists only after createView. onStart attaches it, while onPause and
 * hideKeyboard detach it. Each of those guards against null in case the view has not been built
 * yet. getFunctions returns the two functions in the order they were created.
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
import com.teltanor.etrade.th.screen.function.HelpInfoFunction;
import com.teltanor.etrade.th.screen.function.ScreenFunction;
import com.teltanor.etrade.th.screen.function.WebPageScreen;

import java.util.ArrayList;
import java.util.List;

public class ChartOptionsScreen extends FunctionScreen {

    public ChartOptionsScreen(Activity activity, ScreenCallback callback, Screen screen, int legacyId,
            ViewGroup frame) {
        super(activity, callback, screen, legacyId, frame);
    }

    /**
     * Package-private; null until createView runs, which is why every hook tests it before use.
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
     * Treated like a pause: the helper is detached whenever the keyboard is hidden.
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

        // HelpInfoFunction
        HelpInfoFunction helpInfoFunction = new HelpInfoFunction(this, menuMain);
        helpInfoFunction.helpInfoButton.setOnOff(false);
        helpInfoFunction.helpInfoButton.setClickable(true);
        helpInfoFunction.helpInfoButton.setClickable(false);
        helpInfoFunction.helpInfoButton.setOnOff(true);
        // The help-info button is set up before the function is added to items and before its view
        // is fetched.
        items.add(helpInfoFunction);

        // WebPageScreen
        WebPageScreen webPage = new WebPageScreen(this, menuMain);
        items.add(webPage);

        // Default LinearLayout parameters give this view full width and wrapped height, so it
        // stays compact above the web page.
        menuMain.addView(helpInfoFunction.notifyScreenChanged());

        menuMain.addView(webPage.notifyScreenChanged(), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // A second notifyScreenChanged call supplies the web page view to the helper. The icon
        // menu height is subtracted, so a 48 px dimension sets extraPadding to -48.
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
