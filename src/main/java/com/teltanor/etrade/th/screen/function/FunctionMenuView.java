/*
 * Builds a vertical list of five SearchPanel items (AccountSettingScreen, OrderSettingScreen,
 * LanguageSettingScreen, OrderNotificationSettingScreen, FingerprintSettingScreen) inside an
 * inflated layout. The constructor does this through hideKeyboard and keeps the items in display
 * order. allFunctionsReady and getFlags call onShow on each item. An Open0001 event is always
 * consumed, and once loaded it also posts a task that clears dirty.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent.ScreenEventType;
import com.teltanor.etrade.th.screen.FunctionScreen;

import java.util.ArrayList;
import java.util.List;

public final class FunctionMenuView extends ScreenFunction {
	private LinearLayout		container;
	private List<SearchPanel>	items;
	
	
	
	public FunctionMenuView(FunctionScreen owner, ViewGroup viewport) {
		super(owner, viewport);
		// items must exist before hideKeyboard runs on the next line, because hideKeyboard adds
		// every panel to it.
		items = new ArrayList<SearchPanel>();
		rootView3 = hideKeyboard();
	}
	
	private void refreshItems() {
		for (int i = 0;i < items.size(); i++) {
			SearchPanel item = items.get(i);
			item.onShow();
		}
	}
	
	@Override public final void allFunctionsReady() {
		refreshItems();
	}
	@Override public final void onPause() {
		for (int i = 0;i < items.size(); i++) {
			SearchPanel item = items.get(i);
		}
	}
	@Override public final void getFlags() {
		refreshItems();
		for (int i = 0;i < items.size(); i++) {
			SearchPanel item = items.get(i);
		}
	}
	@Override protected final boolean consumeEvent(ScreenFunction src, ScreenEventType event, Object param) {
		// Returns true for Open0001 whether or not the view is loaded; the dirty reset is posted
		// only when it is.
		if (event == ScreenEventType.Open0001) {
			if (loaded)
				handler.post(new Runnable() { @Override public final void run() {
					FunctionMenuView.this.dirty = false;
				}});
			return true;
		}
		return false;
	}
	
	@Override protected final View hideKeyboard() {
		// Passing false inflates with container2's layout parameters but leaves the view
		// unattached; the constructor stores it in rootView3 instead.
		final View view = LayoutInflater.from(screen2.activity).inflate(R.layout.function_0001_main, container2, false);
		container = (LinearLayout)view.findViewById(R.id.layout);
		SearchPanel item;
		
		// The order of these blocks sets both the on-screen order and the order in which
		// refreshItems calls onShow.
		item = new AccountSettingScreen(this);
		container.addView(item.createView(container));
		items.add(item);
		
		item = new OrderSettingScreen(this);
		container.addView(item.createView(container));
		items.add(item);
		
		item = new LanguageSettingScreen(this);
		container.addView(item.createView(container));
		items.add(item);
		
		item = new OrderNotificationSettingScreen(this);
		container.addView(item.createView(container));
		items.add(item);
		
		item = new FingerprintSettingScreen(this);
		container.addView(item.createView(container));
		items.add(item);
		
		return view;
	}
	@Override protected final void destroy() {
		
	}
	@Override protected final void getLayoutWidth() {
		
	}
}
