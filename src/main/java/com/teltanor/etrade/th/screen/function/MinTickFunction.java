/*
 * Shows one symbol's intraday minute chart: price bars, volume, an optional second symbol with a
 * price-difference chart, and an optional reference line. showStock clears all per-minute state
 * and asks for the symbol's minute history and its live ticks. The history reply builds the
 * time-axis labels and empty series, loads the past bars and only then sends the side-symbol and
 * reference-line requests, since those handlers need the main header. Every series writes into the
 * shared entriesByKey map, one Entry per minute key, and the anchor keys mark each series' newest
 * minute for backfill and difference updates. Packets are decoded off the UI thread, while all
 * field and chart changes run in UI-thread callbacks. Chart touches, paging, search and settings
 * events all end in showStock or in the header and floating-panel updaters.
 */
package com.teltanor.etrade.th.screen.function;

import android.content.SharedPreferences;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltanor.component.FloatDisplayer;
import com.teltanor.component.MyImageButton;
import com.teltanor.component.Pagination2;
import com.teltanor.component.chart.AxisConfig;
import com.teltanor.component.chart.BlankLabelFormatter;
import com.teltanor.component.chart.BoundedAxis;
import com.teltanor.component.chart.ChartActionPanel;
import com.teltanor.component.chart.ChartData;
import com.teltanor.component.chart.ChartGroup;
import com.teltanor.component.chart.ChartLabel;
import com.teltanor.component.chart.ChartSeries;
import com.teltanor.component.chart.GradientBarRenderer;
import com.teltanor.component.chart.KGIChart;
import com.teltanor.component.chart.KlineRenderer;
import com.teltanor.component.chart.LineRenderer;
import com.teltanor.component.chart.RangeBarRenderer;
import com.teltanor.component.chart.ScaleAxis;
import com.teltanor.component.chart.TickAxis;
import com.teltanor.component.chart.ValueFormatter;
import com.teltanor.component.chart.ValueTransform;
import com.teltanor.component.chart.ZoomableAxis;
import com.teltanor.core.task.NumericStrings;
import com.teltanor.core.task.WorkerPool;
import com.teltanor.core.time.TimeOfDay;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.AppPreferences;
import com.teltanor.etrade.th.common.ByteCodes;
import com.teltanor.etrade.th.common.PagedList;
import com.teltanor.etrade.th.common.PriceFormatter;
import com.teltanor.etrade.th.common.SearchDialogController;
import com.teltanor.etrade.th.common.SearchHistory;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.component.StockPickDialog;
import com.teltanor.etrade.th.model.Selection;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.FlagListMessage;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.OrderMessage;
import com.teltanor.etrade.th.records.TradeDetailResponse;
import com.teltanor.etrade.th.screen.FunctionScreen;
import com.teltanor.transport.Packet;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fields and charts are only changed inside UI-thread callbacks (listeners, posted runnables and
 * runOnUiThread bodies), so the worker threads that decode packets never touch this state
 * directly.
 */
public final class MinTickFunction extends ScreenFunction {

    private ImageButton searchButton;
    private MyImageButton pinButton;
    private EditText stockNameInput;
    private LinearLayout infoLayout;
    private TextView symbolText;
    private TextView timeText;
    private TextView dealText;
    private TextView volText;
    private TextView avgText;
    private FloatDisplayer floatDisplayer;
    private TextView floatSymbolText;
    private TextView floatTimeText;
    private TextView floatDealText;
    private TextView floatChangeText;
    private TextView floatVolText;
    private TextView floatAvgText;
    /**
     * Driven by the pin button; while true, onPause keeps the current list and consumeEvent
     * ignores every stock event except Open2032.
     */
    private boolean pinned;
    /**
     * The symbol being shown. showStock compares against it to skip a reload, and response
     * handlers drop results once it has changed. Callers set it to null to force the next
     * showStock to reload the same symbol.
     */
    Symbol currentStock;
    KGIChart mainChart;
    KGIChart volumeChart;
    KGIChart diffChart;
    /**
     * Rebuilt by setupCharts; it groups the visible charts and forwards touch positions to
     * chartTouchListener.
     */
    ChartGroup chartOverlay;
    private Pagination2 pagination;
    private PagedList<Symbol> stockPager;
    /**
     * One Entry per minute, keyed by TimeOfDay.toHourMinuteString(). Main, side and reference data
     * each create entries on their own, so an entry can hold any subset of its three bars.
     */
    Map<String, Entry> entriesByKey;
    /**
     * Day volume of the main symbol so far. It is seeded from the last history row's totalVolume,
     * then grows with each live tick and is copied into each bar's totalVolume.
     */
    long runningVolume;
    LinearLayout controlLayout;
    TextView diffLabel;
    ChartActionPanel chartManager;
    /**
     * Both flags are overwritten by loadPreferences (default true) during construction. The false
     * values here only hold until then.
     */
    private boolean separateVolume = false;
    private boolean priceDiffEnabled = false;
    /**
     * Whether the difference chart is shown; the diff label toggles it and loadPreferences sets it
     * back to true.
     */
    boolean diffExpanded = true;
    /**
     * Reference-line mode from settings. -1 draws nothing; 0 uses refLineStockA; 1 uses a symbol
     * looked up from the stock itself; 2 uses refLineStockMy; 3 plots the stock's own averagePrice
     * values in c3; 4 uses refLineStockC, or a lookup from indexSet50 when that is null.
     */
    int refLineKind = -1;
    Symbol refLineStockA = null;
    Symbol refLineStockMy = null;
    Symbol refLineStockB = null;
    /**
     * loadPreferences never changes this, so kind 4 keeps using this symbol.
     */
    Symbol refLineStockC = new Symbol((byte) 2, "S50-NS");
    /**
     * Colours of the difference bars and of the diff label for positive and negative values.
     */
    int upColor = AppConfig.colorUp;
    int downColor = AppConfig.colorDown;
    /**
     * Key of the newest minute that has data in the main, side and reference series, or null
     * before the first row. Backfill copies flat bars from these minutes, and updateSpreadSeries
     * starts from the later of the first two.
     */
    String firstAnchorKey;
    String secondAnchorKey;
    String thirdAnchorKey;
    private Rect floatBounds;
    /**
     * Each source has its own request objects for quotes, ticks and flag lookups, so the requests
     * of the three sources can run side by side; clearRequests resets all eight.
     */
    private TradeDetailResponse mainQuoteRequest;
    private OrderMessage mainMasterRequest;
    private FlagListMessage mainHistoryRequest;
    /**
     * Parsed headers of the main, side and reference symbols. Ticks for a series are ignored until
     * its header arrives, and showStock sets all three back to null.
     */
    TradeDetailResponse.TradeHeader firstData;
    TradeDetailResponse.TradeHeader secondData;
    TradeDetailResponse.TradeHeader thirdData;
    TradeDetailResponse sideQuoteRequest;
    OrderMessage sideMasterRequest;
    private FlagListMessage sideHistoryRequest;
    TradeDetailResponse refQuoteRequest;
    OrderMessage refMasterRequest;
    /**
     * Installed on each ChartGroup by setupCharts, so it must exist before the constructor calls
     * hideKeyboard.
     */
    private ChartGroup.OnTouchPosListener chartTouchListener;
    private PagedList.ItemCallback<Symbol> pageListener;
    /**
     * Posted through handler by onPause and removed by consumeEvent. It shows the pager's current
     * symbol again via refreshData.
     */
    private Runnable refreshTask4;
    /**
     * Action passed to the reference-price AxisConfig. It reads firstData, so that click area is
     * only added after firstData is set.
     */
    AxisConfig.Action axisListener;

    /**
     * Requests and listeners are created before hideKeyboard runs at the end, because hideKeyboard
     * calls setupCharts, which installs chartTouchListener on the new ChartGroup.
     */
    public MinTickFunction(FunctionScreen screen2, ViewGroup container2) {
        super(screen2, container2);
        entriesByKey = new HashMap();
        floatBounds = new Rect();
        pinned = false;
        mainQuoteRequest = new TradeDetailResponse(screen2.activity, screen2.screenType);
        mainMasterRequest = new OrderMessage(screen2.activity, screen2.screenType);
        mainHistoryRequest = new FlagListMessage(screen2.activity, screen2.screenType);
        sideQuoteRequest = new TradeDetailResponse(screen2.activity, screen2.screenType);
        sideMasterRequest = new OrderMessage(screen2.activity, screen2.screenType);
        sideHistoryRequest = new FlagListMessage(screen2.activity, screen2.screenType);
        refQuoteRequest = new TradeDetailResponse(screen2.activity, screen2.screenType);
        refMasterRequest = new OrderMessage(screen2.activity, screen2.screenType);
        chartTouchListener = new ChartGroup.OnTouchPosListener() {

            @Override
            public final void onTouchPos(int pos) {

                // A negative pos means no item is touched. Both updaters then fall back to the
                // newest minute instead of a touched one.
                MinTickFunction.this.updateHeader(pos);
                MinTickFunction.this.updateDiffText(pos);
                // Positioning is posted so that it runs after the new header texts have been laid
                // out and the panel's bounds match them.
                MinTickFunction.this.floatDisplayer.post(new Runnable() {

                    @Override
                    public final void run() {

                        MinTickFunction.this.positionFloat(false);
                    }

                });
            }

        };
        pageListener = new PagedList.ItemCallback() {

            @Override
            public final void onItem(Object result) {

                // Callback for the pagination buttons. Clearing currentStock makes showStock
                // reload even when paging yields the same symbol; the OnStock event goes out with
                // the pager before the stock is shown.
                Symbol symbol = (Symbol) result;
                currentStock = null;
                dispatchEvent(MinTickFunction.this, ScreenEvent.ScreenEventType.OnStock, stockPager);
                showStock(symbol);
            }

        };

        refreshTask4 = new Runnable() {

            @Override
            public final void run() {

                // Shows the pager's current symbol again; onPause posts this task.
                refreshData();
            }

        };

        axisListener = new AxisConfig.Action() {

            @Override
            public final void execute() {

                // The spread loop finds the largest distance of any bar's high or low from the
                // reference price. If any of the three flag bits is set, the minimum span becomes
                // 1% of the reference plus that distance; for example, ref 100 with highs up to
                // 104 and lows down to 97 gives 1 + 4 = 5. In all cases the span is then reset and
                // the chart redrawn.
                ZoomableAxis axis = (ZoomableAxis) mainChart.getLayerAxis().getLeftAxis();
                if (!firstData.records.isEmpty()) {
                    double referencePrice = PriceFormatter.decodePrice(firstData.refPrice, firstData.decimals);
                    double spread = 0.0;
                    for (TradeDetailResponse.TradeRow row : firstData.records) {
                        double high = PriceFormatter.decodePrice(row.high, firstData.decimals);
                        double low = PriceFormatter.decodePrice(row.low, firstData.decimals);
                        spread = Math.max(spread, Math.abs(high - referencePrice));
                        spread = Math.max(spread, Math.abs(low - referencePrice));
                    }
                    if ((firstData.flags & 0x20000) == 131072 || (firstData.flags & 0x40000) == 262144 || (firstData.flags & 0x80000) == 524288) {
                        double minSpan = referencePrice * 0.01;
                        axis.setMinSpan(minSpan + spread);
                    }
                }
                axis.resetSpan();
                mainChart.redrawAll();
            }

        };
        // hideKeyboard inflates and wires the layout, loads the settings and returns the root
        // view, which is kept as rootView3.
        rootView3 = hideKeyboard();
    }

    /**
     * Same setup as the other constructor, with savedState passed on to the superclass; any change
     * to one should be made to both.
     */
    public MinTickFunction(FunctionScreen screen2, ViewGroup container2, Object savedState) {
        super(screen2, container2, savedState);
        entriesByKey = new HashMap();
        floatBounds = new Rect();
        pinned = false;
        mainQuoteRequest = new TradeDetailResponse(screen2.activity, screen2.screenType);
        mainMasterRequest = new OrderMessage(screen2.activity, screen2.screenType);
        mainHistoryRequest = new FlagListMessage(screen2.activity, screen2.screenType);
        sideQuoteRequest = new TradeDetailResponse(screen2.activity, screen2.screenType);
        sideMasterRequest = new OrderMessage(screen2.activity, screen2.screenType);
        sideHistoryRequest = new FlagListMessage(screen2.activity, screen2.screenType);
        refQuoteRequest = new TradeDetailResponse(screen2.activity, screen2.screenType);
        refMasterRequest = new OrderMessage(screen2.activity, screen2.screenType);
        chartTouchListener = new ChartGroup.OnTouchPosListener() {

            @Override
            public final void onTouchPos(int pos) {

                MinTickFunction.this.updateHeader(pos);
                MinTickFunction.this.updateDiffText(pos);
                MinTickFunction.this.floatDisplayer.post(new Runnable() {

                    @Override
                    public final void run() {

                        MinTickFunction.this.positionFloat(false);
                    }

                });
            }

        };
        pageListener = new PagedList.ItemCallback() {

            @Override
            public final void onItem(Object result) {

                Symbol symbol = (Symbol) result;
                currentStock = null;
                dispatchEvent(MinTickFunction.this, ScreenEvent.ScreenEventType.OnStock, stockPager);
                showStock(symbol);
            }

        };

        refreshTask4 = new Runnable() {

            @Override
            public final void run() {

                refreshData();
            }

        };

        axisListener = new AxisConfig.Action() {

            @Override
            public final void execute() {

                ZoomableAxis axis = (ZoomableAxis) mainChart.getLayerAxis().getLeftAxis();
                if (!firstData.records.isEmpty()) {
                    double referencePrice = PriceFormatter.decodePrice(firstData.refPrice, firstData.decimals);
                    double spread = 0.0;
                    for (TradeDetailResponse.TradeRow row : firstData.records) {
                        double high = PriceFormatter.decodePrice(row.high, firstData.decimals);
                        double low = PriceFormatter.decodePrice(row.low, firstData.decimals);
                        spread = Math.max(spread, Math.abs(high - referencePrice));
                        spread = Math.max(spread, Math.abs(low - referencePrice));
                    }
                    if ((firstData.flags & 0x20000) == 131072 || (firstData.flags & 0x40000) == 262144 || (firstData.flags & 0x80000) == 524288) {
                        double minSpan = referencePrice * 0.01;
                        axis.setMinSpan(minSpan + spread);
                    }
                }
                axis.resetSpan();
                mainChart.redrawAll();
            }

        };
        rootView3 = hideKeyboard();
    }

    @Override
    public final void onStart() {

        // Keeps the chart action panel hidden when the function starts.
        chartManager.hide();
    }

    /**
     * The symbol texts are set even when nothing reloads. A reload happens unless loaded is set
     * and sym equals currentStock. It drops all per-minute state and anchors, rebuilds empty
     * charts, blanks the header and diff label, and resets every request before the tick and
     * history requests are sent. Side and reference requests follow later from the history
     * handler.
     */
    public final void showStock(final Symbol sym) {
        if (sym == null) return;

        stockNameInput.setText(sym.text);
        symbolText.setText(sym.text);
        floatSymbolText.setText(sym.text);

        if (loaded && sym.equals(currentStock)) {
            return;
        }

        currentStock = sym;
        firstData = null;
        secondData = null;
        thirdData = null;
        entriesByKey.clear();
        firstAnchorKey = null;
        secondAnchorKey = null;
        thirdAnchorKey = null;
        setupCharts();
        updateHeader(-1);
        updateDiffText(-1);
        runningVolume = 0;
        chartManager.hide();
        // Cleared so that a kind-1 reference symbol found for the previous stock is not used
        // before the lookup for this stock answers.
        refLineStockB = null;
        // All request objects are reset before mainMasterRequest and mainQuoteRequest are sent
        // again below.
        clearRequests();

        // Live ticks of the shown stock
        mainMasterRequest.send(OrderMessage.encodeOne(sym), new KmmRequest.ResponseListener() {

            @Override
            public final void onFinish() {
            }

            @Override
            public final void onResult(final Packet packet) {
                // Only decoding runs on the worker thread; the result is handed to the UI thread,
                // which owns firstData, entriesByKey and the charts.
                screen2.runOnWorkerThread(new Runnable() {

                    @Override
                    public final void run() {
                        final OrderMessage.OrderRecord order = OrderMessage.decode(packet.payload);
                        screen2.activity.runOnUiThread(new Runnable() {

                            @Override
                            public final void run() {

                                // Ticks that arrive before the history header, or that belong to
                                // another symbol, are dropped. The header is needed for decimals,
                                // the reference price and the backfill bounds.
                                if (firstData == null) return;
                                if (firstData.marketType != order.symbolType || !firstData.symbolCode.equals(order.code)) return;

                                // a sequence of -1 restarts the trading day
                                if (order.tickNumber == -1) {
                                    // The reset tick carries the new day's reference, ceiling and
                                    // floor in tradePrice, price and lotSize. Records, the main
                                    // anchor, runningVolume and each entry's main bar and diff are
                                    // cleared. Entries themselves, and their side and reference
                                    // bars, are kept.
                                    firstData.refPrice = order.tradePrice;
                                    firstData.ceilingPrice = order.price;
                                    firstData.floorPrice = order.lotSize;
                                    firstData.records.clear();
                                    firstAnchorKey = null;
                                    runningVolume = 0;

                                    for (Entry entry : entriesByKey.values()) {
                                        entry.firstBar = null;
                                        entry.diff = 0.0;
                                    }

                                    ZoomableAxis axis = (ZoomableAxis) mainChart.getLayerAxis().getLeftAxis();
                                    double ref = PriceFormatter.decodePrice(firstData.refPrice, firstData.decimals);
                                    double pricingSpan = 0.0;
                                    // Without any of the three flag bits the span is 5% of the
                                    // reference; with one set it is 1%, since no bars remain to
                                    // widen it. For example, ref 20 gives 1.0 or 0.2.
                                    if ((firstData.flags & 0x20000) != 131072 && (firstData.flags & 0x40000) != 262144 && (firstData.flags & 0x80000) != 524288) {
                                        pricingSpan = ref * 0.05;
                                    } else {
                                        pricingSpan += ref * 0.01;
                                    }
                                    axis.span = Double.NEGATIVE_INFINITY;

                                    // Same viewport rule as the history handler: floor to ceiling
                                    // when both are non-zero, otherwise half to one and a half
                                    // times the reference, e.g. 10 to 30 for ref 20.
                                    double min = ref * 0.5;
                                    double max = ref * 1.5;
                                    if (firstData.ceilingPrice != 0 && firstData.floorPrice != 0) {
                                        min = PriceFormatter.decodePrice(firstData.floorPrice, firstData.decimals);
                                        max = PriceFormatter.decodePrice(firstData.ceilingPrice, firstData.decimals);
                                    }
                                    axis.setViewport(min, max, ref, Math.abs(pricingSpan));

                                    // The old click areas carry the previous day's prices. They
                                    // are cleared and the axis layer's cached drawing invalidated
                                    // before new lines are added for the new reference, ceiling
                                    // and floor.
                                    KGIChart chart = mainChart;
                                    chart.clickAreas.clear();
                                    chart.layerAxis.destroyDrawingCache();
                                    chart.layerAxis.invalidate();

                                    mainChart.addClickArea(new AxisConfig(PriceFormatter.formatPrice(firstData.refPrice, firstData.decimals), PriceFormatter.decodePrice(firstData.refPrice, firstData.decimals), axis, axisListener));
                                    if (firstData.ceilingPrice != 0) {
                                        mainChart.addClickArea(new AxisConfig(PriceFormatter.formatPrice(firstData.ceilingPrice, firstData.decimals), AppConfig.ceilingTextColor, AppConfig.ceilingLineColor, PriceFormatter.decodePrice(firstData.ceilingPrice, firstData.decimals), axis, AppConfig.ceilingLineColor));
                                    }
                                    if (firstData.floorPrice != 0) {
                                        mainChart.addClickArea(new AxisConfig(PriceFormatter.formatPrice(firstData.floorPrice, firstData.decimals), AppConfig.floorTextColor, AppConfig.floorLineColor, PriceFormatter.decodePrice(firstData.floorPrice, firstData.decimals), axis, AppConfig.floorLineColor));
                                    }

                                    // Values are nulled in place rather than series being rebuilt,
                                    // so every label keeps its slot. c3 is cleared only for kind
                                    // 3, because only then does it hold this stock's own values;
                                    // for other kinds it holds reference-symbol data, which is
                                    // still valid.
                                    ChartSeries s1 = mainChart.getChartLine("c1");
                                    if (s1 != null) {
                                        int count = s1.data.size();
                                        for (int i = 0; i < count; ++i) {
                                            s1.data.get(i).values = null;
                                        }
                                    }

                                    ChartSeries s2 = mainChart.getChartLine("c2");
                                    if (s2 != null) {
                                        int count = s2.data.size();
                                        for (int i = 0; i < count; ++i) {
                                            s2.data.get(i).values = null;
                                        }
                                    }

                                    // Volume may live on either chart depending on separateVolume,
                                    // so the c2 series on volumeChart is cleared as well.
                                    ChartSeries s2b = volumeChart.getChartLine("c2");
                                    if (s2b != null) {
                                        int count = s2b.data.size();
                                        for (int i = 0; i < count; ++i) {
                                            s2b.data.get(i).values = null;
                                        }
                                    }

                                    if (refLineKind == 3) {
                                        ChartSeries s3 = mainChart.getChartLine("c3");
                                        if (s3 != null) {
                                            int count = s3.data.size();
                                            for (int i = 0; i < count; ++i) {
                                                s3.data.get(i).values = null;
                                            }
                                        }
                                    }

                                    // The side and reference transforms are scaled by the main
                                    // reference price, so they are rebuilt from the new one. For
                                    // example, a new main ref of 52 against a reference ref of
                                    // 1040 gives a scale of 0.05.
                                    if (thirdData != null) {
                                        ChartSeries s3 = mainChart.getChartLine("c3");
                                        if (s3 != null && !firstData.symbolCode.equals(thirdData.symbolCode)) {
                                            double synthPrice = PriceFormatter.decodePrice(firstData.refPrice, firstData.decimals);
                                            double scale = synthPrice / PriceFormatter.decodePrice(thirdData.refPrice, thirdData.decimals);
                                            s3.transform = new ValueTransform.MirroredTransform(scale, synthPrice);
                                        }
                                    }

                                    if (secondData != null) {
                                        ChartSeries s4 = mainChart.getChartLine("c4");
                                        if (s4 != null && !firstData.symbolCode.equals(secondData.symbolCode)) {
                                            double synthPrice = PriceFormatter.decodePrice(firstData.refPrice, firstData.decimals);
                                            double scale = synthPrice / PriceFormatter.decodePrice(secondData.refPrice, secondData.decimals);
                                            s4.transform = new ValueTransform.MirroredTransform(scale, synthPrice);
                                        }
                                    }

                                    // Clears the difference bars to match the diff values set to 0
                                    // above.
                                    ChartSeries s5 = diffChart.getChartLine("d1");
                                    if (s5 != null) {
                                        int count = s5.data.size();
                                        for (int i = 0; i < count; ++i) {
                                            s5.data.get(i).values = null;
                                        }
                                    }

                                    // Deselects, shows the whole label range on all three charts,
                                    // and refreshes the diff label from whatever anchors remain.
                                    mainChart.selectItem(-1);
                                    int itemCount = mainChart.getChartItemList().size();
                                    mainChart.setVisibleRange(-1, itemCount);
                                    volumeChart.setVisibleRange(-1, itemCount);
                                    diffChart.setVisibleRange(-1, itemCount);
                                    updateDiffText(-1);
                                } else {
                                    // Each row's side field holds the tick number that last
                                    // updated it. A tick whose number is not above the last
                                    // record's is taken as already applied and dropped; for
                                    // example, with the last row at 350, tick 350 is skipped and
                                    // 351 is applied.
                                    if (!firstData.records.isEmpty()) {
                                        TradeDetailResponse.TradeRow last = firstData.records.get(firstData.records.size() - 1);
                                        if (order.tickNumber <= last.side) {
                                            return;
                                        }
                                    }

                                    if (order.flagB != 0) {
                                        return;
                                    }

                                    // Ticks are grouped by minute key. Backfill runs first so that
                                    // silent minutes since the last bar get flat bars before this
                                    // one. It reads firstAnchorKey, which still names the previous
                                    // newest minute at this point.
                                    TimeOfDay time = new TimeOfDay(order.hour, order.minute, order.second);
                                    String key = time.toHourMinuteString();
                                    backfillFirst(time);
                                    // Added before the bar is touched, so the bar's totalVolume
                                    // below already includes this tick.
                                    runningVolume += order.volume;

                                    Entry entry = entriesByKey.get(key);
                                    TradeDetailResponse.TradeRow row;
                                    // A later tick in the same minute widens the bar. For example,
                                    // a bar with high 100.5 and low 99.8 hit by a tick at 101 with
                                    // volume 200 gets high 101 and close 101, and its volume grows
                                    // by 200.
                                    if (entry != null && entry.firstBar != null) {
                                        row = entry.firstBar;
                                        row.high = Math.max(row.high, order.tradePrice);
                                        row.low = Math.min(row.low, order.tradePrice);
                                        row.close = order.tradePrice;
                                        row.volume += order.volume;
                                        row.side = order.tickNumber;
                                        row.status = order.averagePrice;
                                        row.totalVolume = runningVolume;
                                    } else {
                                        // The first tick of a minute opens a bar at its own price.
                                        // An entry made earlier by side or reference data is
                                        // reused and only its main bar set. Appending to records
                                        // keeps the last record the newest, which the sequence
                                        // check above relies on.
                                        row = new TradeDetailResponse.TradeRow();
                                        row.time = time;
                                        row.open = order.tradePrice;
                                        row.high = order.tradePrice;
                                        row.low = order.tradePrice;
                                        row.close = order.tradePrice;
                                        row.volume = order.volume;
                                        row.side = order.tickNumber;
                                        row.status = order.averagePrice;
                                        row.totalVolume = runningVolume;
                                        if (entry == null) {
                                            entry = new Entry(time);
                                        }
                                        entry.firstBar = row;
                                        entriesByKey.put(key, entry);
                                        firstData.records.add(row);
                                    }

                                    double open = PriceFormatter.decodePrice(entry.firstBar.open, firstData.decimals);
                                    double high = PriceFormatter.decodePrice(entry.firstBar.high, firstData.decimals);
                                    double low = PriceFormatter.decodePrice(entry.firstBar.low, firstData.decimals);
                                    double close = PriceFormatter.decodePrice(entry.firstBar.close, firstData.decimals);
                                    double average = PriceFormatter.decodePrice(entry.firstBar.status, firstData.decimals);
                                    double volume = entry.firstBar.volume;

                                    mainChart.putItemValues(key, null, "c1", new double[]{
                                            open, high, low, close
                                    }, false);
                                    // Volume goes to whichever chart holds c2 in the current
                                    // layout, matching where the history handler created that
                                    // series.
                                    if (separateVolume) {
                                        volumeChart.putItemValues(key, null, "c2", new double[]{
                                                volume, 0.0
                                        }, false);
                                    } else {
                                        mainChart.putItemValues(key, null, "c2", new double[]{
                                                volume, 0.0
                                        }, false);
                                    }

                                    // In kind 3, c3 plots the bar's status field, which holds the
                                    // tick's averagePrice. A zero status leaves this minute
                                    // without a point.
                                    if (refLineKind == 3) {
                                        if (entry.firstBar.status != 0) {
                                            mainChart.putItemValues(key, null, "c3", new double[]{
                                                    average
                                            }, false);
                                        } else {
                                            mainChart.putItemValues(key, null, "c3", null, false);
                                        }
                                    }

                                    String touchKey = mainChart.getKeyOnTouchPos();
                                    // The selection follows the new minute only when nothing is
                                    // touched or the touch sits on the previous newest minute.
                                    // That is why the test reads firstAnchorKey before it is moved
                                    // to this key.
                                    boolean followLatest = touchKey == null || firstAnchorKey == null || touchKey.equals(firstAnchorKey);
                                    firstAnchorKey = key;

                                    // Called after the anchor moves, so the difference series is
                                    // rebuilt back from the new minute.
                                    updateSpreadSeries();

                                    if (followLatest) {
                                        // While a touch is active, its index moves to the new
                                        // minute's index; otherwise -1 is passed and nothing stays
                                        // selected.
                                        int touchPos = -1;
                                        if (mainChart.getTouchPos() >= 0) {
                                            touchPos = mainChart.getChartItemIndex(key);
                                        }
                                        mainChart.selectItem(touchPos);
                                    }
                                }
                            }
                        });
                    }

                });
            }
        });

        // Minute bars and session layout of the shown stock
        mainQuoteRequest.send(TradeDetailResponse.serialize(sym), new KmmRequest.ResponseListener() {

            @Override
            public final void onFinish() {
            }

            @Override
            public final void onResult(final Packet packet) {
                WorkerPool.execute(new Runnable() {

                    @Override
                    public final void run() {
                        final TradeDetailResponse.TradeHeader quote = TradeDetailResponse.parse(packet.payload);
                        screen2.activity.runOnUiThread(new Runnable() {

                            @Override
                            public final void run() {

                                // Drops a history reply for a symbol that is no longer current,
                                // for example after the user has paged on while the request was in
                                // flight.
                                if (currentStock == null || quote.marketType != currentStock.type || !quote.symbolCode.equals(currentStock.text)) {
                                    return;
                                }

                                // Set before anything else, because the tick handler, axisListener
                                // and the side and reference handlers all read firstData.
                                firstData = quote;

                                // leftAxis carries prices and is what axisListener and the reset
                                // branch later get back through getLeftAxis. scaleAxis carries
                                // volume.
                                ZoomableAxis leftAxis = new ZoomableAxis();
                                ScaleAxis scaleAxis = new TickAxis();
                                leftAxis.formatter = new ValueFormatter.DecimalFormatter();
                                mainChart.getLayerAxis().setAxis(true, leftAxis, true);

                                // With separate volume, the TickAxis goes on volumeChart and the
                                // main chart's other axis stays blank. With volume overlaid, the
                                // TickAxis (scaleFactor 2.0) sits on the main chart's other side
                                // and volumeChart's axes are blank.
                                if (separateVolume) {
                                    mainChart.getLayerAxis().setAxis(false, new BlankLabelFormatter(), false);
                                } else {
                                    scaleAxis.scaleFactor = 2.0;
                                    mainChart.getLayerAxis().setAxis(false, scaleAxis, false);
                                }

                                if (separateVolume) {
                                    volumeChart.getLayerAxis().setAxis(true, scaleAxis, true);
                                } else {
                                    volumeChart.getLayerAxis().setAxis(true, new BlankLabelFormatter(), true);
                                }

                                volumeChart.getLayerAxis().setAxis(false, new BlankLabelFormatter(), false);

                                // The difference chart gets its own bounded axis, separate from
                                // the price axis.
                                BoundedAxis diffAxis = new BoundedAxis();
                                diffAxis.formatter = new ValueFormatter.DecimalFormatter();
                                diffAxis.minLimit = Double.NEGATIVE_INFINITY;
                                diffAxis.maxLimit = Double.NEGATIVE_INFINITY;
                                diffAxis.anchor = 0.0;
                                diffChart.getLayerAxis().setAxis(true, diffAxis, true);
                                diffChart.getLayerAxis().setAxis(false, new BlankLabelFormatter(), false);

                                // startTime and endTime are HHMM numbers turned into minutes of
                                // the day. For example, 1000 to 1630 gives 990 - 600 + 1 = 391
                                // items. A session that runs past midnight, such as 1700 to 0100,
                                // gives 60 - 1020 + 1 = -959, and adding 1440 makes 481.
                                int endMinutes = quote.endTime / 100 * 60 + quote.endTime % 100;
                                int startMinutes = quote.startTime / 100 * 60 + quote.startTime % 100;
                                int itemCount = endMinutes - startMinutes + 1;
                                if (itemCount <= 1) {
                                    itemCount += 1440;
                                }
                                List<ChartLabel> labels = new ArrayList();
                                int currentPeriod = -1;
                                int labelCounter = 0;
                                // Only hour and minute are set. The calendar then steps one minute
                                // per item, and only its hour and minute fields are read.
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(Calendar.HOUR_OF_DAY, quote.startTime / 100);
                                calendar.set(Calendar.MINUTE, quote.startTime % 100);

                                // The last hour that got an hour label; later minutes in that hour
                                // get labels with no text.
                                int hourMarker = -1;
                                for (int i = 0; i < itemCount; ++i) {
                                    boolean labeled = false;
                                    // Every minute inside a break adds at most one label.
                                    // labelCounter resets only when the slot changes, so a whole
                                    // break collapses into a single item keyed by the slot number
                                    // and showing the slot's start and end.
                                    for (int slot = 0, sz = quote.sessions.size(); slot < sz; ++slot) {
                                        if (isWithinSession(quote.sessions.get(slot), calendar)) {
                                            // one break marker per session gap
                                            if (currentPeriod != slot) {
                                                currentPeriod = slot;
                                                labelCounter = 0;
                                            }
                                            if (labelCounter <= 0) {
                                                ++labelCounter;
                                                ChartLabel sessionLabel = new ChartLabel("--XX" + slot + "-" + labelCounter, null, null);
                                                sessionLabel.setLabels(quote.sessions.get(slot).formatStart(), quote.sessions.get(slot).formatEnd());
                                                labels.add(sessionLabel);
                                            }
                                            labeled = true;
                                            break;
                                        }
                                    }
                                    // Outside breaks, each minute gets its own label keyed by its
                                    // minute key. The session start and each break's end get an
                                    // hour:minute text unless they fall on a full hour. The first
                                    // minute of a new hour gets the hour number, and other minutes
                                    // get no text. For example, with start 1000 and a break from
                                    // 1230 to 1430: 10:00 shows 10, 10:01 shows nothing, and 14:30
                                    // shows 14:30.
                                    if (!labeled) {
                                        TimeOfDay tod = new TimeOfDay(calendar);
                                        int hour = calendar.get(Calendar.HOUR_OF_DAY);
                                        int minute = calendar.get(Calendar.MINUTE);
                                        if (matchesTime(quote.startTime, quote.sessions, calendar) && minute != 0) {
                                            ChartLabel hourLabel = new ChartLabel(tod.toHourMinuteString(), Integer.toString(hour) + ":" + NumericStrings.padLeft(Integer.toString(minute), 2), tod.toHourMinuteString());
                                            labels.add(hourLabel);
                                            hourMarker = hour;
                                        } else if (hour == hourMarker) {
                                            ChartLabel minLabel = new ChartLabel(tod.toHourMinuteString(), null, tod.toHourMinuteString());
                                            labels.add(minLabel);
                                        } else {
                                            ChartLabel hourLabel = new ChartLabel(tod.toHourMinuteString(), Integer.toString(hour), tod.toHourMinuteString());
                                            labels.add(hourLabel);
                                            hourMarker = hour;
                                        }
                                    }
                                    calendar.add(Calendar.MINUTE, 1);
                                }

                                // All three charts share this label list, so an index or key names
                                // the same minute on each. The touch listener and
                                // updateSpreadSeries rely on this when they read keys and indexes
                                // from one chart for another.
                                mainChart.setChartItem(labels);
                                volumeChart.setChartItem(labels);
                                diffChart.setChartItem(labels);

                                int visibleCount = labels.size();
                                // Each series gets its own fresh list of empty points, one per
                                // label, so no two series share a data list and every minute has a
                                // slot before data arrives.
                                List<ChartData> emptyData = new ArrayList();
                                for (int i = 0; i < visibleCount; ++i) {
                                    ChartLabel label = labels.get(i);
                                    ChartData entry = new ChartData(label.key, null);
                                    emptyData.add(entry);
                                }

                                ChartSeries s1 = new ChartSeries("c1", emptyData, leftAxis, new KlineRenderer(AppConfig.colorUp, AppConfig.colorDown, AppConfig.colorFlat));
                                s1.lineWidth = 3;
                                mainChart.addChartLine(s1, true);

                                ChartSeries s4;
                                // The side line c4 and the difference bars d1 exist only when the
                                // price difference is enabled; otherwise the side-data handlers
                                // find no series to transform.
                                if (priceDiffEnabled) {
                                    emptyData = new ArrayList();
                                    for (int i = 0; i < visibleCount; ++i) {
                                        ChartLabel label = labels.get(i);
                                        ChartData entry = new ChartData(label.key, null);
                                        emptyData.add(entry);
                                    }

                                    s4 = new ChartSeries("c4", emptyData, leftAxis, new LineRenderer(-6710785));
                                    mainChart.addChartLine(s4, false);

                                    emptyData = new ArrayList();
                                    for (int i = 0; i < visibleCount; ++i) {
                                        ChartLabel label = labels.get(i);
                                        ChartData entry = new ChartData(label.key, null);
                                        emptyData.add(entry);
                                    }

                                    ChartSeries s5 = new ChartSeries("d1", emptyData, diffAxis, new GradientBarRenderer(upColor, downColor, (byte) 0));
                                    diffChart.addChartLine(s5, true);
                                }

                                // c3 is created whatever the reference kind, so kind 3 and the
                                // reference handlers can always find it.
                                emptyData = new ArrayList();
                                for (int i = 0; i < labels.size(); ++i) {
                                    ChartLabel label = labels.get(i);
                                    ChartData entry = new ChartData(label.key, null);
                                    emptyData.add(entry);
                                }

                                s4 = new ChartSeries("c3", emptyData, leftAxis, new LineRenderer(-8947849));
                                mainChart.addChartLine(s4, false);
                                emptyData = new ArrayList();

                                for (int i = 0; i < labels.size(); ++i) {
                                    ChartLabel label = labels.get(i);
                                    ChartData entry = new ChartData(label.key, null);
                                    emptyData.add(entry);
                                }

                                // Volume bars go on volumeChart as its first series when volume is
                                // separate, otherwise onto the main chart with one shared colour
                                // value for both directions.
                                ChartSeries s2a;
                                if (separateVolume) {
                                    s2a = new ChartSeries("c2", emptyData, scaleAxis, new RangeBarRenderer(AppConfig.colorUp, AppConfig.colorDown, (byte) 0));
                                    volumeChart.addChartLine(s2a, true);
                                } else {
                                    s2a = new ChartSeries("c2", emptyData, scaleAxis, new RangeBarRenderer(-2147182341, -2147182341, (byte) 0));
                                    mainChart.addChartLine(s2a, false);
                                }

                                // The reference-price line carries axisListener. Ceiling and floor
                                // lines are added only when their prices are non-zero.
                                mainChart.addClickArea(new AxisConfig(PriceFormatter.formatPrice(quote.refPrice, quote.decimals), PriceFormatter.decodePrice(quote.refPrice, quote.decimals), leftAxis, axisListener));

                                if (quote.ceilingPrice != 0) {
                                    mainChart.addClickArea(new AxisConfig(PriceFormatter.formatPrice(quote.ceilingPrice, quote.decimals), AppConfig.ceilingTextColor, AppConfig.ceilingLineColor, PriceFormatter.decodePrice(quote.ceilingPrice, quote.decimals), leftAxis, AppConfig.ceilingLineColor));
                                }
                                if (quote.floorPrice != 0) {
                                    mainChart.addClickArea(new AxisConfig(PriceFormatter.formatPrice(quote.floorPrice, quote.decimals), AppConfig.floorTextColor, AppConfig.floorLineColor, PriceFormatter.decodePrice(quote.floorPrice, quote.decimals), leftAxis, AppConfig.floorLineColor));
                                }

                                double ref = PriceFormatter.decodePrice(quote.refPrice, quote.decimals);
                                int recordCount = quote.records.size();
                                double pricingSpan = 0.0;

                                // For each history row, the minutes before it that have no bar get
                                // flat bars copied from the previous row, since firstAnchorKey
                                // moves forward at the end of each pass. Meanwhile pricingSpan
                                // keeps the largest distance of any high or low from the
                                // reference.
                                for (int i = 0; i < recordCount; ++i) {
                                    final TradeDetailResponse.TradeRow row = quote.records.get(i);
                                    backfillFirst(row.time);
                                    String key = row.time.toHourMinuteString();
                                    double open = PriceFormatter.decodePrice(row.open, quote.decimals);
                                    double high = PriceFormatter.decodePrice(row.high, quote.decimals);
                                    double low = PriceFormatter.decodePrice(row.low, quote.decimals);
                                    double close = PriceFormatter.decodePrice(row.close, quote.decimals);
                                    pricingSpan = Math.max(pricingSpan, Math.abs(high - ref));
                                    pricingSpan = Math.max(pricingSpan, Math.abs(low - ref));
                                    mainChart.putItemValues(key, null, "c1", new double[]{
                                            open, high, low, close
                                    }, false);
                                    if (separateVolume) {
                                        volumeChart.putItemValues(key, null, "c2", new double[]{
                                                row.volume, 0.0
                                        }, false);
                                    } else {
                                        mainChart.putItemValues(key, null, "c2", new double[]{
                                                row.volume, 0.0
                                        }, false);
                                    }

                                    if (refLineKind == 3) {
                                        if (row.status != 0) {
                                            mainChart.putItemValues(key, null, "c3", new double[]{
                                                    PriceFormatter.decodePrice(row.status, quote.decimals)
                                            }, false);
                                        } else {
                                            mainChart.putItemValues(key, null, "c3", null, false);
                                        }
                                    }

                                    Entry en = new Entry(row.time);
                                    en.firstBar = row;
                                    entriesByKey.put(key, en);
                                    // The last row's day volume becomes the base that live ticks
                                    // add to.
                                    runningVolume = row.totalVolume;
                                    firstAnchorKey = key;
                                }

                                double pricingSpanX;
                                // As in axisListener, with any of the three flag bits set the span
                                // is 1% of the reference plus the widest move; otherwise it is 5%.
                                // For example, ref 100 with a widest move of 4 gives 5 either way.
                                if ((quote.flags & 0x20000) != 131072 && (quote.flags & 0x40000) != 262144 && (quote.flags & 0x80000) != 524288) {
                                    pricingSpanX = ref * 0.05;
                                } else {
                                    pricingSpanX = ref * 0.01 + pricingSpan;
                                }

                                leftAxis.span = Double.NEGATIVE_INFINITY;
                                double vpMin = ref * 0.5;
                                double vpMax = ref * 1.5;

                                if (quote.ceilingPrice != 0 && quote.floorPrice != 0) {
                                    vpMin = PriceFormatter.decodePrice(quote.floorPrice, quote.decimals);
                                    vpMax = PriceFormatter.decodePrice(quote.ceilingPrice, quote.decimals);
                                }

                                leftAxis.setViewport(vpMin, vpMax, ref, Math.abs(pricingSpanX));

                                // Shows every label and clears the touch position.
                                mainChart.setVisibleRange(-1, labels.size());
                                volumeChart.setVisibleRange(-1, labels.size());
                                diffChart.setVisibleRange(-1, labels.size());
                                mainChart.setTouchPos(-1);

                                // Posted so that the panel is placed at the top-left of the
                                // chart's inner area after the layout pass gives that area its
                                // size.
                                floatDisplayer.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        MinTickFunction.this.positionFloat(true);
                                    }

                                });

                                // Sent only now, because the side and reference handlers reject
                                // replies while firstData is null and build their transforms from
                                // its reference price.
                                if (priceDiffEnabled) {
                                    requestFlags(sym);
                                }

                                // Kind 1 looks up a related symbol of the stock itself. Kind 4
                                // with no fixed symbol looks one up from indexSet50. The other
                                // kinds request the chosen reference symbol directly.
                                if (refLineKind == 1) {
                                    requestRelatedSymbol(sym, sym);
                                } else if (refLineKind == 4 && refLineStockC == null) {
                                    requestRelatedSymbol(sym, AppConfig.indexSet50);
                                } else if (refLineKind != -1) {
                                    requestTradeData(sym);
                                }
                            }
                        });
                    }
                });
            }

        });
    }

    /**
     * Maps refLineKind to a reference symbol. Kinds -1 and 3 map to none, and nothing is sent.
     * Otherwise the symbol gets both a live-tick and a history request, and both handlers write
     * only series c3 and the entries' third bars.
     */
    private void requestTradeData(final Symbol sym) {
        Symbol refSymbol = null;
        if (refLineKind == 0) {
            refSymbol = refLineStockA;
        } else if (refLineKind == 1) {
            refSymbol = refLineStockB;
        } else if (refLineKind == 2) {
            refSymbol = refLineStockMy;
        } else if (refLineKind == 4) {
            refSymbol = refLineStockC;
        }

        if (refSymbol != null) {
            final Symbol target = refSymbol;
            refMasterRequest.send(OrderMessage.encodeOne(target), new KmmRequest.ResponseListener() {

                @Override
                public final void onFinish() {
                }

                @Override
                public final void onResult(final Packet packet) {
                    screen2.runOnWorkerThread(new Runnable() {

                        @Override
                        public final void run() {

                            // Decoded on the worker thread; only the UI-thread part touches
                            // entries and charts.
                            final OrderMessage.OrderRecord order = OrderMessage.decode(packet.payload);
                            screen2.activity.runOnUiThread(new Runnable() {

                                @Override
                                public final void run() {

                                    // Ticks are dropped until the reference header has arrived,
                                    // and also when they belong to another symbol, are day-reset
                                    // ticks, or have a non-zero flagB.
                                    if (thirdData == null || thirdData.marketType != order.symbolType || !thirdData.symbolCode.equals(order.code)
                                            || order.tickNumber == -1 || order.flagB != 0) {
                                        return;
                                    }

                                    TimeOfDay time = new TimeOfDay(order.hour, order.minute, order.second);
                                    String key = time.toHourMinuteString();
                                    backfillThird(time);
                                    Entry entry = entriesByKey.get(key);
                                    if (entry == null) {
                                        entry = new Entry(time);
                                        entriesByKey.put(key, entry);
                                    }
                                    // Only the close is tracked for a live reference minute, since
                                    // c3 plots a single value per minute.
                                    if (entry.thirdBar == null) {
                                        entry.thirdBar = new TradeDetailResponse.TradeRow();
                                        entry.thirdBar.time = time;
                                    }
                                    entry.thirdBar.close = order.tradePrice;
                                    // Moved after the backfill call, so backfill copies from the
                                    // previous newest reference minute.
                                    thirdAnchorKey = key;
                                    mainChart.putItemValues(key, null, "c3", new double[]{
                                            PriceFormatter.decodePrice(order.tradePrice, thirdData.decimals)
                                    }, false);
                                }
                            });
                        }
                    });
                }
            });

            refQuoteRequest.send(TradeDetailResponse.serialize(target), new KmmRequest.ResponseListener() {

                @Override
                public final void onFinish() {
                }

                @Override
                public final void onResult(final Packet packet) {
                    screen2.runOnWorkerThread(new Runnable() {

                        @Override
                        public final void run() {

                            final TradeDetailResponse.TradeHeader quote = TradeDetailResponse.parse(packet.payload);
                            screen2.activity.runOnUiThread(new Runnable() {

                                @Override
                                public final void run() {

                                    // sym was captured when the request was sent. A reply that
                                    // arrives after another stock has been chosen is dropped, as
                                    // is one for a different symbol.
                                    if (firstData == null || !sym.equals(currentStock)
                                            || quote.marketType != target.type || !quote.symbolCode.equals(target.text)) {
                                        return;
                                    }

                                    // The transform is set only when c3 exists and the reference
                                    // differs from the main symbol. Its scale is the ratio of the
                                    // two reference prices; for example, main ref 50 and reference
                                    // ref 1000 give 0.05.
                                    thirdData = quote;
                                    ChartSeries refLine = mainChart.getChartLine("c3");
                                    if (refLine != null && !firstData.symbolCode.equals(quote.symbolCode)) {
                                        double primaryPrice = PriceFormatter.decodePrice(firstData.refPrice, firstData.decimals);
                                        double secondaryPrice = PriceFormatter.decodePrice(quote.refPrice, quote.decimals);
                                        refLine.transform = new ValueTransform.MirroredTransform(primaryPrice / secondaryPrice, primaryPrice);
                                    }

                                    // Rows are applied oldest first, so each backfill copies from
                                    // the row before it, and the anchor ends on the newest row.
                                    for (TradeDetailResponse.TradeRow row : quote.records) {
                                        backfillThird(row.time);
                                        String key = row.time.toHourMinuteString();
                                        Entry entry = entriesByKey.get(key);
                                        if (entry == null) {
                                            entry = new Entry(row.time);
                                            entriesByKey.put(key, entry);
                                        }
                                        entry.thirdBar = row;
                                        mainChart.putItemValues(key, null, "c3", new double[]{
                                                PriceFormatter.decodePrice(row.close, quote.decimals)
                                        }, false);
                                        thirdAnchorKey = key;
                                    }
                                    // One redraw after all rows have been put.
                                    mainChart.redrawAll();
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    /**
     * Loads the side symbol for line c4 and the difference bars. Its tick and history handlers
     * mirror the reference ones, but they write c4 and second bars and recompute the difference
     * after each update.
     */
    private void requestOrderAndTrade(final Symbol sym, final Symbol side) {
        sideMasterRequest.send(OrderMessage.encodeOne(side), new KmmRequest.ResponseListener() {

            @Override
            public final void onFinish() {
            }

            @Override
            public final void onResult(final Packet packet) {
                screen2.runOnWorkerThread(new Runnable() {

                    @Override
                    public final void run() {

                        final OrderMessage.OrderRecord order = OrderMessage.decode(packet.payload);
                        screen2.activity.runOnUiThread(new Runnable() {

                            @Override
                            public final void run() {

                                // Same drop rules as for reference ticks: the side header must
                                // exist, the symbol must match, and reset ticks or a non-zero
                                // flagB are ignored.
                                if (secondData == null || secondData.marketType != order.symbolType || !secondData.symbolCode.equals(order.code)
                                        || order.tickNumber == -1 || order.flagB != 0) {
                                    return;
                                }

                                TimeOfDay time = new TimeOfDay(order.hour, order.minute, order.second);
                                String key = time.toHourMinuteString();
                                backfillSecond(time);
                                Entry entry = entriesByKey.get(key);
                                if (entry == null) {
                                    entry = new Entry(time);
                                    entriesByKey.put(key, entry);
                                }
                                if (entry.secondBar == null) {
                                    entry.secondBar = new TradeDetailResponse.TradeRow();
                                    entry.secondBar.time = time;
                                }
                                entry.secondBar.close = order.tradePrice;
                                secondAnchorKey = key;
                                mainChart.putItemValues(key, null, "c4", new double[]{
                                        PriceFormatter.decodePrice(order.tradePrice, secondData.decimals)
                                }, false);
                                // A side tick can be newer than the main anchor, so the difference
                                // is rebuilt from the later of the two anchors.
                                updateSpreadSeries();
                            }
                        });
                    }
                });
            }
        });

        sideQuoteRequest.send(TradeDetailResponse.serialize(side), new KmmRequest.ResponseListener() {

            @Override
            public final void onFinish() {
            }

            @Override
            public final void onResult(final Packet packet) {
                screen2.runOnWorkerThread(new Runnable() {

                    @Override
                    public final void run() {

                        final TradeDetailResponse.TradeHeader quote = TradeDetailResponse.parse(packet.payload);
                        screen2.activity.runOnUiThread(new Runnable() {

                            @Override
                            public final void run() {

                                // Drops replies that arrive after the main stock changed or that
                                // are for another symbol, since the transform is built from the
                                // current firstData.
                                if (firstData == null || !sym.equals(currentStock)
                                        || quote.marketType != side.type || !quote.symbolCode.equals(side.text)) {
                                    return;
                                }

                                secondData = quote;
                                ChartSeries sideLine = mainChart.getChartLine("c4");
                                if (sideLine != null && !firstData.symbolCode.equals(quote.symbolCode)) {
                                    double primaryPrice = PriceFormatter.decodePrice(firstData.refPrice, firstData.decimals);
                                    double secondaryPrice = PriceFormatter.decodePrice(quote.refPrice, quote.decimals);
                                    sideLine.transform = new ValueTransform.MirroredTransform(primaryPrice / secondaryPrice, primaryPrice);
                                }

                                for (TradeDetailResponse.TradeRow row : quote.records) {
                                    backfillSecond(row.time);
                                    String key = row.time.toHourMinuteString();
                                    Entry entry = entriesByKey.get(key);
                                    if (entry == null) {
                                        entry = new Entry(row.time);
                                        entriesByKey.put(key, entry);
                                    }
                                    entry.secondBar = row;
                                    mainChart.putItemValues(key, null, "c4", new double[]{
                                            PriceFormatter.decodePrice(row.close, quote.decimals)
                                    }, false);
                                    secondAnchorKey = key;
                                }
                                // After the side history is in, the difference series is built
                                // once and the diff label refreshed from the newest anchor.
                                updateSpreadSeries();
                                updateDiffText(-1);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Asks for the main symbol's flag list with type 2; its first entry, if any, becomes the side
     * symbol. Decoding runs in the response callback itself, and only the follow-up request is
     * posted to the UI thread. There, answers for a stock no longer shown are discarded.
     */
    private void requestFlags(final Symbol sym) {
        mainHistoryRequest.send(FlagListMessage.encode((byte) 2, sym), new KmmRequest.ResponseListener() {

            @Override
            public final void onFinish() {
            }

            @Override
            public final void onResult(final Packet packet) {
                final FlagListMessage.FlagList flags = FlagListMessage.decode(packet.payload);
                final Symbol related = flags.entries.isEmpty() ? null : new Symbol(flags.entries.get(0).flag, flags.entries.get(0).code);
                screen2.activity.runOnUiThread(new Runnable() {

                    @Override
                    public final void run() {

                        if (related == null || !sym.equals(currentStock)) {
                            return;
                        }
                        requestOrderAndTrade(sym, related);
                    }
                });
            }
        });
    }

    private void requestRelatedSymbol(final Symbol sym, Symbol target) {
        // Kind 1 skips the lookup for a target whose type is isTwo. For kind 1 the lookup asks
        // with type 3; otherwise it asks with type 2.
        if (refLineKind != 1 || !ByteCodes.isTwo(target.type)) {
            // The first entry of the reply is stored as refLineStockB, and requestTradeData then
            // picks the symbol for the current kind. Empty replies or replies for a stock no
            // longer shown do nothing.
            int type = refLineKind == 1 ? 3 : 2;
            sideHistoryRequest.send(FlagListMessage.encode((byte) type, target), new KmmRequest.ResponseListener() {

                @Override
                public final void onFinish() {
                }

                @Override
                public final void onResult(final Packet packet) {
                    final FlagListMessage.FlagList flags = FlagListMessage.decode(packet.payload);
                    final Symbol related = flags.entries.isEmpty() ? null : new Symbol(flags.entries.get(0).flag, flags.entries.get(0).code);
                    screen2.activity.runOnUiThread(new Runnable() {

                        @Override
                        public final void run() {

                            if (related == null || !sym.equals(currentStock)) {
                                return;
                            }
                            refLineStockB = related;
                            requestTradeData(sym);
                        }
                    });
                }
            });
        }
    }

    /**
     * Visibility 0 is View.VISIBLE and 8 is View.GONE. The early returns skip work when the panel
     * is already in the requested state. The info row is shown exactly when the floating panel is
     * hidden.
     */
    private void setFloatVisible(boolean visible) {

        if (floatDisplayer.getVisibility() == 0 && visible) {
            return;
        }
        if (floatDisplayer.getVisibility() != 0 && !visible) {
            return;
        }

        floatDisplayer.setVisibility(visible ? 0 : 8);
        if (visible) {
            positionFloat(true);
        }

        infoLayout.setVisibility(!visible ? 0 : 8);
    }

    /**
     * Does nothing while the panel is not visible. With force, the panel goes to the top-left of
     * the chart's inner area, or its default place when that area is unknown.
     */
    private void positionFloat(boolean force) {

        if (floatDisplayer.getVisibility() != 0) return;

        KGIChart chart = mainChart;
        Rect innerArea = chart.getLayerAxis().getInnerArea();
        if (force) {
            if (innerArea != null) {
                floatDisplayer.setLocation(innerArea.left, innerArea.top);
                return;
            }
            floatDisplayer.resetLocation();
            return;
        }

        // Without force, the panel moves only when the touched item's center lies within the
        // panel's horizontal on-screen bounds. The center is the midpoint of the label's x and y
        // fields.
        ChartLabel label = null;
        int touchPos = chart.getTouchPos();
        if (touchPos >= 0) {
            label = chart.getChartItem(touchPos);
        }
        floatDisplayer.getGlobalVisibleRect(floatBounds);
        if (label != null) {
            int center = (int) ((label.x + label.y) / 2.0F);
            if (center >= floatBounds.left && center <= floatBounds.right) {
                // move the panel to the side away from the touched item
                if (innerArea == null || center >= (innerArea.left + innerArea.right) / 2) {
                    if (innerArea != null) {
                        floatDisplayer.setLeftLocation(innerArea.left);
                        return;
                    }
                    floatDisplayer.setLeftLocation(0);
                    return;
                }
                // Right-aligns the panel with the inner area. For example, parent width 1080,
                // panel width 300, chart width 1080 and inner right 980 give 1080 - 300 - 100 =
                // 680.
                floatDisplayer.setLeftLocation(((View) floatDisplayer.getParent()).getWidth() - floatDisplayer.getWidth()
                        - (chart.getWidth() - innerArea.right));
            }
        }
    }

    /**
     * Clears all three charts and rebuilds the list of visible ones. It reads separateVolume and
     * priceDiffEnabled, so loadPreferences must run first. The old action panel is detached before
     * a new one replaces it; the main chart always comes first and is the panel's main chart.
     */
    private void setupCharts() {
        mainChart.clearChart();
        volumeChart.clearChart();
        diffChart.clearChart();
        List<KGIChart> charts = new ArrayList();
        charts.add(mainChart);

        if (separateVolume) {
            charts.add(volumeChart);
            volumeChart.setVisibility(0);
        } else {
            volumeChart.setVisibility(8);
        }

        if (priceDiffEnabled) {
            charts.add(diffChart);
            diffLabel.setVisibility(0);

            if (diffExpanded) {
                diffChart.setVisibility(0);
                diffLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_dn, 0, 0, 0);
            } else {
                diffChart.setVisibility(8);
                diffLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_up, 0, 0, 0);
            }
        } else {
            diffLabel.setVisibility(8);
            diffChart.setVisibility(8);
            diffLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_up, 0, 0, 0);
        }

        if (chartManager != null) {
            chartManager.detach();
        }

        // The new panel manages the current chart list with the main chart as its main chart, in
        // left-axis mode.
        chartManager = new ChartActionPanel(screen2.activity, charts, mainChart);
        chartManager.mode = ChartActionPanel.MODE_LEFT_AXIS;

        // The group spans the same chart list and reports touches to chartTouchListener, which
        // updates the header and diff label.
        ChartGroup group = new ChartGroup(screen2.activity, charts);
        group.touchPosListener = chartTouchListener;
        chartOverlay = group;
    }

    @Override
    public final void setActive(boolean active) {

        // Active state shows the symbol text and the floating panel, which hides the info row;
        // inactive state hides both. The panel is placed after layout in either case, and
        // positionFloat skips the placing when the panel is hidden.
        symbolText.setVisibility(active ? 0 : 8);
        if (active) {
            setFloatVisible(true);
        } else {
            setFloatVisible(false);
        }

        floatDisplayer.post(new Runnable() {

            @Override
            public final void run() {
                MinTickFunction.this.positionFloat(true);
            }

        });
    }

    @Override
    public final void onPause() {

        // When unpinned and the session holds a pending quote list, a copy is taken, so paging
        // here does not move the shared list. The refresh is then posted. Removing callbacks first
        // keeps at most one refresh queued.
        PagedList<Symbol> pending = SessionState.getInstance().pendingQuotes;
        if (pending != null) {
            if (!pinned) {
                stockPager = pending.copy();
                handler.removeCallbacks(refreshTask4);
                handler.post(refreshTask4);
            }
        }
    }

    @Override
    public final void allFunctionsReady() {
        // Hides the chart action panel once all functions are ready.
        chartManager.hide();
    }

    @Override
    protected final boolean consumeEvent(ScreenFunction sender, ScreenEvent.ScreenEventType type2, Object payload) {

        // Stock events are always consumed. A pinned function ignores every such event except
        // Open2032. When screen2.canLink says this function is not linked to the sender, it takes
        // a copy of the pending list; otherwise it shares that list. A refresh queued by onPause
        // is cancelled either way.
        if (type2 == ScreenEvent.ScreenEventType.Open2032 || type2 == ScreenEvent.ScreenEventType.Open2032_Weak
                || type2 == ScreenEvent.ScreenEventType.OnStock) {

            PagedList<Symbol> pager = SessionState.getInstance().pendingQuotes;
            if (pager != null) {
                if (pinned && type2 != ScreenEvent.ScreenEventType.Open2032) {
                    return true;
                }
                if (!screen2.canLink(this, sender)) {
                    stockPager = pager.copy();
                } else {
                    stockPager = pager;
                }
            }
            handler.removeCallbacks(refreshTask4);
            return true;
        }

        // A settings change reloads preferences and the current stock but still returns false.
        if (type2 == ScreenEvent.ScreenEventType.MinTickSettingChanged) {
            reloadSettings();
        }

        return false;
    }

    /**
     * Builds the whole view: it inflates both layouts, binds views, loads preferences, wires the
     * listeners and calls setupCharts. It returns the root view rather than hiding any keyboard.
     */
    @Override
    protected final View hideKeyboard() {

        LayoutInflater inflater = LayoutInflater.from(screen2.activity);
        View rootView = inflater.inflate(R.layout.function_2032_main, container2, false);
        controlLayout = (LinearLayout) rootView.findViewById(R.id.layout_control);
        pinButton = (MyImageButton) rootView.findViewById(R.id.ib_pin);
        stockNameInput = (EditText) rootView.findViewById(R.id.et_stkname);
        searchButton = (ImageButton) rootView.findViewById(R.id.ib_search);
        pagination = (Pagination2) rootView.findViewById(R.id.page);
        infoLayout = (LinearLayout) rootView.findViewById(R.id.layout_info);
        symbolText = (TextView) rootView.findViewById(R.id.tv_symbol);
        timeText = (TextView) rootView.findViewById(R.id.tv_time);
        dealText = (TextView) rootView.findViewById(R.id.tv_deal);
        volText = (TextView) rootView.findViewById(R.id.tv_vol);
        avgText = (TextView) rootView.findViewById(R.id.tv_avg);
        mainChart = (KGIChart) rootView.findViewById(R.id.chart1);
        volumeChart = (KGIChart) rootView.findViewById(R.id.chart2);
        diffChart = (KGIChart) rootView.findViewById(R.id.chart3);
        diffLabel = (TextView) rootView.findViewById(R.id.tv_diff);
        floatDisplayer = (FloatDisplayer) rootView.findViewById(R.id.layout_float_info);

        // The floating panel's content is its own layout added into the FloatDisplayer; its views
        // mirror the info row's fields.
        View floatInfo = inflater.inflate(R.layout.function_2032_float_basic, floatDisplayer, false);
        floatSymbolText = (TextView) floatInfo.findViewById(R.id.tv_symbol);
        floatTimeText = (TextView) floatInfo.findViewById(R.id.tv_time);
        floatDealText = (TextView) floatInfo.findViewById(R.id.tv_deal);
        floatChangeText = (TextView) floatInfo.findViewById(R.id.tv_change);
        floatVolText = (TextView) floatInfo.findViewById(R.id.tv_vol);
        floatAvgText = (TextView) floatInfo.findViewById(R.id.tv_avg);
        floatDisplayer.addView(floatInfo);

        loadPreferences();
        pinButton.setOnStateChangedListener(new MyImageButton.OnStateChangedListener() {

            @Override
            public final void onStateChanged(boolean checked) {

                MinTickFunction.this.pinned = checked;
            }

        });

        stockNameInput.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {

                StockPickDialog dialog = new StockPickDialog(MinTickFunction.this);
                dialog.listener = new StockPickDialog.PickListener() {

                    @Override
                    public final void onPick(Symbol sym) {

                        SearchHistory.addSearchRecord(screen2.activity, sym);
                        List<Symbol> list = new ArrayList();
                        list.add(sym);
                        stockPager = new PagedList(list, 0);
                        pagination.setEnabled(stockPager.hasMore());
                        currentStock = null;
                        dispatchEvent(MinTickFunction.this, ScreenEvent.ScreenEventType.OnStock, stockPager);
                        showStock(sym);
                    }

                };
                dialog.show();
            }

        });

        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {

                Selection sel = new Selection(screen2.screenType, 2);
                sel.listener = new Selection.ResultListener() {

                    @Override
                    public final void onResult(final PagedList a) {

                        // Paging stays disabled until the search result's current item arrives,
                        // and is enabled only if the result has more items.
                        pagination.setEnabled(false);
                        a.current(new PagedList.ItemCallback() {

                            @Override
                            public final void onItem(Object result) {

                                final Symbol sym = (Symbol) result;
                                stockPager = a;
                                if (stockPager.hasMore()) {
                                    pagination.setEnabled(true);
                                }

                                currentStock = null;
                                dispatchEvent(MinTickFunction.this, ScreenEvent.ScreenEventType.OnStock, stockPager);
                                showStock(sym);
                            }

                        });
                    }

                };
                new SearchDialogController(screen2, sel).show();
            }

        });

        // Paging starts disabled; each path that sets stockPager turns it on only when there are
        // more items.
        pagination.setEnabled(false);
        pagination.setOnActionListener(new Pagination2.OnActionListener() {

            @Override
            public final void onNext() {

                if (stockPager != null) {
                    stockPager.next(pageListener);
                }
            }

            @Override
            public final void onPrevious() {

                if (stockPager != null) {
                    stockPager.previous(pageListener);
                }
            }

        });

        // The diff label starts with an empty value in the up colour.
        diffLabel.setText(screen2.activity.getString(R.string.mintick_diff, new Object[]{""}));
        diffLabel.setTextColor(upColor);

        diffLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {

                // Flips whether the difference chart is visible and its arrow icon. refreshCharts
                // is then called so the chart group picks up the new visibility.
                diffExpanded = !diffExpanded;
                if (diffExpanded) {
                    diffChart.setVisibility(0);
                    diffLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_dn, 0, 0, 0);
                } else {
                    diffChart.setVisibility(8);
                    diffLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_up, 0, 0, 0);
                }

                chartOverlay.refreshCharts();
            }

        });

        // With the difference enabled, the chart starts expanded, matching loadPreferences setting
        // diffExpanded to true.
        if (priceDiffEnabled) {
            diffExpanded = true;
            diffLabel.setVisibility(0);
            diffChart.setVisibility(0);
            diffLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_dn, 0, 0, 0);
        }

        // Only the main chart accepts scaling gestures. The volume and difference charts have all
        // scaling and shifting turned off and reserve no Y-axis space when they have no axis.
        mainChart.setEnableScale_AsScaleLeftPrice(true);
        mainChart.setEnableScale2Finger(false);
        mainChart.setEnableScaleLeftPrice(false);
        mainChart.setEnableScaleLeftPrice2Finger(true);
        mainChart.setEnableScaleRightPrice(false);
        mainChart.setEnableShift(false);

        volumeChart.setEnableScale(false);
        volumeChart.setEnableScale2Finger(false);
        volumeChart.setEnableScaleLeftPrice(false);
        volumeChart.setEnableScaleLeftPrice2Finger(false);
        volumeChart.setEnableScaleRightPrice(false);
        volumeChart.setEnableShift(false);
        volumeChart.getLayerAxis().setReserveYSpaceForNoAxis(false);

        diffChart.setEnableScale(false);
        diffChart.setEnableScale2Finger(false);
        diffChart.setEnableScaleLeftPrice(false);
        diffChart.setEnableScaleLeftPrice2Finger(false);
        diffChart.setEnableScaleRightPrice(false);
        diffChart.setEnableShift(false);
        diffChart.getLayerAxis().setReserveYSpaceForNoAxis(false);

        // Runs after loadPreferences so the chart list matches the stored settings.
        setupCharts();
        return rootView;
    }

    @Override
    protected final void destroy() {
        // Shows the pager's current symbol again through refreshData.
        refreshData();
    }

    @Override
    protected final void getLayoutWidth() {
        // Resets every request object.
        clearRequests();
    }

    /**
     * Fills the info row and floating panel for the minute at pos, or for the newest main minute
     * when pos is negative. There are three cases: the minute has a main bar, it only has an entry
     * (time alone), or no entry is found (flat values at the reference price). With no main header
     * at all, both rows are blanked.
     */
    private void updateHeader(int pos) {

        boolean needClear = true;
        if (firstData != null) {

            TradeDetailResponse.TradeHeader data = firstData;
            String time = pos >= 0 ? mainChart.getChartItemKey(pos) : firstAnchorKey;
            Entry entry = time != null ? entriesByKey.get(time) : null;

            if (entry != null && entry.firstBar != null) {
                timeText.setText(entry.firstBar.time.toHourMinuteString());
                floatTimeText.setText(entry.firstBar.time.toHourMinuteString());

                String price = PriceFormatter.formatPrice(entry.firstBar.close, data.decimals);
                // Prices are raw integers from the header. For example, close 10250 against ref
                // 10000 gives a change of 250 with the up arrow and 2.50 percent.
                String diff = PriceFormatter.formatPrice(Math.abs(entry.firstBar.close - data.refPrice), data.decimals);
                if (entry.firstBar.close > data.refPrice) {
                    diff = "\u25B2" + diff;
                } else if (entry.firstBar.close < data.refPrice) {
                    diff = "\u25BC" + diff;
                }

                // The percentage is computed even when refPrice is 0. That float division does not
                // throw, and the result is shown only when refPrice is non-zero.
                String deltaPct = AppConfig.format2Decimals.format(Math.abs((entry.firstBar.close - data.refPrice) / (float) data.refPrice * 100.0f));
                int colorInt;
                if (data.refPrice == 0) {
                    colorInt = AppConfig.colorNoRef;
                } else if (entry.firstBar.close > data.refPrice) {
                    colorInt = AppConfig.colorUp;
                } else if (entry.firstBar.close < data.refPrice) {
                    colorInt = AppConfig.colorDown;
                } else {
                    colorInt = AppConfig.colorFlat;
                }

                dealText.setTextColor(colorInt);
                if (data.refPrice != 0) {
                    dealText.setText(String.format("%s %s(%s%%)", price, diff, deltaPct));
                } else {
                    dealText.setText(price);
                }

                floatDealText.setTextColor(colorInt);
                floatChangeText.setTextColor(colorInt);
                floatDealText.setText(price);
                if (data.refPrice != 0) {
                    floatChangeText.setText(String.format("%s(%s%%)", diff, deltaPct));
                } else {
                    floatChangeText.setText("");
                }

                // Shows the minute's volume against the day total so far.
                String volume = "Vol " + AppConfig.groupedNoDecimal.format(entry.firstBar.volume) + "/" + AppConfig.groupedNoDecimal.format(entry.firstBar.totalVolume);
                volText.setText(volume);
                floatVolText.setText(volume);

                // The average colour compares the decoded average with the decoded reference. A
                // zero average stays flat, and a zero reference uses the no-reference colour.
                double avg = PriceFormatter.decodePrice(entry.firstBar.status, data.decimals);
                double open = PriceFormatter.decodePrice(data.refPrice, data.decimals);
                colorInt = AppConfig.colorFlat;
                if (entry.firstBar.status != 0) {
                    if (data.refPrice == 0) {
                        colorInt = AppConfig.colorNoRef;
                    } else if (avg > open) {
                        colorInt = AppConfig.colorUp;
                    } else if (avg < open) {
                        colorInt = AppConfig.colorDown;
                    }
                }

                String avgStr = "Avg. " + PriceFormatter.formatPrice(entry.firstBar.status, data.decimals);
                avgText.setText(avgStr);
                avgText.setTextColor(colorInt);
                floatAvgText.setText(avgStr);
                floatAvgText.setTextColor(colorInt);
            } else if (entry != null) {
                timeText.setText(entry.time.toHourMinuteString());
                dealText.setText("");
                volText.setText("");
                avgText.setText("");
                floatTimeText.setText(entry.time.toHourMinuteString());
                floatDealText.setText("");
                floatChangeText.setText("");
                floatVolText.setText("");
                floatAvgText.setText("");
            } else {
                timeText.setText("00:00");
                String price = PriceFormatter.formatPrice(data.refPrice, data.decimals);
                String diff = PriceFormatter.formatPrice(0, data.decimals);
                dealText.setTextColor(AppConfig.colorFlat);
                dealText.setText(String.format("%s %s(0.00%%)", price, diff));
                volText.setText("Vol 0/0");
                avgText.setText("Avg. 0.00");
                avgText.setTextColor(AppConfig.colorFlat);
                floatTimeText.setText("00:00");
                floatDealText.setTextColor(AppConfig.colorFlat);
                floatDealText.setText(price);
                floatChangeText.setTextColor(AppConfig.colorFlat);
                floatChangeText.setText(String.format("%s(0.00%%)", diff));
                floatVolText.setText("Vol 0/0");
                floatAvgText.setText("Avg. 0.00");
                floatAvgText.setTextColor(AppConfig.colorFlat);
            }
            needClear = false;
        }

        if (needClear) {
            timeText.setText("00:00");
            dealText.setText("");
            volText.setText("");
            avgText.setText("");
            floatTimeText.setText("00:00");
            floatDealText.setText("");
            floatChangeText.setText("");
            floatVolText.setText("");
            floatAvgText.setText("");
        }
    }

    /**
     * With the difference enabled, it shows the diff of the touched minute, or else of the later
     * of the two anchors, chosen by string comparison of their keys. Negative values use the down
     * colour. In every other case the label shows an empty value in the up colour.
     */
    private void updateDiffText(int pos) {

        if (priceDiffEnabled) {
            String anchor = null;
            if (pos >= 0) {
                anchor = diffChart.getChartItemKey(pos);
            } else if (firstAnchorKey != null || secondAnchorKey != null) {
                anchor = firstAnchorKey != null && (secondAnchorKey == null || firstAnchorKey.compareTo(secondAnchorKey) > 0) ? firstAnchorKey : secondAnchorKey;
            }

            if (anchor != null) {
                Entry entry = entriesByKey.get(anchor);
                diffLabel.setText(screen2.activity.getString(R.string.mintick_diff, AppConfig.groupedMin2Max6.format(entry.diff)));
                diffLabel.setTextColor(entry.diff < 0.0 ? downColor : upColor);
                return;
            }

            diffLabel.setText(screen2.activity.getString(R.string.mintick_diff, new Object[]{""}));
            diffLabel.setTextColor(upColor);
            return;
        }

        diffLabel.setText(screen2.activity.getString(R.string.mintick_diff, new Object[]{""}));
        diffLabel.setTextColor(upColor);
    }

    // true while the time lies inside a break between two sessions
    private static boolean isWithinSession(TradeDetailResponse.TimeSlot period, Calendar cal) {

        int t = cal.get(Calendar.HOUR_OF_DAY);
        int time = t * 100 + cal.get(Calendar.MINUTE);
        // Times are HHMM numbers compared strictly, so a break's own start and end minutes fall
        // outside it. For example, with a slot from 1230 to 1430, 1300 is inside while 1230 and
        // 1430 are not. A slot from 2330 to 0100 wraps midnight, and both 2345 and 0030 are
        // inside.
        return period.startMinute < period.endMinute && time > period.startMinute && time < period.endMinute || period.startMinute > period.endMinute && (time > period.startMinute || time < period.endMinute);
    }

    private static boolean matchesTime(short time, List<TradeDetailResponse.TimeSlot> slots, Calendar cal) {

        int t = cal.get(Calendar.HOUR_OF_DAY);
        int time2 = t * 100 + cal.get(Calendar.MINUTE);
        // True when the calendar's HHMM equals time or any slot's endMinute. This marks the
        // session start and the first minute after each break; for example, a slot ending at 1430
        // matches 14:30.
        return time2 == time ? true : slots.stream().anyMatch((TradeDetailResponse.TimeSlot s) -> time2 == s.endMinute);
    }

    // Fills the minutes before the given one that have no trade yet with a flat bar
    private void backfillFirst(TimeOfDay to) {

        // Steps back one minute at a time from the minute before to. It stops at the first minute
        // that already has a main bar, at any minute before startTime in a same-day session, or in
        // the overnight gap between endTime and startTime in a session that wraps midnight. For
        // example, with the last bar at 10:02 and a tick at 10:05, it fills 10:04 and 10:03 and
        // stops at 10:02.
        Calendar cal = to.toCalendar();
        while (true) {
            cal.add(Calendar.MINUTE, -1);
            TimeOfDay tod = new TimeOfDay(cal);
            Entry entry = entriesByKey.get(tod.toHourMinuteString());
            if (entry != null && entry.firstBar != null
                    || firstData.startTime < firstData.endTime && tod.toHhmm() < firstData.startTime
                    || firstData.startTime > firstData.endTime && tod.toHhmm() > firstData.endTime && tod.toHhmm() < firstData.startTime) {
                return;
            }

            String key = tod.toHourMinuteString();
            if (entry == null) {
                entry = new Entry(tod);
                entriesByKey.put(key, entry);
            }

            TradeDetailResponse.TradeRow row;
            // A flat bar copies the anchor minute's close, average, day volume and priceValue,
            // with zero volume of its own. Before any anchor exists, it uses the reference price
            // and zero day volume.
            if (firstAnchorKey != null) {
                Entry anchor = entriesByKey.get(firstAnchorKey);
                row = new TradeDetailResponse.TradeRow();
                int close = anchor.firstBar.close;
                row.close = row.low = row.high = row.open = close;
                row.volume = 0;
                row.status = anchor.firstBar.status;
                row.time = tod;
                row.totalVolume = anchor.firstBar.totalVolume;
                row.priceValue = anchor.firstBar.priceValue;
                entry.firstBar = row;
            } else {
                row = new TradeDetailResponse.TradeRow();
                int refPrice = firstData.refPrice;
                row.close = row.low = row.high = row.open = refPrice;
                row.volume = 0;
                row.status = firstData.refPrice;
                row.time = tod;
                row.totalVolume = 0;
                row.priceValue = PriceFormatter.decodePrice(firstData.refPrice, firstData.decimals);
                entry.firstBar = row;
            }

            double open = PriceFormatter.decodePrice(entry.firstBar.open, firstData.decimals);
            double high = PriceFormatter.decodePrice(entry.firstBar.high, firstData.decimals);
            double low = PriceFormatter.decodePrice(entry.firstBar.low, firstData.decimals);
            double close = PriceFormatter.decodePrice(entry.firstBar.close, firstData.decimals);

            // The filled minute is drawn at once, including the kind-3 average when the copied
            // status is non-zero.
            mainChart.putItemValues(key, null, "c1", new double[]{
                    open, high, low, close
            }, false);
            mainChart.putItemValues(key, null, "c2", new double[]{
                    entry.firstBar.volume, 0.0
            }, false);
            if (refLineKind == 3) {
                if (entry.firstBar.status != 0) {
                    mainChart.putItemValues(key, null, "c3", new double[]{
                            PriceFormatter.decodePrice(entry.firstBar.status, firstData.decimals)
                    }, false);
                } else {
                    mainChart.putItemValues(key, null, "c3", null, false);
                }
            }
        }
    }

    /**
     * Same walk as backfillFirst, but for the side series. It fills only second bars and c4,
     * copying from secondAnchorKey or the side reference price.
     */
    private void backfillSecond(TimeOfDay to) {

        Calendar cal = to.toCalendar();
        while (true) {
            cal.add(Calendar.MINUTE, -1);
            TimeOfDay tod = new TimeOfDay(cal);
            Entry entry = entriesByKey.get(tod.toHourMinuteString());
            if (entry != null && entry.secondBar != null
                    || secondData.startTime < secondData.endTime && tod.toHhmm() < secondData.startTime
                    || secondData.startTime > secondData.endTime && tod.toHhmm() > secondData.endTime && tod.toHhmm() < secondData.startTime) {
                return;
            }

            String key = tod.toHourMinuteString();
            if (entry == null) {
                entry = new Entry(tod);
                entriesByKey.put(key, entry);
            }

            TradeDetailResponse.TradeRow row;
            if (secondAnchorKey != null) {
                Entry anchor = entriesByKey.get(secondAnchorKey);
                row = new TradeDetailResponse.TradeRow();
                int close = anchor.secondBar.close;
                row.close = row.low = row.high = row.open = close;
                row.volume = 0;
                row.status = anchor.secondBar.status;
                row.time = tod;
                row.totalVolume = anchor.secondBar.totalVolume;
                row.priceValue = anchor.secondBar.priceValue;
                entry.secondBar = row;
            } else {
                row = new TradeDetailResponse.TradeRow();
                int refPrice = secondData.refPrice;
                row.close = row.low = row.high = row.open = refPrice;
                row.volume = 0;
                row.status = secondData.refPrice;
                row.time = tod;
                row.totalVolume = 0;
                row.priceValue = PriceFormatter.decodePrice(secondData.refPrice, secondData.decimals);
                entry.secondBar = row;
            }

            double close = PriceFormatter.decodePrice(entry.secondBar.close, secondData.decimals);
            mainChart.putItemValues(key, null, "c4", new double[]{
                    close
            }, false);
        }
    }

    /**
     * Same walk as backfillFirst, but for the reference series. It fills only third bars and c3,
     * copying from thirdAnchorKey or the reference symbol's reference price.
     */
    private void backfillThird(TimeOfDay to) {

        Calendar cal = to.toCalendar();
        while (true) {
            cal.add(Calendar.MINUTE, -1);
            TimeOfDay tod = new TimeOfDay(cal);
            Entry entry = entriesByKey.get(tod.toHourMinuteString());
            if (entry != null && entry.thirdBar != null
                    || thirdData.startTime < thirdData.endTime && tod.toHhmm() < thirdData.startTime
                    || thirdData.startTime > thirdData.endTime && tod.toHhmm() > thirdData.endTime && tod.toHhmm() < thirdData.startTime) {
                return;
            }

            String key = tod.toHourMinuteString();
            if (entry == null) {
                entry = new Entry(tod);
                entriesByKey.put(key, entry);
            }

            TradeDetailResponse.TradeRow row;
            if (thirdAnchorKey != null) {
                Entry anchor = entriesByKey.get(thirdAnchorKey);
                row = new TradeDetailResponse.TradeRow();
                int close = anchor.thirdBar.close;
                row.close = row.low = row.high = row.open = close;
                row.volume = 0;
                row.status = anchor.thirdBar.status;
                row.time = tod;
                row.totalVolume = anchor.thirdBar.totalVolume;
                row.priceValue = anchor.thirdBar.priceValue;
                entry.thirdBar = row;
            } else {
                row = new TradeDetailResponse.TradeRow();
                int refPrice = thirdData.refPrice;
                row.close = row.low = row.high = row.open = refPrice;
                row.volume = 0;
                row.status = thirdData.refPrice;
                row.time = tod;
                row.totalVolume = 0;
                row.priceValue = PriceFormatter.decodePrice(thirdData.refPrice, thirdData.decimals);
                entry.thirdBar = row;
            }

            double close = PriceFormatter.decodePrice(entry.thirdBar.close, thirdData.decimals);
            mainChart.putItemValues(key, null, "c3", new double[]{
                    close
            }, false);
        }
    }

    // Recomputes the price difference series backwards from the newest minute
    private void updateSpreadSeries() {

        // Runs only when both headers are present and at least one of the two anchors exists. A
        // missing anchor falls back to its header's reference price, with time 0:00, so the other
        // anchor's time is used as the start.
        if (firstData != null && secondData != null && (firstAnchorKey != null || secondAnchorKey != null)) {
            double priceA;
            TimeOfDay timeA;

            if (firstAnchorKey != null) {
                Entry entry = entriesByKey.get(firstAnchorKey);
                priceA = PriceFormatter.decodePrice(entry.firstBar.close, firstData.decimals);
                timeA = entry.firstBar.time;
            } else {
                priceA = PriceFormatter.decodePrice(firstData.refPrice, firstData.decimals);
                timeA = new TimeOfDay(0, 0);
            }

            double priceB;
            TimeOfDay timeB;

            if (secondAnchorKey != null) {
                Entry entry = entriesByKey.get(secondAnchorKey);
                priceB = PriceFormatter.decodePrice(entry.secondBar.close, secondData.decimals);
                timeB = entry.secondBar.time;
            } else {
                priceB = PriceFormatter.decodePrice(secondData.refPrice, secondData.decimals);
                timeB = new TimeOfDay(0, 0);
            }

            // The walk starts at the later of the two anchor minutes.
            TimeOfDay newer = timeA.toHhmm() <= timeB.toHhmm() ? timeB : timeA;
            Calendar cal = newer.toCalendar();
            TimeOfDay to = new TimeOfDay(cal);

            while (true) {
                String key = to.toHourMinuteString();
                Entry entry = entriesByKey.get(key);

                if (entry != null) {
                    double va;
                    // A series without a bar in this minute uses its newest close once its session
                    // has started, and its reference price before that.
                    if (entry.firstBar != null) {
                        va = PriceFormatter.decodePrice(entry.firstBar.close, firstData.decimals);
                    } else if (to.toHhmm() >= firstData.startTime) {
                        va = priceA;
                    } else {
                        va = PriceFormatter.decodePrice(firstData.refPrice, firstData.decimals);
                    }

                    double vb;
                    if (entry.secondBar != null) {
                        vb = PriceFormatter.decodePrice(entry.secondBar.close, secondData.decimals);
                    } else if (to.toHhmm() >= secondData.startTime) {
                        vb = priceB;
                    } else {
                        vb = PriceFormatter.decodePrice(secondData.refPrice, secondData.decimals);
                    }

                    // For a market type where isTwo holds, the sign flips so the difference
                    // reads as side minus main; otherwise it is main minus side.
                    if (ByteCodes.isTwo(secondData.marketType)) {
                        entry.diff = vb - va;
                    } else {
                        entry.diff = va - vb;
                    }

                    diffChart.putItemValues(key, null, "d1", new double[]{entry.diff}, false);
                }

                // The walk stops at the first label, when the previous minute already has a
                // difference value, or on reaching the main start time. So only the newest minute
                // and any gap behind it are recomputed. For example, after a side tick at 10:07
                // with main data up to 10:05, it writes 10:07 and 10:06, then stops when 10:05
                // already has a value.
                int idx = diffChart.getChartItemIndex(key) - 1;
                if (idx == -1 || idx >= 0 && diffChart.getChartLine("d1").data.get(idx).values != null || to.toHhmm() <= firstData.startTime) {
                    return;
                }
                cal.add(Calendar.MINUTE, -1);
                to = new TimeOfDay(cal);
            }
        }
    }

    /**
     * Resets each of the eight request objects. It runs before a new stock is loaded and when the
     * function is torn down.
     */
    private void clearRequests() {

        mainQuoteRequest.reset();
        mainMasterRequest.reset();
        mainHistoryRequest.reset();
        sideQuoteRequest.reset();
        sideMasterRequest.reset();
        sideHistoryRequest.reset();
        refQuoteRequest.reset();
        refMasterRequest.reset();
    }

    /**
     * Disables paging until the pager's current symbol arrives, re-enables it if the pager has
     * more items, then shows that symbol. showStock reloads only if the symbol differs or nothing
     * has been loaded yet.
     */
    private void refreshData() {

        if (stockPager != null) {

            pagination.setEnabled(false);
            stockPager.current(new PagedList.ItemCallback() {

                @Override
                public final void onItem(Object result) {

                    Symbol symbol = (Symbol) result;
                    if (stockPager.hasMore()) {
                        pagination.setEnabled(true);
                    }

                    showStock(symbol);
                }

            });
        }
    }

    /**
     * The bars of the main, side and reference series for one minute, plus the main-minus-side
     * difference (or side minus main where isTwo holds). Any of the three bars may be null.
     */
    final class Entry {

        public TradeDetailResponse.TradeRow firstBar;
        public TradeDetailResponse.TradeRow secondBar;
        public TradeDetailResponse.TradeRow thirdBar;
        public double diff;
        public TimeOfDay time;

        public Entry(TimeOfDay time2) {
            time = time2;
        }

    }

    @Override
    public final void getFlags() {
        // Resets every request and detaches the chart action panel.
        clearRequests();
        chartManager.detach();
    }

    /**
     * Rebuilds the charts from fresh settings and reloads the current stock. Clearing currentStock
     * first stops showStock from skipping the reload, and showStock returns at once if no stock
     * was shown.
     */
    public final void reloadSettings() {

        loadPreferences();
        setupCharts();
        Symbol sym = currentStock;
        currentStock = null;
        showStock(sym);
    }

    private void loadPreferences() {

        // Mode 0 is Context.MODE_PRIVATE. Defaults: volume separate, price difference on, no
        // reference line, and index slot 0, which maps to indexSet.
        SharedPreferences prefs = screen2.activity.getSharedPreferences(AppPreferences.getTechnicalAnalysisPrefsName(), 0);
        separateVolume = prefs.getBoolean("MinTick_SeparateVol", true);
        priceDiffEnabled = prefs.getBoolean("MinTick_EnablePriceDiff", true);
        diffExpanded = true;
        refLineKind = prefs.getInt("MinTick_RefLineKind", -1);
        int stockIndex = prefs.getInt("MinTick_RefLine_Index", 0);
        refLineStockA = AppConfig.indexSet;

        if (stockIndex == 1) {
            refLineStockA = AppConfig.indexSet50;
        } else if (stockIndex == 2) {
            refLineStockA = AppConfig.indexSet100;
        } else if (stockIndex == 3) {
            refLineStockA = AppConfig.indexSetHd;
        } else if (stockIndex == 4) {
            refLineStockA = AppConfig.indexSSet;
        } else if (stockIndex == 5) {
            refLineStockA = AppConfig.indexMai;
        }

        // The stored symbol has the form type:code, for example 2:ABC giving Symbol((byte) 2,
        // "ABC"). A malformed value leaves refLineStockMy null, so kind 2 then sends no reference
        // request.
        String stored = prefs.getString("MinTick_RefLine_MyStock", null);
        refLineStockMy = null;

        if (stored != null) {

            try {
                String[] parts = stored.split(":");
                refLineStockMy = new Symbol(Byte.parseByte(parts[0]), parts[1]);
            } catch (Exception e1) {
            }
        }
    }
}
