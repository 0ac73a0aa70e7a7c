/*
 * Shows a five-level bid/ask ladder for one symbol, with a buy/sell volume-share bar, and turns
 * taps on it into order entry. setFunction must run first, because it builds the three request
 * objects that setStock later sends for the chosen symbol. Each response is decoded off the UI
 * thread and then applied on the UI thread, but only if its symbol still equals currentStock. The
 * price-table response installs the shared quote; the other two only patch an existing quote in
 * place before the rows, highlights and bar are redrawn. Taps either go to an OnDataClickListener
 * or open a dialog whose buttons dispatch a buy or sell order event.
 */
package com.teltanor.etrade.th.component;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltanor.component.MaskTextView;
import com.teltanor.component.MaskTextViewWithBar;
import com.teltanor.core.task.WorkerPool;
import com.teltanor.etrade.th.ScreenEvent;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.DensityUtil;
import com.teltanor.etrade.th.common.PriceFormatter;
import com.teltanor.etrade.th.model.Format;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.LongRecordCodec;
import com.teltanor.etrade.th.records.LongRecordCodec.LongRecord;
import com.teltanor.etrade.th.records.PositionMessage2;
import com.teltanor.etrade.th.records.PositionMessage2.PositionRecord;
import com.teltanor.etrade.th.records.PriceTableResponse;
import com.teltanor.etrade.th.records.PriceTableResponse.PriceItem;
import com.teltanor.etrade.th.records.PriceTableResponse.PriceTable;
import com.teltanor.etrade.th.screen.function.ScreenFunction;
import com.teltanor.transport.Packet;

/**
 * The five rows are fixed. Each row's LinearLayout carries a RowHolder as its tag, and each cell
 * carries its row index 0–4 as its tag; the rest of the class relies on both tags being set in
 * init.
 */
public class BestFiveTick extends LinearLayout {
	/**
	 * Header taps toggle the starred (odd-lot) form of the symbol only after
	 * setAllowSwitchOddLotOnClickHeader(true) has been called.
	 */
	private boolean allowSwitchOddLot = false;
	/**
	 * While true, every order tag built in the tap dialog carries the symbol without its star.
	 */
	private boolean oddLotMode = true;

	private ScreenFunction function;
	private Symbol currentStock;
	/**
	 * Null until a price-table response for currentStock arrives. setStock and clearData reset it,
	 * and position and trade responses are dropped while it is null.
	 */
	private PriceItem quote;

	private TextView bidHeader, askHeader;
	public LinearLayout header;
	LinearLayout row1;
	LinearLayout row2;
	LinearLayout row3;
	LinearLayout row4;
	LinearLayout row5;
	private LinearLayout buySellPowerLayout;
	private TextView buyVolumeText, sellVolumeText;
	/**
	 * Last dialog opened from a tap, kept so that an order button or release can dismiss it.
	 */
	private AlertDialog orderDialog;

	private PriceTableResponse bidAskRequest;
	private LongRecordCodec tradeRequest;
	private PositionMessage2 quoteRequest;

	private OnDataClickListener dataClickListener;
	/**
	 * Receives the price behind a tapped cell, with quote.flags passed as its precision.
	 */
	public interface OnDataClickListener {
		void onDataClick(final int dataValue, short precision);
	}

	public BestFiveTick(Context context) {
		super(context);
		this.init();
	}

	public BestFiveTick(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init();
	}

	/**
	 * Requires initRow to have set the holder tag. Empties the texts, backgrounds and volume bars
	 * so the row shows nothing until the next update.
	 */
	private static void clearRow(LinearLayout row) {
		RowHolder holder = (RowHolder) row.getTag();
		holder.bidVolView.setText("");
		holder.bidVolView.setBackgroundColor(Color.TRANSPARENT);
		holder.bidPriceView.setText("");
		holder.bidPriceView.setBackgroundColor(Color.TRANSPARENT);
		holder.askVolView.setText("");
		holder.askVolView.setBackgroundColor(Color.TRANSPARENT);
		holder.askPriceView.setText("");
		holder.askPriceView.setBackgroundColor(Color.TRANSPARENT);
		holder.bidVolView.setBarRatio(0);
		holder.askVolView.setBarRatio(0);
	}

	/**
	 * tag is the row index 0–4. It is set on all four cells so tickClickListener can pick the
	 * matching element from its per-row arrays; for example, a tap anywhere in row 3 reads index
	 * 2.
	 */
	private void initRow(LinearLayout row, int tag) {
		RowHolder holder = new RowHolder();
		holder.bidVolView = (MaskTextViewWithBar) row.findViewById(R.id.tv_bid_vol);
		holder.bidPriceView = (MaskTextView) row.findViewById(R.id.tv_bid_price);
		holder.askVolView = (MaskTextViewWithBar) row.findViewById(R.id.tv_ask_vol);
		holder.askPriceView = (MaskTextView) row.findViewById(R.id.tv_ask_price);
		holder.bidVolView.setBarColor(AppConfig.buySideColor);
		holder.askVolView.setBarColor(AppConfig.colorSlot20);
		// The bid and ask volume bars are given opposite start sides.
		holder.bidVolView.setBarStartOnLeft(false);
		holder.askVolView.setBarStartOnLeft(true);
		holder.bidVolView.setBarHeight(DensityUtil.dpToPx(this.getContext(), 4));
		holder.askVolView.setBarHeight(DensityUtil.dpToPx(this.getContext(), 4));

		holder.bidVolView.setOnClickListener(this.tickClickListener);
		holder.bidPriceView.setOnClickListener(this.tickClickListener);
		holder.askVolView.setOnClickListener(this.tickClickListener);
		holder.askPriceView.setOnClickListener(this.tickClickListener);

		holder.bidVolView.setTag(tag);
		holder.bidPriceView.setTag(tag);
		holder.askVolView.setTag(tag);
		holder.askPriceView.setTag(tag);

		row.setTag(holder);
	}

	final class RowHolder {
		MaskTextViewWithBar bidVolView;
		MaskTextView bidPriceView;
		MaskTextViewWithBar askVolView;
		MaskTextView askPriceView;
	}

	/**
	 * Each bar ratio is the row's volume divided by maxValue, the largest of all ten volumes, so
	 * the biggest level fills its bar. Example: bidVol 300 with maxValue 1200 gives a ratio of
	 * 0.25. Needs quote to be set, because formatting and colouring read its flags and limits.
	 */
	final void updateRow(LinearLayout row, int bidPrice, long bidVol, int askPrice, long askVol, long maxValue) {
		RowHolder holder = (RowHolder) row.getTag();
		holder.bidVolView.setText(AppConfig.groupedNoDecimal.format(bidVol));
		holder.bidVolView.setTextColor(0xFFFFC82F);
		holder.bidPriceView.setText(PriceFormatter.formatPrice(bidPrice, this.quote.flags));
		PriceFormatter.colorizePriceWithLimits(holder.bidPriceView, bidPrice, this.quote.highPrice, this.quote.lowPrice, this.quote.closePrice, true);
		holder.bidVolView.setBarRatio((float) ((double) bidVol / (double) maxValue));
		holder.askVolView.setText(AppConfig.groupedNoDecimal.format(askVol));
		holder.askVolView.setTextColor(0xFFFFC82F);
		holder.askPriceView.setText(PriceFormatter.formatPrice(askPrice, this.quote.flags));
		PriceFormatter.colorizePriceWithLimits(holder.askPriceView, askPrice, this.quote.highPrice, this.quote.lowPrice, this.quote.closePrice, true);
		holder.askVolView.setBarRatio((float) ((double) askVol / (double) maxValue));
	}

	private void init() {
		final View root = LayoutInflater.from(this.getContext()).inflate(R.layout.component_5tick, this, false);
		{
			this.header = (LinearLayout) root.findViewById(R.id.layout_header);
			this.bidHeader = (TextView) root.findViewById(R.id.tv_header_bid);
			this.askHeader = (TextView) root.findViewById(R.id.tv_header_ask);
			this.row1 = (LinearLayout) root.findViewById(R.id.layout_data1);
			this.row2 = (LinearLayout) root.findViewById(R.id.layout_data2);
			this.row3 = (LinearLayout) root.findViewById(R.id.layout_data3);
			this.row4 = (LinearLayout) root.findViewById(R.id.layout_data4);
			this.row5 = (LinearLayout) root.findViewById(R.id.layout_data5);
			this.buySellPowerLayout = (LinearLayout) root.findViewById(R.id.layout_inout);
			this.buyVolumeText = (TextView) root.findViewById(R.id.tv_buyvol_p);
			this.sellVolumeText = (TextView) root.findViewById(R.id.tv_sellvol_p);
			this.initRow(this.row1, 0);
			this.initRow(this.row2, 1);
			this.initRow(this.row3, 2);
			this.initRow(this.row4, 3);
			this.initRow(this.row5, 4);

			this.row1.setBackgroundColor(Color.TRANSPARENT);
			this.row2.setBackgroundColor(0xFF111111);
			this.row3.setBackgroundColor(Color.TRANSPARENT);
			this.row4.setBackgroundColor(0xFF111111);
			this.row5.setBackgroundColor(Color.TRANSPARENT);

			// Toggling swaps between the starred and plain forms of currentStock. setStock then
			// clears the ladder, swaps the header labels and requests new data. withStar may yield
			// null, and in that case the tap does nothing.
			this.header.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(final View v) {
					if (!BestFiveTick.this.allowSwitchOddLot) {
						return;
					}
					if (BestFiveTick.this.currentStock == null) {
						return;
					}
					if (BestFiveTick.this.currentStock.isStarred()) {
						Symbol stock = BestFiveTick.this.currentStock.withoutStar();
						BestFiveTick.this.setStock(stock);
						return;
					}
					Symbol stock = BestFiveTick.this.currentStock.withStar();
					if (stock != null) {
						BestFiveTick.this.setStock(stock);
					}
				}
			});

			// With quote still null, this hides the bar and sets both weights to 1 until data
			// arrives.
			this.updateBuySellBar();

			this.addView(root);
		}
	}

	/**
	 * Holds what one dialog line orders. The same tag goes on that line's buy button and its sell
	 * button, and the side is taken from the button id.
	 */
	final class OrderTag {
		public Symbol stock;
		public int price;
		public short precision;
		// 0 = limit, 1 = market, 2 = stop
		public byte type;

		public OrderTag(Symbol stock, int price, short precision, byte type) {
			this.stock = stock;
			this.price = price;
			this.precision = precision;
			this.type = type;
		}
	}

	private OnClickListener tickClickListener = new OnClickListener() {
		@Override
		public final void onClick(final View v) {
			// Taps are ignored until a price-table response has set quote.
			if (BestFiveTick.this.quote == null) {
				return;
			}
			if(BestFiveTick.this.dataClickListener != null){
				// Each array lists one column in row order: intArr holds bid prices, longArr bid
				// volumes, int2Arr ask prices and long2Arr ask volumes. Index idx therefore picks
				// the tapped row's values.
				int idx = (Integer) v.getTag();
				int[] intArr = new int[]{BestFiveTick.this.quote.volume, BestFiveTick.this.quote.amount, BestFiveTick.this.quote.bidPrice, BestFiveTick.this.quote.askPrice, BestFiveTick.this.quote.tickCount};
				long[] longArr = new long[]{BestFiveTick.this.quote.totalVolume, BestFiveTick.this.quote.totalAmount, BestFiveTick.this.quote.buyVolume, BestFiveTick.this.quote.sellVolume, BestFiveTick.this.quote.netFlow};
				int[] int2Arr = new int[]{BestFiveTick.this.quote.orderCount, BestFiveTick.this.quote.bidCount, BestFiveTick.this.quote.askCount, BestFiveTick.this.quote.lotCount, BestFiveTick.this.quote.marketCap};
				long[] long2Arr = new long[]{BestFiveTick.this.quote.recordTime, BestFiveTick.this.quote.recordDate, BestFiveTick.this.quote.settleTime, BestFiveTick.this.quote.extendedVolume, BestFiveTick.this.quote.extendedAmount};
				
				if(v.getId() == R.id.tv_bid_vol){
					// Either bid cell reports its row's bid price, or highPrice when both that
					// price and its volume are zero. Example: row 3 with bidPrice 1250 and
					// buyVolume 400 reports 1250.
					BestFiveTick.this.dataClickListener.onDataClick((intArr[idx] == 0 && longArr[idx] == 0) ? BestFiveTick.this.quote.highPrice : intArr[idx], BestFiveTick.this.quote.flags);
				}else if(v.getId() == R.id.tv_bid_price){
					BestFiveTick.this.dataClickListener.onDataClick((intArr[idx] == 0 && longArr[idx] == 0) ? BestFiveTick.this.quote.highPrice : intArr[idx], BestFiveTick.this.quote.flags);
				}else if(v.getId() == R.id.tv_ask_vol){
					// Ask cells follow the same rule, using the row's ask price and ask volume.
					BestFiveTick.this.dataClickListener.onDataClick((int2Arr[idx] == 0 && long2Arr[idx] == 0) ? BestFiveTick.this.quote.highPrice : int2Arr[idx], BestFiveTick.this.quote.flags);
				}else if(v.getId() == R.id.tv_ask_price){
					BestFiveTick.this.dataClickListener.onDataClick((int2Arr[idx] == 0 && long2Arr[idx] == 0) ? BestFiveTick.this.quote.highPrice : int2Arr[idx], BestFiveTick.this.quote.flags);
				}
			}else{
				final View orderMenuView = LayoutInflater.from(BestFiveTick.this.getContext()).inflate(R.layout.component_5tick_order, null);
				final TextView orderLabel1 = (TextView) orderMenuView.findViewById(R.id.tv_order_label1);
				final TextView orderLabel2 = (TextView) orderMenuView.findViewById(R.id.tv_order_label2);
				final TextView orderLabel3 = (TextView) orderMenuView.findViewById(R.id.tv_order_label3);
				final TextView orderValue1 = (TextView) orderMenuView.findViewById(R.id.tv_order_value1);
				final TextView orderValue2 = (TextView) orderMenuView.findViewById(R.id.tv_order_value2);
				final TextView orderValue3 = (TextView) orderMenuView.findViewById(R.id.tv_order_value3);
				final Button buyBtn1 = (Button) orderMenuView.findViewById(R.id.btn_buy1);
				final Button buyBtn2 = (Button) orderMenuView.findViewById(R.id.btn_buy2);
				final Button buyBtn3 = (Button) orderMenuView.findViewById(R.id.btn_buy3);
				final Button sellBtn1 = (Button) orderMenuView.findViewById(R.id.btn_sell1);
				final Button sellBtn2 = (Button) orderMenuView.findViewById(R.id.btn_sell2);
				final Button sellBtn3 = (Button) orderMenuView.findViewById(R.id.btn_sell3);

				{
					final Symbol stock = BestFiveTick.this.currentStock;
					// Symbols of type 2 get market, stop and limit lines. All other symbols get
					// last, best-bid and best-ask limit lines.
					if (stock.type == 2) {
						orderLabel1.setText(R.string.bid_order_market);
						orderLabel2.setText(R.string.bid_order_stop);
						orderLabel3.setText(R.string.bid_order_limit);

						orderValue1.setText("");
						orderValue2.setText("");
						// The reference price is prevClose, or highPrice when prevClose is zero.
						// It is the limit line's price and the only value shown on this branch.
						final int refPrice = BestFiveTick.this.quote.prevClose == 0 ? BestFiveTick.this.quote.highPrice : BestFiveTick.this.quote.prevClose;
						orderValue3.setText(PriceFormatter.formatPrice(refPrice, BestFiveTick.this.quote.flags));
						PriceFormatter.colorizeReference(orderValue3, refPrice, BestFiveTick.this.quote.highPrice, false);

						// Market and stop orders carry price 0 and precision 0 and rely on their
						// type alone.
						final OrderTag marketOrder = new OrderTag(BestFiveTick.this.oddLotMode ? stock.withoutStar() : stock, 0, (short) 0, (byte) 1);
						final OrderTag stopOrder = new OrderTag(BestFiveTick.this.oddLotMode ? stock.withoutStar() : stock, 0, (short) 0, (byte) 2);
						final OrderTag limitOrder = new OrderTag(BestFiveTick.this.oddLotMode ? stock.withoutStar() : stock, refPrice, BestFiveTick.this.quote.flags, (byte) 0);

						buyBtn1.setTag(marketOrder);
						sellBtn1.setTag(marketOrder);
						buyBtn2.setTag(stopOrder);
						sellBtn2.setTag(stopOrder);
						buyBtn3.setTag(limitOrder);
						sellBtn3.setTag(limitOrder);
					} else {
						orderLabel1.setText(R.string.bid_order_last);
						orderLabel2.setText(R.string.bid_order_best_bid);
						orderLabel3.setText(R.string.bid_order_best_ask);

						// Same reference price as on the type 2 branch, used here for the first
						// line.
						final int refPrice = BestFiveTick.this.quote.prevClose == 0 ? BestFiveTick.this.quote.highPrice : BestFiveTick.this.quote.prevClose;
						orderValue1.setText(PriceFormatter.formatPrice(refPrice, BestFiveTick.this.quote.flags));
						PriceFormatter.colorizeReference(orderValue1, refPrice, BestFiveTick.this.quote.highPrice, false);
						final OrderTag lastOrder = new OrderTag(BestFiveTick.this.oddLotMode ? stock.withoutStar() : stock, refPrice, BestFiveTick.this.quote.flags, (byte) 0);
						buyBtn1.setTag(lastOrder);
						sellBtn1.setTag(lastOrder);

						if (BestFiveTick.this.quote == null) {
							buyBtn2.setEnabled(false);
							sellBtn2.setEnabled(false);
							buyBtn3.setEnabled(false);
							sellBtn3.setEnabled(false);
						} else {
							// The best-bid line uses row 1's bid price (quote.volume). The label
							// shows that value as it is, but when it and its volume (totalVolume)
							// are both zero, the order uses highPrice instead.
							int price = BestFiveTick.this.quote.volume;
							orderValue2.setText(PriceFormatter.formatPrice(price, BestFiveTick.this.quote.flags));
							PriceFormatter.colorizeReference(orderValue2, BestFiveTick.this.quote.volume, BestFiveTick.this.quote.highPrice, true);
							if (BestFiveTick.this.quote.volume == 0 && BestFiveTick.this.quote.totalVolume == 0) {
								price = BestFiveTick.this.quote.highPrice;
							}
							final OrderTag bidOrder = new OrderTag(BestFiveTick.this.oddLotMode ? stock.withoutStar() : stock, price, BestFiveTick.this.quote.flags, (byte) 0);
							buyBtn2.setTag(bidOrder);
							sellBtn2.setTag(bidOrder);

							// The best-ask line uses row 1's ask price (quote.orderCount). It has
							// the same fallback, tested against row 1's ask volume (recordTime).
							price = BestFiveTick.this.quote.orderCount;
							orderValue3.setText(PriceFormatter.formatPrice(price, BestFiveTick.this.quote.flags));
							PriceFormatter.colorizeReference(orderValue3, BestFiveTick.this.quote.orderCount, BestFiveTick.this.quote.highPrice, true);
							if (BestFiveTick.this.quote.orderCount == 0 && BestFiveTick.this.quote.recordTime == 0) {
								price = BestFiveTick.this.quote.highPrice;
							}
							final OrderTag askOrder = new OrderTag(BestFiveTick.this.oddLotMode ? stock.withoutStar() : stock, price, BestFiveTick.this.quote.flags, (byte) 0);
							buyBtn3.setTag(askOrder);
							sellBtn3.setTag(askOrder);
						}
					}

					buyBtn1.setOnClickListener(BestFiveTick.this.orderClickListener);
					sellBtn1.setOnClickListener(BestFiveTick.this.orderClickListener);
					buyBtn2.setOnClickListener(BestFiveTick.this.orderClickListener);
					sellBtn2.setOnClickListener(BestFiveTick.this.orderClickListener);
					buyBtn3.setOnClickListener(BestFiveTick.this.orderClickListener);
					sellBtn3.setOnClickListener(BestFiveTick.this.orderClickListener);

					// The dialog's only button of its own is cancel; orders go through the six
					// buttons in the inflated view. Touching outside the dialog closes it.
					final AlertDialog.Builder builder = new AlertDialog.Builder(BestFiveTick.this.getContext());
					builder.setNegativeButton(R.string.cancel, null);
					final AlertDialog dialog = builder.create();
					dialog.setView(orderMenuView, 0, 0, 0, 0);
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
					BestFiveTick.this.orderDialog = dialog;
				}
			}
		}
	};

	private OnClickListener orderClickListener = new OnClickListener() {
		@Override
		public final void onClick(final View v) {
			final int id = v.getId();
			final OrderTag tag = (OrderTag) v.getTag();
			// order tag type (limit, market, stop) to order price type
			byte priceType = 0;
			// Limit 0 becomes 1, market 1 becomes 2 and stop 2 becomes 3; any other value stays 0.
			if (tag.type == 0) {
				priceType = 1;
			} else if (tag.type == 1) {
				priceType = 2;
			} else if (tag.type == 2) {
				priceType = 3;
			}

			// Sell is chosen only for the three sell button ids; every other button orders a buy
			// with the same tag.
			final Format order = (id == R.id.btn_sell1 || id == R.id.btn_sell2 || id == R.id.btn_sell3) ?
					new Format(tag.stock, 'S', priceType, tag.price, tag.precision) :
					new Format(tag.stock, 'B', priceType, tag.price, tag.precision);
			// The order is handed to the screen function as an Open1000 event, and the dialog is
			// closed afterwards.
			BestFiveTick.this.getFunction().dispatchEvent(BestFiveTick.this.getFunction(), ScreenEvent.ScreenEventType.Open1000, order);
			if (BestFiveTick.this.orderDialog != null && BestFiveTick.this.orderDialog.isShowing()) {
				BestFiveTick.this.orderDialog.dismiss();
			}
		}
	};

	/**
	 * Needs quote to be set. Each of the ten price cells gets the highlight background when
	 * prevClose is nonzero and equal to that cell's price; otherwise it gets the usual limit-based
	 * colouring. A prevClose of 0 therefore turns all highlighting off. Example: prevClose 1250
	 * and a row 3 bid price of 1250 highlight that cell.
	 */
	final void highlightRows() {
		final int updateHighlightColor = AppConfig.lastPriceHighlightColor;
		final PriceItem q = this.quote;
		// Price fields per row match updateRow: row 1 uses volume/orderCount, row 2
		// amount/bidCount, row 3 bidPrice/askCount, row 4 askPrice/lotCount and row 5
		// tickCount/marketCap.
		RowHolder holder = (RowHolder) this.row1.getTag();
		if (q.prevClose != 0 && q.volume == q.prevClose) {
			holder.bidPriceView.setBackgroundColor(updateHighlightColor);
		} else {
			PriceFormatter.colorizePriceWithLimits(holder.bidPriceView, q.volume, q.highPrice, q.lowPrice, q.closePrice, true);
		}
		if (q.prevClose != 0 && q.orderCount == q.prevClose) {
			holder.askPriceView.setBackgroundColor(updateHighlightColor);
		} else {
			PriceFormatter.colorizePriceWithLimits(holder.askPriceView, q.orderCount, q.highPrice, q.lowPrice, q.closePrice, true);
		}
		holder = (RowHolder) this.row2.getTag();
		if (q.prevClose != 0 && q.amount == q.prevClose) {
			holder.bidPriceView.setBackgroundColor(updateHighlightColor);
		} else {
			PriceFormatter.colorizePriceWithLimits(holder.bidPriceView, q.amount, q.highPrice, q.lowPrice, q.closePrice, true);
		}
		if (q.prevClose != 0 && q.bidCount == q.prevClose) {
			holder.askPriceView.setBackgroundColor(updateHighlightColor);
		} else {
			PriceFormatter.colorizePriceWithLimits(holder.askPriceView, q.bidCount, q.highPrice, q.lowPrice, q.closePrice, true);
		}
		holder = (RowHolder) this.row3.getTag();
		if (q.prevClose != 0 && q.bidPrice == q.prevClose) {
			holder.bidPriceView.setBackgroundColor(updateHighlightColor);
		} else {
			PriceFormatter.colorizePriceWithLimits(holder.bidPriceView, q.bidPrice, q.highPrice, q.lowPrice, q.closePrice, true);
		}
		if (q.prevClose != 0 && q.askCount == q.prevClose) {
			holder.askPriceView.setBackgroundColor(updateHighlightColor);
		} else {
			PriceFormatter.colorizePriceWithLimits(holder.askPriceView, q.askCount, q.highPrice, q.lowPrice, q.closePrice, true);
		}
		holder = (RowHolder) this.row4.getTag();
		if (q.prevClose != 0 && q.askPrice == q.prevClose) {
			holder.bidPriceView.setBackgroundColor(updateHighlightColor);
		} else {
			PriceFormatter.colorizePriceWithLimits(holder.bidPriceView, q.askPrice, q.highPrice, q.lowPrice, q.closePrice, true);
		}
		if (q.prevClose != 0 && q.lotCount == q.prevClose) {
			holder.askPriceView.setBackgroundColor(updateHighlightColor);
		} else {
			PriceFormatter.colorizePriceWithLimits(holder.askPriceView, q.lotCount, q.highPrice, q.lowPrice, q.closePrice, true);
		}
		holder = (RowHolder) this.row5.getTag();
		if (q.prevClose != 0 && q.tickCount == q.prevClose) {
			holder.bidPriceView.setBackgroundColor(updateHighlightColor);
		} else {
			PriceFormatter.colorizePriceWithLimits(holder.bidPriceView, q.tickCount, q.highPrice, q.lowPrice, q.closePrice, true);
		}
		if (q.prevClose != 0 && q.marketCap == q.prevClose) {
			holder.askPriceView.setBackgroundColor(updateHighlightColor);
		} else {
			PriceFormatter.colorizePriceWithLimits(holder.askPriceView, q.marketCap, q.highPrice, q.lowPrice, q.closePrice, true);
		}
	}

	/**
	 * The buy share is the sum of the five bid volumes divided by the sum of all ten volumes.
	 * Example: a bid sum of 300 and an ask sum of 700 give a total of 1000, so buy is 30 and sell
	 * is 70. Both numbers serve as layout weights and as label text.
	 */
	final void updateBuySellBar() {
		boolean isDefaultRatio = true;

		PriceItem q = this.quote;

		if (q != null) {
			final long bidSum = q.totalVolume + q.totalAmount + q.buyVolume + q.sellVolume + q.netFlow;
			final long total = q.recordTime + q.recordDate + q.settleTime + q.extendedVolume + q.extendedAmount + bidSum;

			// A zero total would divide by zero, so that case falls through to the default split
			// below.
			if (total != 0) {
				final float buy = (float) ((double) bidSum / (double) total * 100D);
				final float sell = 100 - buy;

				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.buyVolumeText.getLayoutParams();
				params.weight = buy;
				this.buyVolumeText.setLayoutParams(params);
				this.buyVolumeText.setText(String.format("%s %s%%", this.getContext().getString(R.string.buy), AppConfig.formatOptional2.format(buy)));

				params = (LinearLayout.LayoutParams) this.sellVolumeText.getLayoutParams();
				params.weight = sell;
				this.sellVolumeText.setLayoutParams(params);
				this.sellVolumeText.setText(String.format("%s %s%%", this.getContext().getString(R.string.sell), AppConfig.formatOptional2.format(sell)));

				if (this.buyVolumeText.getVisibility() != View.VISIBLE) {
					this.buyVolumeText.setVisibility(View.VISIBLE);
				}
				if (this.sellVolumeText.getVisibility() != View.VISIBLE) {
					this.sellVolumeText.setVisibility(View.VISIBLE);
				}
				isDefaultRatio = false;
			}
		}

		// With no quote or zero total volume, both sides get weight 1 and a 50% label. They are
		// made INVISIBLE, so the bar keeps its space without showing numbers.
		if (isDefaultRatio) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.buyVolumeText.getLayoutParams();
			params.weight = 1;
			this.buyVolumeText.setLayoutParams(params);
			this.buyVolumeText.setText(String.format("%s %s%%", this.getContext().getString(R.string.buy), AppConfig.formatOptional2.format(50L)));

			params = (LinearLayout.LayoutParams) this.sellVolumeText.getLayoutParams();
			params.weight = 1;
			this.sellVolumeText.setLayoutParams(params);
			this.sellVolumeText.setText(String.format("%s %s%%", this.getContext().getString(R.string.sell), AppConfig.formatOptional2.format(50L)));

			this.buyVolumeText.setVisibility(View.INVISIBLE);
			this.sellVolumeText.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Turns auto-masking off before emptying the rows; only a price-table response turns it back
	 * on.
	 */
	private void clearRows() {
		this.setAutoMaskEnabled(false);
		clearRow(this.row1);
		clearRow(this.row2);
		clearRow(this.row3);
		clearRow(this.row4);
		clearRow(this.row5);
		this.updateBuySellBar();
	}

	final void setAutoMaskEnabled(final boolean enabled) {
		final LinearLayout[] rows = new LinearLayout[]{this.row1, this.row2, this.row3, this.row4, this.row5};
		for (LinearLayout row : rows) {
			RowHolder holder = (RowHolder) row.getTag();
			holder.bidVolView.setAutoMask(enabled);
			holder.bidPriceView.setAutoMask(enabled);
			holder.askVolView.setAutoMask(enabled);
			holder.askPriceView.setAutoMask(enabled);
		}
	}

	/**
	 * Unlike clearData, this keeps quote, currentStock and the drawn rows.
	 */
	public final void release() {
		this.cancelRequests();
		if (this.orderDialog != null && this.orderDialog.isShowing()) {
			this.orderDialog.dismiss();
			this.orderDialog = null;
		}
	}

	/**
	 * Throws until setFunction has run. A non-null symbol equal to currentStock is a no-op, so
	 * setting the same symbol again sends no new requests.
	 */
	public final void setStock(final Symbol stock) {
		if (this.function == null) {
			throw new UnsupportedOperationException("Please execute initialize first");
		}

		if (stock != null) {
			if (stock.equals(this.currentStock)) {
				return;
			}
		}

		// Clearing quote first means any trade or position response that arrives before the new
		// price table is dropped.
		this.quote = null;
		this.currentStock = stock;

		// Starred symbols get the odd-lot header labels; null and plain symbols get the normal
		// ones.
		if (stock == null || !stock.isStarred()) {
			this.bidHeader.setText(R.string.bid_field_bid);
			this.askHeader.setText(R.string.bid_field_ask);
		} else {
			this.bidHeader.setText(R.string.bid_field_odd_bid);
			this.askHeader.setText(R.string.bid_field_odd_ask);
		}

		// A null symbol empties the ladder and resets all three requests without sending anything.
		if (stock == null) {
			this.clearRows();
			this.bidAskRequest.reset();
			this.tradeRequest.reset();
			this.quoteRequest.reset();
			return;
		}

		this.clearRows();
		final Symbol current = this.currentStock;

		// The three requests are sent one after another, but their responses may return in any
		// order, and only the price-table response can install quote.
		this.quoteRequest.send(PositionMessage2.encode(current), new KmmRequest.ResponseListener() {
			@Override
			public final void onResult(final Packet result) {
				BestFiveTick.this.getFunction().screen2.runOnWorkerThread(new Runnable() {
					@Override
					public final void run() {
						final PositionRecord record = PositionMessage2.decode(result.payload);
						BestFiveTick.this.getFunction().screen2.activity.runOnUiThread(new Runnable() {
							@Override
							public final void run() {
								// Drops a response for any symbol other than the current one, for
								// example one still in flight after a header toggle.
								if (!(new Symbol(record.type, record.orderNo)).equals(BestFiveTick.this.currentStock)) {
									return;
								}
								if (BestFiveTick.this.quote == null) {
									return;
								}
								
								// A flag of -1 replaces the high, low and close limits used for
								// colouring and sets prevClose to zero, which turns the highlight
								// off. Any other flag only sets prevClose from count.
								if (record.flag == -1) {
									BestFiveTick.this.quote.highPrice = record.count;
									BestFiveTick.this.quote.lowPrice = record.volume;
									BestFiveTick.this.quote.closePrice = record.bid;
									BestFiveTick.this.quote.prevClose = 0;
								} else {
									BestFiveTick.this.quote.prevClose = record.count;
								}
								
								BestFiveTick.this.highlightRows();
							}
						});
					}
				});
			}

			@Override
			public final void onFinish() {

			}
		});

		this.tradeRequest.send(LongRecordCodec.serialize(new Symbol[]{current}), new KmmRequest.ResponseListener() {
			@Override
			public final void onResult(final Packet result) {
				BestFiveTick.this.getFunction().screen2.runOnWorkerThread(new Runnable() {
					@Override
					public final void run() {
						final LongRecord record = LongRecordCodec.parse(result.payload);
						BestFiveTick.this.getFunction().screen2.activity.runOnUiThread(new Runnable() {
							@Override
							public final void run() {
								if (!(new Symbol(record.flag, record.name)).equals(BestFiveTick.this.currentStock)) {
									return;
								}
								if (BestFiveTick.this.quote == null) {
									return;
								}

								final PriceItem q = BestFiveTick.this.quote;

								// Side 0 refreshes the five bid prices and volumes, and side 1 the
								// five ask ones; any other side value changes nothing.
								if (record.side == 0) {
									q.volume = record.price1;
									q.amount = record.price2;
									q.bidPrice = record.price3;
									q.askPrice = record.price4;
									q.tickCount = record.price5;
									
									q.totalVolume = record.volume1;
									q.totalAmount = record.volume2;
									q.buyVolume = record.volume3;
									q.sellVolume = record.volume4;
									q.netFlow = record.volume5;

									if (BestFiveTick.this.quote == null) {
										return;
									}

									// maxValue is recomputed over all ten volumes, because an
									// update to one side can change the largest bar for both
									// sides.
									final long[] array = new long[]{
											q.totalVolume, q.totalAmount, q.buyVolume, q.sellVolume, q.netFlow, q.recordTime, q.recordDate, q.settleTime, q.extendedVolume, q.extendedAmount
									};
									long maxValue = 0;
									for (long v : array) {
										maxValue = Math.max(maxValue, v);
									}
									BestFiveTick.this.updateRow(BestFiveTick.this.row1, q.volume, q.totalVolume, q.orderCount, q.recordTime, maxValue);
									BestFiveTick.this.updateRow(BestFiveTick.this.row2, q.amount, q.totalAmount, q.bidCount, q.recordDate, maxValue);
									BestFiveTick.this.updateRow(BestFiveTick.this.row3, q.bidPrice, q.buyVolume, q.askCount, q.settleTime, maxValue);
									BestFiveTick.this.updateRow(BestFiveTick.this.row4, q.askPrice, q.sellVolume, q.lotCount, q.extendedVolume, maxValue);
									BestFiveTick.this.updateRow(BestFiveTick.this.row5, q.tickCount, q.netFlow, q.marketCap, q.extendedAmount, maxValue);
									BestFiveTick.this.highlightRows();
									BestFiveTick.this.updateBuySellBar();
								} else if (record.side == 1) {
									q.orderCount = record.price1;
									q.bidCount = record.price2;
									q.askCount = record.price3;
									q.lotCount = record.price4;
									q.marketCap = record.price5;
									
									q.recordTime = record.volume1;
									q.recordDate = record.volume2;
									q.settleTime = record.volume3;
									q.extendedVolume = record.volume4;
									q.extendedAmount = record.volume5;

									if (BestFiveTick.this.quote == null) {
										return;
									}

									final long[] array = new long[]{
											q.totalVolume, q.totalAmount, q.buyVolume, q.sellVolume, q.netFlow, q.recordTime, q.recordDate, q.settleTime, q.extendedVolume, q.extendedAmount
									};
									long maxValue = 0;
									for (long v : array) {
										maxValue = Math.max(maxValue, v);
									}
									BestFiveTick.this.updateRow(BestFiveTick.this.row1, q.volume, q.totalVolume, q.orderCount, q.recordTime, maxValue);
									BestFiveTick.this.updateRow(BestFiveTick.this.row2, q.amount, q.totalAmount, q.bidCount, q.recordDate, maxValue);
									BestFiveTick.this.updateRow(BestFiveTick.this.row3, q.bidPrice, q.buyVolume, q.askCount, q.settleTime, maxValue);
									BestFiveTick.this.updateRow(BestFiveTick.this.row4, q.askPrice, q.sellVolume, q.lotCount, q.extendedVolume, maxValue);
									BestFiveTick.this.updateRow(BestFiveTick.this.row5, q.tickCount, q.netFlow, q.marketCap, q.extendedAmount, maxValue);
									BestFiveTick.this.highlightRows();
									BestFiveTick.this.updateBuySellBar();
								}
							}
						});
					}
				});
			}

			@Override
			public final void onFinish() {

			}
		});

		this.bidAskRequest.send(PriceTableResponse.serialize(new Symbol[]{current}), new KmmRequest.ResponseListener() {
			@Override
			public final void onResult(final Packet result) {
				BestFiveTick.this.getFunction();
				// Decoded on WorkerPool, while the other two responses use the screen's worker
				// thread.
				WorkerPool.execute(new Runnable() {
					@Override
					public final void run() {
						final PriceTable table = PriceTableResponse.parse(result.payload);
						BestFiveTick.this.getFunction().screen2.activity.runOnUiThread(new Runnable() {
							@Override
							public final void run() {
								// Only the first item of the table is used; an empty table leaves
								// the ladder as it is.
								if (table.items.isEmpty()) {
									return;
								}
								final PriceItem q = table.items.get(0);
								if (!(new Symbol(q.kind, q.symbol)).equals(BestFiveTick.this.currentStock)) {
									return;
								}
								// The parsed item becomes the shared quote that the other two
								// responses later patch in place.
								BestFiveTick.this.quote = q;

								if (BestFiveTick.this.quote == null) {
									return;
								}

								final long[] array = new long[]{
										q.totalVolume, q.totalAmount, q.buyVolume, q.sellVolume, q.netFlow, q.recordTime, q.recordDate, q.settleTime, q.extendedVolume, q.extendedAmount
								};
								long maxValue = 0;
								for (long v : array) {
									maxValue = Math.max(maxValue, v);
								}
								
								BestFiveTick.this.updateRow(BestFiveTick.this.row1, q.volume, q.totalVolume, q.orderCount, q.recordTime, maxValue);
								BestFiveTick.this.updateRow(BestFiveTick.this.row2, q.amount, q.totalAmount, q.bidCount, q.recordDate, maxValue);
								BestFiveTick.this.updateRow(BestFiveTick.this.row3, q.bidPrice, q.buyVolume, q.askCount, q.settleTime, maxValue);
								BestFiveTick.this.updateRow(BestFiveTick.this.row4, q.askPrice, q.sellVolume, q.lotCount, q.extendedVolume, maxValue);
								BestFiveTick.this.updateRow(BestFiveTick.this.row5, q.tickCount, q.netFlow, q.marketCap, q.extendedAmount, maxValue);
								BestFiveTick.this.highlightRows();
								BestFiveTick.this.updateBuySellBar();
								
								// Auto-masking is turned on only once a full quote has been drawn.
								setAutoMaskEnabled(true);
							}
						});
					}
				});
			}

			@Override
			public final void onFinish() {

			}
		});
	}

	/**
	 * Must be called before setStock. Builds the three request objects from the screen's activity
	 * and screenType.
	 */
	public final void setFunction(final ScreenFunction f) {
		this.function = f;
		this.bidAskRequest = new PriceTableResponse(this.getFunction().screen2.activity, this.getFunction().screen2.screenType);
		this.tradeRequest = new LongRecordCodec(this.getFunction().screen2.activity, this.getFunction().screen2.screenType);
		this.quoteRequest = new PositionMessage2(this.getFunction().screen2.activity, this.getFunction().screen2.screenType);
	}

	/**
	 * The null checks let this run before setFunction.
	 */
	public final void cancelRequests() {
		if(this.bidAskRequest != null)
			this.bidAskRequest.reset();
		if(this.tradeRequest != null)
			this.tradeRequest.reset();
		if(this.quoteRequest != null)
			this.quoteRequest.reset();
	}

	/**
	 * Unlike setStock(null), this does not need setFunction, and it leaves the header labels
	 * unchanged.
	 */
	public final void clearData() {
		this.quote = null;
		this.currentStock = null;
		this.clearRows();
		this.cancelRequests();
	}

	public ScreenFunction getFunction() {
		return this.function;
	}

	public void setAllowSwitchOddLotOnClickHeader(boolean allow) {
		this.allowSwitchOddLot = allow;
	}

	/**
	 * Takes an Android View visibility constant for the buy/sell bar.
	 */
	public void setBuySellPowerVisibility(int visible) {
		this.buySellPowerLayout.setVisibility(visible);
	}
	
	public void setOnDataClickListener(OnDataClickListener listener){
		this.dataClickListener = listener;
	}
}
