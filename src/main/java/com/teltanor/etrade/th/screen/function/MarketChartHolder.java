/*
 * Drives a pie chart and a ratio bar for `AppConfig.indexSet`. Both are found in the owner's view.
 * `prepareQuotes` sends four requests, each with its own callback. The open-index callback creates
 * `currentData`. The ratio, value and status callbacks edit its fields and redraw, and they ignore
 * responses until that object exists. All edits to `currentData` happen on the UI thread.
 * `cancelRequests` resets whichever requests have been created.
 */
package com.teltanor.etrade.th.screen.function;

import android.app.Activity;

import com.teltanor.component.chart.KGIPieChart;
import com.teltanor.component.chart.KGIRelativeBar;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.PositionMessage2;
import com.teltanor.etrade.th.records.PriceCodec;
import com.teltanor.etrade.th.records.QuoteCodec2;
import com.teltanor.etrade.th.records.StockQuotePacket;

import java.util.ArrayList;
import java.util.List;

public final class MarketChartHolder {

	/**
	 * Supplies the root view, the activity and the screen type used for every request.
	 */
	ScreenFunction owner;

	/** 圓餅圖 */
	KGIPieChart pieChart;

	/** 長條圖 */
	KGIRelativeBar ratioBar;

	/** 市況指數 Request */
	QuoteCodec2 request;

	/** 現賣, 現買金額 */
	PriceCodec moneyRequest;

	/** 上午 / 下午 開市狀態 Request */
	PositionMessage2 statusRequest;

	/** 開市指數 Request */
	StockQuotePacket openRequest;

	/** 暫時儲存開盤指數 */
	StockQuotePacket.Quote currentData;

	public MarketChartHolder(ScreenFunction owner) {
		this.owner = owner;
		// Both charts come from the owner's view. `findViewById` returns null if the layout lacks
		// either id.
		pieChart = (KGIPieChart) owner.notifyScreenChanged().findViewById(R.id.piechart);
		ratioBar = (KGIRelativeBar) owner.notifyScreenChanged().findViewById(R.id.market_activity_chart);
	}

	/** 依目前資料更新長條圖, 數值以無號整數乘上 10 的 scale 次方 */
	static void updateRatioBar(MarketChartHolder holder) {
		if (holder.currentData != null) {
			StockQuotePacket.Quote data = holder.currentData;
			// Masking reads the int as unsigned, so -1 becomes 4294967295 rather than a negative
			// volume.
			double volume = data.tradeCount & 0xffffffffL;
			// Both scales use `status` as the power of ten. For example, status 2 multiplies by
			// 100, and status -2 divides by 100.
			double volumeScale = Math.pow(10.0, data.status);
			double turnover = 0xffffffffL & data.turnover;
			double turnoverScale = Math.pow(10.0, data.status);
			KGIRelativeBar bar = holder.ratioBar;
			bar.observedValue = volume * volumeScale;
			bar.referenceValue = turnover * turnoverScale;
			bar.invalidate();
		}
	}

	/** 依目前資料更新圓餅圖 */
	static void updatePieChart(MarketChartHolder holder) {
		if (holder.currentData != null) {
			StockQuotePacket.Quote data = holder.currentData;
			KGIPieChart.Slice openSlice = new KGIPieChart.Slice("OpenV", data.netValue, -256);
			KGIPieChart.Slice buySlice = new KGIPieChart.Slice("BuyV", data.amountTotal, AppConfig.buySideColor);
			KGIPieChart.Slice sellSlice = new KGIPieChart.Slice("SellV", data.totalValue, AppConfig.colorSlot20);
			// The slice order is open, buy, sell, matching the fields set by the value callback.
			List<KGIPieChart.Slice> slices = new ArrayList<>();
			slices.add(openSlice);
			slices.add(buySlice);
			slices.add(sellSlice);
			holder.pieChart.setValue(slices);
		}
	}

	/** 送出圖表所需的各項查詢 */
	public void prepareQuotes() {
		// The four requests are independent and may answer in any order. Only the open-index
		// response creates `currentData`, so earlier ratio or value answers are lost.
		request = new QuoteCodec2(owner.screen2.activity, owner.screen2.screenType);
		request.send(QuoteCodec2.encodeQuotes(new Symbol[]{AppConfig.indexSet}), new ChartRatioCallback(this));
		moneyRequest = new PriceCodec(owner.screen2.activity, owner.screen2.screenType);
		moneyRequest.send(PriceCodec.encodePrices(new Symbol[]{AppConfig.indexSet}), new ChartValueCallback(this));
		statusRequest = new PositionMessage2(owner.screen2.activity, owner.screen2.screenType);
		statusRequest.send(PositionMessage2.encode(AppConfig.indexSet), new ChartStatusCallback(this));
		openRequest = new StockQuotePacket(owner.screen2.activity, owner.screen2.screenType);
		openRequest.send(StockQuotePacket.build(new Symbol[]{AppConfig.indexSet}), new ChartOpenCallback(this));
	}

	public Activity getActivity() {
		return owner.screen2.activity;
	}

	public void cancelRequests() {
		// The null checks let this run before `prepareQuotes` has ever been called.
		if (openRequest != null)
			openRequest.reset();
		if (moneyRequest != null)
			moneyRequest.reset();
		if (request != null)
			request.reset();
		if (statusRequest != null)
			statusRequest.reset();		
	}
}
