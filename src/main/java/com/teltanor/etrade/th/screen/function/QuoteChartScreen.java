/*
 * Shows one symbol's live quote line, a stack of candlestick charts and a full-range overview
 * chart, and keeps them current as replies arrive. Choosing a symbol (from the picker, the search
 * dialog, paging, a pending list or a linked screen event) ends in setStock, which resets the
 * display and sends a live quote request, a detail quote request and, through requestKData, the
 * candle history request. The history reply becomes currentKData and feeds every ChartPager and
 * the overview chart. Later daily or minute snapshots patch the last bar of currentKData or append
 * a new one, and are dropped when their symbol no longer matches. Replies are parsed on a worker
 * thread and mostly applied through runOnUiThread; the live quote record is written on a worker
 * thread and then drawn by QuoteRefreshRunnable. Touching a chart fills three copies of the bar
 * info (portrait table, landscape header and floating panel), and while the floating panel is
 * visible it takes over each chart's legend rows.
 */
package com.teltanor.etrade.th.screen.function;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.teltanor.component.FloatDisplayer;
import com.teltanor.component.MyImageButton;
import com.teltanor.component.MyLinearLayout;
import com.teltanor.component.Pagination2;
import com.teltanor.component.ToastUtil;
import com.teltanor.component.chart.AxisChartView;
import com.teltanor.component.chart.ChartActionPanel;
import com.teltanor.component.chart.ChartData;
import com.teltanor.component.chart.ChartGroup;
import com.teltanor.component.chart.ChartLabel;
import com.teltanor.component.chart.ChartSeries;
import com.teltanor.component.chart.KGIChart;
import com.teltanor.component.chart.KGIChartShowIndicator;
import com.teltanor.component.chart.LineRenderer;
import com.teltanor.component.chart.PaddedAxis;
import com.teltanor.component.chart.PinchZoomHelper;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.AppPreferences;
import com.teltanor.etrade.th.common.ChartSettings;
import com.teltanor.etrade.th.common.DensityUtil;
import com.teltanor.etrade.th.common.PagedList;
import com.teltanor.etrade.th.common.PriceFormatter;
import com.teltanor.etrade.th.common.SearchDialogController;
import com.teltanor.etrade.th.common.SearchHistory;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.component.StockPickDialog;
import com.teltanor.etrade.th.model.ScreenState;
import com.teltanor.etrade.th.model.Selection;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.PositionMessage2;
import com.teltanor.etrade.th.records.ShortRecordCodec;
import com.teltanor.etrade.th.records.StockDetailCodec;
import com.teltanor.etrade.th.records.StockDetailPacket;
import com.teltanor.etrade.th.records.SymbolCodec;
import com.teltanor.etrade.th.screen.FunctionScreen;
import com.teltanor.transport.Packet;
import com.teltanor.core.task.WorkerPool;
import com.teltanor.core.time.PreciseDateTime;
import com.teltanor.core.time.TimeOfDay;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public final class QuoteChartScreen extends ScreenFunction {
    private TextView symbolLabel;
    /**
     * Package-private, like dealLabel, volLabel and avgLabel, because QuoteRefreshRunnable writes
     * the live quote time, price, volume and average into them directly.
     */
    TextView timeLabel;

    TextView dealLabel;
    TextView volLabel;
    TextView avgLabel;

    private LinearLayout controlLayout;
    private Pagination2 pagination;

    private MyImageButton pinButton;
    private ImageButton searchButton;
    private ImageButton settingButton;
    private EditText stockNameEdit;
    private MyLinearLayout chartLayout;

    /**
     * Bar info shown in portrait when the floating panel is hidden; setFloatVisible keeps it
     * hidden in landscape.
     */
    private TableLayout kInfoTable;
    private TextView kTimeLabel;
    private TextView kOpenLabel;
    private TextView kHighLabel;
    private TextView kLowLabel;
    private TextView kCloseLabel;
    private TextView kKindLabel;
    private TextView kChangeLabel;
    private TextView kVolLabel;

    /**
     * Same bar info as kInfoTable but laid out for landscape; it is shown only in landscape while
     * the floating panel is hidden.
     */
    private TableLayout kInfoHeaderTable;
    private TextView kTimeLabelFloat;
    private TextView kOpenLabelFloat;
    private TextView kHighLabelFloat;
    private TextView kLowLabelFloat;
    private TextView kCloseLabelFloat;
    private TextView kKindLabelFloat;
    private TextView kChangeLabelFloat;
    private TextView kVolLabelFloat;

    private FrameLayout completeChartLayout;
    private KGIChart completeChart;
    private KGIChartShowIndicator chartIndicator;

    /**
     * Floating panel whose child 0 is moreIcon, child 1 is the basic info block and every later
     * child is one vertical row per chart, tagged with its ChartPager; relayoutFloatRows and
     * initCharts both depend on this order.
     */
    private FloatDisplayer floatInfo;
    private TextView kKindLabelInfo;
    private TextView kTimeLabelInfo;
    private TextView kOpenLabelInfo;
    private TextView kHighLabelInfo;
    private TextView kLowLabelInfo;
    private TextView kCloseLabelInfo;
    private TextView kChangeLabelInfo;
    private TextView kVolLabelInfo;
    private ImageView moreIcon;

    /**
     * Indexes ChartSettings.KLINE_KIND_NAME_IDS for the kind label and decides in requestKData
     * which kind and frequency are requested, so it must stay within that array's range.
     */
    private int chartKind = ChartSettings.KLINE_DAY;
    /**
     * Kept in the same order as the chart list given to ChartGroup and ChartActionPanel; index 0
     * is the chart that the float panel position, the pinch zoom helper and the overview indicator
     * track.
     */
    private List<ChartPager> chartItems = new ArrayList<>();
    private ChartGroup chartPager;

    /**
     * Set from the pin button; while true, onPause does not take the pending quote list and
     * consumeEvent ignores OnStock and Open5000_Weak, but not Open5000.
     */
    private boolean pinned = false;

    /**
     * Five requesters, one per kind of request; cancelRequests resets all of them and requestKData
     * resets the three candle-related ones before sending a new history request.
     */
    private StockDetailCodec tickRequester;
    private PositionMessage2 quoteRequester;
    private StockDetailPacket kDataRequester;
    private SymbolCodec minuteRequester;
    private ShortRecordCodec minuteRequester2;

    ChartActionPanel mainChart;

    private Symbol currentStock;
    /**
     * Read by QuoteRefreshRunnable; null after setStock until the detail quote for the current
     * symbol arrives, and live quote records are ignored while it is null.
     */
    StockDetailCodec.StockDetail currentQuote;
    /**
     * Null from the start of each history request until its reply is applied; both snapshot
     * listeners return early while it is null, so updates never land on the previous symbol's or
     * kind's bars.
     */
    private StockDetailPacket.Detail currentKData;

    /**
     * Source list for paging and refreshData; it may be the shared pending list or a copy,
     * depending on linking and pinning.
     */
    private PagedList<Symbol> stockList;
    private Dialog kindDialog;

    /**
     * Remembers whether the user wants the floating panel, so setActive and initCharts can restore
     * it after layout changes.
     */
    private boolean floatShown = false;

    // K線項目的時間鍵值
    static String positionKey(StockDetailPacket.Position position) {
        // Both the full history load and each live update key the overview chart items by this
        // string, so an update for the last bar addresses the same item it was loaded under.
        return position.time.toDateTimeString();
    }

    /**
     * Requesters are created first; hideKeyboard must run before initCharts because initCharts
     * uses floatInfo, chartLayout, completeChartLayout, completeChart and chartIndicator that
     * hideKeyboard looks up.
     */
    public QuoteChartScreen(FunctionScreen screen, ViewGroup container) {
        super(screen, container);

        tickRequester = new StockDetailCodec(screen.activity, screen.screenType);
        quoteRequester = new PositionMessage2(screen.activity, screen.screenType);
        kDataRequester = new StockDetailPacket(screen.activity, screen.screenType);
        minuteRequester = new SymbolCodec(screen.activity, screen.screenType);
        minuteRequester2 = new ShortRecordCodec(screen.activity, screen.screenType);

        rootView3 = hideKeyboard();
        initCharts();
    }

    /**
     * Same build order as the other constructor, with data passed on to the superclass.
     */
    public QuoteChartScreen(FunctionScreen screen, ViewGroup container, Object data) {
        super(screen, container, data);

        tickRequester = new StockDetailCodec(screen.activity, screen.screenType);
        quoteRequester = new PositionMessage2(screen.activity, screen.screenType);
        kDataRequester = new StockDetailPacket(screen.activity, screen.screenType);
        minuteRequester = new SymbolCodec(screen.activity, screen.screenType);
        minuteRequester2 = new ShortRecordCodec(screen.activity, screen.screenType);

        rootView3 = hideKeyboard();
        initCharts();
    }

    /**
     * 根據內容視窗調整浮動視窗內容欄位排列
     * @param chartItem 內容視窗項目
     * @param floatToFixed true 時將欄位移入浮動視窗，false 時移回內容視窗
     */
    private void relayoutFloatRows(ChartPager chartItem, boolean floatToFixed) {
        // Looks up the float row tagged with chartItem, then moves the views of the chart's legend
        // block between that row and the block; returns quietly when either side is missing.
        LinearLayout chartRow = null;
        // Children 0 and 1 of floatInfo are the more icon and the basic info block added in
        // hideKeyboard, so per-chart rows start at index 2.
        for (int i = 2; i < floatInfo.getChildCount(); i++) {
            View row = floatInfo.getChildAt(i);
            if (row.getTag() == chartItem) {
                chartRow = (LinearLayout)row;
                break;
            }
        }
        if (chartRow == null) {
            return;
        }

        // getChildAt returns null when scrollContent has no child, which happens before the chart
        // has built its legend.
        LinearLayout source = (LinearLayout)chartItem.scrollContent.getChildAt(0);
        if (source == null) {
            return;
        }

        LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        p1.leftMargin = DensityUtil.dpToPx(screen.activity, 5);
        if (floatToFixed) {
            // Views are always taken from index 0 because each removeView shifts the remaining
            // children down, so childCount is read once beforehand.
            int childCount = source.getChildCount();
            if (childCount > 0) {
                chartRow.removeAllViews();
                for (int i = 0; i < childCount; i++) {
                    View v = source.getChildAt(0);
                    source.removeView(v);
                    // The first legend view goes straight into the row on its own line; the rest
                    // are grouped in pairs.
                    if (i == 0) {
                        chartRow.addView(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    } else {
                        // Each odd index opens a new horizontal pair row, so indices 1 and 2 share
                        // pair 1, 3 and 4 share pair 2, and so on.
                        if (i % 2 != 0) {
                            LinearLayout linearLayout = new LinearLayout(screen.activity);
                            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                            chartRow.addView(linearLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            // A pair row whose first label is empty is hidden; the cast assumes
                            // every legend view after the first is a TextView.
                            if (((TextView)v).getText().toString().equals("")) {
                                linearLayout.setVisibility(View.GONE);
                            }
                        }
                        // Pair index is ceil(i / 2) because child 0 of the row is the first legend
                        // view: i = 1 and i = 2 both give 1, i = 3 gives 2, i = 4 gives 2.
                        LinearLayout target = (LinearLayout)chartRow.getChildAt((int)Math.ceil((double)i / 2));
                        target.addView(v, p1);
                    }
                }
            }
        } else {
            // Reverse direction: the first row child goes back as is and each pair row is emptied
            // and its two views appended flat, restoring the original order.
            int childCount = chartRow.getChildCount();
            if (childCount > 0) {
                source.removeAllViews();
                for (int i = 0; i < childCount; i++) {
                    View v = chartRow.getChildAt(0);
                    chartRow.removeView(v);
                    if (i == 0) {
                        source.addView(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    } else {
                        // Pair rows are emptied before their views are re-added, since a view can
                        // only have one parent.
                        LinearLayout vLinearLayout = (LinearLayout)v;
                        View data1 = vLinearLayout.getChildAt(0);
                        View data2 = vLinearLayout.getChildAt(1);
                        vLinearLayout.removeAllViews();
                        source.addView(data1, p1);
                        source.addView(data2, p1);
                    }
                }
            }
        }
    }

    /**
     * 設定浮動即時報價資訊的可視狀態
     * @param shouldVisible 是否要可視
     * @param force 是否略過狀態判斷強制修改
     */
    private void setFloatVisible(boolean shouldVisible, boolean force) {
        // Without force, a request for the state already shown returns early so the legend rows
        // are not moved again.
        if (!force) {
            // 驗證狀態是否要修改
            if (floatInfo.getVisibility() == View.VISIBLE && shouldVisible) {
                return;
            }
            if (floatInfo.getVisibility() != View.VISIBLE && !shouldVisible) {
                return;
            }
        }

        // 修改狀態
        floatInfo.setVisibility(shouldVisible ? View.VISIBLE : View.GONE);
        // Position is set after the panel becomes visible because updateFloatPosition does nothing
        // while it is hidden.
        if (shouldVisible) {
            updateFloatPosition(true);
        }
        // In landscape only the header table or the floating panel is visible; in portrait only
        // the main table or the floating panel is.
        if (screen.activity.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {
            // 橫向顯示
            kInfoTable.setVisibility(View.GONE);
            kInfoHeaderTable.setVisibility(shouldVisible ? View.GONE : View.VISIBLE);
        } else {
            // 直向顯示
            kInfoTable.setVisibility(shouldVisible ? View.GONE : View.VISIBLE);
            kInfoHeaderTable.setVisibility(View.GONE);
        }
        // 修改浮動即時資訊欄位排列
        for (ChartPager item : chartItems) {
            relayoutFloatRows(item, shouldVisible);
        }
    }

    /**
     * 調整浮動即時資訊位置
     * @param initposition 是否在初始化狀態時傳入
     */
    private void updateFloatPosition(boolean initposition) {
        // A hidden panel needs no position, and floatInfo's size would not be meaningful for the
        // overlap check.
        if (floatInfo.getVisibility() != View.VISIBLE) {
            return;
        }

        // 取得顯示座標
        KGIChart targetChart = chartItems.get(0).chart;
        Rect chartInner = targetChart.getLayerAxis().getInnerArea();
        // 如果是初始化狀態
        if (initposition) {
            if (chartInner != null) {
                // 將浮動即時資訊顯示在圖表左上角
                floatInfo.setLocation(chartInner.left, chartInner.top);
            } else {
                // 將浮動即時資訊顯示在元件座標
                floatInfo.resetLocation();
            }
            // 結束方法
            return;
        }

        // A negative touch position means no cursor item, so hitData stays null and the panel is
        // left where it is.
        int touchPos = targetChart.getTouchPos();
        ChartLabel hitData = null;
        if (touchPos >= 0) {
            // 取得游標所在位置的項目
            hitData = targetChart.getChartItem(touchPos);
        }

        // 取得浮動資訊面板可視座標
        floatInfo.getGlobalVisibleRect(visibleRect);
        if (hitData != null) {
            // The midpoint of the hit item's x and y values is taken as the cursor's horizontal
            // position; nothing moves unless it falls inside the panel's horizontal span.
            int x = (int)((hitData.x + hitData.y) / 2);
            if (x >= visibleRect.left && x <= visibleRect.right) {
                // 浮動面板有遮擋到游標所在位置
                boolean swap =
                        (chartInner != null && x < (chartInner.left + chartInner.right) / 2) ? false : true;
                if (swap) {
                    // 將浮動面板顯示在圖表左方
                    if (chartInner != null) {
                        floatInfo.setLeftLocation(chartInner.left);
                    } else {
                        floatInfo.setLeftLocation(0);
                    }
                } else {
                    // 將浮動面板顯示在圖表右方
                    floatInfo.setLeftLocation(((View)floatInfo.getParent()).getWidth() -
                            floatInfo.getWidth());
                }
            }
        }
    }

    /**
     * 初始化圖表元件
     */
    private void initCharts() {
        // 清除所有圖表元件
        for (int i = 0; i < chartItems.size(); i++) {
            ChartPager item = chartItems.get(i);
            item.chartContainer.removeView(item.chartLayout);
        }
        chartItems.clear();
        // 從存檔取得圖表設定
        SharedPreferences prefs = screen.activity.getSharedPreferences(
                AppPreferences.getTechnicalAnalysisPrefsName(), Context.MODE_PRIVATE);
        // The chart count comes from the "ChartNum" preference; zero or negative values fall back
        // to the default count.
        int chartCount = prefs.getInt("ChartNum", ChartSettings.DEFAULT_CHART_COUNT);
        if (chartCount <= 0) {
            chartCount = ChartSettings.DEFAULT_CHART_COUNT;
        }

        // 建立K線圖表
        List<KGIChart> chartComponents = new ArrayList<>();
        for (int i = 0; i < chartCount; i++) {
            int chartId = i + 1;
            // chartId is 1-based; the first chart gets 2 as the third ChartConfig argument and
            // every other chart gets 1.
            ChartPager item = new ChartPager(this,
                    new ChartPager.ChartConfig(screen.activity, chartId, i == 0 ? 2 : 1), chartItemListener);
            chartItems.add(item);
            chartComponents.add(item.chart);
        }
        // ChartGroup joins all charts, and its touch listener drives the bar info through
        // chartTouchListener.
        chartPager = new ChartGroup(screen.activity, chartComponents);
        chartPager.touchPosListener = chartTouchListener;

        // The previous action panel is detached before a new one replaces it on each rebuild.
        if (mainChart != null) {
            mainChart.detach();
        }
        mainChart = new ChartActionPanel(screen.activity, chartComponents, chartComponents.get(0));
        mainChart.mode = ChartActionPanel.MODE_CHART;

        // 縮放輔助元件會在圖表區塊上設定觸控處理
        PinchZoomHelper zoomHelper = new PinchZoomHelper(screen.activity, chartLayout, chartComponents.get(0));

        // Keeps moreIcon and the basic block at indices 0 and 1 and drops the rows built for the
        // previous set of charts.
        while (floatInfo.getChildCount() > 2) {
            floatInfo.removeViewAt(2);
        }

        // One empty row per chart, tagged with its ChartPager so relayoutFloatRows can find it;
        // the rows are filled when the panel is shown.
        for (ChartPager item : chartItems) {
            LinearLayout chartRow = new LinearLayout(screen.activity);
            chartRow.setOrientation(LinearLayout.VERTICAL);
            chartRow.setTag(item);
            LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            p1.topMargin = DensityUtil.dpToPx(screen.activity, 5);
            floatInfo.addView(chartRow, p1);
        }

        // 設定浮動即時資訊
        floatShown = prefs.getBoolean("FloatDisplay", false);
        // Forced so the tables and the new rows are laid out to match the preference, whatever the
        // panel showed before the rebuild.
        setFloatVisible(floatShown, true);

        // 設定是否顯示全區間圖表
        boolean disableComplete = prefs.getBoolean("ShowCompleteChart", true);
        completeChartLayout.setVisibility(disableComplete ? View.VISIBLE : View.GONE);
        // 設定全區間圖表模組導引
        chartIndicator.contentChart = chartComponents.get(0);
        chartIndicator.layerChart = completeChart;

        // Each redraw of the chart group also redraws the indicator, keeping it in step with the
        // content charts.
        chartPager.redrawListener = new ChartGroup.OnRedrawListener() {
            @Override
            public final void onRedraw() {
                chartIndicator.invalidate();
            }
        };
    }

    /**
     * 取消所有進行中的請求
     */
    private void cancelRequests() {
        // Resets every requester, including the live and detail quote requesters that requestKData
        // leaves running.
        tickRequester.reset();
        quoteRequester.reset();
        kDataRequester.reset();
        minuteRequester.reset();
        minuteRequester2.reset();
    }

    // 重新整理資料的工作
    private Runnable refreshTask5 = new Runnable() {
        @Override
        public final void run() {
            refreshData();
        }
    };

    // 重新整理資料
    private void refreshData() {
        // Paging is disabled while the current item is fetched and re-enabled only when the list
        // has more items; nothing happens when no list is set.
        if (stockList != null) {
            pagination.setEnabled(false);
            stockList.current(new PagedList.ItemCallback<Symbol>() {
                @Override
                public final void onItem(Symbol item) {
                    if (stockList.hasMore()) {
                        pagination.setEnabled(true);
                    }
                    setStock(item);
                }
            });
        }
    }

    /**
     * 向伺服器重新請求K線資料
     */
    private void requestKData() {
        // Without a symbol there is nothing to request, and existing chart data is left untouched.
        if (null == currentStock) {
            // 未設定商品
            return;
        }

        // 清空目前的K圖資料
        currentKData = null;
        // 取消進行中的K線資料
        kDataRequester.reset();
        minuteRequester.reset();
        minuteRequester2.reset();

        // 對指定日/周/月/分鐘K線進行請求
        int freq = 1;
        int kind = 3;
        boolean isDayOrMoreFreq = false;
        if (chartKind == ChartSettings.KLINE_DAY) {
            isDayOrMoreFreq = true;
            freq = 0;
            kind = 11;
        } else if (chartKind == ChartSettings.KLINE_WEEK) {
            isDayOrMoreFreq = true;
            freq = 0;
            kind = 12;
        } else if (chartKind == ChartSettings.KLINE_MONTH) {
            isDayOrMoreFreq = true;
            freq = 0;
            kind = 13;
        } else {
            if (chartKind == ChartSettings.KLINE_1MIN) {
                freq = 1;
            } else if (chartKind == ChartSettings.KLINE_5MIN) {
                freq = 5;
            } else if (chartKind == ChartSettings.KLINE_10MIN) {
                freq = 10;
            } else if (chartKind == ChartSettings.KLINE_15MIN) {
                freq = 15;
            } else if (chartKind == ChartSettings.KLINE_30MIN) {
                freq = 30;
            } else if (chartKind == ChartSettings.KLINE_60MIN) {
                freq = 60;
            } else {
                isDayOrMoreFreq = true;
                freq = 0;
                kind = 11;
            }
        }

        // Day, week and month charts follow the daily snapshot from minuteRequester; minute charts
        // follow short records through shortRecordRequest.
        if (isDayOrMoreFreq) {
            // 日/週/月K線的報價
            minuteRequester.send(SymbolCodec.encodeSymbol(currentStock), new KmmRequest.ResponseListener() {
                @Override
                public final void onResult(final Packet packet) {
                    // The packet is parsed on a worker thread and applied on the UI thread, where
                    // currentKData and the charts are changed.
                    screen.runOnWorkerThread(new Runnable() {
                        @Override
                        public final void run() {
                            final SymbolCodec.SymbolRecord data = SymbolCodec.parseSymbol(packet.payload);

                            screen.activity.runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    // A snapshot that arrives before the history reply is dropped,
                                    // because there are no bars to update yet.
                                    if (currentKData == null) {
                                        return;
                                    }
                                    // The snapshot must belong to the same symbol type and code as
                                    // the loaded history.
                                    if (currentKData.type == data.symbolType && currentKData.symbol.equals(data.symbolCode)) {
                                        // 商品有與目前選擇的是同一個
                                        if (chartKind != ChartSettings.KLINE_DAY &&
                                                chartKind != ChartSettings.KLINE_WEEK &&
                                                chartKind != ChartSettings.KLINE_MONTH) {
                                            return;
                                        }

                                        // newPosition decides whether the snapshot patches the
                                        // last bar or appends a new one, and later whether the
                                        // overview chart must scroll.
                                        boolean newPosition = false;
                                        // K圖屬性資料
                                        StockDetailPacket.Detail detail = currentKData;

                                        // 成交資料
                                        StockDetailPacket.Position deal;
                                        // 建立想要資料的日期格式
                                        PreciseDateTime targetDate = new PreciseDateTime(
                                                data.year, data.month, data.day);

                                        // 取得最後一筆資料
                                        if (!detail.positions.isEmpty()) {
                                            deal = detail.positions.get(detail.positions.size() - 1);
                                        } else {
                                            deal = null;
                                        }

                                        // Dates are compared through their string forms; a
                                        // snapshot dated before the last bar is ignored.
                                        if (deal != null && targetDate.date.toString().compareTo(
                                                deal.time.date.toString()) < 0) {
                                            // 要求資料的日期比最後面的資料日期要小，表示是舊的資料，不必要處理，直接跳出
                                            return;
                                        }

                                        // Week and month always go through the same-period test; a
                                        // daily chart only does when the last bar has the
                                        // snapshot's date, otherwise a new daily bar is added.
                                        if (deal != null &&
                                                (chartKind != ChartSettings.KLINE_DAY ||
                                                        deal.time.date.isSameAs(targetDate.date))
                                                ) {
                                            boolean samePeriod = true;
                                            // Weeks are matched by Calendar.WEEK_OF_YEAR with a
                                            // year allowance: when Calendar numbers a late
                                            // December day as week 1, a last bar on that day and a
                                            // target in early January of the next year with week 1
                                            // count as the same week.
                                            if (chartKind == ChartSettings.KLINE_WEEK) {
                                                // 確定目前的週K是當週資料(跨年時以十二月的週數比較)
                                                Calendar lastCalendar = deal.time.date.toCalendar();
                                                Calendar targetCalendar = targetDate.date.toCalendar();
                                                int yearDiff = lastCalendar.get(Calendar.YEAR) -
                                                        targetCalendar.get(Calendar.YEAR);
                                                if (yearDiff == 0) {
                                                    samePeriod = lastCalendar.get(Calendar.WEEK_OF_YEAR) ==
                                                            targetCalendar.get(Calendar.WEEK_OF_YEAR);
                                                } else if (yearDiff == 1 &&
                                                        targetCalendar.get(Calendar.MONTH) == Calendar.DECEMBER) {
                                                    samePeriod = lastCalendar.get(Calendar.WEEK_OF_YEAR) ==
                                                            targetCalendar.get(Calendar.WEEK_OF_YEAR);
                                                } else {
                                                    samePeriod = yearDiff == -1 &&
                                                            lastCalendar.get(Calendar.MONTH) == Calendar.DECEMBER &&
                                                            lastCalendar.get(Calendar.WEEK_OF_YEAR) ==
                                                                    targetCalendar.get(Calendar.WEEK_OF_YEAR);
                                                }
                                            }
                                            // A monthly bar matches only when year and month are
                                            // both equal, e.g. a last bar in March and a snapshot
                                            // in April start a new bar.
                                            if (samePeriod && chartKind == ChartSettings.KLINE_MONTH) {
                                                // 確定目前是當月月K資料
                                                samePeriod = targetDate.date.year == deal.time.date.year &&
                                                        targetDate.date.month == deal.time.date.month;
                                            }
                                            if (samePeriod) {
                                                // A daily bar is the snapshot itself, so every field
                                                // is overwritten.
                                                if (chartKind == ChartSettings.KLINE_DAY) {
                                                    // 日K設定資料
                                                    deal.openPrice = data.open;
                                                    deal.highPrice = data.high;
                                                    deal.lowPrice = data.low;
                                                    deal.closePrice = data.close;
                                                    deal.volume = data.volume;
                                                } else {
                                                    // 將現在儲存的總量暫時減去
                                                    long lastVol = 0;
                                                    // 如果儲存資料是目前的
                                                    if (detail.endDate.date.equals(targetDate.date)) {
                                                        // 儲存最後得到的總量
                                                        lastVol = detail.volume;
                                                    }
                                                    // 更新最高價
                                                    deal.highPrice = Math.max(deal.highPrice, data.high);
                                                    // 更新最低價
                                                    deal.lowPrice = Math.min(deal.lowPrice, data.low);
                                                    // 設定收盤內容至K資料
                                                    deal.closePrice = data.close;
                                                    // 減去前一次請求得到的資料，再加上這一次的量
                                                    deal.volume = deal.volume - lastVol + (int) data.volume;
                                                }
                                            } else {
                                                // 準備要成立新的資料
                                                newPosition = true;
                                            }
                                        } else {
                                            // 準備要成立新的資料
                                            newPosition = true;
                                        }
                                        // A new bar starts from the snapshot values and is
                                        // appended, becoming the last bar for the next snapshot.
                                        if (newPosition) {
                                            // 成立新的資料
                                            deal = new StockDetailPacket.Position();
                                            deal.time = targetDate;
                                            deal.openPrice = data.open;
                                            deal.highPrice = data.high;
                                            deal.lowPrice = data.low;
                                            deal.closePrice = data.close;
                                            deal.volume = data.volume;

                                            detail.positions.add(deal);
                                        }

                                        // 設定新的總量與結束的日期
                                        detail.volume = data.volume;
                                        detail.endDate = targetDate;

                                        // Every chart gets the bar and the newPosition flag so it
                                        // can either replace its last item or add one.
                                        for (int i = 0; i < chartItems.size(); i++) {
                                            chartItems.get(i).updateItem(deal, newPosition);
                                        }

                                        String position = positionKey(deal);
                                        // 更新完整項目的資料
                                        completeChart.putItemValues(position, null, "z1",
                                                new double[] {
                                                        PriceFormatter.decodePrice(deal.closePrice, detail.lot)
                                                }, true);
                                        // The overview is scrolled to the end and the indicator
                                        // redrawn only when a bar was added.
                                        if (newPosition) {
                                            // 如果有新的項目，畫面需要重繪
                                            // 設定最後面項目可視
                                            completeChart.setVisibleRange(-1, completeChart.getChartItemList().size());
                                            chartIndicator.invalidate();
                                        }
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
        } else {
            // 分K報價
            shortRecordRequest();
        }

        // K線資料查詢
        StockDetailPacket.Order order = new StockDetailPacket.Order(currentStock.type, currentStock.text, (byte) kind, (short) freq);

        // 傳送K線資料查詢
        kDataRequester.send(StockDetailPacket.build(order), new KmmRequest.ResponseListener() {
            @Override
            public final void onResult(final Packet packet) {
                // History is parsed through WorkerPool.execute, while the snapshot replies use
                // screen.runOnWorkerThread.
                WorkerPool.execute(new Runnable() {
                    @Override
                    public final void run() {
                        final StockDetailPacket.Detail data = StockDetailPacket.parse(packet.payload);

                        screen.activity.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                // The reply is dropped when the symbol has been cleared or changed
                                // since the request was sent.
                                if (currentStock == null) {
                                    return;
                                }
                                if (data.type == currentStock.type && data.symbol.equals(currentStock.text)) {
                                    // Assigning currentKData enables the snapshot listeners, and
                                    // every chart is refilled for the current chartKind.
                                    currentKData = data;
                                    for (int i = 0; i < chartItems.size(); i++) {
                                        chartItems.get(i).setData(chartKind, currentKData);
                                    }

                                    // One label and one close value per bar, keyed by positionKey,
                                    // so later snapshot updates find the same items.
                                    List<ChartLabel> labels = new ArrayList<>();
                                    List<ChartData> chartDatas = new ArrayList<>();
                                    for (StockDetailPacket.Position item : data.positions) {
                                        String position = positionKey(item);
                                        labels.add(new ChartLabel(position, null));
                                        chartDatas.add(new ChartData(position, new double[] {
                                                PriceFormatter.decodePrice(item.closePrice, data.lot)
                                        }));
                                    }
                                    completeChart.setChartItem(labels);
                                    // The close line goes on the overview's first reference axis
                                    // as series "z1", the name the snapshot updates write to.
                                    completeChart.addChartLine(new ChartSeries(
                                            "z1", chartDatas,
                                            completeChart.getLayerAxis().getRefAxis().get(0),
                                            new LineRenderer(0xFFAAAAAA)), true);
                                    // 設定最後面項目可視
                                    completeChart.setVisibleRange(-1, labels.size());

                                    // 版面配置完成後再重置浮動提示面板位置
                                    floatInfo.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            updateFloatPosition(true);
                                        }
                                    });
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
    }

    // 對分鐘資料要求進行請求
    private void shortRecordRequest() {
        // Sends the minute snapshot request for currentStock; replies are applied only while a
        // minute kind is selected.
        minuteRequester2.send(ShortRecordCodec.serialize(currentStock), new KmmRequest.ResponseListener() {
            @Override
            public final void onResult(final Packet packet) {
                screen.runOnWorkerThread(new Runnable() {
                    @Override
                    public final void run() {
                        final ShortRecordCodec.ShortRecord data = ShortRecordCodec.parse(packet.payload);

                        screen.activity.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                if (currentKData == null) {
                                    return;
                                }
                                if (currentKData.type == data.symbolType && currentKData.symbol.equals(data.symbolCode)) {
                                    // Day, week and month charts ignore short records; they are
                                    // updated by the daily snapshot in requestKData.
                                    if (chartKind != ChartSettings.KLINE_DAY &&
                                            chartKind != ChartSettings.KLINE_WEEK &&
                                            chartKind != ChartSettings.KLINE_MONTH) {
                                        // 自分鐘資料更新，設定最新資料
                                        boolean newPosition = false;
                                        // K圖屬性資料
                                        StockDetailPacket.Detail detail = currentKData;

                                        // Same minute mapping as requestKData; an unknown kind
                                        // stays at 1, which updates bars minute by minute.
                                        int freq = 1;
                                        if (chartKind == ChartSettings.KLINE_1MIN) {
                                            freq = 1;
                                        } else if (chartKind == ChartSettings.KLINE_5MIN) {
                                            freq = 5;
                                        } else if (chartKind == ChartSettings.KLINE_10MIN) {
                                            freq = 10;
                                        } else if (chartKind == ChartSettings.KLINE_15MIN) {
                                            freq = 15;
                                        } else if (chartKind == ChartSettings.KLINE_30MIN) {
                                            freq = 30;
                                        } else if (chartKind == ChartSettings.KLINE_60MIN) {
                                            freq = 60;
                                        }

                                        // 取得最後一筆資料
                                        StockDetailPacket.Position deal;
                                        if (!detail.positions.isEmpty()) {
                                            deal = detail.positions.get(detail.positions.size() - 1);
                                        } else {
                                            deal = null;
                                        }

                                        // 資料本身的時間
                                        PreciseDateTime dataTime = new PreciseDateTime(
                                                data.year, data.month, data.day, data.hour,
                                                data.minute, data.second);

                                        // detail.market and detail.board are read as times packed
                                        // as hour * 100 + minute, e.g. 845 gives 8:45 and 1345
                                        // gives 13:45.
                                        Short openValue = detail.market;
                                        short closeValue = detail.board;
                                        // 開始時間(時分)
                                        int openHour = openValue / 100;
                                        int openMinu = openValue % 100;
                                        // 結束時間(時分)
                                        int closeHour = closeValue / 100;
                                        int closeMinu = closeValue % 100;
                                        // 換算成分鐘
                                        int openTime = openHour * 60 + openMinu;
                                        int nowTime = dataTime.time.hour * 60 + dataTime.time.minute;
                                        // 跨日交易且在結束時間內
                                        boolean crossesMidnight = closeValue <= openValue && nowTime <= closeHour * 60 + closeMinu;
                                        // 一天的分鐘數
                                        int minutesPerDay = 1440;

                                        // 資料對應到K線的時間偏移
                                        int offsetTime = 0;

                                        if (freq != 1) {
                                            // 換算距離開始時間多久
                                            int diff = nowTime - openTime + (crossesMidnight ? minutesPerDay : 0);
                                            // 換算K棒數量(負數時向下取整)
                                            int diffCount = diff >= 0 ? diff / freq + 0 : diff / freq + (diff % freq != 0 ? -1 : 0);

                                            offsetTime = diffCount * freq;
                                        } else {
                                            // With one-minute bars the offset is the exact minute
                                            // distance from the open.
                                            offsetTime = nowTime - openTime + (crossesMidnight ? minutesPerDay : 0);
                                        }
                                        // The bar start is rebuilt from the record's day: seconds
                                        // cleared, clock set to the open time, then the offset
                                        // added. For open 15:00 and a record at 02:07 crossing
                                        // midnight, diff is 127 - 900 + 1440 = 667, the 5-minute
                                        // offset is 665, giving 02:05 of the next day, and the day
                                        // step below brings it back to 02:05 of the record's own
                                        // day.
                                        Calendar calendar = dataTime.toCalendar();
                                        calendar.set(Calendar.SECOND, 0);
                                        calendar.set(Calendar.MILLISECOND, 0);
                                        calendar.set(Calendar.HOUR_OF_DAY, openHour);
                                        calendar.set(Calendar.MINUTE, openMinu);
                                        calendar.add(Calendar.MINUTE, offsetTime);
                                        if (crossesMidnight) {
                                            // 跨日資料修正回前一天
                                            calendar.add(Calendar.DAY_OF_MONTH, -1);
                                        }
                                        // 對應K棒的時間
                                        PreciseDateTime targetDate = new PreciseDateTime(calendar);

                                        // Bar starts are compared as date-time strings; a record
                                        // for a bar before the last one is ignored.
                                        if (deal != null && targetDate.toDateTimeString().compareTo(deal.time.toDateTimeString()) < 0) {
                                            // 資料較小，表示舊的資料，不處理
                                            return;
                                        }

                                        // One-minute bars take the record's values directly; wider
                                        // bars merge them into the existing bar.
                                        if (deal != null && deal.time.toDateTimeString().equals(targetDate.toDateTimeString())) {
                                            if (freq == 1) {
                                                deal.openPrice = data.openPrice;
                                                deal.highPrice = data.highPrice;
                                                deal.lowPrice = data.lowPrice;
                                                deal.closePrice = data.closePrice;
                                                deal.volume = data.tradeVolume;
                                            } else {
                                                // 將現在儲存的總量暫時減去
                                                long lastVol = 0;
                                                // 如果儲存資料是目前的
                                                if (detail.endDate.toDateTimeString().equals(dataTime.toDateTimeString())) {
                                                    // 儲存最後得到的總量
                                                    lastVol = detail.volume;
                                                }
                                                // 更新最高價
                                                deal.highPrice = Math.max(deal.highPrice, data.highPrice);
                                                // 更新最低價
                                                deal.lowPrice = Math.min(deal.lowPrice, data.lowPrice);
                                                // 設定收盤內容至K資料
                                                deal.closePrice = data.closePrice;
                                                // 減去前一次請求得到的資料，再加上這一次的量
                                                deal.volume = deal.volume - lastVol + (int) data.tradeVolume;
                                            }
                                        } else {
                                            // 準備要成立新的資料
                                            newPosition = true;
                                        }
                                        if (newPosition) {
                                            // 如果要成立新資料，重新設定相關資料
                                            deal = new StockDetailPacket.Position();
                                            deal.time = targetDate;

                                            deal.openPrice = data.openPrice;
                                            deal.highPrice = data.highPrice;
                                            deal.lowPrice = data.lowPrice;
                                            deal.closePrice = data.closePrice;
                                            deal.volume = data.tradeVolume;

                                            detail.positions.add(deal);
                                        }

                                        // 設定新的總量與結束的日期
                                        detail.volume = (int) data.tradeVolume;
                                        detail.endDate = dataTime;

                                        // Each chart replaces or appends its last item, matching
                                        // the daily path.
                                        for (int i = 0; i < chartItems.size(); i++) {
                                            chartItems.get(i).updateItem(deal, newPosition);
                                        }

                                        String position = positionKey(deal);
                                        // 更新完整項目的資料
                                        completeChart.putItemValues(position, null, "z1",
                                                new double[] {
                                                        PriceFormatter.decodePrice(deal.closePrice, detail.lot)
                                                }, true);
                                        if (newPosition) {
                                            // 如果有新的項目，畫面需要重繪
                                            // 設定最後面項目可視
                                            completeChart.setVisibleRange(-1, completeChart.getChartItemList().size());
                                            chartIndicator.invalidate();
                                        }
                                    }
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
    }

    /**
     * Clears the live quote fields; used by setStock and by QuoteRefreshRunnable when no quote is
     * held.
     */
    final void resetQuoteDisplay() {
        timeLabel.setText("00:00");
        dealLabel.setText("");
        volLabel.setText("");
        avgLabel.setText("");
    }

    // 在主執行緒更新即時報價欄位
    private void postQuoteRefresh() {
        // A new QuoteRefreshRunnable is queued on the UI thread for each update, so it reads
        // currentQuote as it is when it runs.
        screen.activity.runOnUiThread(new QuoteRefreshRunnable(this));
    }

    /**
     * Syncs each chart's visible range to the touch position, then shows the touched bar, or the
     * last bar, in all three info views.
     */
    private ChartGroup.OnTouchPosListener chartTouchListener = new ChartGroup.OnTouchPosListener() {
        @Override
        public final void onTouchPos(int pos) {
            for (int i = 0; i < chartItems.size(); i++) {
                ChartPager item = chartItems.get(i);
                item.function.updateRange(item.chart, pos);
            }

            // K圖屬性資料
            StockDetailPacket.Detail detail = currentKData;
            List<StockDetailPacket.Position> positions =
                    detail != null ? detail.positions : null;

            // No history or no bars means all info views are reset to their placeholders.
            if (positions == null || positions.size() == 0) {
                // 如果圖表為空，就不用重新整理
                clearKInfo();
                return;
            }

            // 成交資料
            StockDetailPacket.Position deal;
            // 參考資料
            StockDetailPacket.Position refCal = null;

            // A position inside the list selects that bar and the one before it; a negative or
            // out-of-range position falls back to the last bar and its predecessor. The first bar
            // has no reference.
            if (pos >= 0 && pos < positions.size()) {
                deal = positions.get(pos);
                if (pos > 0) {
                    refCal = positions.get(pos - 1);
                }
            } else {
                deal = positions.get(positions.size() - 1);
                if (positions.size() > 1) {
                    refCal = positions.get(positions.size() - 2);
                }
            }

            String dateTime;
            // Day and week show the date, month shows year and month, and minute kinds show hour
            // and minute.
            if (chartKind == ChartSettings.KLINE_DAY ||
                    chartKind == ChartSettings.KLINE_WEEK) {
                // 日，周
                dateTime = deal.time.date.toString();
            } else if (chartKind == ChartSettings.KLINE_MONTH) {
                // 月
                dateTime = deal.time.date.toYearMonthString();
            } else {
                // 分K
                dateTime = deal.time.time.toHourMinuteString();
            }
            // 時間
            kTimeLabel.setText(dateTime);
            kTimeLabelFloat.setText(dateTime);
            kTimeLabelInfo.setText(dateTime);
            // Each price is coloured against the previous bar, using the priceUpColor colour with ↑
            // for up and priceDownColor with ↓ for down. The first bar uses priceNoRefColor.
            Spanned fromHtml;
            // 開盤價
            {
                // QW holds the arrow and QD the colour; equal values keep the flat colour and no
                // arrow.
                String QW = "";
                int QD = AppConfig.priceFlatColor;
                if (refCal != null) {
                    // 與前一筆比較
                    if (deal.openPrice > refCal.openPrice) {
                        QW = "↑";
                        QD =  AppConfig.priceUpColor;
                    } else if (deal.openPrice < refCal.openPrice) {
                        QW = "↓";
                        QD = AppConfig.priceDownColor;
                    }
                } else {
                    // 沒有前一筆資料，顯示為一般顏色
                    QD = AppConfig.priceNoRefColor;
                }
                // "%X" of a colour with a non-zero alpha byte gives eight hex digits, and
                // substring(2) drops the alpha to leave RRGGBB for the font tag, e.g. 0xFFFF0000
                // becomes "FF0000".
                fromHtml = Html.fromHtml(String.format(
                        "O <font color=\"#%s\">%s %s</font>", String.format("%X", QD).substring(2),
                        PriceFormatter.formatPrice(deal.openPrice, detail.lot), QW));
            }
            kOpenLabel.setText(fromHtml);
            kOpenLabelFloat.setText(fromHtml);
            kOpenLabelInfo.setText(fromHtml);
            // 最高價
            {
                String QW = "";
                int QD = AppConfig.priceFlatColor;
                if (refCal != null) {
                    // 與前一筆比較
                    if (deal.highPrice > refCal.highPrice) {
                        QW = "↑";
                        QD = AppConfig.priceUpColor;
                    } else if (deal.highPrice < refCal.highPrice) {
                        QW = "↓";
                        QD = AppConfig.priceDownColor;
                    }
                } else {
                    // 沒有前一筆資料，顯示為一般顏色
                    QD = AppConfig.priceNoRefColor;
                }
                fromHtml = Html.fromHtml(String.format(
                        "H <font color=\"#%s\">%s %s</font>", String.format("%X", QD).substring(2),
                        PriceFormatter.formatPrice(deal.highPrice, detail.lot), QW));
            }
            kHighLabel.setText(fromHtml);
            kHighLabelFloat.setText(fromHtml);
            kHighLabelInfo.setText(fromHtml);
            // 最低價
            {
                String QW = "";
                int QD = AppConfig.priceFlatColor;
                if (refCal != null) {
                    // 與前一筆比較
                    if (deal.lowPrice > refCal.lowPrice) {
                        QW = "↑";
                        QD = AppConfig.priceUpColor;
                    } else if (deal.lowPrice < refCal.lowPrice) {
                        QW = "↓";
                        QD = AppConfig.priceDownColor;
                    }
                } else {
                    // 沒有前一筆資料，顯示為一般顏色
                    QD = AppConfig.priceNoRefColor;
                }
                fromHtml = Html.fromHtml(String.format(
                        "L <font color=\"#%s\">%s %s</font>", String.format("%X", QD).substring(2),
                        PriceFormatter.formatPrice(deal.lowPrice, detail.lot), QW));
            }
            kLowLabel.setText(fromHtml);
            kLowLabelFloat.setText(fromHtml);
            kLowLabelInfo.setText(fromHtml);
            // 收盤價
            {
                String QW = "";
                int QD = AppConfig.priceFlatColor;
                if (refCal != null) {
                    // 與前一筆比較
                    if (deal.closePrice > refCal.closePrice) {
                        QW = "↑";
                        QD =  AppConfig.priceUpColor;
                    } else if (deal.closePrice < refCal.closePrice) {
                        QW = "↓";
                        QD = AppConfig.priceDownColor;
                    }
                } else {
                    // 沒有前一筆資料，顯示為一般顏色
                    QD = AppConfig.priceNoRefColor;
                }
                fromHtml = Html.fromHtml(String.format(
                        "C <font color=\"#%s\">%s %s</font>", String.format("%X", QD).substring(2),
                        PriceFormatter.formatPrice(deal.closePrice, detail.lot), QW));
            }
            kCloseLabel.setText(fromHtml);
            kCloseLabelFloat.setText(fromHtml);
            kCloseLabelInfo.setText(fromHtml);
            int colorValue;
            // The change is the absolute close difference with an arrow for up or down and none
            // when equal; e.g. close 105 against 100 gives ▲5 and a percentage of 5.00, computed
            // in float against the previous close.
            if (refCal != null) {
                String change = PriceFormatter.formatPrice(Math.abs(deal.closePrice - refCal.closePrice), detail.lot);
                String arrow;
                if (deal.closePrice > refCal.closePrice) {
                    // 漲
                    arrow = "▲";
                    change = arrow + change;
                } else if (deal.closePrice < refCal.closePrice) {
                    // 跌
                    arrow = "▼";
                    change = arrow + change;
                }
                String changePercent = AppConfig.format2Decimals.format(
                        (float)Math.abs(deal.closePrice - refCal.closePrice) / refCal.closePrice * 100);
                if (deal.closePrice > refCal.closePrice) {
                    colorValue = AppConfig.priceUpColor;
                } else if (deal.closePrice < refCal.closePrice) {
                    colorValue = AppConfig.priceDownColor;
                } else {
                    colorValue = AppConfig.priceFlatColor;
                }
                String changeText = String.format("%s(%s%%)", change, changePercent);
                kChangeLabel.setTextColor(colorValue);
                kChangeLabelFloat.setTextColor(colorValue);
                kChangeLabelInfo.setTextColor(colorValue);
                kChangeLabel.setText(changeText);
                kChangeLabelFloat.setText(changeText);
                kChangeLabelInfo.setText(changeText);
            } else {
                // 顯示為一般顏色
                kChangeLabel.setTextColor(AppConfig.priceNoRefColor);
                kChangeLabelFloat.setTextColor(AppConfig.priceNoRefColor);
                kChangeLabelInfo.setTextColor(AppConfig.priceNoRefColor);
                kChangeLabel.setText("");
                kChangeLabelFloat.setText("");
                kChangeLabelInfo.setText("");
            }
            // Volume is coloured against the previous bar's volume, and stays flat when equal or
            // when there is no previous bar.
            int colorValue2 = AppConfig.priceFlatColor;
            if (refCal != null) {
                if (deal.volume > refCal.volume) {
                    colorValue2 = AppConfig.priceUpColor;
                } else if (deal.volume < refCal.volume) {
                    colorValue2 =  AppConfig.priceDownColor;
                }
            }
            fromHtml = Html.fromHtml(String.format("Vol <font color=\"#%s\">%s</font>",
                    String.format("%X", colorValue2).substring(2), AppConfig.groupedNoDecimal.format(deal.volume)));
            kVolLabel.setText(fromHtml);
            kVolLabelFloat.setText(fromHtml);
            kVolLabelInfo.setText(fromHtml);

            // 版面配置完成後再調整浮動面板位置
            floatInfo.post(new Runnable() {
                @Override
                public final void run() {
                    updateFloatPosition(false);
                }
            });
        }
    };

    // 浮動面板可視範圍
    private Rect visibleRect = new Rect();

    /**
     * 清除即時資訊
     */
    private void clearKInfo() {
        // Labels keep their O, H, L, C and Vol prefixes; the time is set to eight spaces rather
        // than left empty.
        kTimeLabel.setText("        ");
        kOpenLabel.setText("O");
        kHighLabel.setText("H");
        kLowLabel.setText("L");
        kCloseLabel.setText("C");
        kChangeLabel.setText("");
        kVolLabel.setText("Vol");

        kTimeLabelFloat.setText("        ");
        kOpenLabelFloat.setText("O");
        kHighLabelFloat.setText("H");
        kLowLabelFloat.setText("L");
        kCloseLabelFloat.setText("C");
        kChangeLabelFloat.setText("");
        kVolLabelFloat.setText("Vol");

        kTimeLabelInfo.setText("        ");
        kOpenLabelInfo.setText("O");
        kHighLabelInfo.setText("H");
        kLowLabelInfo.setText("L");
        kCloseLabelInfo.setText("C");
        kChangeLabelInfo.setText(" ");
        kVolLabelInfo.setText("Vol");
    }

    /**
     * 清除所有圖表元件的資料
     */
    private void refreshChartItems() {
        // Clears each chart's items and settings; the overview chart is cleared separately by
        // clearCharts.
        for (int i = 0; i < chartItems.size(); i++) {
            chartItems.get(i).clear();
        }
    }

    /**
     * 清除全區間圖表與導引
     */
    private void clearCharts() {
        // Clears the overview and hides its indicator until the next history reply redraws them.
        completeChart.clearChart();
        chartIndicator.hide();
    }

    /**
     * 切換線圖種類
     */
    public final void setChartKind(int kind, boolean refresh) {
        // Public entry to change the kind; with refresh false the charts stay empty until
        // something calls requestKData.
        chartKind = kind;
        kKindLabel.setText(ChartSettings.KLINE_KIND_NAME_IDS[chartKind]);
        kKindLabelFloat.setText(ChartSettings.KLINE_KIND_NAME_IDS[chartKind]);
        kKindLabelInfo.setText(ChartSettings.KLINE_KIND_NAME_IDS[chartKind]);
        // 清除主圖表數值
        clearKInfo();
        // 清除圖表和圖表上的設定
        refreshChartItems();
        clearCharts();

        if (refresh) {
            // 重新請求重繪圖表
            requestKData();
        }
    }

    /**
     * 設定商品
     */
    public final void setStock(final Symbol stock) {
        // A null symbol changes nothing; the name fields are updated even when the same symbol is
        // already loaded.
        if (stock == null) {
            return;
        }
        // 顯示商品名稱
        stockNameEdit.setText(stock.text);
        symbolLabel.setText(stock.text);
        // loaded comes from the superclass; callers that want a reload of the same symbol set
        // currentStock to null first, as the pick, search and paging handlers do.
        if (loaded && stock.equals(this.currentStock)) {
            // 同樣的商品已經查詢成功
            return;
        }
        this.currentStock = stock;

        // With currentQuote null, live quote records are ignored until the detail quote for this
        // symbol arrives.
        this.currentQuote = null;
        resetQuoteDisplay();
        // 清空主圖表數值
        clearKInfo();
        // 清除圖表和圖表上的設定
        refreshChartItems();
        clearCharts();
        // Ordering matters: everything is cleared before the three requests go out, so stale
        // replies find no matching state.
        mainChart.hide();

        // 即時資料查詢
        quoteRequester.send(PositionMessage2.encode(stock), new KmmRequest.ResponseListener() {
            @Override
            public final void onResult(final Packet packet) {
                // The record is applied on a worker thread, and only the display step is moved to
                // the UI thread.
                screen.runOnWorkerThread(new Runnable() {
                    @Override
                    public final void run() {
                        final PositionMessage2.PositionRecord data = PositionMessage2.decode(packet.payload);

                        // Records for another symbol, or any record before the detail quote has
                        // set currentQuote, are dropped.
                        if (currentQuote == null || currentQuote.kind != data.type ||
                                !currentQuote.codeText.equals(data.orderNo)) {
                            // 商品有更換，不再更新目前的即時資料
                            return;
                        }

                        // A flag of -1 carries only reference values; the trade fields are zeroed,
                        // so QuoteRefreshRunnable shows the reference price with a zero change.
                        if (data.flag == -1) {
                            currentQuote.groupNo = data.count;
                            currentQuote.sessionNo = data.volume;
                            currentQuote.boardNo = data.bid;

                            // 其餘資料設定為0
                            currentQuote.dealPrice = 0;
                            currentQuote.volume = 0;
                            currentQuote.closeTime = 0;
                            currentQuote.avgPrice = 0;
                            currentQuote.detailDesc = new TimeOfDay(0, 0);
                        } else {
                            currentQuote.dealPrice = data.count;
                            // The mask clears the top two bits of packedVolume and keeps the low
                            // 62 bits as the volume.
                            currentQuote.volume = data.packedVolume & 0x3fffffffffffffffL;
                            currentQuote.closeTime = data.high;
                            currentQuote.avgPrice = data.unitCount;
                            currentQuote.detailDesc = new TimeOfDay(data.marketCode, data.tradeType, data.side);
                        }

                        // Only the display step is queued; currentQuote already holds the new
                        // values.
                        postQuoteRefresh();
                    }
                });
            }

            @Override
            public final void onFinish() {

            }
        });
        // 報價查詢
        tickRequester.send(StockDetailCodec.serialize(stock), new KmmRequest.ResponseListener() {
            @Override
            public final void onResult(final Packet packet) {
                WorkerPool.execute(new Runnable() {
                    @Override
                    public final void run() {
                        StockDetailCodec.StockDetailList data = StockDetailCodec.parse(packet.payload);

                        // A reply with no items leaves currentQuote null and the live fields
                        // blank.
                        if (data.items.isEmpty()) {
                            // 沒有解析到任何資料
                            return;
                        }

                        StockDetailCodec.StockDetail first = data.items.get(0);
                        // Only the first item is checked and used, and only while it still matches
                        // the current symbol.
                        if (first.kind == currentStock.type &&
                                first.codeText.equals(currentStock.text)) {
                            // 仍是目前的商品才更新報價
                            currentQuote = data.items.get(0);
                            postQuoteRefresh();
                        }
                    }
                });
            }

            @Override
            public final void onFinish() {

            }
        });
        // K圖資料
        requestKData();
    }

    @Override
    public final void setActive(boolean active) {
        // The symbol label is shown only while this screen is active; the float state is forced
        // back to the user's choice.
        symbolLabel.setVisibility(active ? View.VISIBLE : View.GONE);
        // 重新設定浮動資訊可顯示
        setFloatVisible(floatShown, true);
        // 版面配置完成後再重置浮動提示面板位置
        floatInfo.post(new Runnable() {
            @Override
            public final void run() {
                updateFloatPosition(true);
            }
        });
    }

    @Override
    public final void onStart() {
        // The action panel starts hidden, as it does after each setStock.
        mainChart.hide();
    }

    @Override
    public final void onPause() {
        // Unless pinned, a pending quote list is copied so paging here does not move the shared
        // list, and a single reload is queued; removing first avoids queueing it twice.
        PagedList<Symbol> quotes = SessionState.getInstance().pendingQuotes;
        if (quotes != null && !pinned) {
            // 建立新的序列儲存區(與原來的分開資料)
            stockList = quotes.copy();
            handler.removeCallbacks(refreshTask5);
            handler.post(refreshTask5);
        }
    }

    @Override
    public final void allFunctionsReady() {
        mainChart.hide();
    }

    @Override
    protected final boolean consumeEvent(ScreenFunction sourceScreen, ScreenEvent.ScreenEventType eventType, Object data) {
        // These three events always report as handled, even when pinned or when no pending list
        // exists.
        if (eventType == ScreenEvent.ScreenEventType.Open5000 ||
                eventType == ScreenEvent.ScreenEventType.Open5000_Weak ||
                eventType == ScreenEvent.ScreenEventType.OnStock) {
            // 取得商品序列資料
            PagedList<Symbol> quotes = SessionState.getInstance().pendingQuotes;
            if (quotes != null) {
                // A pinned screen still follows Open5000 but ignores Open5000_Weak and OnStock.
                if (pinned && eventType != ScreenEvent.ScreenEventType.Open5000) {
                    // 已固定且非 Open5000 事件，不處理
                    return true;
                }

                // A linkable source shares the same list object, so paging moves both screens;
                // otherwise a copy is used.
                if (!screen.canLink(this, sourceScreen)) {
                    // 不可連動時，建立新的序列儲存區
                    stockList = quotes.copy();
                } else {
                    stockList = quotes;
                }
            }
            // 取消序列更新的傳送
            handler.removeCallbacks(refreshTask5);
            return true;
        }
        // 檢測是否K線設定修改
        if (eventType == ScreenEvent.ScreenEventType.TASettingChanged) {
            // The event falls through to return false after the charts are rebuilt.
            onSettingChanged();
        }
        return false;
    }

    @Override
    protected final View hideKeyboard() {
        // Builds the whole view tree and wires its listeners; the constructors run it before
        // initCharts, which depends on these views.
        LayoutInflater inflater = LayoutInflater.from(screen.activity);
        View root = inflater.inflate(R.layout.function_5000_main, container2, false);

        // 指定要使用到的元件(控制)
        controlLayout = root.findViewById(R.id.layout_control);
        pinButton = root.findViewById(R.id.ib_pin);
        searchButton = root.findViewById(R.id.ib_search);
        stockNameEdit = root.findViewById(R.id.et_stkname);
        pagination = root.findViewById(R.id.page);
        settingButton = root.findViewById(R.id.ib_setting);

        symbolLabel = root.findViewById(R.id.tv_symbol);
        timeLabel = root.findViewById(R.id.tv_time);
        dealLabel = root.findViewById(R.id.tv_deal);
        volLabel = root.findViewById(R.id.tv_vol);
        avgLabel = root.findViewById(R.id.tv_avg);

        // K線資訊
        kInfoTable = root.findViewById(R.id.layout_k_info);
        kTimeLabel = root.findViewById(R.id.tv_k_time);
        kOpenLabel = root.findViewById(R.id.tv_k_open);
        kHighLabel = root.findViewById(R.id.tv_k_high);
        kLowLabel = root.findViewById(R.id.tv_k_low);
        kCloseLabel = root.findViewById(R.id.tv_k_close);
        kKindLabel = root.findViewById(R.id.tv_k_kind);
        kChangeLabel = root.findViewById(R.id.tv_k_change);
        kVolLabel = root.findViewById(R.id.tv_k_vol);

        // K線資訊(橫向)
        kInfoHeaderTable = root.findViewById(R.id.layout_k_info_h);
        kTimeLabelFloat = root.findViewById(R.id.tv_k_time_h);
        kOpenLabelFloat = root.findViewById(R.id.tv_k_open_h);
        kHighLabelFloat = root.findViewById(R.id.tv_k_high_h);
        kLowLabelFloat = root.findViewById(R.id.tv_k_low_h);
        kCloseLabelFloat = root.findViewById(R.id.tv_k_close_h);
        kKindLabelFloat = root.findViewById(R.id.tv_k_kind_h);
        kChangeLabelFloat = root.findViewById(R.id.tv_k_change_h);
        kVolLabelFloat = root.findViewById(R.id.tv_k_vol_h);

        // K線主圖表内容
        chartLayout = root.findViewById(R.id.layout_chart);

        // 完整圖表資料
        completeChartLayout = root.findViewById(R.id.layout_complete_chart);
        completeChart = root.findViewById(R.id.chart_complete);
        chartIndicator = root.findViewById(R.id.chart_indicator);

        // 浮動即時資訊
        floatInfo = root.findViewById(R.id.layout_float_info);
        // The basic block is inflated with floatInfo for its layout params but added later, after
        // moreIcon, so it sits at index 1.
        View sub = inflater.inflate(R.layout.function_5000_float_basic, floatInfo, false);

        // 浮動即時資訊
        kKindLabelInfo = sub.findViewById(R.id.tv_k_kind);
        kTimeLabelInfo = sub.findViewById(R.id.tv_k_time);
        kOpenLabelInfo = sub.findViewById(R.id.tv_k_open);
        kHighLabelInfo = sub.findViewById(R.id.tv_k_high);
        kLowLabelInfo = sub.findViewById(R.id.tv_k_low);
        kCloseLabelInfo = sub.findViewById(R.id.tv_k_close);
        kChangeLabelInfo = sub.findViewById(R.id.tv_k_change);
        kVolLabelInfo = sub.findViewById(R.id.tv_k_vol);

        moreIcon = new ImageView(screen.activity);
        moreIcon.setImageResource(R.drawable.icon_more_rotate);
        moreIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // moreIcon is added first so it is child 0, above the basic block.
        floatInfo.addView(moreIcon, ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(screen.activity, 20));
        floatInfo.addView(sub);

        moreIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Tapping the icon records the choice in floatShown and hides the panel; the
                // preference store is not written here.
                floatShown = false;
                setFloatVisible(false, false);
            }
        });

        // 畫面事件
        {
            pinButton.setOnStateChangedListener(new MyImageButton.OnStateChangedListener() {
                @Override
                public final void onStateChanged(boolean newState) {
                    pinned = newState;
                }
            });

            stockNameEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // A picked symbol becomes a one-item list, currentStock is cleared so setStock
                    // reloads, and OnStock is sent before loading so linked screens follow.
                    StockPickDialog pickDialog = new StockPickDialog(QuoteChartScreen.this);
                    pickDialog.listener = new StockPickDialog.PickListener() {
                        @Override
                        public final void onPick(Symbol symbol) {
                            SearchHistory.addSearchRecord(screen.activity, symbol);
                            List<Symbol> stocks = new ArrayList<>();
                            stocks.add(symbol);
                            stockList = new PagedList<>(stocks, 0);
                            pagination.setEnabled(stockList.hasMore());
                            currentStock = null;
                            dispatchEvent(QuoteChartScreen.this, ScreenEvent.ScreenEventType.OnStock, stockList);
                            setStock(symbol);
                        }
                    };
                    pickDialog.show();
                }
            });

            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // The selection result is loaded only after its current item is fetched, as
                    // refreshData does.
                    Selection selection = new Selection(screen.screenType, 2);
                    selection.listener = new Selection.ResultListener() {
                        @Override
                        public final void onResult(PagedList v1) {
                            pagination.setEnabled(false);
                            v1.current(new PagedList.ItemCallback<Symbol>() {
                                @Override
                                public final void onItem(Symbol item) {
                                    stockList = v1;
                                    if (stockList.hasMore()) {
                                        pagination.setEnabled(true);
                                    }
                                    currentStock = null;
                                    dispatchEvent(QuoteChartScreen.this,
                                            ScreenEvent.ScreenEventType.OnStock, stockList);
                                    setStock(item);
                                }
                            });
                        }
                    };
                    SearchDialogController controller = new SearchDialogController(screen, selection);
                    controller.show();
                }
            });

            // 商品序列換頁
            pagination.setEnabled(false);
            pagination.setOnActionListener(new Pagination2.OnActionListener() {
                @Override
                public final void onNext() {
                    // Both directions load the neighbouring item through pageListener, which
                    // reloads the symbol.
                    if (stockList != null) {
                        stockList.next(pageListener);
                    }
                }

                @Override
                public final void onPrevious() {
                    if (stockList != null) {
                        stockList.previous(pageListener);
                    }
                }
            });

            // 線圖種類設定
            settingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // The kind dialog is built anew on each click and kept in kindDialog so the
                    // kind and setting listeners can dismiss it.
                    View content = inflater.inflate(R.layout.function_5000_linekind,
                            null, false);
                    TextView current = content.findViewById(R.id.tv_current_kind);

                    TextView day = content.findViewById(R.id.tv_day);
                    TextView week = content.findViewById(R.id.tv_week);
                    TextView month = content.findViewById(R.id.tv_month);

                    TextView min1 = content.findViewById(R.id.tv_1min);
                    TextView min5 = content.findViewById(R.id.tv_5min);
                    TextView min10 = content.findViewById(R.id.tv_10min);
                    TextView min15 = content.findViewById(R.id.tv_15min);
                    TextView min30 = content.findViewById(R.id.tv_30min);
                    TextView min60 = content.findViewById(R.id.tv_60min);

                    Button setting = content.findViewById(R.id.btn_setting);
                    current.setText(ChartSettings.KLINE_KIND_NAME_IDS[chartKind]);
                    // 設定事件
                    day.setOnClickListener(kindClickListener);
                    week.setOnClickListener(kindClickListener);
                    month.setOnClickListener(kindClickListener);
                    min1.setOnClickListener(kindClickListener);
                    min5.setOnClickListener(kindClickListener);
                    min10.setOnClickListener(kindClickListener);
                    min15.setOnClickListener(kindClickListener);
                    min30.setOnClickListener(kindClickListener);
                    min60.setOnClickListener(kindClickListener);
                    setting.setOnClickListener(settingClickListener);

                    Dialog dialog = new Dialog(screen.activity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(content);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                    kindDialog = dialog;
                }
            });

            // 設定顯示狀態
            kKindLabel.setText(ChartSettings.KLINE_KIND_NAME_IDS[chartKind]);
            // 浮動顯示的狀態
            kKindLabelFloat.setText(ChartSettings.KLINE_KIND_NAME_IDS[chartKind]);
            kKindLabelInfo.setText(ChartSettings.KLINE_KIND_NAME_IDS[chartKind]);
            // Tapping the kind label in either table opens the floating panel and remembers that
            // choice.
            kKindLabel.setOnClickListener(new View.OnClickListener() {
                // 開啟浮動即時資訊
                @Override
                public final void onClick(View view) {
                    floatShown = true;
                    setFloatVisible(true, false);
                }
            });
            kKindLabelFloat.setOnClickListener(new View.OnClickListener() {
                // 開啟浮動即時資訊
                @Override
                public final void onClick(View view) {
                    floatShown = true;
                    setFloatVisible(true, false);
                }
            });
            // The change and volume labels can be cut off, so a tap shows their full text as a
            // toast; empty text shows nothing.
            kChangeLabel.setOnClickListener(new View.OnClickListener() {
                // 以提示顯示完整內容
                @Override
                public final void onClick(View view) {
                    String value = kChangeLabel.getText().toString();
                    if (!value.equals("")) {
                        ToastUtil.makeToast(screen.activity, value).show();
                    }
                }
            });
            kVolLabel.setOnClickListener(new View.OnClickListener() {
                // 以提示顯示完整內容
                @Override
                public final void onClick(View view) {
                    String value = kVolLabel.getText().toString();
                    if (!value.equals("")) {
                        ToastUtil.makeToast(screen.activity, value).show();
                    }
                }
            });
            // 設定完整資料圖表(不可操作，不繪製項目)
            completeChart.setEnableOperation(false);
            completeChart.getLayerAxis().setDrawItem(false);
            AxisChartView layerAxis = completeChart.getLayerAxis();
            PaddedAxis paddedAxis = new PaddedAxis();
            layerAxis.axes.add(paddedAxis);
            // 無軸時不保留Y軸空間
            completeChart.getLayerAxis().setReserveYSpaceForNoAxis(false);
            completeChart.getLayerAxis().setInnerBackgroundColor(0xFF000000);
        }

        return root;
    }

    @Override
    protected final void destroy() {
        // Re-runs refreshData, loading the current item of stockList when one is set.
        refreshData();
    }

    @Override
    protected final void getLayoutWidth() {
        // Cancels every request in flight.
        cancelRequests();
    }

    @Override
    public final void getFlags() {
        // Cancels every request and detaches the action panel.
        cancelRequests();
        mainChart.detach();
    }

    public final void hideKInfoTable() {
        // Hides controlLayout; the chart and info views stay as they are.
        controlLayout.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the charts from the stored settings and refills them from the history already held,
     * without a new request.
     */
    public final void onSettingChanged() {
        // 清空主圖表數值
        clearKInfo();
        // 重新建立圖表
        initCharts();
        if (currentKData == null) {
            return;
        }
        for (int i = 0; i < chartItems.size(); i++) {
            chartItems.get(i).setData(chartKind, currentKData);
        }
    }

    // 線圖種類選擇
    private View.OnClickListener kindClickListener = new View.OnClickListener() {
        // Sets chartKind from the tapped view, clears the info and charts, and requests history
        // for the new kind; an id that matches none leaves the kind unchanged but still reloads.
        @Override
        public final void onClick(View view) {
            if (kindDialog != null) {
                kindDialog.dismiss();
            }

            int resId = view.getId();
            if (resId == R.id.tv_day) {
                chartKind = ChartSettings.KLINE_DAY;
            } else if (resId == R.id.tv_week) {
                chartKind = ChartSettings.KLINE_WEEK;
            } else if (resId == R.id.tv_month) {
                chartKind = ChartSettings.KLINE_MONTH;
            } else if (resId == R.id.tv_1min) {
                chartKind = ChartSettings.KLINE_1MIN;
            } else if (resId == R.id.tv_5min) {
                chartKind = ChartSettings.KLINE_5MIN;
            } else if (resId == R.id.tv_10min) {
                chartKind = ChartSettings.KLINE_10MIN;
            } else if (resId == R.id.tv_15min) {
                chartKind = ChartSettings.KLINE_15MIN;
            } else if (resId == R.id.tv_30min) {
                chartKind = ChartSettings.KLINE_30MIN;
            } else if (resId == R.id.tv_60min) {
                chartKind = ChartSettings.KLINE_60MIN;
            }
            // 主圖表設定顯示狀態
            kKindLabel.setText(ChartSettings.KLINE_KIND_NAME_IDS[chartKind]);
            // 浮動顯示的狀態
            kKindLabelFloat.setText(ChartSettings.KLINE_KIND_NAME_IDS[chartKind]);
            kKindLabelInfo.setText(ChartSettings.KLINE_KIND_NAME_IDS[chartKind]);
            // 清空主圖表數值
            clearKInfo();
            // 清除圖表資料
            refreshChartItems();
            // 更新圖表資料
            requestKData();
        }
    };
    // 開啟技術分析設定
    private View.OnClickListener settingClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            if (kindDialog != null) {
                kindDialog.dismiss();
            }
            // The state names TASettingChanged, the event that consumeEvent answers by calling
            // onSettingChanged.
            ScreenState state = new ScreenState(ScreenEvent.ScreenEventType.TASettingChanged,
                    screen, QuoteChartScreen.this);
            dispatchEvent(QuoteChartScreen.this, ScreenEvent.ScreenEventType.Open5000_Setting,
                    state);
        }
    };
    // 換頁後切換商品
    private PagedList.ItemCallback<Symbol> pageListener = new PagedList.ItemCallback<Symbol>() {
        @Override
        public final void onItem(Symbol item) {
            // currentStock is cleared so setStock reloads even when loaded is true, and OnStock
            // lets linked screens follow the page change.
            currentStock = null;
            dispatchEvent(QuoteChartScreen.this, ScreenEvent.ScreenEventType.OnStock, stockList);
            // 設定即時資料表
            setStock(item);
        }
    };

    // 項目回調
    private ChartPager.OnPageChangeListener chartItemListener = new ChartPager.OnPageChangeListener() {
        @Override
        public final void onSwitched(ChartPager chartItem) {
            // When a chart switches its page while the panel is shown, its new legend views are
            // moved into the panel row.
            if (floatInfo.getVisibility() == View.VISIBLE) {
                // 浮動中，隨著內容顯示
                relayoutFloatRows(chartItem, true);
            }
        }
    };
}
