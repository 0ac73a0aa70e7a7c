/*
 * Wraps a single function menu in a panel whose visibility and selected entry callers can change
 * after the view is built. header is assigned only in createView, so setPanelVisibility and
 * setItemState throw NullPointerException if called earlier.
 */
package com.teltanor.etrade.th.screen;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.teltanor.etrade.th.ScreenCallback;
import com.teltanor.etrade.th.ScreenRegistry2.Screen;
import com.teltanor.etrade.th.screen.function.FunctionMenuScreen;
import com.teltanor.etrade.th.screen.function.ScreenFunction;

import java.util.ArrayList;
import java.util.List;

public class CollapsiblePanelScreen extends FunctionScreen {

    public CollapsiblePanelScreen(Activity activity, ScreenCallback callback, Screen screen, int legacyId, ViewGroup frame) {
        super(activity, callback, screen, legacyId, frame);
    }

    private List<ScreenFunction> items;

    /**
     * Any value other than View.VISIBLE, such as View.GONE or View.INVISIBLE, also makes the
     * header dismiss its popup.
     */
    public final void setPanelVisibility(int v) {
        rootView.setVisibility(v);
        if (v != View.VISIBLE) {
            header.dismissPopup();
        }
    }

    private FunctionMenuScreen header;

    /**
     * Forwards the index straight to the header's selectMenu without checking its range.
     */
    public final void setItemState(int v) {
        header.selectMenu(v);
    }

    @Override
    protected final View createView() {
        items = new ArrayList<ScreenFunction>();
        // No orientation is set, so the layout keeps LinearLayout's default horizontal
        // orientation; it holds just the header.
        LinearLayout c = new LinearLayout(activity);
        header = new FunctionMenuScreen(this, c);
        items.add(header);
        c.addView(header.notifyScreenChanged());
        return c;
    }

    @Override
    protected final List<ScreenFunction> getFunctions() {
        return items;
    }

}
