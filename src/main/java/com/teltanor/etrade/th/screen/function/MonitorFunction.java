/*
 * Builds the monitor quick-button strip with three toggle tabs (condition, order list, trigger
 * log) and a "more" button. The constructor runs hideKeyboard once. It inflates the layout,
 * applies the same on/off styling to each tab and wires their clicks to Open1001, Open1002 and
 * Open1003, each sent with this object as source and a null payload. The more button opens the
 * shared popup menu and keeps it in morePopup so getFlags can close it. selectTab is how the owner
 * sets which tab shows as active, and consumeEvent ignores all events.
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

public final class MonitorFunction
extends ScreenFunction {
    private ListPopupWindow morePopup;

    private ImageButton moreButton;
    private MyToggleButton orderListButton;
    private MyToggleButton conditionButton;
    private MyToggleButton triggerLogButton;

    public MonitorFunction(FunctionScreen screen, ViewGroup container) {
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
        return false;
    }

    /**
     * Tab indexes follow the click mapping, not field order: 0 is condition (Open1001), 1 is order
     * list (Open1002) and 2 is trigger log (Open1003). For example, selectTab(2) clears and
     * re-enables all three, then turns trigger log on and makes it non-clickable. An index outside
     * 0 to 2, including a negative one, leaves every tab off and clickable.
     */
    public final void selectTab(int index) {
        // Resetting all three first keeps at most one tab on, whatever the previous selection was.
        this.conditionButton.setOnOff(false);
        this.orderListButton.setOnOff(false);
        this.triggerLogButton.setOnOff(false);
        this.conditionButton.setClickable(true);
        this.orderListButton.setClickable(true);
        this.triggerLogButton.setClickable(true);
        if (index == 0) {
            this.conditionButton.setClickable(false);
            this.conditionButton.setOnOff(true);
        } else if (index == 1) {
            this.orderListButton.setClickable(false);
            this.orderListButton.setOnOff(true);
        } else if (index == 2) {
            this.triggerLogButton.setClickable(false);
            this.triggerLogButton.setOnOff(true);
        }
    }

    @Override
    protected final View hideKeyboard() {
        // The inflated layout must supply all four ids with matching view types. A missing id
        // leaves a null field, and the styling calls below throw.
        View view = LayoutInflater.from(this.screen.activity).inflate(R.layout.function_quickbutton_monitor, this.container, false);
        this.moreButton = (ImageButton)view.findViewById(R.id.btn_show_more_list);
        this.conditionButton = (MyToggleButton)view.findViewById(R.id.btn_condition);
        this.orderListButton = (MyToggleButton)view.findViewById(R.id.btn_order_list);
        this.triggerLogButton = (MyToggleButton)view.findViewById(R.id.btn_trigger_log);
        this.conditionButton.setOnOffTextColor(-1);
        this.orderListButton.setOnOffTextColor(-1);
        this.triggerLogButton.setOnOffTextColor(-1);
        this.conditionButton.setBackgroundResources(R.drawable.tab_select, R.drawable.tab_unselect);
        this.orderListButton.setBackgroundResources(R.drawable.tab_select, R.drawable.tab_unselect);
        this.triggerLogButton.setBackgroundResources(R.drawable.tab_select, R.drawable.tab_unselect);
        this.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                morePopup = MoreMenuPopup.showMoreMenu(MonitorFunction.this, MonitorFunction.this.moreButton);
            }
        });
        this.conditionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                MonitorFunction.this.dispatchEvent(MonitorFunction.this, ScreenEvent.ScreenEventType.Open1001, null);
            }
        });
        this.orderListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                MonitorFunction.this.dispatchEvent(MonitorFunction.this, ScreenEvent.ScreenEventType.Open1002, null);
            }
        });
        this.triggerLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                MonitorFunction.this.dispatchEvent(MonitorFunction.this, ScreenEvent.ScreenEventType.Open1003, null);
            }
        });
        return view;
    }
}
