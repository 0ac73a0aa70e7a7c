/*
 * Builds a two-tab quick-button strip for news and research, with no more button. hideKeyboard is
 * called once from the constructor. It inflates the layout, styles both toggles and wires each one
 * to its own event, Open6001 for news and Open6104 for research, with a null payload. selectTab
 * lets the owner mark which tab is active. consumeEvent ignores all events, and the click handlers
 * share no state.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltanor.component.MyToggleButton;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent;
import com.teltanor.etrade.th.screen.FunctionScreen;

public final class InfoFunction
extends ScreenFunction {
    private MyToggleButton newsButton;
    private MyToggleButton researchButton;

    public InfoFunction(FunctionScreen screen, ViewGroup container) {
        super(screen, container);
        this.rootView3 = this.hideKeyboard();
    }

    @Override
    protected final void destroy() {

    }

    @Override
    public final void getFlags() {

    }

    @Override
    protected final void getLayoutWidth() {

    }

    @Override
    protected final boolean consumeEvent(ScreenFunction source, ScreenEvent.ScreenEventType eventType, Object object) {
        return false;
    }

    /**
     * Index 0 selects news and 1 selects research; any other value leaves both off and clickable.
     * Every call first resets both tabs, so at most one ends up on. For example, selectTab(1)
     * turns news off and clickable, then turns research on and makes it non-clickable.
     */
    public final void selectTab(int index) {
        this.newsButton.setOnOff(false);
        this.researchButton.setOnOff(false);
        this.newsButton.setClickable(true);
        this.researchButton.setClickable(true);
        if (index == 0) {
            // Clearing clickable on the active tab keeps a tap on it from reaching its click
            // listener under standard View touch handling.
            this.newsButton.setClickable(false);
            this.newsButton.setOnOff(true);
        } else if (index == 1) {
            this.researchButton.setClickable(false);
            this.researchButton.setOnOff(true);
        }
    }

    @Override
    protected final View hideKeyboard() {
        View view = LayoutInflater.from(this.screen.activity).inflate(R.layout.function_quickbutton_info, this.container, false);
        this.newsButton = (MyToggleButton)view.findViewById(R.id.btn_news);
        this.researchButton = (MyToggleButton)view.findViewById(R.id.btn_research);
        this.newsButton.setOnOffTextColor(-1);
        this.researchButton.setOnOffTextColor(-1);
        this.newsButton.setBackgroundResources(R.drawable.tab_select, R.drawable.tab_unselect);
        this.researchButton.setBackgroundResources(R.drawable.tab_select, R.drawable.tab_unselect);
        this.newsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                InfoFunction.this.dispatchEvent(InfoFunction.this, ScreenEvent.ScreenEventType.Open6001, null);
            }
        });
        this.researchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                InfoFunction.this.dispatchEvent(InfoFunction.this, ScreenEvent.ScreenEventType.Open6104, null);
            }
        });
        return view;
    }
}
