/*
 * Hosts a minute-tick chart for one symbol as an item view. The constructor inflates the layout,
 * hands the owning function to the chart, and makes a long press or a double tap on the chart
 * dispatch Open2032 with the owning page's stock list. bind clears the chart before loading a new
 * symbol, and onShow and onHide only cancel pending chart requests.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltanor.component.chart.KGIChart;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent.ScreenEventType;
import com.teltanor.etrade.th.common.ItemView;
import com.teltanor.etrade.th.common.PagedList;
import com.teltanor.etrade.th.component.MiniChartMinTick;
import com.teltanor.etrade.th.model.Symbol;

/**
 * 分鐘走勢圖 (minichart). <br/>
 */
public final class MiniChartPanel implements ItemView {

	/**
	 * Package-private; it is the event source for Open2032 and is cast to QuoteP1Page inside both
	 * gesture listeners.
	 */
	ScreenFunction function;
	private View view;
	private MiniChartMinTick chart;
	private Symbol stock;
	
	public MiniChartPanel(ScreenFunction function, ViewGroup container) {
		this.function = function;

		// create view
		view = LayoutInflater.from(this.function.screen2.activity).inflate(
				R.layout.function_2031_p1_chart, container, false);
		
		chart = (MiniChartMinTick) view.findViewById(R.id.chart_mintick);
		// The chart gets the function here, before bind ever gives it a symbol.
		chart.initialize(this.function);
		
		// The function passed to the constructor must be a QuoteP1Page, or the cast inside this
		// listener throws ClassCastException when the gesture fires.
		chart.getChart().setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View arg0) {
				// open 2032
				PagedList<Symbol> list = ((QuoteP1Page) MiniChartPanel.this.function).stockSource;
				MiniChartPanel.this.function.dispatchEvent(MiniChartPanel.this.function, ScreenEventType.Open2032, list);
				// Returning true consumes the long click, so no ordinary click follows it.
				return true;
			}
		});
		
		// A double tap has the same effect as the long press, including the QuoteP1Page cast.
		chart.getChart().setOnDoubleClickListener(new KGIChart.DoubleClickListener() {
			
			@Override
			public void onDoubleClick() {
				// open 2032
				PagedList<Symbol> list = ((QuoteP1Page) MiniChartPanel.this.function).stockSource;
				MiniChartPanel.this.function.dispatchEvent(MiniChartPanel.this.function, ScreenEventType.Open2032, list);				
			}
		});
	}

	@Override
	public View getView() {
		return view;
	}

	@Override
	public void bind(Symbol stock) {
		// Clearing happens before the null check, so bind(null) leaves both this.stock and
		// chart.stock null and the chart empty.
		this.stock = null;
		chart.stock = null;
		chart.chart.clearChart();
		
		// cancel pending background request.
		chart.cancelRequests();
		
		if (stock == null) return;
		
		this.stock = stock;
		chart.setStock(stock);
	}

	@Override
	public void onShow() {
		// Showing and hiding only cancel requests; a load starts only through setStock in bind.
		chart.cancelRequests();
	}

	@Override
	public void onHide() {
		chart.cancelRequests();
	}

}
