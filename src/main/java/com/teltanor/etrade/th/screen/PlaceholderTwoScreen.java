/*
 * Shows one preload function and returns its view directly as the screen's root, built against the
 * inherited container. The background mode is fixed at 8.
 */
package com.teltanor.etrade.th.screen;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.teltanor.etrade.th.ScreenCallback;
import com.teltanor.etrade.th.ScreenRegistry2.Screen;
import com.teltanor.etrade.th.screen.function.PreloadFunction;
import com.teltanor.etrade.th.screen.function.ScreenFunction;

import java.util.ArrayList;
import java.util.List;

public class PlaceholderTwoScreen extends FunctionScreen {

    public PlaceholderTwoScreen(Activity activity, ScreenCallback callback, Screen screen, int legacyId, ViewGroup frame) {
        super(activity, callback, screen, legacyId, frame);
    }

    /**
     * Null until createView runs; afterwards it holds only the preload function.
     */
    private List<ScreenFunction> items;

    @Override
    public final int getBackgroundMode() {
        return 8;
    }

    @Override
    protected final View createView() {
        items = new ArrayList<ScreenFunction>();
        PreloadFunction preload = new PreloadFunction(this, container);
        items.add(preload);
        // The preload view becomes the root as is; no layout parameters are applied here.
        return preload.notifyScreenChanged();
    }

    @Override
    protected final List<ScreenFunction> getFunctions() {
        return items;
    }

}
