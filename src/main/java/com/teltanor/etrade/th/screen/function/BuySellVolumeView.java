/*
 * Shows, for one symbol, a three-slice pie of the openPrice, highPrice and lowPrice values with
 * their percentage shares, a line of colored detail numbers, two averages, and a per-minute line
 * chart of a cumulative ratio. bind() blanks everything and sends four requests. Each reply is
 * decoded off the UI thread and its changes are applied on the UI thread through runOnUiThread.
 * The summary reply stores summary, draws the panel and rebuilds the chart from the summary's
 * holdings; until it arrives, the position, quote and order replies are dropped, and afterwards
 * they only touch a summary whose market and code match. Position and quote replies patch summary
 * fields and redraw the panel, while order replies add volume to the newest minute of the
 * RunningTotal chain, with fillBackTo carrying the last ratio over minutes that got no value.
 */
package com.teltanor.etrade.th.screen.function;

import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltanor.core.time.TimeOfDay;
import com.teltanor.core.task.NumericStrings;
import com.teltanor.core.task.WorkerPool;
import com.teltanor.component.chart.AxisScale;
import com.teltanor.component.chart.ChartData;
import com.teltanor.component.chart.ChartLabel;
import com.teltanor.component.chart.ChartSeries;
import com.teltanor.component.chart.KGIChart;
import com.teltanor.component.chart.KGIPieChart;
import com.teltanor.component.chart.LineRenderer;
import com.teltanor.component.chart.PercentScaleAxis;
import com.teltanor.component.chart.ValueFormatter;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.ItemView;
import com.teltanor.etrade.th.common.PriceFormatter;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.AccountSummaryMessage;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.OrderMessage;
import com.teltanor.etrade.th.records.PositionMessage2;
import com.teltanor.etrade.th.records.QuoteMessage2;
import com.teltanor.transport.Packet;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An ItemView: getView hands out the inflated root, bind switches the symbol and sends the
 * requests, and onShow and onHide only reset them. Requests are sent only from bind, so no reply
 * can be applied before bind has been called with a non-null symbol.
 */
public final class BuySellVolumeView implements ItemView {
    /**
     * The symbol last passed to bind. A summary reply is accepted only when its market and code
     * equal this symbol's type and text, and a null symbol drops it.
     */
    Symbol symbol;
    /**
     * The owner whose screen2 supplies the context, activity, screen type and worker thread used
     * throughout this class.
     */
    ScreenFunction screen;
    /**
     * The summary for the bound symbol, or null from bind until a matching summary reply arrives.
     * Position and quote replies change its fields in place, and every reply listener other than
     * the summary one returns early while it is null.
     */
    AccountSummaryMessage.AccountSummary summary;
    /**
     * Minute keys, as produced by toHourMinuteString, that already have a value in series c1. Key
     * and value are the same string, so the map works as a set, and fillBackTo walks backwards
     * until it meets one of these keys.
     */
    Map<String, String> barKeys = new HashMap<>();
    /**
     * Totals up to the newest minute that got a value. It is null after bind, after a position
     * reset and before the first holding or order record.
     */
    RunningTotal runningTotal;

    private View rootView;
    private KGIPieChart pieChart;
    private TextView openNameView, openVolView, openPriceView;
    private TextView buyNameView, buyVolView, buyPriceView;
    private TextView sellNameView, sellVolView, sellPriceView;
    /**
     * The minute-axis chart with the single series c1. The summary reply and a position reset
     * rebuild it completely, and order replies and fillBackTo then add values point by point.
     */
    KGIChart chart;
    private TextView chartInfoView;
    /**
     * One request object per data source. All four are created once in the constructor and reused
     * for every bound symbol, and resetRequests resets them together.
     */
    private AccountSummaryMessage summaryMessage;
    private PositionMessage2 positionMessage;
    private QuoteMessage2 quoteMessage;
    private OrderMessage orderMessage;

    /**
     * The view is inflated with attachToRoot false, so the caller must add getView() to the parent
     * itself. The name labels start with a share of 0, which is the same text bind writes, and the
     * chart is set to small axis text, no user operation and a black inner background.
     */
    public BuySellVolumeView(ScreenFunction screen, ViewGroup parent) {
        this.screen = screen;
        View view = LayoutInflater.from(screen.screen2.context).inflate(R.layout.function_2031_p2_bs_vol, parent, false);
        this.pieChart = (KGIPieChart) view.findViewById(R.id.piechart);
        this.openNameView = (TextView) view.findViewById(R.id.tv_open_name);
        this.openVolView = (TextView) view.findViewById(R.id.tv_open_vol);
        this.openPriceView = (TextView) view.findViewById(R.id.tv_open_price);
        this.buyNameView = (TextView) view.findViewById(R.id.tv_buy_name);
        this.buyVolView = (TextView) view.findViewById(R.id.tv_buy_vol);
        this.buyPriceView = (TextView) view.findViewById(R.id.tv_buy_price);
        this.sellNameView = (TextView) view.findViewById(R.id.tv_sell_name);
        this.sellVolView = (TextView) view.findViewById(R.id.tv_sell_vol);
        this.sellPriceView = (TextView) view.findViewById(R.id.tv_sell_price);
        this.chart = (KGIChart) view.findViewById(R.id.chart);
        this.chartInfoView = (TextView) view.findViewById(R.id.tv_chart_info);

        // "0" is passed as the percentage argument of each label's format string, so the labels
        // read the same as after bind and before any data arrives.
        openNameView.setText(screen.screen2.context.getString(R.string.quote_p2_addinfo_bs_vol_field1, "0"));
        buyNameView.setText(screen.screen2.context.getString(R.string.quote_p2_addinfo_bs_vol_field2, "0"));
        sellNameView.setText(screen.screen2.context.getString(R.string.quote_p2_addinfo_bs_vol_field3, "0"));
        // These axis settings are made once here; clearChart in the rebuilds is not followed by a
        // second call, so they are expected to outlast it.
        chart.getLayerAxis().setTextSizeInDip(8);
        chart.getLayerAxis().setValueGapRatio(1.0f);
        chart.setEnableOperation(false);
        chart.getLayerAxis().setInnerBackgroundColor(Color.BLACK);

        this.rootView = view;
        // Each message object is built with the activity and screen type of the owning screen, and
        // bind uses them for every symbol.
        this.summaryMessage = new AccountSummaryMessage(screen.screen2.activity, screen.screen2.screenType);
        this.positionMessage = new PositionMessage2(screen.screen2.activity, screen.screen2.screenType);
        this.quoteMessage = new QuoteMessage2(screen.screen2.activity, screen.screen2.screenType);
        this.orderMessage = new OrderMessage(screen.screen2.activity, screen.screen2.screenType);
    }

    /**
     * Packs the calendar's hour and minute as HHMM (14:05 becomes 1405) and returns true when that
     * value equals the first argument or the end of any range. Callers pass the summary's lotSize,
     * so both the first minute of the axis and the end minute of each range count as edges. With
     * an empty level list, only the first check can match.
     */
    private static boolean isSessionEdge(short ticksize, List<AccountSummaryMessage.Range> levels, Calendar time) {
        int value = time.get(Calendar.HOUR_OF_DAY) * 100 + time.get(Calendar.MINUTE);

        if (value == ticksize) {
            return true;
        }

        for (AccountSummaryMessage.Range level: levels) {
            if (value == level.end) {
                return true;
            }
        }

        return false;
    }

    /**
     * One link in a chain of cumulative sums built from oldest to newest: each new link adds its
     * holding to the previous link's totals, so the newest link holds sums over all minutes so
     * far. The charted ratio is feeTotal / balanceTotal * 100, and because balanceTotal counts fee
     * as well as balance, it stays between 0 and 100 when the amounts are not negative.
     */
    final class RunningTotal {
        /**
         * The holding for this link's minute. Order replies in the same minute raise its fields
         * and this link's totals together, so the two stay in step.
         */
        public AccountSummaryMessage.Holding holding;
        /**
         * The sum of amount over the chain. It is kept up to date but is not read by the ratio or
         * by the info text.
         */
        public long amountTotal;
        public long feeTotal;
        public long balanceTotal;

        /**
         * Worked example: a holding with fee 30 and balance 70 and no prev gives feeTotal 30 and
         * balanceTotal 100, a ratio of 30%. A next holding with fee 10 and balance 40 then gives
         * feeTotal 40 and balanceTotal 150, about 26.67%.
         */
        public RunningTotal(AccountSummaryMessage.Holding holding, RunningTotal prev) {
            this.holding = holding;
            // A null prev starts a new chain. This happens at the first holding of a rebuild or at
            // the first order record after bind or a reset.
            if (prev != null) {
                this.amountTotal = prev.amountTotal + holding.amount;
                this.feeTotal = prev.feeTotal + holding.fee;
                this.balanceTotal = prev.balanceTotal + holding.balance + holding.fee;
            } else {
                this.amountTotal = holding.amount;
                this.feeTotal = holding.fee;
                this.balanceTotal = holding.balance + holding.fee;
            }
        }
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public void bind(Symbol symbol) {
        this.symbol = symbol;
        // Clearing summary here makes late replies for the previous symbol fall away. Every
        // non-summary listener returns while summary is null, and a late summary fails the check
        // against the new symbol.
        this.summary = null;
        this.runningTotal = null;
        this.barKeys.clear();

        // The reset runs before the sends below, so each bind starts from freshly reset request
        // objects.
        resetRequests();

        openNameView.setText(screen.screen2.context.getString(R.string.quote_p2_addinfo_bs_vol_field1, "0"));
        openVolView.setText("");
        openPriceView.setText("");
        buyNameView.setText(screen.screen2.context.getString(R.string.quote_p2_addinfo_bs_vol_field2, "0"));
        buyVolView.setText("");
        buyPriceView.setText("");
        sellNameView.setText(screen.screen2.context.getString(R.string.quote_p2_addinfo_bs_vol_field3, "0"));
        sellVolView.setText("");
        sellPriceView.setText("");
        // The pie's slice list is cleared directly and the view is invalidated so that it redraws
        // empty.
        pieChart.slices.clear();
        pieChart.invalidate();
        chart.clearChart();
        chartInfoView.setText("");

        // With no symbol, the view stays blank and no request is sent.
        if (symbol == null) {
            return;
        }

        // Position replies: a flag of -1 zeroes the volume and price fields, takes totalCount from
        // the record and empties the chart data. Any other flag copies five record fields into the
        // summary and redraws the panel if one of them changed.
        this.positionMessage.send(PositionMessage2.encode(symbol), new KmmRequest.ResponseListener() {
            @Override
            public void onResult(Packet packet) {
                // Decoding runs on the screen's worker thread. Only the decoded record is handed
                // to the UI thread, where all view and field updates happen.
                screen.screen2.runOnWorkerThread(new Runnable() {
                    public void run() {
                        final PositionMessage2.PositionRecord record = PositionMessage2.decode(packet.payload);

                        screen.screen2.activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // Dropped until the summary reply has stored a summary, because
                                // every update below writes into it.
                                if (summary == null) {
                                    return;
                                }

                                // A reply for a market or code other than the summary's is
                                // dropped, for example one still in flight for a symbol that was
                                // bound earlier.
                                if (record.type != summary.market || !record.orderNo.equals(summary.code)) {
                                    return;
                                }

                                boolean changed = false;
                                AccountSummaryMessage.AccountSummary s = summary;

                                // A flag of -1 resets the summary's state. The fields below are
                                // zeroed, the holdings are emptied, and the panel and chart are
                                // redrawn from that empty state before returning.
                                if (record.flag == -1) {
                                    s.openPrice = 0;
                                    s.highPrice = 0;
                                    s.lowPrice = 0;
                                    s.bidQty = 0;
                                    s.askQty = 0;
                                    s.buyCount = 0;
                                    s.sellCount = 0;
                                    s.totalQty = 0;
                                    // totalCount is the reference that every colored number and
                                    // both averages are compared against, so the reset takes a new
                                    // value from the record instead of zeroing it.
                                    s.totalCount = record.count;
                                    // With the holdings emptied, the chart rebuild below lays out
                                    // the axis and an empty line but plots no values, and
                                    // runningTotal is cleared to match.
                                    s.holdings.clear();

                                    runningTotal = null;

                                    // After the reset, all three slice values are 0.
                                    if (summary != null) {
                                        AccountSummaryMessage.AccountSummary s2 = summary;
                                        // The slices take openPrice, highPrice and lowPrice under
                                        // the keys OpenV, BuyV and SellV. The same three fields
                                        // drive the percentages and volume texts below.
                                        KGIPieChart.Slice slice1 = new KGIPieChart.Slice("OpenV", s2.openPrice, 0xFFFFFF00);
                                        KGIPieChart.Slice slice2 = new KGIPieChart.Slice("BuyV", s2.highPrice, AppConfig.buySideColor);
                                        KGIPieChart.Slice slice3 = new KGIPieChart.Slice("SellV", s2.lowPrice, AppConfig.colorSlot20);

                                        List<KGIPieChart.Slice> slices =  new ArrayList<>();
                                        slices.add(slice1);
                                        slices.add(slice2);
                                        slices.add(slice3);

                                        pieChart.setValue(slices);
                                    }

                                    if (summary != null) {
                                        AccountSummaryMessage.AccountSummary s2 = summary;
                                        // The shares are taken over the same three fields as the
                                        // pie, so they add up to about 100. Example: 200, 500 and
                                        // 300 give a total of 1000 and shares of 20, 50 and 30.
                                        long totalVol = s2.openPrice + s2.lowPrice + s2.highPrice;

                                        // A zero total shows "0" for every share instead of
                                        // dividing by zero, which after a reset is the case here.
                                        String p1 = totalVol == 0 ? "0" : AppConfig.formatOptional2.format((double) s2.openPrice / totalVol * 100.0);
                                        String p2 = totalVol == 0 ? "0" : AppConfig.formatOptional2.format((double) s2.highPrice / totalVol * 100.0);
                                        String p3 = totalVol == 0 ? "0" : AppConfig.formatOptional2.format((double) s2.lowPrice / totalVol * 100.0);
                                        openNameView.setText(screen.screen2.context.getString(R.string.quote_p2_addinfo_bs_vol_field1, p1));
                                        buyNameView.setText(screen.screen2.context.getString(R.string.quote_p2_addinfo_bs_vol_field2, p2));
                                        sellNameView.setText(screen.screen2.context.getString(R.string.quote_p2_addinfo_bs_vol_field3, p3));

                                        // The raw values are shown grouped and without decimals
                                        // next to their shares.
                                        openVolView.setText(AppConfig.groupedNoDecimal.format(s2.openPrice));
                                        buyVolView.setText(AppConfig.groupedNoDecimal.format(s2.highPrice));
                                        sellVolView.setText(AppConfig.groupedNoDecimal.format(s2.lowPrice));

                                        // Each number is colored against totalCount. A value of
                                        // zero keeps priceFlatColor. A zero reference gives
                                        // priceNoRefColor. Above the reference gives priceUpColor,
                                        // below gives priceDownColor, and equal keeps priceFlatColor.
                                        int colorOpenV = AppConfig.priceFlatColor;
                                        if (s2.buyCount != 0) {
                                            if (s2.totalCount == 0) {
                                                colorOpenV = AppConfig.priceNoRefColor;
                                            } else if (s2.buyCount > s2.totalCount) {
                                                colorOpenV = AppConfig.priceUpColor;
                                            } else if (s2.buyCount < s2.totalCount) {
                                                colorOpenV = AppConfig.priceDownColor;
                                            }
                                        }
                                        int colorBuyV = AppConfig.priceFlatColor;
                                        if (s2.bidQty != 0) {
                                            if (s2.totalCount == 0) {
                                                colorBuyV = AppConfig.priceNoRefColor;
                                            } else if (s2.bidQty > s2.totalCount) {
                                                colorBuyV = AppConfig.priceUpColor;
                                            } else if (s2.bidQty < s2.totalCount) {
                                                colorBuyV = AppConfig.priceDownColor;
                                            }
                                        }
                                        int colorSellV = AppConfig.priceFlatColor;
                                        if (s2.askQty != 0) {
                                            if (s2.totalCount == 0) {
                                                colorSellV = AppConfig.priceNoRefColor;
                                            } else if (s2.askQty > s2.totalCount) {
                                                colorSellV = AppConfig.priceUpColor;
                                            } else if (s2.askQty < s2.totalCount) {
                                                colorSellV = AppConfig.priceDownColor;
                                            }
                                        }

                                        // The three detail numbers are formatted with the
                                        // summary's decimals before they are wrapped in colored
                                        // font tags.
                                        String pbuyCount = PriceFormatter.formatPrice(s2.buyCount, s2.decimals);
                                        String pbidQty = PriceFormatter.formatPrice(s2.bidQty, s2.decimals);
                                        String paskQty = PriceFormatter.formatPrice(s2.askQty, s2.decimals);
                                        Spanned detail;

                                        // With two or more levels, the detail line shows buyCount,
                                        // bidQty and askQty, trimmed from the right: askQty is
                                        // left out when it is 0, and bidQty is then left out too
                                        // when it is also 0. With fewer levels, buyCount is not
                                        // shown at all, only bidQty and, when it is non-zero,
                                        // askQty.
                                        if (s2.levels.size() >= 2) {
                                            // Each color is written with %X and its first two hex
                                            // digits are cut off. An opaque color such as
                                            // 0xFF11AA33 prints as FF11AA33, and substring(2)
                                            // leaves 11AA33 for the font tag's #RRGGBB.
                                            detail = s2.askQty != 0 ?
                                                    Html.fromHtml(String.format("<font color=\"#%s\">%s</font>/<font color=\"#%s\">%s</font>/<font color=\"#%s\">%s</font>",
                                                            String.format("%X", colorOpenV).substring(2), pbuyCount,
                                                            String.format("%X", colorBuyV).substring(2), pbidQty,
                                                            String.format("%X", colorSellV).substring(2), paskQty)) :
                                                    (s2.bidQty != 0) ?
                                                            Html.fromHtml(String.format("<font color=\"#%s\">%s</font>/<font color=\"#%s\">%s</font>",
                                                                    String.format("%X", colorOpenV).substring(2), pbuyCount,
                                                                    String.format("%X", colorBuyV).substring(2), pbidQty)) :
                                                            Html.fromHtml(String.format("<font color=\"#%s\">%s</font>",
                                                                    String.format("%X", colorOpenV).substring(2), pbuyCount));
                                        } else {
                                            // The shorter form pairs bidQty with askQty, using the
                                            // colors worked out above for each.
                                            detail = s2.askQty != 0 ?
                                                    Html.fromHtml(String.format("<font color=\"#%s\">%s</font>/<font color=\"#%s\">%s</font>",
                                                            String.format("%X", colorBuyV).substring(2), pbidQty,
                                                            String.format("%X", colorSellV).substring(2), paskQty)) :
                                                    Html.fromHtml(String.format("<font color=\"#%s\">%s</font>",
                                                            String.format("%X", colorBuyV).substring(2), pbidQty));
                                        }
                                        // Html.fromHtml turns the font tags into colored spans, so
                                        // a single TextView shows numbers in up to three colors.
                                        openPriceView.setText(detail);

                                        // The buy average prints totalQty with the summary's
                                        // decimals, and colorizeReference is given totalCount as
                                        // the reference to color against.
                                        buyPriceView.setText("Avg. " + PriceFormatter.formatPrice(s2.totalQty, s2.decimals));
                                        PriceFormatter.colorizeReference(buyPriceView, s2.totalQty, s2.totalCount, true);

                                        // The sell average does the same with sellCount and the
                                        // same totalCount reference.
                                        sellPriceView.setText("Avg. " + PriceFormatter.formatPrice(s2.sellCount, s2.decimals));
                                        PriceFormatter.colorizeReference(sellPriceView, s2.sellCount, s2.totalCount, true);
                                    }

                                    // Rebuilds the whole chart from the summary: an axis from
                                    // lotSize to tickSize with one slot per minute outside the
                                    // ranges and one per range, then the holdings replayed as
                                    // cumulative ratios.
                                    if (summary != null) {
                                        AccountSummaryMessage.AccountSummary s2 = summary;

                                        chart.clearChart();

                                        // The value axis is a percent scale with integer labels
                                        // and a fixed interval of 5. The plotted values are ratios
                                        // that are already multiplied by 100.
                                        AxisScale valueAxis = new PercentScaleAxis();
                                        valueAxis.formatter = new ValueFormatter.DecimalFormatter(AppConfig.formatInteger);
                                        valueAxis.fixedInterval = 5;
                                        chart.getLayerAxis().setAxis(true, valueAxis, true);

                                        // lotSize and tickSize are read as HHMM times and turned
                                        // into minutes since midnight, and length is the number of
                                        // minutes from one to the other, both ends included.
                                        // Example: 930 and 1630 give 570 and 990, so length is
                                        // 421, one slot per minute from 09:30 to 16:30.
                                        int open = s2.lotSize / 100 * 60 + s2.lotSize % 100;
                                        int close = s2.tickSize / 100 * 60 + s2.tickSize % 100;
                                        int length = close - open + 1;
                                        // A close before or equal to the open means the span
                                        // crosses midnight, so a day is added. Example: 2200 to
                                        // 0200 gives 120 - 1320 + 1 = -1199, plus 1440 is 241
                                        // minutes; equal times give 1 + 1440 = 1441.
                                        if (length <= 1) {
                                            length += 24 * 60;
                                        }

                                        List<ChartLabel> items = new ArrayList<>();
                                        // Only hour and minute are set, and only hour and minute
                                        // are read below, so the date and seconds left over from
                                        // now do not matter. Adding minutes lets the calendar roll
                                        // past midnight by itself.
                                        Calendar time = Calendar.getInstance();
                                        time.set(Calendar.HOUR_OF_DAY, s2.lotSize/100);
                                        time.set(Calendar.MINUTE, s2.lotSize%100);

                                        // lastRangeIndex and rangeIndex make each range produce a
                                        // single label, and lastHour decides whether a normal
                                        // minute shows its hour.
                                        int index = 0;
                                        int lastRangeIndex = -1;
                                        int rangeIndex =0;
                                        int lastHour = -1;

                                        // One pass per minute of the session, and each pass adds
                                        // at most one label.
                                        while (index < length) {
                                            boolean custom = false;

                                            // The first matching range wins because of the break
                                            // below. A minute inside no range gets a normal label.
                                            for (int i = 0, ii = s2.levels.size();i < ii;i ++) {
                                                AccountSummaryMessage.Range range = s2.levels.get(i);

                                                int v = time.get(Calendar.HOUR_OF_DAY) * 100 + time.get(Calendar.MINUTE);

                                                boolean match = false;

                                                // Both ends are excluded, so the begin and end
                                                // minutes get normal labels. A range with begin
                                                // greater than end wraps midnight: 2330 to 0030
                                                // matches 23:31 through 00:29. A range whose begin
                                                // equals its end matches nothing.
                                                if (range.begin < range.end) {
                                                    match = v > range.begin && v < range.end;
                                                }else if (range.begin > range.end) {
                                                    match = v > range.begin || v < range.end;
                                                }

                                                if (match) {
                                                    custom = true;
                                                    // Entering a different range starts its count again.
                                                    // Normal minutes do not clear lastRangeIndex, so
                                                    // coming back into the same range later in the loop
                                                    // adds no second label.
                                                    if (lastRangeIndex != i) {
                                                        lastRangeIndex = i;
                                                        rangeIndex = 0;
                                                    }
                                                    // Only the first minute inside a range adds a label,
                                                    // keyed "--XX" plus the range index and "-1" and
                                                    // carrying the begin and end times. Example: for a
                                                    // range 1230 to 1400 at index 0, the label "--XX0-1"
                                                    // with 12:30 and 14:00 is added at 12:31, and 12:32
                                                    // to 13:59 add nothing, so the whole break takes one
                                                    // slot.
                                                    if (rangeIndex <= 0) {
                                                        rangeIndex += 1;

                                                        int begin = range.begin;
                                                        int begin_hour = begin / 100;
                                                        int begin_min = begin % 100;

                                                        String labela = NumericStrings.padLeft(Integer.toString(begin_hour), 2) + ":" + NumericStrings.padLeft(Integer.toString(begin_min), 2);

                                                        int end = range.end;
                                                        int end_hour = end / 100;
                                                        int end_min = end % 100;

                                                        String labelb = NumericStrings.padLeft(Integer.toString(end_hour), 2) + ":" + NumericStrings.padLeft(Integer.toString(end_min), 2);

                                                        ChartLabel label = new ChartLabel("--XX" + i + "-" + rangeIndex, null, null);
                                                        label.setLabels(labela, labelb);

                                                        items.add(label);
                                                    }

                                                    break;
                                                }
                                            }

                                            // A minute outside every range gets its own slot,
                                            // keyed by its hour-minute string, which is the same
                                            // key the order and holding values are stored under.
                                            if (!custom) {
                                                TimeOfDay time2 = new TimeOfDay(time);
                                                int hour = time.get(Calendar.HOUR_OF_DAY);
                                                int minute = time.get(Calendar.MINUTE);

                                                // first is true at an edge minute that is not on the
                                                // hour, such as a start at 9:30 or a range end at
                                                // 13:30. Its label shows H:MM with no leading zero
                                                // on the hour and sets lastHour.
                                                boolean first = isSessionEdge((short) s2.lotSize, s2.levels, time) && minute != 0;

                                                if (first) {
                                                    items.add(new ChartLabel(time2.toHourMinuteString(), Integer.toString(hour) + ":" + NumericStrings.padLeft(Integer.toString(minute), 2), time2.toHourMinuteString()));
                                                    lastHour = hour;
                                                }else {
                                                    // Other minutes show the hour number only at the
                                                    // first minute of a new hour, and later minutes of
                                                    // the same hour get a null text. Example with a
                                                    // start at 930: 09:30 shows "9:30", 09:31 to 09:59
                                                    // show nothing and 10:00 shows "10". A range end at
                                                    // 1400 is on the hour, so it takes this path and
                                                    // shows "14".
                                                    if (hour == lastHour) {
                                                        items.add(new ChartLabel(time2.toHourMinuteString(), null, time2));
                                                    }else {
                                                        items.add(new ChartLabel(time2.toHourMinuteString(), Integer.toString(hour), time2));
                                                        lastHour = hour;
                                                    }
                                                }
                                            }

                                            index ++;

                                            time.add(Calendar.MINUTE, 1);
                                        }

                                        // The labels become the chart's x slots, in the order they
                                        // were built.
                                        chart.setChartItem(items);

                                        // Each slot gets an empty ChartData under the same key, so
                                        // series c1 starts with no values, and the putItemValues
                                        // calls later pass these same keys.
                                        List<ChartData> cds = new ArrayList<>();
                                        for (int i = 0; i < items.size(); i++) {
                                            ChartData item = new ChartData(items.get(i).key, null);
                                            cds.add(item);
                                        }
                                        // "c1" is the series id that every putItemValues call in
                                        // this class uses.
                                        ChartSeries series = new ChartSeries("c1", cds, valueAxis, new LineRenderer(Color.YELLOW));
                                        chart.addChartLine(series, true);

                                        // Keys and totals are cleared before the holdings are
                                        // replayed, so fillBackTo stops only at minutes set during
                                        // this rebuild.
                                        barKeys.clear();
                                        runningTotal = null;

                                        // Holdings are replayed in list order. Each one first
                                        // fills any gap before its minute with the previous ratio,
                                        // then extends the chain and plots the new ratio at its
                                        // own minute.
                                        for (int i = 0, ii =s2.holdings.size() ; i < ii; i++) {
                                            AccountSummaryMessage.Holding holding = s2.holdings.get(i);
                                            // fillBackTo runs before the new link is made, so the
                                            // gap minutes get the ratio as it stood before this
                                            // holding.
                                            fillBackTo(holding.time);

                                            runningTotal = new RunningTotal(holding, runningTotal);

                                            String key = holding.time.toHourMinuteString();
                                            barKeys.put(key, key);

                                            // A zero balanceTotal plots 0 instead of dividing by
                                            // zero.
                                            if (runningTotal.balanceTotal != 0) {
                                                chart.putItemValues(key, null, "c1", new double[]{(double) runningTotal.feeTotal / runningTotal.balanceTotal * 100.0}, false);
                                            } else {
                                                chart.putItemValues(key, null, "c1", new double[]{0.0}, false);
                                            }
                                        }

                                        chart.setVisibleRange(-1, items.size());
                                    }

                                    // The info text shows the newest minute's time and, on a
                                    // second line, its ratio with two decimals and a percent sign;
                                    // a zero balanceTotal gives 0.00%. With no totals, as right
                                    // after this reset, it is blank.
                                    if (runningTotal != null) {
                                        chartInfoView.setText(runningTotal.holding.time.toHourMinuteString() + "\n" + (runningTotal.balanceTotal != 0 ?(AppConfig.format2Decimals.format((double) runningTotal.feeTotal / runningTotal.balanceTotal * 100.0)) : "0.00") + "%");
                                    } else {
                                        chartInfoView.setText("");
                                    }
                                    // The return skips the field copies below, which apply only to
                                    // replies that are not resets.
                                    return;
                                }

                                // Each copy also records whether the value differed, so a reply
                                // that repeats the stored values causes no redraw. The pairs are
                                // buyVolume to highPrice, close to lowPrice, unitCount to bidQty,
                                // sellAverage to sellCount and buyAverage to totalQty.
                                if (s.highPrice != record.buyVolume) {
                                    s.highPrice = record.buyVolume;
                                    changed = true;
                                }
                                if (s.lowPrice != record.close) {
                                    s.lowPrice = record.close;
                                    changed = true;
                                }
                                if (s.bidQty != record.unitCount) {
                                    s.bidQty = record.unitCount;
                                    changed = true;
                                }
                                if (s.sellCount != record.sellAverage) {
                                    s.sellCount = record.sellAverage;
                                    changed = true;
                                }
                                if (s.totalQty != record.buyAverage) {
                                    s.totalQty = record.buyAverage;
                                    changed = true;
                                }

                                // Only the pie and the texts are redrawn here. The chart depends
                                // on holdings and running totals, which these fields do not touch,
                                // so it is left as is.
                                if (changed) {
                                    if (summary != null) {
                                        AccountSummaryMessage.AccountSummary s2 = summary;
                                        KGIPieChart.Slice slice1 = new KGIPieChart.Slice("OpenV", s2.openPrice, 0xFFFFFF00);
                                        KGIPieChart.Slice slice2 = new KGIPieChart.Slice("BuyV", s2.highPrice, AppConfig.buySideColor);
                                        KGIPieChart.Slice slice3 = new KGIPieChart.Slice("SellV", s2.lowPrice, AppConfig.colorSlot20);

                                        List<KGIPieChart.Slice> slices =  new ArrayList<>();
                                        slices.add(slice1);
                                        slices.add(slice2);
                                        slices.add(slice3);

                                        pieChart.setValue(slices);
                                    }

                                    if (summary != null) {
                                        AccountSummaryMessage.AccountSummary s2 = summary;
                                        // highPrice and lowPrice may have just changed, so all
                                        // three shares are worked out again even though openPrice
                                        // did not move.
                                        long totalVol = s2.openPrice + s2.lowPrice + s2.highPrice;

                                        String p1 = totalVol == 0 ? "0" : AppConfig.formatOptional2.format((double) s2.openPrice / totalVol * 100.0);
                                        String p2 = totalVol == 0 ? "0" : AppConfig.formatOptional2.format((double) s2.highPrice / totalVol * 100.0);
                                        String p3 = totalVol == 0 ? "0" : AppConfig.formatOptional2.format((double) s2.lowPrice / totalVol * 100.0);
                                        openNameView.setText(screen.screen2.context.getString(R.string.quote_p2_addinfo_bs_vol_field1, p1));
                                        buyNameView.setText(screen.screen2.context.getString(R.string.quote_p2_addinfo_bs_vol_field2, p2));
                                        sellNameView.setText(screen.screen2.context.getString(R.string.quote_p2_addinfo_bs_vol_field3, p3));

                                        openVolView.setText(AppConfig.groupedNoDecimal.format(s2.openPrice));
                                        buyVolView.setText(AppConfig.groupedNoDecimal.format(s2.highPrice));
                                        sellVolView.setText(AppConfig.groupedNoDecimal.format(s2.lowPrice));

                                        int colorOpenV = AppConfig.priceFlatColor;
                                        if (s2.buyCount != 0) {
                                            if (s2.totalCount == 0) {
                                                colorOpenV = AppConfig.priceNoRefColor;
                                            } else if (s2.buyCount > s2.totalCount) {
                                                colorOpenV = AppConfig.priceUpColor;
                                            } else if (s2.buyCount < s2.totalCount) {
                                                colorOpenV = AppConfig.priceDownColor;
                                            }
                                        }
                                        int colorBuyV = AppConfig.priceFlatColor;
                                        // bidQty may come from this reply, so the middle number's
                                        // color is worked out again against the current
                                        // totalCount.
                                        if (s2.bidQty != 0) {
                                            if (s2.totalCount == 0) {
                                                colorBuyV = AppConfig.priceNoRefColor;
                                            } else if (s2.bidQty > s2.totalCount) {
                                                colorBuyV = AppConfig.priceUpColor;
                                            } else if (s2.bidQty < s2.totalCount) {
                                                colorBuyV = AppConfig.priceDownColor;
                                            }
                                        }
                                        int colorSellV = AppConfig.priceFlatColor;
                                        if (s2.askQty != 0) {
                                            if (s2.totalCount == 0) {
                                                colorSellV = AppConfig.priceNoRefColor;
                                            } else if (s2.askQty > s2.totalCount) {
                                                colorSellV = AppConfig.priceUpColor;
                                            } else if (s2.askQty < s2.totalCount) {
                                                colorSellV = AppConfig.priceDownColor;
                                            }
                                        }

                                        String pbuyCount = PriceFormatter.formatPrice(s2.buyCount, s2.decimals);
                                        String pbidQty = PriceFormatter.formatPrice(s2.bidQty, s2.decimals);
                                        String paskQty = PriceFormatter.formatPrice(s2.askQty, s2.decimals);
                                        Spanned detail;

                                        // A bidQty that changes between 0 and non-zero can add or
                                        // drop the middle number of the detail line in the
                                        // two-or-more-levels form.
                                        if (s2.levels.size() >= 2) {
                                            detail = s2.askQty != 0 ?
                                                    Html.fromHtml(String.format("<font color=\"#%s\">%s</font>/<font color=\"#%s\">%s</font>/<font color=\"#%s\">%s</font>",
                                                            String.format("%X", colorOpenV).substring(2), pbuyCount,
                                                            String.format("%X", colorBuyV).substring(2), pbidQty,
                                                            String.format("%X", colorSellV).substring(2), paskQty)) :
                                                    (s2.bidQty != 0) ?
                                                            Html.fromHtml(String.format("<font color=\"#%s\">%s</font>/<font color=\"#%s\">%s</font>",
                                                                    String.format("%X", colorOpenV).substring(2), pbuyCount,
                                                                    String.format("%X", colorBuyV).substring(2), pbidQty)) :
                                                            Html.fromHtml(String.format("<font color=\"#%s\">%s</font>",
                                                                    String.format("%X", colorOpenV).substring(2), pbuyCount));
                                        } else {
                                            detail = s2.askQty != 0 ?
                                                    Html.fromHtml(String.format("<font color=\"#%s\">%s</font>/<font color=\"#%s\">%s</font>",
                                                            String.format("%X", colorBuyV).substring(2), pbidQty,
                                                            String.format("%X", colorSellV).substring(2), paskQty)) :
                                                    Html.fromHtml(String.format("<font color=\"#%s\">%s</font>",
                                                            String.format("%X", colorBuyV).substring(2), pbidQty));
                                        }
                                        openPriceView.setText(detail);

                                        // totalQty and sellCount are refreshed by this reply, so
                                        // both averages are written again here.
                                        buyPriceView.setText("Avg. " + PriceFormatter.formatPrice(s2.totalQty, s2.decimals));
                                        PriceFormatter.colorizeReference(buyPriceView, s2.totalQty, s2.totalCount, true);

                                        sellPriceView.setText("Avg. " + PriceFormatter.formatPrice(s2.sellCount, s2.decimals));
                                        PriceFormatter.colorizeReference(sellPriceView, s2.sellCount, s2.totalCount, true);
                                    }
                                }
                            }
                        });
                    }
                });
            }

            @Override
            public void onFinish() {}
        });

        // Quote replies update three summary fields, openPrice from balance, askQty from rate and
        // buyCount from lot, and redraw the panel if any of them changed. The chart is not
        // touched.
        this.quoteMessage.send(QuoteMessage2.encode(symbol), new KmmRequest.ResponseListener() {
            @Override
            public void onResult(Packet packet) {
                // As with the position reply, decoding runs on the worker thread and only the
                // record reaches the UI thread.
                screen.screen2.runOnWorkerThread(new Runnable() {
                    public void run() {
                        final QuoteMessage2.QuoteRecord record = QuoteMessage2.decode(packet.payload);

                        screen.screen2.activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // Dropped until a summary exists, so quote data arriving before
                                // the summary is not kept anywhere.
                                if (summary == null) {
                                    return;
                                }

                                // The same market and code match as the position listener, against
                                // the stored summary rather than the bound symbol.
                                if (record.type != summary.market || !record.orderNo.equals(summary.code)) {
                                    return;
                                }

                                boolean changed = false;
                                AccountSummaryMessage.AccountSummary s = summary;

                                // A change in openPrice moves the OpenV slice and all three
                                // shares, since it is part of the total.
                                if (s.openPrice != record.balance) {
                                    s.openPrice = record.balance;
                                    changed = true;
                                }
                                if (s.askQty != record.rate) {
                                    s.askQty = record.rate;
                                    changed = true;
                                }
                                if (s.buyCount != record.lot) {
                                    s.buyCount = record.lot;
                                    changed = true;
                                }

                                // The redraw below is the same panel update the other listeners
                                // run, driven only by the summary's current fields.
                                if (changed) {
                                    if (summary != null) {
                                        AccountSummaryMessage.AccountSummary s2 = summary;
                                        KGIPieChart.Slice slice1 = new KGIPieChart.Slice("OpenV", s2.openPrice, 0xFFFFFF00);
                                        KGIPieChart.Slice slice2 = new KGIPieChart.Slice("BuyV", s2.highPrice, AppConfig.buySideColor);
                                        KGIPieChart.Slice slice3 = new KGIPieChart.Slice("SellV", s2.lowPrice, AppConfig.colorSlot20);

                                        List<KGIPieChart.Slice> slices =  new ArrayList<>();
                                        slices.add(slice1);
                                        slices.add(slice2);
                                        slices.add(slice3);

                                        pieChart.setValue(slices);
                                    }

                                    if (summary != null) {
                                        AccountSummaryMessage.AccountSummary s2 = summary;
                                        // Example: openPrice moving from 200 to 400 while the
                                        // other two stay at 500 and 300 gives a total of 1200 and
                                        // shares of about 33.33, 41.67 and 25.
                                        long totalVol = s2.openPrice + s2.lowPrice + s2.highPrice;

                                        String p1 = totalVol == 0 ? "0" : AppConfig.formatOptional2.format((double) s2.openPrice / totalVol * 100.0);
                                        String p2 = totalVol == 0 ? "0" : AppConfig.formatOptional2.format((double) s2.highPrice / totalVol * 100.0);
                                        String p3 = totalVol == 0 ? "0" : AppConfig.formatOptional2.format((double) s2.lowPrice / totalVol * 100.0);
                                        openNameView.setText(screen.screen2.context.getString(R.string.quote_p2_addinfo_bs_vol_field1, p1));
                                        buyNameView.setText(screen.screen2.context.getString(R.string.quote_p2_addinfo_bs_vol_field2, p2));
                                        sellNameView.setText(screen.screen2.context.getString(R.string.quote_p2_addinfo_bs_vol_field3, p3));

                                        openVolView.setText(AppConfig.groupedNoDecimal.format(s2.openPrice));
                                        buyVolView.setText(AppConfig.groupedNoDecimal.format(s2.highPrice));
                                        sellVolView.setText(AppConfig.groupedNoDecimal.format(s2.lowPrice));

                                        int colorOpenV = AppConfig.priceFlatColor;
                                        // buyCount comes from this reply's lot value and is
                                        // colored against totalCount by the same rule as the other
                                        // two numbers.
                                        if (s2.buyCount != 0) {
                                            if (s2.totalCount == 0) {
                                                colorOpenV = AppConfig.priceNoRefColor;
                                            } else if (s2.buyCount > s2.totalCount) {
                                                colorOpenV = AppConfig.priceUpColor;
                                            } else if (s2.buyCount < s2.totalCount) {
                                                colorOpenV = AppConfig.priceDownColor;
                                            }
                                        }
                                        int colorBuyV = AppConfig.priceFlatColor;
                                        if (s2.bidQty != 0) {
                                            if (s2.totalCount == 0) {
                                                colorBuyV = AppConfig.priceNoRefColor;
                                            } else if (s2.bidQty > s2.totalCount) {
                                                colorBuyV = AppConfig.priceUpColor;
                                            } else if (s2.bidQty < s2.totalCount) {
                                                colorBuyV = AppConfig.priceDownColor;
                                            }
                                        }
                                        int colorSellV = AppConfig.priceFlatColor;
                                        if (s2.askQty != 0) {
                                            if (s2.totalCount == 0) {
                                                colorSellV = AppConfig.priceNoRefColor;
                                            } else if (s2.askQty > s2.totalCount) {
                                                colorSellV = AppConfig.priceUpColor;
                                            } else if (s2.askQty < s2.totalCount) {
                                                colorSellV = AppConfig.priceDownColor;
                                            }
                                        }

                                        String pbuyCount = PriceFormatter.formatPrice(s2.buyCount, s2.decimals);
                                        String pbidQty = PriceFormatter.formatPrice(s2.bidQty, s2.decimals);
                                        String paskQty = PriceFormatter.formatPrice(s2.askQty, s2.decimals);
                                        Spanned detail;

                                        if (s2.levels.size() >= 2) {
                                            // askQty comes from this reply, so the detail line can
                                            // gain or lose its last number here: askQty going from
                                            // 0 to non-zero adds the third number in the
                                            // two-or-more-levels form.
                                            detail = s2.askQty != 0 ?
                                                    Html.fromHtml(String.format("<font color=\"#%s\">%s</font>/<font color=\"#%s\">%s</font>/<font color=\"#%s\">%s</font>",
                                                            String.format("%X", colorOpenV).substring(2), pbuyCount,
                                                            String.format("%X", colorBuyV).substring(2), pbidQty,
                                                            String.format("%X", colorSellV).substring(2), paskQty)) :
                                                    (s2.bidQty != 0) ?
                                                            Html.fromHtml(String.format("<font color=\"#%s\">%s</font>/<font color=\"#%s\">%s</font>",
                                                                    String.format("%X", colorOpenV).substring(2), pbuyCount,
                                                                    String.format("%X", colorBuyV).substring(2), pbidQty)) :
                                                            Html.fromHtml(String.format("<font color=\"#%s\">%s</font>",
                                                                    String.format("%X", colorOpenV).substring(2), pbuyCount));
                                        } else {
                                            detail = s2.askQty != 0 ?
                                                    Html.fromHtml(String.format("<font color=\"#%s\">%s</font>/<font color=\"#%s\">%s</font>",
                                                            String.format("%X", colorBuyV).substring(2), pbidQty,
                                                            String.format("%X", colorSellV).substring(2), paskQty)) :
                                                    Html.fromHtml(String.format("<font color=\"#%s\">%s</font>",
                                                            String.format("%X", colorBuyV).substring(2), pbidQty));
                                        }
                                        openPriceView.setText(detail);

                                        // The averages are rewritten even though this reply does
                                        // not change totalQty or sellCount, because the whole
                                        // panel is redrawn as one block.
                                        buyPriceView.setText("Avg. " + PriceFormatter.formatPrice(s2.totalQty, s2.decimals));
                                        PriceFormatter.colorizeReference(buyPriceView, s2.totalQty, s2.totalCount, true);

                                        sellPriceView.setText("Avg. " + PriceFormatter.formatPrice(s2.sellCount, s2.decimals));
                                        PriceFormatter.colorizeReference(sellPriceView, s2.sellCount, s2.totalCount, true);
                                    }
                                }
                            }
                        });
                    }
                });
            }

            @Override
            public void onFinish() {}
        });

        // Order replies build the chart live: an accepted record is placed in the minute given by
        // its hour and minute, joining the newest link when the minutes match and starting a new
        // link otherwise.
        this.orderMessage.send(OrderMessage.encodeOne(symbol), new KmmRequest.ResponseListener() {
            @Override
            public void onResult(Packet packet) {
                // Decoded on the worker thread; all chain and chart updates below run on the UI
                // thread, as the summary rebuild does, so the two do not interleave.
                screen.screen2.runOnWorkerThread(new Runnable() {
                    public void run() {
                        final OrderMessage.OrderRecord record = OrderMessage.decode(packet.payload);
                        screen.screen2.activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // Needed because fillBackTo reads the session bounds from summary.
                                if (summary == null) {
                                    return;
                                }

                                // Here the symbol is matched on symbolType and code, not on type and
                                // orderNo as in the other listeners.
                                if (record.symbolType != summary.market || !record.code.equals(summary.code)) {
                                    return;
                                }

                                // A tick number of -1 is skipped, and so is any record with a
                                // non-zero flagB. Neither changes the totals.
                                if (record.tickNumber == -1) {
                                    return;
                                }

                                if (record.flagB != 0) {
                                    return;
                                }

                                // The record's hour, minute and second become the time that is
                                // compared with the newest holding and used as the chart key.
                                TimeOfDay time = new TimeOfDay(record.hour, record.minute, record.second);

                                // Gaps since the last plotted minute are filled first, using the
                                // ratio from before this record.
                                fillBackTo(time);

                                // The same-minute check looks only at the newest link, so a record
                                // from an earlier minute than the newest one starts a new link
                                // chained after it.
                                if (runningTotal != null && runningTotal.holding.time.toHhmm() == time.toHhmm()) {
                                    // A tradeSide of 4 adds only to amount, which never enters the
                                    // ratio. A tradeSide of 1 adds to fee, and so to balanceTotal as
                                    // well. A tradeSide of 0 adds only to balance. Any other tradeSide
                                    // value changes nothing, but the minute is still plotted.
                                    if (record.tradeSide == 4) {
                                        runningTotal.holding.amount += record.volume;
                                        runningTotal.amountTotal += record.volume;
                                    }else if (record.tradeSide == 1) {
                                        runningTotal.holding.fee += record.volume;
                                        runningTotal.feeTotal += record.volume;
                                        runningTotal.balanceTotal += record.volume;
                                    }else if (record.tradeSide == 0) {
                                        runningTotal.holding.balance += record.volume;
                                        runningTotal.balanceTotal += record.volume;
                                    }
                                }else {
                                    // A new minute starts a new holding. Only the field chosen by
                                    // tradeSide is set, so the others start at zero before
                                    // RunningTotal adds them to the previous totals.
                                    AccountSummaryMessage.Holding hold = new AccountSummaryMessage.Holding();
                                    hold.time = time;
                                    if (record.tradeSide == 4) {
                                        hold.amount = record.volume;
                                    }else if (record.tradeSide == 1) {
                                        hold.fee = record.volume;
                                    }else if (record.tradeSide == 0) {
                                        hold.balance = record.volume;
                                    }
                                    // The new link becomes runningTotal, so later records in this
                                    // minute find it through the check above. The holding is not
                                    // added to summary.holdings; it lives only in this chain.
                                    runningTotal = new RunningTotal(hold, runningTotal);
                                }

                                // The minute is recorded in barKeys so that later fillBackTo walks
                                // stop here.
                                String key = time.toHourMinuteString();
                                barKeys.put(key, key);

                                // The extra last argument is true only when a ratio was computed,
                                // unlike the five-argument calls used in the rebuilds and
                                // fillBackTo.
                                if (runningTotal.balanceTotal != 0) {
                                    chart.putItemValues(key, null, "c1", new double[]{(double) runningTotal.feeTotal / runningTotal.balanceTotal * 100.0}, false, true);
                                }else {
                                    chart.putItemValues(key, null, "c1", new double[]{0.0}, false, false);
                                }

                                if (runningTotal != null) {
                                    // The info text follows every accepted record and shows the
                                    // minute just updated with its ratio.
                                    chartInfoView.setText(runningTotal.holding.time.toHourMinuteString() + "\n" + (runningTotal.balanceTotal != 0 ? (AppConfig.format2Decimals.format((double) runningTotal.feeTotal / runningTotal.balanceTotal * 100.0)) : "0.00") + "%");
                                }else {
                                    chartInfoView.setText("");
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

        // Summary reply: it stores the decoded summary and redraws both the panel and the whole
        // chart. Apart from bind clearing it, this is the only place the summary field is
        // assigned; the other listeners change its fields in place.
        this.summaryMessage.send(AccountSummaryMessage.encode(symbol), new KmmRequest.ResponseListener() {
            @Override
            public void onResult(Packet packet) {
                // Decoded on WorkerPool rather than on the screen's worker thread used by the
                // other three listeners, and the result is still applied on the UI thread.
                WorkerPool.execute(new Runnable() {
                    public void run() {
                        // This local summary shadows the field, so the code below reaches the
                        // field through BuySellVolumeView.this.
                        final AccountSummaryMessage.AccountSummary summary = AccountSummaryMessage.decode(packet.payload);

                        screen.screen2.activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // The check reads the bound symbol at UI time, so a reply for a
                                // symbol that was unbound in the meantime is dropped.
                                if (symbol == null) {
                                    return;
                                }

                                if (summary.market != symbol.type || !summary.code.equals(symbol.text)) {
                                    return;
                                }

                                // Replaces any earlier summary entirely, including changes that
                                // position and quote replies made to it.
                                BuySellVolumeView.this.summary = summary;

                                if (BuySellVolumeView.this.summary != null) {
                                    AccountSummaryMessage.AccountSummary s2 = BuySellVolumeView.this.summary;
                                    // The pie is rebuilt from the new summary's values, replacing
                                    // whatever the earlier slices showed.
                                    KGIPieChart.Slice slice1 = new KGIPieChart.Slice("OpenV", s2.openPrice, 0xFFFFFF00);
                                    KGIPieChart.Slice slice2 = new KGIPieChart.Slice("BuyV", s2.highPrice, AppConfig.buySideColor);
                                    KGIPieChart.Slice slice3 = new KGIPieChart.Slice("SellV", s2.lowPrice, AppConfig.colorSlot20);

                                    List<KGIPieChart.Slice> slices =  new ArrayList<>();
                                    slices.add(slice1);
                                    slices.add(slice2);
                                    slices.add(slice3);

                                    pieChart.setValue(slices);
                                }

                                if (BuySellVolumeView.this.summary != null) {
                                    AccountSummaryMessage.AccountSummary s2 = BuySellVolumeView.this.summary;
                                    // The shares and volume texts are recomputed from the new
                                    // summary with the same zero-total rule as in the other
                                    // listeners.
                                    long totalVol = s2.openPrice + s2.lowPrice + s2.highPrice;

                                    String p1 = totalVol == 0 ? "0" : AppConfig.formatOptional2.format((double) s2.openPrice / totalVol * 100.0);
                                    String p2 = totalVol == 0 ? "0" : AppConfig.formatOptional2.format((double) s2.highPrice / totalVol * 100.0);
                                    String p3 = totalVol == 0 ? "0" : AppConfig.formatOptional2.format((double) s2.lowPrice / totalVol * 100.0);
                                    openNameView.setText(screen.screen2.context.getString(R.string.quote_p2_addinfo_bs_vol_field1, p1));
                                    buyNameView.setText(screen.screen2.context.getString(R.string.quote_p2_addinfo_bs_vol_field2, p2));
                                    sellNameView.setText(screen.screen2.context.getString(R.string.quote_p2_addinfo_bs_vol_field3, p3));

                                    openVolView.setText(AppConfig.groupedNoDecimal.format(s2.openPrice));
                                    buyVolView.setText(AppConfig.groupedNoDecimal.format(s2.highPrice));
                                    sellVolView.setText(AppConfig.groupedNoDecimal.format(s2.lowPrice));

                                    // Colors use the new summary's totalCount as their reference.
                                    int colorOpenV = AppConfig.priceFlatColor;
                                    if (s2.buyCount != 0) {
                                        if (s2.totalCount == 0) {
                                            colorOpenV = AppConfig.priceNoRefColor;
                                        } else if (s2.buyCount > s2.totalCount) {
                                            colorOpenV = AppConfig.priceUpColor;
                                        } else if (s2.buyCount < s2.totalCount) {
                                            colorOpenV = AppConfig.priceDownColor;
                                        }
                                    }
                                    int colorBuyV = AppConfig.priceFlatColor;
                                    if (s2.bidQty != 0) {
                                        if (s2.totalCount == 0) {
                                            colorBuyV = AppConfig.priceNoRefColor;
                                        } else if (s2.bidQty > s2.totalCount) {
                                            colorBuyV = AppConfig.priceUpColor;
                                        } else if (s2.bidQty < s2.totalCount) {
                                            colorBuyV = AppConfig.priceDownColor;
                                        }
                                    }
                                    int colorSellV = AppConfig.priceFlatColor;
                                    if (s2.askQty != 0) {
                                        if (s2.totalCount == 0) {
                                            colorSellV = AppConfig.priceNoRefColor;
                                        } else if (s2.askQty > s2.totalCount) {
                                            colorSellV = AppConfig.priceUpColor;
                                        } else if (s2.askQty < s2.totalCount) {
                                            colorSellV = AppConfig.priceDownColor;
                                        }
                                    }

                                    String pbuyCount = PriceFormatter.formatPrice(s2.buyCount, s2.decimals);
                                    String pbidQty = PriceFormatter.formatPrice(s2.bidQty, s2.decimals);
                                    String paskQty = PriceFormatter.formatPrice(s2.askQty, s2.decimals);
                                    Spanned detail;

                                    // The form of the detail line depends on how many levels this
                                    // summary has, so a new summary can switch between the two
                                    // forms.
                                    if (s2.levels.size() >= 2) {
                                        detail = s2.askQty != 0 ?
                                                Html.fromHtml(String.format("<font color=\"#%s\">%s</font>/<font color=\"#%s\">%s</font>/<font color=\"#%s\">%s</font>",
                                                        String.format("%X", colorOpenV).substring(2), pbuyCount,
                                                        String.format("%X", colorBuyV).substring(2), pbidQty,
                                                        String.format("%X", colorSellV).substring(2), paskQty)) :
                                                (s2.bidQty != 0) ?
                                                        Html.fromHtml(String.format("<font color=\"#%s\">%s</font>/<font color=\"#%s\">%s</font>",
                                                                String.format("%X", colorOpenV).substring(2), pbuyCount,
                                                                String.format("%X", colorBuyV).substring(2), pbidQty)) :
                                                        Html.fromHtml(String.format("<font color=\"#%s\">%s</font>",
                                                                String.format("%X", colorOpenV).substring(2), pbuyCount));
                                    } else {
                                        detail = s2.askQty != 0 ?
                                                Html.fromHtml(String.format("<font color=\"#%s\">%s</font>/<font color=\"#%s\">%s</font>",
                                                        String.format("%X", colorBuyV).substring(2), pbidQty,
                                                        String.format("%X", colorSellV).substring(2), paskQty)) :
                                                Html.fromHtml(String.format("<font color=\"#%s\">%s</font>",
                                                        String.format("%X", colorBuyV).substring(2), pbidQty));
                                    }
                                    openPriceView.setText(detail);

                                    // Both averages are colored against this summary's totalCount.
                                    buyPriceView.setText("Avg. " + PriceFormatter.formatPrice(s2.totalQty, s2.decimals));
                                    PriceFormatter.colorizeReference(buyPriceView, s2.totalQty, s2.totalCount, true);

                                    sellPriceView.setText("Avg. " + PriceFormatter.formatPrice(s2.sellCount, s2.decimals));
                                    PriceFormatter.colorizeReference(sellPriceView, s2.sellCount, s2.totalCount, true);
                                }

                                // The full chart rebuild, identical to the one after a position
                                // reset, but here it starts from a summary that may already carry
                                // holdings.
                                if (BuySellVolumeView.this.summary != null) {
                                    AccountSummaryMessage.AccountSummary s2 = BuySellVolumeView.this.summary;

                                    chart.clearChart();

                                    AxisScale valueAxis = new PercentScaleAxis();
                                    valueAxis.formatter = new ValueFormatter.DecimalFormatter(AppConfig.formatInteger);
                                    valueAxis.fixedInterval = 5;
                                    chart.getLayerAxis().setAxis(true, valueAxis, true);

                                    // The same HHMM arithmetic as the reset rebuild; for example,
                                    // lotSize 1000 and tickSize 1500 give 600 and 900, so length
                                    // is 301.
                                    int open = s2.lotSize / 100 * 60 + s2.lotSize % 100;
                                    int close = s2.tickSize / 100 * 60 + s2.tickSize % 100;
                                    int length = close - open + 1;
                                    if (length <= 1) {
                                        length += 24 * 60;
                                    }

                                    List<ChartLabel> items = new ArrayList<>();
                                    // The walk starts at lotSize's hour and minute and advances
                                    // one minute per pass.
                                    Calendar time = Calendar.getInstance();
                                    time.set(Calendar.HOUR_OF_DAY, s2.lotSize/100);
                                    time.set(Calendar.MINUTE, s2.lotSize%100);

                                    int index = 0;
                                    int lastRangeIndex = -1;
                                    int rangeIndex =0;
                                    int lastHour = -1;

                                    while (index < length) {
                                        boolean custom = false;

                                        // Ranges are checked in list order for every minute, so
                                        // the cost grows with the number of levels times the
                                        // session length.
                                        for (int i = 0, ii = s2.levels.size();i < ii;i ++) {
                                            AccountSummaryMessage.Range range = s2.levels.get(i);

                                            int v = time.get(Calendar.HOUR_OF_DAY) * 100 + time.get(Calendar.MINUTE);

                                            boolean match = false;

                                            if (range.begin < range.end) {
                                                match = v > range.begin && v < range.end;
                                            }else if (range.begin > range.end) {
                                                match = v > range.begin || v < range.end;
                                            }

                                            if (match) {
                                                custom = true;
                                                if (lastRangeIndex != i) {
                                                    lastRangeIndex = i;
                                                    rangeIndex = 0;
                                                }
                                                if (rangeIndex <= 0) {
                                                    rangeIndex += 1;

                                                    int begin = range.begin;
                                                    int begin_hour = begin / 100;
                                                    int begin_min = begin % 100;

                                                    String labela = NumericStrings.padLeft(Integer.toString(begin_hour), 2) + ":" + NumericStrings.padLeft(Integer.toString(begin_min), 2);

                                                    int end = range.end;
                                                    int end_hour = end / 100;
                                                    int end_min = end % 100;

                                                    String labelb = NumericStrings.padLeft(Integer.toString(end_hour), 2) + ":" + NumericStrings.padLeft(Integer.toString(end_min), 2);

                                                    ChartLabel label = new ChartLabel("--XX" + i + "-" + rangeIndex, null, null);
                                                    label.setLabels(labela, labelb);

                                                    items.add(label);
                                                }

                                                break;
                                            }
                                        }

                                        if (!custom) {
                                            TimeOfDay time2 = new TimeOfDay(time);
                                            int hour = time.get(Calendar.HOUR_OF_DAY);
                                            int minute = time.get(Calendar.MINUTE);

                                            // The cast to short keeps HHMM values up to 2359
                                            // unchanged.
                                            boolean first = isSessionEdge((short) s2.lotSize, s2.levels, time) && minute != 0;

                                            if (first) {
                                                items.add(new ChartLabel(time2.toHourMinuteString(), Integer.toString(hour) + ":" + NumericStrings.padLeft(Integer.toString(minute), 2), time2.toHourMinuteString()));
                                                lastHour = hour;
                                            }else {
                                                if (hour == lastHour) {
                                                    items.add(new ChartLabel(time2.toHourMinuteString(), null, time2));
                                                }else {
                                                    items.add(new ChartLabel(time2.toHourMinuteString(), Integer.toString(hour), time2));
                                                    lastHour = hour;
                                                }
                                            }
                                        }

                                        index ++;

                                        time.add(Calendar.MINUTE, 1);
                                    }

                                    // The slots are set before the series is added and values are
                                    // put, so every key used below refers to a slot that already
                                    // exists.
                                    chart.setChartItem(items);

                                    List<ChartData> cds = new ArrayList<>();
                                    for (int i = 0; i < items.size(); i++) {
                                        ChartData item = new ChartData(items.get(i).key, null);
                                        cds.add(item);
                                    }
                                    ChartSeries series = new ChartSeries("c1", cds, valueAxis, new LineRenderer(Color.YELLOW));
                                    chart.addChartLine(series, true);

                                    // runningTotal restarts from null so that the totals come only
                                    // from this summary's holdings.
                                    barKeys.clear();
                                    runningTotal = null;

                                    for (int i = 0, ii =s2.holdings.size() ; i < ii; i++) {
                                        AccountSummaryMessage.Holding holding = s2.holdings.get(i);
                                        // Each holding's gap is filled before it is chained, so
                                        // minutes between holdings repeat the earlier ratio.
                                        fillBackTo(holding.time);

                                        runningTotal = new RunningTotal(holding, runningTotal);

                                        String key = holding.time.toHourMinuteString();
                                        barKeys.put(key, key);

                                        if (runningTotal.balanceTotal != 0) {
                                            chart.putItemValues(key, null, "c1", new double[]{(double) runningTotal.feeTotal / runningTotal.balanceTotal * 100.0}, false);
                                        } else {
                                            chart.putItemValues(key, null, "c1", new double[]{0.0}, false);
                                        }
                                    }

                                    chart.setVisibleRange(-1, items.size());
                                }

                                // After the rebuild, the info text shows the last holding's minute
                                // and ratio, or nothing if the summary has no holdings.
                                if (runningTotal != null) {
                                    chartInfoView.setText(runningTotal.holding.time.toHourMinuteString() + "\n" + (runningTotal.balanceTotal != 0 ?(AppConfig.format2Decimals.format((double) runningTotal.feeTotal / runningTotal.balanceTotal * 100.0)) : "0.00") + "%");
                                } else {
                                    chartInfoView.setText("");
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

    // Fills the minutes before the given time that have no value yet with the current running ratio.
    final void fillBackTo(TimeOfDay time) {
        // Needs summary to be set, since the session bounds come from summary.lotSize and
        // summary.tickSize read as HHMM values.
        Calendar time2 = time.toCalendar();

        // Walks backwards one minute at a time, starting from the minute before the given time. It
        // stops at the first minute already in barKeys, or when it leaves the session: before
        // lotSize for a same-day session, or inside the closed hours between tickSize and lotSize
        // for one that crosses midnight. When lotSize equals tickSize, only barKeys can stop it,
        // which happens within a day's worth of minutes because every step adds its own key.
        while (true) {
            time2.add(Calendar.MINUTE, -1);
            TimeOfDay time3 = new TimeOfDay(time2);
            String key = barKeys.get(time3.toHourMinuteString());
            if (key != null) {
                break;
            }
            // Example: lotSize 930, tickSize 1630, first value at 09:35 with empty barKeys. 09:34
            // down to 09:30 are filled, and 09:29 stops the walk.
            if (summary.lotSize < summary.tickSize && time3.toHhmm() < summary.lotSize) {
                break;
            }
            // Example of a session crossing midnight, 2200 to 0200: minutes strictly between 02:00
            // and 22:00 stop the walk, so 22:00 itself is still filled.
            if (summary.lotSize > summary.tickSize && time3.toHhmm() > summary.tickSize && time3.toHhmm() < summary.lotSize) {
                break;
            }
            // Each filled minute is added to barKeys, so a later walk stops here and this walk
            // cannot fill the same minute twice.
            key = time3.toHourMinuteString();
            barKeys.put(key, key);

            // Gap minutes take the current ratio, or 0 when there are no totals yet or
            // balanceTotal is 0.
            if (runningTotal != null && runningTotal.balanceTotal != 0) {
                chart.putItemValues(key, null, "c1", new double[]{(double) runningTotal.feeTotal / runningTotal.balanceTotal * 100.0}, false);
            }else {
                chart.putItemValues(key, null, "c1", new double[]{0.0}, false);
            }
        }
    }

    @Override
    public void onShow() {
        resetRequests();
    }

    @Override
    public void onHide() {
        resetRequests();
    }

    /**
     * Resets all four request objects together; bind, onShow and onHide call it.
     */
    private void resetRequests() {
        summaryMessage.reset();
        positionMessage.reset();
        quoteMessage.reset();
        orderMessage.reset();
    }
}
