/*
 * Shows one login function whose own view becomes the screen's root, built against the inherited
 * container instead of a new layout. The background mode is fixed at 8.
 */
package com.teltanor.etrade.th.screen;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.teltanor.etrade.th.ScreenCallback;
import com.teltanor.etrade.th.ScreenRegistry2.Screen;
import com.teltanor.etrade.th.screen.function.LoginFunction;
import com.teltanor.etrade.th.screen.function.ScreenFunction;

import java.util.ArrayList;
import java.util.List;

public class PlaceholderScreen extends FunctionScreen {

    public PlaceholderScreen(Activity activity, ScreenCallback callback, Screen screen, int legacyId, ViewGroup frame) {
        super(activity, callback, screen, legacyId, frame);
    }

    /**
     * Null until createView; then it has a single entry.
     */
    private List<ScreenFunction> items;

    @Override
    public final int getBackgroundMode() {
        return 8;
    }

    @Override
    protected final View createView() {
        items = new ArrayList<ScreenFunction>();

        LoginFunction function = new LoginFunction(this, container);
        items.add(function);

        // The function's view is returned as the root without wrapping, so its sizing is left to
        // that view's existing parameters.
        return function.notifyScreenChanged();
    }

    @Override
    protected final List<ScreenFunction> getFunctions() {
        return items;
    }

}
