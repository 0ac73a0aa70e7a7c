/*
 * Builds the help-info quick-button strip: one toggle tab and a "more" button, inflated once in
 * the constructor through hideKeyboard and kept in rootView3. The tab's click dispatches Open8002
 * with this object as source and no payload. The more button stores the popup returned by
 * MoreMenuPopup.showMoreMenu in morePopup, and getFlags dismisses it if it is still showing. No
 * incoming event is consumed.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListPopupWindow;

import com.teltanor.component.MyToggleButton;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent;
import com.teltanor.etrade.th.common.MoreMenuPopup;
import com.teltanor.etrade.th.screen.FunctionScreen;

public final class HelpInfoFunction
extends ScreenFunction {
    private ListPopupWindow morePopup;

    private ImageButton moreButton;
    public MyToggleButton helpInfoButton;

    public HelpInfoFunction(FunctionScreen screen, ViewGroup container) {
        super(screen, container);
        this.rootView3 = this.hideKeyboard();
    }

    @Override
    protected final void destroy() {

    }

    @Override
    public final void getFlags() {
        if (this.morePopup != null && this.morePopup.isShowing()) {
            this.morePopup.dismiss();
        }
    }

    @Override
    protected final void getLayoutWidth() {

    }

    @Override
    protected final boolean consumeEvent(ScreenFunction source, ScreenEvent.ScreenEventType eventType, Object object) {
        // Returns false for every event type, so this strip keeps no data from the screen's
        // events.
        return false;
    }

    @Override
    protected final View hideKeyboard() {
        // Passing false for attachToRoot means container only supplies layout parameters, and the
        // inflated view is returned rather than added.
        View view = LayoutInflater.from(this.screen.activity).inflate(R.layout.function_quickbutton_help_info, this.container, false);
        // If the layout lacks either id, findViewById returns null and the setup calls below
        // throw.
        this.moreButton = (ImageButton)view.findViewById(R.id.btn_show_more_list);
        this.helpInfoButton = (MyToggleButton)view.findViewById(R.id.btn_help_info);
        this.helpInfoButton.setOnOffTextColor(-1);
        this.helpInfoButton.setBackgroundResources(R.drawable.tab_select, R.drawable.tab_unselect);
        this.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                morePopup = MoreMenuPopup.showMoreMenu(HelpInfoFunction.this, HelpInfoFunction.this.moreButton);
            }
        });
        this.helpInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                HelpInfoFunction.this.dispatchEvent(HelpInfoFunction.this, ScreenEvent.ScreenEventType.Open8002, null);
            }
        });
        return view;
    }
}
