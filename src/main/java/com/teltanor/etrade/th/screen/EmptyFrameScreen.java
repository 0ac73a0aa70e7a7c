/*
 * Shows one update function and uses that function's own view as the screen's root, with no
 * wrapping layout. The function is built against the inherited container rather than a layout made
 * here. The background mode is fixed at 8.
 */
package com.teltanor.etrade.th.screen;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.teltanor.etrade.th.ScreenCallback;
import com.teltanor.etrade.th.ScreenRegistry2.Screen;
import com.teltanor.etrade.th.screen.function.ScreenFunction;
import com.teltanor.etrade.th.screen.function.UpdateFunction;

import java.util.ArrayList;
import java.util.List;

public class EmptyFrameScreen extends FunctionScreen {

    public EmptyFrameScreen(Activity activity, ScreenCallback callback, Screen screen, int legacyId, ViewGroup frame) {
        super(activity, callback, screen, legacyId, frame);
    }

    /**
     * Null until createView; then it holds exactly one entry.
     */
    private List<ScreenFunction> items;

    @Override
    public final int getBackgroundMode() {
        return 8;
    }

    @Override
    protected final View createView() {
        items = new ArrayList<ScreenFunction>();
        UpdateFunction update = new UpdateFunction(this, container);
        items.add(update);
        // The returned view becomes the root directly. No LayoutParams are set here, so its sizing
        // is whatever the function's view already carries.
        return update.notifyScreenChanged();
    }

    @Override
    protected final List<ScreenFunction> getFunctions() {
        return items;
    }

}
