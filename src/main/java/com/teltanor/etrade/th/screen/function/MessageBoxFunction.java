/*
 * Builds the message-box quick-button strip: one toggle tab and a "more" button. The constructor
 * calls hideKeyboard once to inflate and wire the layout, storing the view in rootView3. A tap on
 * the tab dispatches Open8001 from this object with no payload. A tap on more shows the shared
 * more-menu popup anchored to that button and keeps its window so getFlags can dismiss it.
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

public final class MessageBoxFunction
extends ScreenFunction {
    /**
     * Holds only the most recent popup; a later tap on more overwrites the reference.
     */
    private ListPopupWindow morePopup;

    private ImageButton moreButton;
    public MyToggleButton messageBoxButton;

    public MessageBoxFunction(FunctionScreen screen, ViewGroup container) {
        super(screen, container);
        this.rootView3 = this.hideKeyboard();
    }

    @Override
    protected final void destroy() {

    }

    @Override
    public final void getFlags() {
        // Both conditions are needed: the field is null before the first tap, and dismissing is
        // skipped once the window is already hidden.
        if (this.morePopup != null && this.morePopup.isShowing()) {
            this.morePopup.dismiss();
        }
    }

    @Override
    protected final void getLayoutWidth() {

    }

    @Override
    protected final boolean consumeEvent(ScreenFunction source, ScreenEvent.ScreenEventType eventType, Object object) {
        return false;
    }

    @Override
    protected final View hideKeyboard() {
        View view = LayoutInflater.from(this.screen.activity).inflate(R.layout.function_quickbutton_messagebox, this.container, false);
        this.moreButton = (ImageButton)view.findViewById(R.id.btn_show_more_list);
        // messageBoxButton is public, so code outside this class may read it after construction.
        this.messageBoxButton = (MyToggleButton)view.findViewById(R.id.btn_messagebox);
        this.messageBoxButton.setOnOffTextColor(-1);
        this.messageBoxButton.setBackgroundResources(R.drawable.tab_select, R.drawable.tab_unselect);
        this.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                morePopup = MoreMenuPopup.showMoreMenu(MessageBoxFunction.this, MessageBoxFunction.this.moreButton);
            }
        });
        this.messageBoxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                MessageBoxFunction.this.dispatchEvent(MessageBoxFunction.this, ScreenEvent.ScreenEventType.Open8001, null);
            }
        });
        return view;
    }
}
