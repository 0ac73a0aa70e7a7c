/*
 * Shows one function icon screen and uses its view directly as the root, built against the
 * inherited container. No flags, background or lifecycle overrides are given.
 */
package com.teltanor.etrade.th.screen;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.teltanor.etrade.th.ScreenCallback;
import com.teltanor.etrade.th.ScreenRegistry2.Screen;
import com.teltanor.etrade.th.screen.function.FunctionIconScreen;
import com.teltanor.etrade.th.screen.function.ScreenFunction;

import java.util.ArrayList;
import java.util.List;

public class SingleItemScreen extends FunctionScreen {

    public SingleItemScreen(Activity activity, ScreenCallback callback, Screen screen, int legacyId, ViewGroup frame) {
        super(activity, callback, screen, legacyId, frame);
    }

    /**
     * Null before createView; afterwards it holds exactly one function.
     */
    private List<ScreenFunction> items;

    @Override
    protected final View createView() {
        items = new ArrayList<ScreenFunction>();
        FunctionIconScreen function = new FunctionIconScreen(this, container);
        items.add(function);
        // The view is returned unwrapped, so its layout parameters come from the function's view
        // itself.
        return function.notifyScreenChanged();
    }

    @Override
    protected final List<ScreenFunction> getFunctions() {
        return items;
    }

}
