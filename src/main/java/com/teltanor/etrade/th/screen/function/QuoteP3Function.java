/*
 * Shows a per-price breakdown of a symbol's trades: a list with buy and sell counts and volumes at
 * each price, a footer of totals, a pair of buy/sell ratio bars, and a chart of volume share and
 * average trade size per price. When destroy() finds a new symbol in stockSource, it calls reset()
 * and sends four requests. The OrderStatusResponse snapshot sets tradeDetail and the adapter,
 * while trade ticks, volume fields and quote fields are decoded in a worker Runnable and applied
 * through runOnUiThread. Every handler drops responses whose version and account do not match the
 * current data. Each handler that changes the counters then calls updateSummary, updateBuySellBars
 * and updateChart, so the footer, bars and chart are rebuilt from the same shared state.
 */
package com.teltanor.etrade.th.screen.function;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltanor.component.chart.AxisScale;
import com.teltanor.component.chart.ChartData;
import com.teltanor.component.chart.ChartLabel;
import com.teltanor.component.chart.ChartSeries;
import com.teltanor.component.chart.DualBarRenderer;
import com.teltanor.component.chart.KGIChart;
import com.teltanor.component.chart.LineRenderer;
import com.teltanor.component.chart.PercentScaleAxis;
import com.teltanor.component.chart.PaddedTickAxis;
import com.teltanor.component.chart.ValueFormatter;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent;
import com.teltanor.etrade.th.common.AmountFormatter;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.DensityUtil;
import com.teltanor.etrade.th.common.PagedList;
import com.teltanor.etrade.th.common.PriceFormatter;
import com.teltanor.etrade.th.common.VolumeFormatter;
import com.teltanor.etrade.th.model.ClickTarget;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.OrderMessage;
import com.teltanor.etrade.th.records.OrderStatusResponse;
import com.teltanor.etrade.th.records.PositionMessage2;
import com.teltanor.etrade.th.records.QuoteMessage2;
import com.teltanor.etrade.th.screen.FunctionScreen;
import com.teltanor.transport.Packet;
import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.WorkerPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class QuoteP3Function extends ScreenFunction {
	ListView listView;
	/**
	 * Created only when a matching snapshot arrives, together with tradeDetail. reset() nulls
	 * tradeDetail but keeps this field, so a non-null tradeDetail implies a non-null adapter.
	 */
	TradeListAdapter adapter;
	/**
	 * Holds one OrderEntry per price code in its orders list, and is null until the snapshot
	 * arrives and after reset(). Its pageSize, pageNo, count and total are overwritten by quote
	 * and volume responses, and extra holds the last applied tick number.
	 */
	OrderStatusResponse.OrderStatusHeader tradeDetail;
	/**
	 * Set by OnStock events; destroy() reads its current item to decide whether to resubscribe.
	 */
	private PagedList<Symbol> stockSource;
	
	@Override
	protected final boolean consumeEvent(ScreenFunction source, ScreenEvent.ScreenEventType eventType, Object eventObject) {
		// Only OnStock is consumed. It is consumed even with a null payload, which leaves the
		// previous source in place; every other event type returns false.
		if(eventType == ScreenEvent.ScreenEventType.OnStock) {
			if(eventObject != null) {
				PagedList<Symbol> newStockSource = (PagedList<Symbol>)eventObject;
				// When screen2 does not link this function to the sender, the list is replaced by
				// the result of copy() instead of being shared.
				if(!screen2.canLink(this, source)) {
					newStockSource = newStockSource.copy();
				}
				this.stockSource = newStockSource;
			}
			return true;
		}
		return false;
	}

	/**
	 * The four requests sent from destroy() are the snapshot, volume fields, trade ticks and quote
	 * fields, in that field order. These initializers run right after super() returns and use
	 * screen2.activity, so screen2 must already be set by then.
	 */
	OrderStatusResponse detailSubscription = new OrderStatusResponse(screen2.activity, screen2.screenType);
	OrderMessage priceSubscription = new OrderMessage(screen2.activity, screen2.screenType);
	PositionMessage2 volumeSubscription = new PositionMessage2(screen2.activity, screen2.screenType);
	QuoteMessage2 orderSubscription = new QuoteMessage2(screen2.activity, screen2.screenType);
	
	/**
	 * The symbol the live requests were sent for. The snapshot handler accepts only a header whose
	 * version and account match its type and text.
	 */
	Symbol selectedStock;
	/**
	 * 內盤量
	 */
	long innerBuyVolume;
	/**
	 * 外盤量
	 */
	long outerBuyVolume;
	/**
	 * 賣出量
	 */
	long sellVolume;
	/**
	 * 內盤總單數
	 */
	int innerBuyCount;
	/**
	 * 外盤總單數
	 */
	int outerBuyCount;
	/**
	 * 賣出單數
	 */
	int sellCount;
	/**
	 * 總成交值(假設)
	 */
	double totalValue;
	/**
	 * Keyed by encoded price code, so its values come out in ascending code order. The entries are
	 * the same objects as in tradeDetail.orders, so a tick that increments an entry here also
	 * changes the row the adapter shows.
	 */
	Map<Integer, OrderStatusResponse.OrderEntry> detailsByPrice = new TreeMap<Integer, OrderStatusResponse.OrderEntry>();

	KGIChart chart;

	public QuoteP3Function(FunctionScreen screen, ViewGroup container, Object param) {
		// Field initializers, including crossHairListener, selectedPosition and the four requests,
		// run right after this call, so they are ready when hideKeyboard() wires the chart.
		super(screen, container, param);

		// hideKeyboard runs before textPaint is set up. Nothing in it may draw text until the
		// constructor has finished.
		rootView3 = hideKeyboard();
		
		// Paint used only by crossHairListener for the price tag under the chart.
		textPaint = new Paint();
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setStrokeWidth(0);
		textPaint.setTextSize(DensityUtil.dpToPx(screen2.activity, 8));
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.CENTER);
		final Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
		// Full line height from top to bottom; it sets the height of the tag box.
		textHeight = (int)Math.ceil(fontMetrics.bottom - fontMetrics.top);
		// Ascent is negative, so this is the offset from the text's vertical centre to its
		// baseline. With ascent -8 and descent 2 it is -3, and drawing at centreY - textBaseline
		// puts the baseline 3px below the centre.
		textBaseline = (fontMetrics.descent + fontMetrics.ascent) / 2.0f;
	}
	
	/**
	 * 加減資訊區
	 */
	private LinearLayout infoLayout1;
	/**
	 * 外盤比(買)
	 */
	private TextView buyVolPercentView;
	/**
	 * 內盤比(賣)
	 */
	private TextView sellVolPercentView;
	/**
	 * 開啟加顯資訊按鈕
	 */
	private ImageButton addInfoOpenButton;
	
	/**
	 * 加減隱資訊區
	 */
	private LinearLayout infoLayout2;
	/**
	 * 外盤比(買)進度條
	 */
	private View buyVolBar;
	/**
	 * 內盤比(賣)進度條
	 */
	private View sellVolBar;
	/**
	 * 加顯資訊區容器
	 */
	private RelativeLayout addInfoContent;
	/**
	 * 關閉加顯資訊按鈕
	 */
	private ImageButton addInfoCloseButton;
	
	/**
	 * 容納即時成交明細可視區域
	 */
	private ClickTarget slidingPanel;

	@Override
	protected final View hideKeyboard() {
		// Inflates the page, binds every view field and wires the listeners; the constructor
		// stores the returned root in rootView3.
		LayoutInflater componentInflater = LayoutInflater.from(screen2.activity);
		View rootView = componentInflater.inflate(R.layout.function_2031_p3, container2, false);
		LinearLayout headerLayout = (LinearLayout)rootView.findViewById(R.id.layout_header);

		listView = (ListView)rootView.findViewById(R.id.list);
		infoLayout1 = (LinearLayout) rootView.findViewById(R.id.layout_info1);
		buyVolPercentView = (TextView)rootView.findViewById(R.id.tv_buyvol_p);
		sellVolPercentView = (TextView)rootView.findViewById(R.id.tv_sellvol_p);
		addInfoOpenButton = (ImageButton) rootView.findViewById(R.id.btn_addinfo_open);
		infoLayout2 = (LinearLayout)rootView.findViewById(R.id.layout_info2);
		buyVolBar = rootView.findViewById(R.id.vw_buyvol_p2);
		sellVolBar = rootView.findViewById(R.id.vw_sellvol_p2);
		addInfoContent = (RelativeLayout)rootView.findViewById(R.id.layout_addinfo_content);
		addInfoCloseButton = (ImageButton) rootView.findViewById(R.id.btn_addinfo_close);
		chart = (KGIChart)rootView.findViewById(R.id.chart1);

		LinearLayout footerLayout = (LinearLayout)rootView.findViewById(R.id.layout_sum);
		buyCountView = (TextView)footerLayout.findViewById(R.id.tv_buy_count);
		buyVolumeView = (TextView)footerLayout.findViewById(R.id.tv_buy_vol);
		sellVolumeView = (TextView)footerLayout.findViewById(R.id.tv_sell_vol);
		sellCountView = (TextView)footerLayout.findViewById(R.id.tv_sell_count);
		totalValueView = (TextView)footerLayout.findViewById(R.id.tv_value);
		footerLayout.setBackgroundResource(R.drawable.bg3);
		footerLayout.setVisibility(View.VISIBLE);

		final int headerLabels[] = new int[] {
			R.string.quote_p3_field_buy_count,
			R.string.quote_p3_field_buy_vol,
			R.string.quote_p3_field_price,
			R.string.quote_p3_field_sell_vol,
			R.string.quote_p3_field_sell_count,
			R.string.quote_p3_field_value,
		};
		// Assumes the header row has at least six TextView children, one per entry of
		// headerLabels, in the same order.
		for(int i=0;i<6;i++) {
			TextView tv = (TextView)headerLayout.getChildAt(i);
			tv.setBackgroundResource(R.drawable.listview_header);
			tv.setGravity(Gravity.CENTER);
			tv.setSingleLine();
			tv.setTextColor(0xFFC6C6C6);
			tv.setText(headerLabels[i]);
		}
		
		// 開啟加顯資訊按鈕事件
		addInfoOpenButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Animates only when the panel is not already showing, so repeated taps do not
				// replay the slide.
				if(infoLayout2.getVisibility() != View.VISIBLE) {
					Animation slideInAnim = AnimationUtils.loadAnimation(screen2.activity, R.anim.addinfo_slide_up);
					infoLayout2.startAnimation(slideInAnim);
				}
				infoLayout1.setVisibility(View.GONE);
				infoLayout2.setVisibility(View.VISIBLE);
			}
		});
		
		// 關閉加顯資訊按鈕事件
		addInfoCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewGroup addInfoContentParent = (ViewGroup)addInfoContent.getParent();
				// addInfoContent sits inside infoLayout2 only while shown inline. When its parent
				// is anything else, the close tap is forwarded to slidingPanel.screen instead.
				if(addInfoContentParent == infoLayout2) {
					if(infoLayout2.getVisibility() == View.VISIBLE) {
						Animation slideOutAnim = AnimationUtils.loadAnimation(screen2.activity, R.anim.addinfo_slide_down);
						infoLayout2.startAnimation(slideOutAnim);
					}
					infoLayout1.setVisibility(View.VISIBLE);
					infoLayout2.setVisibility(View.GONE);
					// Clears the chart's cross-hair as the inline panel closes.
					chart.setTouchPos(-1);
				} else if(slidingPanel.screen != null) {
					slidingPanel.screen.notifyScreenChanged();
				}
			}
		});

		chart.setEnableScale(false);
		chart.setEnableShift(false);
		chart.setEnableScale2Finger(false);
		chart.setEnableScaleLeftPrice(false);
		chart.setEnableScaleRightPrice(false);
		chart.getLayerAxis().setTextSizeInDip(8);
		chart.getLayerAxis().setDrawItemInnerLine(false);
		chart.getLayerAxis().setInnerBackgroundColor(0xFF000000);
		chart.getLayerAxis().setRefItemName("0000000.00");
		chart.setOnDrawCrossHairLineListener(this.crossHairListener);

		PercentScaleAxis rightAxisScale = new PercentScaleAxis();
		rightAxisScale.zoom = 1;
		rightAxisScale.fixedInterval = 5;
		rightAxisScale.formatter = new ValueFormatter.DecimalFormatter(AppConfig.formatInteger);
		chart.getLayerAxis().setAxis(true, rightAxisScale, true);

		PaddedTickAxis timeTickerAxis = new PaddedTickAxis();
		chart.getLayerAxis().setAxis(false, timeTickerAxis, false);

		chart.setOnTouchPosListener(new KGIChart.TouchPosListener() {

			@Override
			public void onTouchPos(KGIChart chart, KGIChart.ChartContent chartContent, int index) {
				// A negative index means the cross-hair was cleared, so both selection fields
				// return to their empty values.
				if(index < 0) {
					selectedPosition = -1;
					selectedPrice = Integer.MIN_VALUE;
				} else {
					// Each chart item's tag is the OrderEntry passed to ChartLabel in updateChart.
					// Its price code is mapped to the reversed list row by findPosition.
					OrderStatusResponse.OrderEntry order = (OrderStatusResponse.OrderEntry) chartContent.chartItems.get(index).tag;
					selectedPosition = adapter.findPosition(order.code);
					selectedPrice = order.code;
				}
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
				// Scrolls so the selected price row sits at the top; a -1 from findPosition leaves
				// the list where it is.
				if(selectedPosition >= 0) {
					listView.setSelectionFromTop(selectedPosition, 0);
				}
			}
			
		});

		chart.setOnDoubleClickListener(new KGIChart.DoubleClickListener() {

			@Override
			public void onDoubleClick() {
				ViewGroup addInfoContentParent = (ViewGroup)addInfoContent.getParent();
				// Inline, a double-click raises ShowOnFullScreen carrying slidingPanel. Once the
				// content has another parent, the double-click is forwarded to the screen holding
				// it.
				if(addInfoContentParent == infoLayout2) {
					dispatchEvent(QuoteP3Function.this, ScreenEvent.ScreenEventType.ShowOnFullScreen, slidingPanel);
				} else if(slidingPanel.screen != null) {
					slidingPanel.screen.notifyScreenChanged();
				}
				
			}
			
		});
		
		// Built after the listeners that read it; those listeners run only on later user input.
		slidingPanel = new ClickTarget(addInfoContent, new ATarget());
		return rootView;
	}
	
	/**
	 * Re-attaches the view it is given to infoLayout2, filling it in both directions.
	 */
	private class ATarget implements ClickTarget.ClickListener {

		@Override
		public void onClick(View isp) {
			QuoteP3Function.this.infoLayout2.addView(isp, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		
	}

	/**
	 * Lists tradeDetail.orders in reverse, so row 0 is the last entry; once orders are rebuilt
	 * ascending from detailsByPrice, the highest price is at the top. The chart uses forward
	 * order, so chart index equals size - 1 - row.
	 */
	class TradeListAdapter extends BaseAdapter {
		/**
		 * Walks rows from the top and returns the first row whose price code equals price, or -1
		 * if none does. For codes 100, 105 and 110, a price of 105 is row 1.
		 */
		public int findPosition(int price) {
			int n = tradeDetail.orders.size();
			for(int i=0;i<n;i++) {
				OrderStatusResponse.OrderEntry entry = tradeDetail.orders.get(n - 1 - i);
				if(entry.code == price) {
					return i;
				}
			}
			return -1;
		}

		public int getCount() {
			// Zero rows until a snapshot exists, so the list stays empty before it.
			if(tradeDetail == null) {
				return 0;
			}
			return tradeDetail.orders.size();
		}

		public Object getItem(int position) {
			// Row p maps to orders index size - 1 - p, the inverse of findPosition.
			int index = tradeDetail.orders.size() - 1 - position;
			return tradeDetail.orders.get(index);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Keeps a row's six cells so a recycled view skips findViewById.
		 */
		final class ViewHolder {
			public TextView innerBuyCountView;
			public TextView innerBuyVolView;
			public TextView priceView;
			public TextView sellVolView;
			public TextView sellCountView;
			public TextView valueView;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// Only freshly inflated rows get a holder; recycled rows already carry theirs in the
			// tag.
			if(convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(screen2.activity);
				view = inflater.inflate(R.layout.function_2031_p3_listitem, parent, false);

				final ViewHolder holder = new ViewHolder();
				holder.innerBuyCountView = (TextView)view.findViewById(R.id.tv_buy_count);
				holder.innerBuyVolView = (TextView)view.findViewById(R.id.tv_buy_vol);
				holder.priceView = (TextView)view.findViewById(R.id.tv_price);
				holder.sellVolView = (TextView)view.findViewById(R.id.tv_sell_vol);
				holder.sellCountView = (TextView)view.findViewById(R.id.tv_sell_count);
				holder.valueView = (TextView)view.findViewById(R.id.tv_value);
				
				view.setTag(holder);
			} else {
				view = convertView;
			}
			
			ViewHolder holder = (ViewHolder)view.getTag();			
			OrderStatusResponse.OrderEntry tradeItem = (OrderStatusResponse.OrderEntry)getItem(position);
			
			// 買進單數、買進量
			final int ibcount = tradeItem.orderType + tradeItem.orderState;
			final long ibquant = tradeItem.quantity + tradeItem.orderAmount;
			if(ibcount != 0) {
				holder.innerBuyCountView.setText(Integer.toString(ibcount));
				holder.innerBuyCountView.setTextColor(AppConfig.buyVolumeColor);
			} else {
				holder.innerBuyCountView.setText("");
			}
			if(ibquant != 0) {
				holder.innerBuyVolView.setText(VolumeFormatter.formatVolume(ibquant));
				holder.innerBuyVolView.setTextColor(AppConfig.buyVolumeColor);				
			} else {
				holder.innerBuyVolView.setText("");
			}
			
			// 成交價格
			String priceText = PriceFormatter.formatPrice(tradeItem.code, tradeDetail.flags);
			if(tradeItem.code == tradeDetail.pageSize) {
				priceText = priceText + "(O0)";
			}
			else if(tradeItem.code == tradeDetail.count) {
				priceText = priceText + "(O1)";
			} 
			else if(tradeItem.code == tradeDetail.pageNo) {
				priceText = priceText + "(O2)";
			}
			holder.priceView.setText(priceText);
			
			// Colours against the snapshot's date, time and sequence values, which a volume
			// response with flag -1 replaces.
			PriceFormatter.colorizePriceWithBackground(holder.priceView, tradeItem.code, tradeDetail.date, tradeDetail.time, tradeDetail.sequence);

			// A later setBackgroundColor replaces any background the colorizing call set, so the
			// row whose price equals total keeps this highlight.
			if(tradeItem.code == tradeDetail.total) {
				holder.priceView.setBackgroundColor(AppConfig.lastPriceHighlightColor);
			} 
			// 賣出單數、賣出量
			final int obcount = tradeItem.orderSide;
			final long obquant = tradeItem.orderPrice;
			if(obcount != 0) {
				holder.sellCountView.setText(Integer.toString(obcount));
				holder.sellCountView.setTextColor(AppConfig.sellVolumeColor);
			} else {
				holder.sellCountView.setText("");
			}
			if(obquant != 0) {
				holder.sellVolView.setText(VolumeFormatter.formatVolume(obquant));
				holder.sellVolView.setTextColor(AppConfig.sellVolumeColor);				
			} else {
				holder.sellVolView.setText("");
			}

			// 總成交值(假設)
			if(BitUtil.testBit(tradeDetail.status, 18)) {
				holder.valueView.setText("");
			} else {
				final double price = PriceFormatter.decodePrice(tradeItem.code, tradeDetail.flags);
				final double quantity = tradeItem.quantity + tradeItem.orderAmount + tradeItem.orderPrice;
				final double amount = price * quantity;
				holder.valueView.setText(AmountFormatter.formatAmount(amount));
				holder.valueView.setTextColor(0xFFFFFFFF);
			}

			// The selected row uses the selected drawable; the others alternate between
			// transparent and dark grey by position.
			if(selectedPosition == position) {
				view.setBackgroundResource(R.drawable.listview_selected);
			} else if(position % 2 == 0) {
				view.setBackgroundColor(0x00000000);
			} else {
				view.setBackgroundColor(0xFF111111);
			}
			return view;
		}
	}

	public TextView buyCountView;
	public TextView buyVolumeView;
	public TextView sellVolumeView;
	public TextView sellCountView;
	/**
	 * 成交價格
	 */
	int selectedPrice = Integer.MIN_VALUE;
	private Paint textPaint;
	private float textHeight;
	private float textBaseline;
	
	public TextView totalValueView;
	
	/**
	 * Chart當中成交價的Cross Hair位置
	 */
	int selectedPosition = -1;
	/**
	 * Weights act as percentages. With inner 300, outer 100 and sell 100 the total is 500, so buy
	 * gets 80 and sell 20, and each text view and bar takes that share of its row. temp stays true
	 * when there is no snapshot or no volume yet.
	 */
	final void updateBuySellBars() {
		boolean temp = true;
		if(tradeDetail != null) {
			final long totalVolume = innerBuyVolume + sellVolume + outerBuyVolume;
			if(totalVolume != 0) {
				final float innerBuyPercent = (float)((double)(innerBuyVolume + outerBuyVolume) / totalVolume * 100.0);
				// Sell is the remainder, so the two weights add to 100.
				final float sellPercent = 100.0f - innerBuyPercent;
				
				temp = false;
				
				// 外盤比(買)
				// Relative weight for a child that determines how much of the leftover space it should get
				// 利用weight表示所佔的比例，而weight本身無單位，是故使用百分比(%)
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)this.buyVolPercentView.getLayoutParams();
				// 先彈性調整大小
				lp.weight = innerBuyPercent;
				// 再把按大小調整後的weight重新更新
				this.buyVolPercentView.setLayoutParams(lp);
				// 顯示比例
				this.buyVolPercentView.setText((AppConfig.formatOptional2.format(innerBuyPercent)) + "%");
				// 外盤比(買)進度條
				lp = (LinearLayout.LayoutParams)this.buyVolBar.getLayoutParams();
				lp.weight = innerBuyPercent;
				this.buyVolBar.setLayoutParams(lp);
				// 內盤比(賣)
				lp = (LinearLayout.LayoutParams)this.sellVolPercentView.getLayoutParams();
				lp.weight = sellPercent;
				this.sellVolPercentView.setLayoutParams(lp);
				this.sellVolPercentView.setText((AppConfig.formatOptional2.format(sellPercent)) + "%");
				// 內盤比(賣)進度條
				lp = (LinearLayout.LayoutParams)this.sellVolBar.getLayoutParams();
				lp.weight = sellPercent;
				this.sellVolBar.setLayoutParams(lp);
				// 通通設定為可見...
				if(this.buyVolPercentView.getVisibility() != View.VISIBLE)
					this.buyVolPercentView.setVisibility(View.VISIBLE);
				if(this.buyVolBar.getVisibility() != View.VISIBLE)
					this.buyVolBar.setVisibility(View.VISIBLE);
				if(this.sellVolPercentView.getVisibility() != View.VISIBLE)
					this.sellVolPercentView.setVisibility(View.VISIBLE);
				if(this.sellVolBar.getVisibility() != View.VISIBLE)
					this.sellVolBar.setVisibility(View.VISIBLE);
			}
		}
		// Neutral state uses equal weights of 1 and 50% labels. INVISIBLE, unlike GONE, keeps the
		// views' layout space.
		if(temp) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)this.buyVolPercentView.getLayoutParams();
			lp.weight = 1.0F;
			this.buyVolPercentView.setLayoutParams(lp);
			this.buyVolPercentView.setText("50%");
			
			lp = (LinearLayout.LayoutParams)this.buyVolBar.getLayoutParams();
			lp.weight = 1.0F;
			this.buyVolBar.setLayoutParams(lp);
			
			lp = (LinearLayout.LayoutParams)this.sellVolPercentView.getLayoutParams();
			lp.weight = 1.0F;
			this.sellVolPercentView.setLayoutParams(lp);
			this.sellVolPercentView.setText("50%");
			
			lp = (LinearLayout.LayoutParams)this.sellVolBar.getLayoutParams();
			lp.weight = 1.0F;
			this.sellVolBar.setLayoutParams(lp);
			
			this.buyVolPercentView.setVisibility(View.INVISIBLE);
			this.buyVolBar.setVisibility(View.INVISIBLE);
			this.sellVolPercentView.setVisibility(View.INVISIBLE);
			this.sellVolBar.setVisibility(View.INVISIBLE);
		}
	}

	final void updateSummary() {
		// Footer totals come from the counters alone, with the buy side combining inner and outer.
		// The value cell is blanked only when a snapshot exists with status bit 18 set, so after
		// reset() it shows the formatted zero.
		int count = innerBuyCount + outerBuyCount;
		buyCountView.setText(Integer.toString(count));
		buyCountView.setTextColor(AppConfig.buyVolumeColor);
		long volume = innerBuyVolume + outerBuyVolume;
		buyVolumeView.setText(VolumeFormatter.formatVolume(volume));
		buyVolumeView.setTextColor(AppConfig.buyVolumeColor);
		sellCountView.setText(Integer.toString(sellCount));
		sellCountView.setTextColor(AppConfig.sellVolumeColor);
		sellVolumeView.setText(VolumeFormatter.formatVolume(sellVolume));
		sellVolumeView.setTextColor(AppConfig.sellVolumeColor);
		if(tradeDetail != null && BitUtil.testBit(tradeDetail.status, 18)) {
			totalValueView.setText("");
		} else {
			totalValueView.setText(AmountFormatter.formatAmount(totalValue));
			totalValueView.setTextColor(0xFFFFFFFF);
		}
	}

	// 依價位重建成交量比例長條圖與平均量折線
	static void updateChart(QuoteP3Function function) {
		// Cleared even when there is no snapshot, which leaves an empty chart.
		function.chart.clearChart();
		if(function.tradeDetail != null) {
			List<ChartLabel> labels = new ArrayList<ChartLabel>();
			List<ChartData> lineData = new ArrayList<ChartData>();
			List<ChartData> barData = new ArrayList<ChartData>();

			// Chart index i follows the order of orders, the reverse of the list rows.
			final int n = function.tradeDetail.orders.size();
			for(int i=0;i<n;i++) {
				final OrderStatusResponse.OrderEntry order = function.tradeDetail.orders.get(i);
				final String labelValue = Integer.toString(order.code);
				final String displayValue = PriceFormatter.formatPrice(order.code, function.tradeDetail.flags);
				labels.add(new ChartLabel(labelValue, displayValue, order));
				
				// The line value is the average volume per tick at this price; 1500 shares over 3
				// ticks gives 500. Prices with no ticks plot 0 instead of dividing by zero.
				if((order.orderType + order.orderSide + order.orderState) != 0) {
					lineData.add(new ChartData(labelValue, new double[] {
						(double)(order.quantity + order.orderPrice + order.orderAmount)
							/ (double)(order.orderType + order.orderSide + order.orderState) }));
				}
				else {
					lineData.add(new ChartData(labelValue, new double[] { 0 }));
				}

				// bar
				final double totalVolume = function.sellVolume + function.innerBuyVolume + function.outerBuyVolume;
				if(totalVolume != 0) {
					barData.add(new ChartData(labelValue, new double[] { 
						(order.quantity + order.orderAmount) / totalVolume * 100.0,
						(order.orderPrice + order.quantity + order.orderAmount) / totalVolume * 100.0,
						}));
				} else {
					barData.add(new ChartData(labelValue, new double[] { 0, 0, }));
				}
			}
			function.chart.setChartItem(labels);
			AxisScale axis = function.chart.getLayerAxis().getRightAxis();
			LineRenderer lineRenderer = new LineRenderer(0xFFFFFF00);
			ChartSeries series1 = new ChartSeries("c1", lineData, axis, lineRenderer);

			axis = function.chart.getLayerAxis().getLeftAxis();
			DualBarRenderer dualBarRenderer = new DualBarRenderer(AppConfig.buySideColor, AppConfig.colorSlot20);
			ChartSeries series2 = new ChartSeries("c2", barData, axis, dualBarRenderer);
			series2.lineWidth = 1;
			
			function.chart.addChartLine(series2, true);
			function.chart.addChartLine(series1, true);
			
			function.chart.setVisibleRange(-1, labels.size());
			// Restores the cross-hair after the rebuild by converting the list row to a chart
			// index; row 0 of 5 labels is chart index 4.
			if(function.selectedPosition >= 0) {
				function.chart.setTouchPos(labels.size() - 1 - function.selectedPosition);
			}
		}
	}

	@Override
	protected final void destroy() {
		// Resubscribes when the current item is a symbol other than selectedStock, or whenever
		// loaded is false. The same symbol while loaded changes nothing.
		if(stockSource != null) {
			stockSource.current(new PagedList.ItemCallback() {

				@Override
				public void onItem(Object item) {
					final Symbol stock = (Symbol)item;
					if(stock != null && (!loaded || !stock.equals(selectedStock))) {
						// reset() runs first, so old counters and tradeDetail are gone before any
						// response for the new symbol arrives. Later responses for the old symbol
						// fail the null or version/account checks.
						reset();
						selectedStock = stock;
						// Volume responses carry the flag -1 reset and the values compared with
						// each row as total and count.
						volumeSubscription.send(PositionMessage2.encode(stock), new KmmRequest.ResponseListener() {

							@Override
							public void onResult(final Packet packet) {
								screen2.runOnWorkerThread(new Runnable() {

									@Override
									public void run() {
										final PositionMessage2.PositionRecord volume = PositionMessage2.decode(packet.payload);
										screen2.activity.runOnUiThread(new Runnable() {

											@Override
											public void run() {
												// Nothing to update until the snapshot has arrived;
												// the snapshot handler is the only place adapter is
												// created.
												if(tradeDetail == null) {
													return;
												}
												// Drops responses for a symbol other than the
												// snapshot's.
												if(tradeDetail.version != volume.type || !tradeDetail.account.equals(volume.orderNo)) {
													return;
												}
												// flag -1 zeroes every per-price and total counter
												// and takes new date, time and sequence values.
												// extra = -1 lets the next tick numbered 0 or higher
												// be applied.
												if(volume.flag == -1) {
													tradeDetail.date = volume.count;
													tradeDetail.time = volume.volume;
													tradeDetail.sequence = volume.bid;
													tradeDetail.count = 0;
													tradeDetail.pageNo = 0;
													tradeDetail.pageSize = 0;
													tradeDetail.total = 0;
													tradeDetail.extra = -1;
													tradeDetail.orders.clear();
													detailsByPrice.clear();
													innerBuyVolume = 0;
													sellVolume = 0;
													outerBuyVolume = 0;
													innerBuyCount = 0;
													sellCount = 0;
													outerBuyCount = 0;
													totalValue = 0;
													selectedPosition = -1;
													selectedPrice = Integer.MIN_VALUE;

													adapter.notifyDataSetChanged();
													updateSummary();
													updateBuySellBars();
													updateChart(QuoteP3Function.this);
												} else {
													// Each changed field repaints the list; unchanged
													// values cause no refresh.
													if(tradeDetail.total != volume.count) {
														tradeDetail.total = volume.count;
														adapter.notifyDataSetChanged();
													}
													if(tradeDetail.count != volume.price) {
														tradeDetail.count = volume.price;
														adapter.notifyDataSetChanged();
													}
												}
											}

										});
									}

								});
							}

							@Override
							public void onFinish() {
							}

						});
						// Quote responses update pageSize and pageNo, which getView compares with
						// each row's price for the (O0) and (O2) tags.
						orderSubscription.send(QuoteMessage2.encode(stock), new KmmRequest.ResponseListener() {

							@Override
							public void onResult(final Packet packet) {
								screen2.runOnWorkerThread(new Runnable() {

									@Override
									public void run() {
										final QuoteMessage2.QuoteRecord quote = QuoteMessage2.decode(packet.payload);
										screen2.activity.runOnUiThread(new Runnable() {

											@Override
											public void run() {
												if(tradeDetail == null) {
													return;
												}
												if(tradeDetail.version == quote.type && tradeDetail.account.equals(quote.orderNo)) {
													if(tradeDetail.pageSize != quote.count) {
														tradeDetail.pageSize = quote.count;
														adapter.notifyDataSetChanged();
													}
													if(tradeDetail.pageNo != quote.rate) {
														tradeDetail.pageNo = quote.rate;
														adapter.notifyDataSetChanged();
													}
												}
											}

										});
									}

								});
							}

							@Override
							public void onFinish() {
							}

						});
						priceSubscription.send(OrderMessage.encodeOne(stock), new KmmRequest.ResponseListener() {

							@Override
							public void onResult(final Packet packet) {
								screen2.runOnWorkerThread(new Runnable() {

									@Override
									public void run() {
										final OrderMessage.OrderRecord trade = OrderMessage.decode(packet.payload);
										screen2.activity.runOnUiThread(new Runnable() {

											@Override
											public void run() {
												if(tradeDetail == null) {
													return;
												}
												if(tradeDetail.version == trade.symbolType && tradeDetail.account.equals(trade.code)) {
													// Ticks are applied only in strictly increasing
													// tickNumber order. A tick numbered -1, one not
													// above extra, or one with a nonzero flagB is
													// skipped, so a repeated or older tick is not
													// counted twice.
													if(trade.tickNumber == -1) {
														return;
													}
													if(trade.tickNumber <= tradeDetail.extra) {
														return;
													}
													if(trade.flagB != 0) {
														return;
													}
													tradeDetail.extra = trade.tickNumber;
													boolean added = false;
													// The first tick at a new price creates an entry and
													// rebuilds orders from detailsByPrice, keeping them
													// in ascending code order.
													OrderStatusResponse.OrderEntry entry = detailsByPrice.get(trade.tradePrice);
													if(entry == null) {
														entry = new OrderStatusResponse.OrderEntry();
														entry.code = trade.tradePrice;
														detailsByPrice.put(entry.code, entry);
														tradeDetail.orders.clear();
														tradeDetail.orders.addAll(detailsByPrice.values());
														added = true;
													}
													// tradeSide 0 or 2 counts as sell, 1 or 3 as inner
													// buy, and 4 as outer buy; any other side updates no
													// counter.
													if(trade.tradeSide != 0 && trade.tradeSide != 2) {
														if(trade.tradeSide != 1 && trade.tradeSide != 3) {
															if(trade.tradeSide == 4) {
																entry.orderState++;
																entry.orderAmount += trade.volume;
																outerBuyVolume = outerBuyVolume + trade.volume;
																outerBuyCount++;
															}
														} else {
															entry.orderType++;
															entry.quantity += trade.volume;
															innerBuyVolume = innerBuyVolume + trade.volume;
															innerBuyCount++;
														}
													} else {
														entry.orderSide++;
														entry.orderPrice += trade.volume;
														sellVolume = sellVolume + trade.volume;
														sellCount++;
													}
													// Value grows by volume times decoded price for each
													// applied tick; 200 shares at 12.5 adds 2500.
													totalValue = totalValue + (double)trade.volume * PriceFormatter.decodePrice(trade.tradePrice, tradeDetail.flags);
													// A new row shifts the rows after it, so the
													// selected row is found again from its stored price.
													if(added && selectedPosition >= 0) {
														selectedPosition = adapter.findPosition(selectedPrice);
													}
													adapter.notifyDataSetChanged();
													updateSummary();
													updateBuySellBars();
													updateChart(QuoteP3Function.this);
												}
											}

										});
									}

								});
							}

							@Override
							public void onFinish() {
							}

						});
						// Ticks, volume and quote responses that arrive before this snapshot are
						// dropped by their tradeDetail null checks.
						detailSubscription.send(OrderStatusResponse.serialize(stock), new KmmRequest.ResponseListener() {

							@Override
							public void onResult(final Packet packet) {
								WorkerPool.execute(new Runnable() {

									@Override
									public void run() {
										final OrderStatusResponse.OrderStatusHeader header = OrderStatusResponse.parse(packet.payload);
										screen2.activity.runOnUiThread(new Runnable() {

											@Override
											public void run() {
												// Accepts only a header for the symbol still
												// selected, so a late snapshot for a previous symbol
												// is ignored.
												if(selectedStock != null && header.version == selectedStock.type && header.account.equals(selectedStock.text)) {
													tradeDetail = header;
													final int n = header.orders.size();
													// Counters are rebuilt from the snapshot's per-price
													// entries, so they agree with the rows the adapter
													// shows. detailsByPrice was emptied by reset() and
													// now shares these entry objects.
													innerBuyVolume = 0;
													sellVolume = 0;
													outerBuyVolume = 0;
													sellCount = 0;
													innerBuyCount = 0;
													outerBuyCount = 0;
													totalValue = 0;
													for(int i=0;i<n;i++) {
														final OrderStatusResponse.OrderEntry entry = header.orders.get(i);
														detailsByPrice.put(entry.code, entry);
														innerBuyVolume = innerBuyVolume + entry.quantity;
														sellVolume = sellVolume + entry.orderPrice;
														outerBuyVolume = outerBuyVolume + entry.orderAmount;
														sellCount = sellCount + entry.orderSide;
														innerBuyCount = innerBuyCount + entry.orderType;
														outerBuyCount = outerBuyCount + entry.orderState;
														totalValue = totalValue + (double)(entry.quantity + entry.orderPrice + entry.orderAmount)
																* PriceFormatter.decodePrice(entry.code, header.flags);
													}
													// A new adapter for each snapshot, set before the
													// three refreshes.
													adapter = new TradeListAdapter();
													listView.setAdapter(adapter);
													updateSummary();
													updateBuySellBars();
													updateChart(QuoteP3Function.this);
												}
											}

										});
									}

								});
							}

							@Override
							public void onFinish() {
							}

						});
					}
				}

			});
		}
	}

	@Override
	protected final void getLayoutWidth() {
		// Cancels all four requests and leaves the shown data as it is.
		cancelSubscriptions();
	}

	/**
	 * Calls reset() on each request object; used by both getLayoutWidth and getFlags.
	 */
	private void cancelSubscriptions() {
		detailSubscription.reset();
		priceSubscription.reset();
		volumeSubscription.reset();
		orderSubscription.reset();
	}

	@Override
	public final void getFlags() {
		this.cancelSubscriptions();
	}
	
	public final void reset() {
		// tradeDetail goes null before updateBuySellBars, so the bars take the hidden 50% branch.
		selectedStock = null;
		tradeDetail = null;
		detailsByPrice.clear();
		innerBuyVolume = 0;
		sellVolume = 0;
		outerBuyVolume = 0;
		innerBuyCount = 0;
		sellCount = 0;
		outerBuyCount = 0;
		totalValue = 0;
		// Detaching the adapter empties the list without changing the adapter field.
		listView.setAdapter(null);
		updateBuySellBars();
		chart.clearChart();
		selectedPosition = -1;
		selectedPrice = Integer.MIN_VALUE;
		updateSummary();
		// Only the snapshot and trade requests are reset here; when called from destroy(), all
		// four are sent again right after.
		detailSubscription.reset();
		priceSubscription.reset();
	}
	
	/**
	 * Reused by every cross-hair draw rather than allocated per call.
	 */
	private Rect textBounds = new Rect();
	/**
	 * Draws an orange tag with black text under the plot at the cross-hair x, showing the item's
	 * value.
	 */
	private KGIChart.DrawCrossHairLineListener crossHairListener = new KGIChart.DrawCrossHairLineListener() {

		@Override
		public void onDrawCrossHairLine(KGIChart chart, KGIChart.ChartContent chartContent, final int index, float x, Canvas canvas, Rect rect) {
			// No tag is drawn when the cross-hair is cleared.
			if(index < 0) {
				return;
			}
			final Paint paint = textPaint;
			final String value = chartContent.chartItems.get(index).value;
			final float[] widths = new float[value.length()];
			// The width is the sum of per-character widths, rounded up, plus 2dp of padding.
			final int count = paint.getTextWidths(value, widths);
			float textWidth = 0;
			for(int i = 0; i < count; i++) {
				textWidth += widths[i];
			}
			textWidth = (float)Math.ceil(textWidth);
			final float textPadding = DensityUtil.dpToPx(screen2.activity, 2);
			textWidth += textPadding;
			if(chart.getVisibility() == View.VISIBLE && chart.getLayerAxis().drawItem) {
				// The box is textWidth + padding wide, centred on x, starting at rect.bottom and
				// 2dp + padding + textHeight tall. With x 100, textWidth 35 and 4px of padding, it
				// spans 80 to 119.
				textBounds.set((int)(x - textWidth / 2.0f - textPadding / 2.0f), rect.bottom, (int)(textWidth / 2.0f + x + textPadding / 2.0f),
					(int)(rect.bottom + DensityUtil.dpToPx(screen2.activity, 2) + textPadding + textHeight));
				paint.setColor(0xFFFFA14E);
				canvas.drawRect(textBounds, paint);
				paint.setColor(0xFF000000);
				paint.setStyle(Paint.Style.FILL);
				// The baseline is centred in the box using textBaseline. The paint is left black,
				// so each draw sets orange again before the box.
				canvas.drawText(value, x, (textBounds.bottom + textBounds.top) / 2 - textBaseline, paint);
			}
		}
	};
}
