/*
 * A market page with a shared market-info view on top and two tabs below, hot deals and market
 * status. It has three data holders, including the chart holder. Selecting a tab replaces the
 * content view with a new tab object, and starts that tab only while the page is visible.
 * `destroy` starts the current tab and sends every holder's queries, and `getLayoutWidth` stops
 * them. `getFlags` also stops them and detaches the top view from the shared panel.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.teltanor.component.KGITabHost;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent;
import com.teltanor.etrade.th.common.ScreenView;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.component.MarketInfoPanel;
import com.teltanor.etrade.th.screen.FunctionScreen;

public final class MarketTabFunction extends ScreenFunction {

	/** 今日熱區 */
	private IndustryChartPanel hotDealsHolder;
	
	/** 市場開收市成交 **/
	private ProductUpdownScreen marketStatusHolder;

	/** 開收盤資訊圖表 */
	private MarketChartHolder chartHolder;
	
	/** 今日熱區, 市場狀態 Tab */
	private KGITabHost tabHost;
	
	private FrameLayout tabContent;
	
	private ScreenView currentTab;
	
	/** 由 MarketInfoPanel 建立, 置於最上方的檢視 */
	private View rootView2;
	
	public MarketTabFunction(FunctionScreen screen, ViewGroup container, Object host) {
		super(screen, container, host);
		// The view is inflated before the holders are built. `MarketChartHolder`'s constructor
		// looks up its chart views through this screen's `notifyScreenChanged()`.
		super.rootView3 = hideKeyboard();

		hotDealsHolder = new IndustryChartPanel(this);
		
		chartHolder = new MarketChartHolder(this);
		
		marketStatusHolder = new ProductUpdownScreen(this);
	}

	/** 停止目前分頁及各 holder 的更新 */
	private void releaseHolders() {
		// Stops the current tab if one exists, then cancels or releases each of the three holders.
		if (currentTab != null)
			currentTab.onHide();
		hotDealsHolder.cancel();
		chartHolder.cancelRequests();
		marketStatusHolder.release();
	}

	@Override
	protected boolean consumeEvent(ScreenFunction source, ScreenEvent.ScreenEventType eventType, Object dataset) {
		//Do nothing;
		return false;
	}

	@Override
	protected View hideKeyboard() {
		LayoutInflater inflater = LayoutInflater.from(screen2.activity);
		View view = inflater.inflate(R.layout.function_2001_p2, container2, false);
		tabHost = (KGITabHost) view.findViewById(R.id.tabhost);
		tabContent = (FrameLayout) view.findViewById(R.id.layout_tab_content);
		
		// The top view comes from the `MarketInfoPanel` kept in `SessionState`. It is inserted at
		// index 0, so it comes first in the root layout.
		MarketInfoPanel marketInfoFunction = SessionState.getInstance().listener;
		ViewGroup parent = (ViewGroup) view;
		rootView2 = marketInfoFunction.createView(parent);
		parent.addView(rootView2, 0); 
		tabHost.addTab(screen2.activity.getString(R.string.market_p2_set_hotdeals_label), ViewGroup.LayoutParams.WRAP_CONTENT, 0);
		tabHost.addTab(screen2.activity.getString(R.string.market_p2_set_market_status_label), ViewGroup.LayoutParams.WRAP_CONTENT, 0);		
		tabHost.setOnTabListener(new KGITabHost.TabListener(){			
			@Override
			public void onTabSelected(int position) {
				
				// The previous tab object is discarded after this call and its view removed.
				if (currentTab != null)
					currentTab.onShow();
				tabContent.removeAllViews();
				
				// Position 0 gives hot deals, and any other position gives market status.
				if (position == 0)
					currentTab = new HotDealsHolder(MarketTabFunction.this, tabContent);
				else
					currentTab = new MarketStatusPanel(MarketTabFunction.this, tabContent);
				
				tabContent.addView(currentTab.getView());
				
				// A hidden page builds the tab but leaves it unstarted until `destroy` runs.
				if (visible2)
					currentTab.onRelease();			
			}});
		
		return view;
	}

	/**
	 * 啟動目前分頁並重新送出各項查詢
	 */
	@Override
	protected void destroy() {
		// `currentTab` is null until a tab has been selected, so then only the holders are
		// started.
		if (currentTab != null)
			currentTab.onRelease();		
		hotDealsHolder.prepareQuotes();
		chartHolder.prepareQuotes();
		marketStatusHolder.prepareQuotes();
	}

	@Override
	protected void getLayoutWidth() {
		releaseHolders();
	}

	/** 釋放所有查詢及市場資訊檢視 */
	@Override
	public void getFlags() {
		// After stopping everything, `rootView2` is removed from the shared panel so it no longer
		// holds this page's view.
		releaseHolders();
		if (currentTab != null)
			currentTab.onShow();
		hotDealsHolder.cancel();
		chartHolder.cancelRequests();
		marketStatusHolder.release();
		SessionState.getInstance().listener.removeView(rootView2);
	}
}
