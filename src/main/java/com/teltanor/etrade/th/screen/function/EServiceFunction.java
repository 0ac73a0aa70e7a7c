/*
 * Builds a one-tab quick-button strip with a "more" button for a FunctionScreen. The constructor
 * inflates the layout through hideKeyboard and keeps the view in rootView3. Tapping the tab
 * dispatches Open8000 with this object as source and a null payload. Tapping more opens a popup
 * menu; its window is held in morePopup so getFlags can close it later. consumeEvent ignores every
 * incoming event.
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

public final class EServiceFunction
extends ScreenFunction {
    /**
     * Stays null until the more button is tapped. Each tap replaces it with the window returned by
     * showMoreMenu.
     */
    private ListPopupWindow morePopup;

    private ImageButton moreButton;
    public MyToggleButton eServiceButton;

    public EServiceFunction(FunctionScreen screen, ViewGroup container) {
        super(screen, container);
        // All view fields are assigned inside hideKeyboard, so they are non-null only once this
        // line has run.
        this.rootView3 = this.hideKeyboard();
    }

    @Override
    protected final void destroy() {

    }

    @Override
    public final void getFlags() {
        // The null check covers a menu that was never opened, and isShowing skips a window that is
        // already closed.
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
        View view = LayoutInflater.from(this.screen.activity).inflate(R.layout.function_quickbutton_e_service, this.container, false);
        this.moreButton = (ImageButton)view.findViewById(R.id.btn_show_more_list);
        this.eServiceButton = (MyToggleButton)view.findViewById(R.id.btn_e_service);
        this.eServiceButton.setOnOffTextColor(-1);
        this.eServiceButton.setBackgroundResources(R.drawable.tab_select, R.drawable.tab_unselect);
        this.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                morePopup = MoreMenuPopup.showMoreMenu(EServiceFunction.this, EServiceFunction.this.moreButton);
            }
        });
        this.eServiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                EServiceFunction.this.dispatchEvent(EServiceFunction.this, ScreenEvent.ScreenEventType.Open8000, null);
            }
        });
        return view;
    }
}
