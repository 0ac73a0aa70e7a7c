/*
 * Drives a quote page that shows one symbol's quote figures, a best-five tick view, a mini
 * candlestick chart with an average line, and a tabbed extra-info area. An OnStock event stores a
 * stock list in stockSource. destroy then reads the list's current symbol, clears the page through
 * createView and sends up to five requests for that symbol. Each reply is decoded off the UI
 * thread and applied on the UI thread. The detail reply installs quote and builds the chart, and
 * the other replies patch fields of quote or the last candle, after which updateQuoteView redraws.
 * Replies for a symbol other than currentKey are dropped, and every reply except the detail reply
 * is also dropped while quote is null.
 */
package com.teltanor.etrade.th.screen.function;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.teltanor.core.task.WorkerPool;
import com.teltanor.core.time.CalendarDate;
import com.teltanor.component.KGITabHost;
import com.teltanor.component.MaskAutoResizeTextView;
import com.teltanor.component.MaskTextView;
import com.teltanor.component.ToastUtil;
import com.teltanor.component.chart.AxisScale;
import com.teltanor.component.chart.CandlestickRenderer;
import com.teltanor.component.chart.ChartData;
import com.teltanor.component.chart.ChartLabel;
import com.teltanor.component.chart.ChartSeries;
import com.teltanor.component.chart.KGIChart;
import com.teltanor.component.chart.LineRenderer;
import com.teltanor.component.chart.PaddedAxis;
import com.teltanor.component.chart.ValueFormatter;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent.ScreenEventType;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.ByteCodes;
import com.teltanor.etrade.th.common.ItemView;
import com.teltanor.etrade.th.common.PagedList;
import com.teltanor.etrade.th.common.PriceFormatter;
import com.teltanor.etrade.th.indicators.SimpleMovingAverage;
import com.teltanor.etrade.th.component.BestFiveTick;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.AccountDetailMessage;
import com.teltanor.etrade.th.records.ExtendedOrderMessage;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.PositionMessage2;
import com.teltanor.etrade.th.records.QuoteMessage2;
import com.teltanor.etrade.th.records.SymbolCodec;
import com.teltanor.etrade.th.screen.FunctionScreen;
import com.teltanor.transport.Packet;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance owns the inflated layout and every view in it. The request objects below are reused
 * across symbols and are reset, never recreated.
 */
public final class QuoteP1Page extends ScreenFunction {

    private KGITabHost tabHost;
    private FrameLayout addInfoContainer;

    /**
     * Holds two series, "K" for candles and "MA" for the average line, with every point keyed by
     * the leg date string. loadChart builds both series, and the symbol reply rewrites the point
     * for one date.
     */
    KGIChart miniChart;

    /**
     * Panel shown in addInfoContainer for the selected tab. It is replaced by a new instance on
     * every tab selection and stays null until the first selection.
     */
    ItemView currentTab;

    BestFiveTick best5Tick;

    MaskTextView openVolume, openPercent, buyVolume, buyPercent, sellVolume, sellPercent, avgPrice, highPrice,
            lowPrice, openPrice, priorPrice, prjOpnCls, matchRate, ceilPrice, floorPrice;

    MaskAutoResizeTextView flagText;

    TextView labelPrjOpnCls;

    /**
     * Detail of the symbol in currentKey. Only the detail reply sets it, and createView clears it.
     * While it is null, updateQuoteView and loadChart do nothing and the patch replies are
     * ignored.
     */
    AccountDetailMessage.AccountDetail quote;

    /**
     * Symbol the page shows. Every reply is matched against it, so destroy sets it right after
     * createView clears it and before any request goes out.
     */
    Symbol currentKey;
    /**
     * List received through OnStock. destroy reads its current item, and both chart gestures pass
     * the list on unchanged.
     */
    PagedList<Symbol> stockSource;

    /**
     * Field initializers run after the superclass constructor returns, so screen2 must already be
     * usable when these request objects are built.
     */
    AccountDetailMessage detailRequest = new AccountDetailMessage(screen2.activity, screen2.screenType);
    PositionMessage2 positionRequest = new PositionMessage2(screen2.activity, screen2.screenType);
    QuoteMessage2 quoteRequest = new QuoteMessage2(screen2.activity, screen2.screenType);
    ExtendedOrderMessage extendedRequest = new ExtendedOrderMessage(screen2.activity, screen2.screenType);
    SymbolCodec symbolRequest = new SymbolCodec(screen2.activity, screen2.screenType);

    /**
     * loadChart reads averages.get(i) right after each add, so the averages list is expected to
     * grow by exactly one entry per added value.
     */
    SimpleMovingAverage priceHistory = new SimpleMovingAverage(20);

    public QuoteP1Page(FunctionScreen activity, ViewGroup container, Object tag) {
        super(activity, container, tag);
        // The layout is inflated and every view field is wired once, here in the constructor,
        // through hideKeyboard, whose return value becomes rootView3.
        rootView3 = hideKeyboard();
    }

    /**
     * Applies one auto-mask setting to all sixteen value fields, flagText included. The
     * labelPrjOpnCls label is not touched.
     */
    final void setAllAutoMask(boolean mask) {
        openVolume.setAutoMask(mask);
        openPercent.setAutoMask(mask);
        buyVolume.setAutoMask(mask);
        buyPercent.setAutoMask(mask);
        sellVolume.setAutoMask(mask);
        sellPercent.setAutoMask(mask);
        avgPrice.setAutoMask(mask);
        highPrice.setAutoMask(mask);
        lowPrice.setAutoMask(mask);
        openPrice.setAutoMask(mask);
        priorPrice.setAutoMask(mask);
        prjOpnCls.setAutoMask(mask);
        matchRate.setAutoMask(mask);
        flagText.setAutoMask(mask);
        ceilPrice.setAutoMask(mask);
        floorPrice.setAutoMask(mask);
    }

    /**
     * Rewrites every value field from quote, and does nothing while quote is null. Each reply
     * handler calls it after patching quote, so it always redraws the whole block.
     */
    private void updateQuoteView() {
        if (quote != null) {
            AccountDetailMessage.AccountDetail detail = quote;

            // Volumes are formatted with grouping and no decimals. Each percentage below uses the
            // same totalVolume guard.
            openVolume.setText(AppConfig.groupedNoDecimal.format(detail.openVolume));
            if (detail.totalVolume != 0L) {
                // Each volume is shown as a percentage of totalVolume. For example, 250 over 1000
                // shows 25%. A totalVolume of 0 shows a zero percentage instead of dividing by zero.
                openPercent.setText(AppConfig.format2Decimals.format((double) detail.openVolume / (double) detail.totalVolume * 100.0) + "%");
            } else {
                openPercent.setText(AppConfig.format2Decimals.format(0L) + "%");
            }

            buyVolume.setText(AppConfig.groupedNoDecimal.format(detail.buyVolume));
            if (detail.totalVolume != 0L) {
                buyPercent.setText(AppConfig.format2Decimals.format((double) detail.buyVolume / (double) detail.totalVolume * 100.0) + "%");
            } else {
                buyPercent.setText(AppConfig.format2Decimals.format(0L) + "%");
            }

            sellVolume.setText(AppConfig.groupedNoDecimal.format(detail.sellVolume));
            if (detail.totalVolume != 0L) {
                sellPercent.setText(AppConfig.format2Decimals.format((double) detail.sellVolume / (double) detail.totalVolume * 100.0) + "%");
            } else {
                sellPercent.setText(AppConfig.format2Decimals.format(0L) + "%");
            }

            // avg and ref are decoded only to compare them. The text is formatted from the raw
            // values with the same decimal count.
            double avg = PriceFormatter.decodePrice(detail.avgPrice, detail.decimals);
            double ref = PriceFormatter.decodePrice(detail.refPrice, detail.decimals);
            // A raw average of 0 stands for no value and shows as blank text.
            if (detail.avgPrice != 0) {
                avgPrice.setText(PriceFormatter.formatPrice(detail.avgPrice, detail.decimals));
            } else {
                avgPrice.setText("");
            }
            int avgColor;
            // A zero refPrice gives the neutral priceNoRefColor colour. Otherwise the average is coloured by
            // how it compares with refPrice, and a missing average uses priceFlatColor.
            if (detail.refPrice == 0) {
                avgColor = AppConfig.priceNoRefColor;
            } else if (detail.avgPrice != 0) {
                if (avg > ref) {
                    avgColor = AppConfig.priceUpColor;
                } else if (avg < ref) {
                    avgColor = AppConfig.priceDownColor;
                } else {
                    avgColor = AppConfig.priceFlatColor;
                }
            } else {
                avgColor = AppConfig.priceFlatColor;
            }
            avgPrice.setTextColor(avgColor);

            // High, low, open and projected prices are blanked when zero. They are still passed
            // raw to colorizeReference, which colours each one against refPrice.
            if (detail.highPrice != 0) {
                highPrice.setText(PriceFormatter.formatPrice(detail.highPrice, detail.decimals));
            } else {
                highPrice.setText("");
            }
            PriceFormatter.colorizeReference(highPrice, detail.highPrice, detail.refPrice, false);

            if (detail.lowPrice != 0) {
                lowPrice.setText(PriceFormatter.formatPrice(detail.lowPrice, detail.decimals));
            } else {
                lowPrice.setText("");
            }
            PriceFormatter.colorizeReference(lowPrice, detail.lowPrice, detail.refPrice, false);

            // open price falls back through the available sources in order
            int open;
            // The first non-zero of preOpenPrice, openPrice and secondOpenPrice is used. If all three are 0,
            // the field is left blank.
            if (detail.preOpenPrice != 0) {
                open = detail.preOpenPrice;
            } else if (detail.openPrice != 0) {
                open = detail.openPrice;
            } else {
                open = detail.secondOpenPrice;
            }
            if (open != 0) {
                openPrice.setText(PriceFormatter.formatPrice(open, detail.decimals));
            } else {
                openPrice.setText("");
            }
            PriceFormatter.colorizeReference(openPrice, open, detail.refPrice, false);

            // Ceiling and floor are formatted even when zero, unlike the other prices, and their
            // colours come from the fixed ones set in hideKeyboard.
            ceilPrice.setText(PriceFormatter.formatPrice(detail.ceilingPrice, detail.decimals));
            floorPrice.setText(PriceFormatter.formatPrice(detail.floorPrice, detail.decimals));

            if (detail.prevClose != 0) {
                priorPrice.setText(PriceFormatter.formatPrice(detail.prevClose, detail.decimals));
            } else {
                priorPrice.setText("");
            }
            // The prior close is always white, whatever its relation to refPrice.
            priorPrice.setTextColor(Color.WHITE);

            // A status of 9 shows the quote_prjcls_label text. Any other status shows
            // quote_prjopn_label, and the value beside it is projectedPrice in both cases.
            if (quote.status == 9) {
                labelPrjOpnCls.setText(R.string.quote_prjcls_label);
            } else {
                labelPrjOpnCls.setText(R.string.quote_prjopn_label);
            }

            if (detail.projectedPrice != 0) {
                prjOpnCls.setText(PriceFormatter.formatPrice(detail.projectedPrice, detail.decimals));
            } else {
                prjOpnCls.setText("");
            }
            PriceFormatter.colorizeReference(prjOpnCls, detail.projectedPrice, detail.refPrice, false);

            // When ByteCodes.isTwo(kind) holds and matchRate is non-zero, matchRate is divided by
            // 100, so 1234 shows as 12.34. Otherwise a non-NUL grade shows as that character
            // followed by level masked to 0–255: grade 'A' with level -1 gives "A255". With
            // neither, the field is blank.
            if (ByteCodes.isTwo(detail.kind) && detail.matchRate != 0L) {
                matchRate.setText(AppConfig.formatOptional2.format(detail.matchRate / 100.0));
            } else if (detail.grade != '\0') {
                matchRate.setText(String.format("%c%d", detail.grade, detail.level & 0xff));
            } else {
                matchRate.setText("");
            }

            // collect the status flags from the two bit masks
            List<String> list = new ArrayList<>();
            // The order of these checks fixes the order of the flags in the text. statusFlags uses
            // bits 0x01 to 0x80, and exFlags uses bits 0x01 to 0x800.
            if ((detail.statusFlags & 1) > 0) {
                list.add("H");
            }
            if ((detail.statusFlags & 2) > 0) {
                list.add("SP");
            }
            if ((detail.statusFlags & 4) > 0) {
                list.add("NP");
            }
            if ((detail.statusFlags & 8) > 0) {
                list.add("NR");
            }
            if ((detail.statusFlags & 0x10) > 0) {
                list.add("NC");
            }
            if ((detail.statusFlags & 0x20) > 0) {
                list.add("CM");
            }
            if ((detail.statusFlags & 0x40) > 0) {
                list.add("ST");
            }
            if ((detail.statusFlags & 0x80) > 0) {
                list.add("C");
            }
            if ((detail.exFlags & 1) > 0) {
                list.add("XD");
            }
            if ((detail.exFlags & 2) > 0) {
                list.add("XR");
            }
            if ((detail.exFlags & 4) > 0) {
                list.add("XW");
            }
            if ((detail.exFlags & 8) > 0) {
                list.add("XS");
            }
            if ((detail.exFlags & 0x10) > 0) {
                list.add("XT");
            }
            if ((detail.exFlags & 0x20) > 0) {
                list.add("XA");
            }
            if ((detail.exFlags & 0x40) > 0) {
                list.add("XN");
            }
            if ((detail.exFlags & 0x80) > 0) {
                list.add("XB");
            }
            if ((detail.exFlags & 0x100) > 0) {
                list.add("XI");
            }
            if ((detail.exFlags & 0x200) > 0) {
                list.add("XP");
            }
            if ((detail.exFlags & 0x400) > 0) {
                list.add("XE");
            }
            if ((detail.exFlags & 0x800) > 0) {
                list.add("XM");
            }
            // A trade flag other than NUL or space adds one last entry, "t" followed by that
            // character.
            if (detail.tradeFlag != '\0' && detail.tradeFlag != ' ') {
                list.add("t" + detail.tradeFlag);
            }
            // Entries are joined with commas and no spaces, so statusFlags 0x03 with exFlags 0x01
            // gives "H,SP,XD". With no flags the text is empty, and the tap handler then shows no
            // toast.
            StringBuilder flags = new StringBuilder();
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) {
                    flags.append(",");
                }
                flags.append(list.get(i));
            }
            flagText.setText(flags.toString());
        }
    }

    /**
     * Rebuilds the whole mini chart from quote.legs, adding one label, one candle and one average
     * point per leg, all keyed by the leg's date string. priceHistory is cleared first so that
     * averages index i lines up with leg i.
     */
    private void loadChart() {
        AccountDetailMessage.AccountDetail detail = quote;
        if (detail != null) {
            List<ChartLabel> labels = new ArrayList<>();
            List<ChartData> candles = new ArrayList<>();
            List<ChartData> averages = new ArrayList<>();
            SimpleMovingAverage mvg = priceHistory;
            mvg.clear();
            int size = detail.legs.size();
            for (int i = 0; i < size; i++) {
                AccountDetailMessage.DetailLeg leg = detail.legs.get(i);
                String tsOpt = leg.date.toString();
                labels.add(new ChartLabel(tsOpt, tsOpt, null));
                // Leg prices are decoded with the quote's decimal count and stored in the order
                // open, high, low, close. The symbol reply uses the same order when it rewrites a
                // candle.
                double o = PriceFormatter.decodePrice(leg.open, detail.decimals);
                double h = PriceFormatter.decodePrice(leg.high, detail.decimals);
                double l = PriceFormatter.decodePrice(leg.low, detail.decimals);
                double c = PriceFormatter.decodePrice(leg.close, detail.decimals);
                candles.add(new ChartData(tsOpt, new double[]{o, h, l, c}));
                mvg.add(c);
                averages.add(new ChartData(tsOpt, new double[]{mvg.averages.get(i)}));
            }
            // Labels are set before the series are added. Both series draw against the left axis
            // of the chart's layer axis, and the candles use the up, down and flat price colours.
            miniChart.setChartItem(labels);
            miniChart.addChartLine(new ChartSeries("K", candles, miniChart.getLayerAxis().getLeftAxis(),
                    new CandlestickRenderer(AppConfig.priceUpColor, AppConfig.priceDownColor, AppConfig.priceFlatColor)), true);
            miniChart.addChartLine(new ChartSeries("MA", averages, miniChart.getLayerAxis().getLeftAxis(),
                    new LineRenderer(Color.YELLOW)), true);
            // The symbol reply sets this same visible range again after each live candle update.
            miniChart.setVisibleRange(-1, 5);
        }
    }

    /**
     * Runs only after a detail reply is installed, undoing the setAllAutoMask(false) done by
     * createView.
     */
    private void enableAutoMask() {
        setAllAutoMask(true);
    }

    /**
     * Stops the page's pending work without clearing what it shows. All five requests are reset,
     * best-five requests are cancelled and the current panel gets onHide. Unlike createView, it
     * keeps quote, currentKey and the chart.
     */
    private void getFunctions() {
        detailRequest.reset();
        positionRequest.reset();
        quoteRequest.reset();
        extendedRequest.reset();
        symbolRequest.reset();
        best5Tick.cancelRequests();
        if(currentTab != null) {
            currentTab.onHide();
        }
    }

    @Override
    protected final boolean consumeEvent(ScreenFunction source, ScreenEventType type, Object arg) {
        // Only OnStock is consumed. It returns true even when arg is null, and in that case
        // stockSource keeps its previous value.
        if(type == ScreenEventType.OnStock) {
            if(arg != null) {
                PagedList<Symbol> req = (PagedList<Symbol>)arg;
                // When screen2.canLink(this, source) is false, the page keeps its own copy of the
                // list. Otherwise it holds the very list object the sender passed.
                if(!screen2.canLink(this, source)) {
                    stockSource = req.copy();
                } else {
                    stockSource = req;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected final View hideKeyboard() {
        // The layout is inflated against container2 without being attached to it. The constructor
        // stores the returned root.
        View ret = LayoutInflater.from(screen2.activity).inflate(R.layout.function_2031_p1, container2, false);

        best5Tick = (BestFiveTick)ret.findViewById(R.id.best5tick);

        openVolume = (MaskTextView)ret.findViewById(R.id.tv_openv);
        openPercent = (MaskTextView)ret.findViewById(R.id.tv_openv_p);
        buyVolume = (MaskTextView)ret.findViewById(R.id.tv_buyv);
        buyPercent = (MaskTextView)ret.findViewById(R.id.tv_buyv_p);
        sellVolume = (MaskTextView)ret.findViewById(R.id.tv_sellv);
        sellPercent = (MaskTextView)ret.findViewById(R.id.tv_sellv_p);
        avgPrice = (MaskTextView)ret.findViewById(R.id.tv_avg);
        highPrice = (MaskTextView)ret.findViewById(R.id.tv_high);
        lowPrice = (MaskTextView)ret.findViewById(R.id.tv_low);
        openPrice = (MaskTextView)ret.findViewById(R.id.tv_open);
        priorPrice = (MaskTextView)ret.findViewById(R.id.tv_prior);
        labelPrjOpnCls = (TextView)ret.findViewById(R.id.tv_label_prjopncls);
        prjOpnCls = (MaskTextView)ret.findViewById(R.id.tv_prjopncls);
        matchRate = (MaskTextView)ret.findViewById(R.id.tv_mrate);
        flagText = (MaskAutoResizeTextView)ret.findViewById(R.id.tv_flag);
        ceilPrice = (MaskTextView)ret.findViewById(R.id.tv_ceil2);
        floorPrice = (MaskTextView)ret.findViewById(R.id.tv_floor2);

        miniChart = (KGIChart)ret.findViewById(R.id.chart_mini_k);

        tabHost =(KGITabHost)ret.findViewById(R.id.tabhost);

        addInfoContainer = (FrameLayout)ret.findViewById(R.id.layout_addinfo_content);

        // Volume, flag, ceiling and floor fields get fixed colours once here. The other price
        // colours are set on every redraw in updateQuoteView.
        openVolume.setTextColor(AppConfig.volumeTextColor);
        openPercent.setTextColor(AppConfig.volumeTextColor);
        buyVolume.setTextColor(AppConfig.buyVolumeColor);
        buyPercent.setTextColor(AppConfig.buyVolumeColor);
        sellVolume.setTextColor(AppConfig.sellVolumeColor);
        sellPercent.setTextColor(AppConfig.sellVolumeColor);
        flagText.setTextColor(Color.YELLOW);
        ceilPrice.setTextColor(AppConfig.ceilingPriceColor);
        ceilPrice.setBackgroundColor(AppConfig.ceilingBackgroundColor);
        floorPrice.setTextColor(AppConfig.floorPriceColor);
        floorPrice.setBackgroundColor(AppConfig.floorBackgroundColor);

        // Tapping the flag field shows its full text in a toast, which helps when the
        // auto-resizing field is too narrow. Nothing is shown while the text is empty.
        flagText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = flagText.getText().toString();
                if(!text.equals("")) {
                    ToastUtil.makeToast(screen2.activity, text).show();
                }
            }
        });


        // best5Tick is given this page before any stock is set on it; destroy later passes it each
        // new symbol.
        best5Tick.setFunction(this);

        // User operation on the chart is turned off and its axis layer is not drawn. The axis gets
        // a PaddedAxis scale with a decimal formatter.
        miniChart.setEnableOperation(false);
        miniChart.getLayerAxis().setDrawLayer(false);
        AxisScale scale = new PaddedAxis();
        scale.formatter = new ValueFormatter.DecimalFormatter();
        miniChart.getLayerAxis().setAxis(true, scale, true);

        // A long press and a double tap both dispatch Open5000 with stockSource, which is still
        // null if no OnStock event has arrived yet.
        miniChart.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                dispatchEvent(QuoteP1Page.this, ScreenEventType.Open5000, stockSource);
                return true;
            }
        });

        miniChart.setOnDoubleClickListener(new KGIChart.DoubleClickListener() {
            @Override
            public void onDoubleClick() {
                dispatchEvent(QuoteP1Page.this, ScreenEventType.Open5000, stockSource);
            }
        });

        // Tabs are added in the order the index test in onTabSelected expects: 0 is time and
        // sales, 1 is more info, and 2 is the chart.
        tabHost.addTab(screen2.activity.getString(R.string.quote_p1_time_sales_label), 0, 1);
        tabHost.addTab(screen2.activity.getString(R.string.quote_p1_more_info_label), 0, 1);
        tabHost.addTab(screen2.activity.getString(R.string.quote_p1_chart_label), 0, 1);
        tabHost.setOnTabListener(new KGITabHost.TabListener() {
            @Override
            public void onTabSelected(int index) {
                // The panel being left, if any, gets onShow before the container is emptied. Each
                // selection then builds a fresh panel, so no panel instance survives a tab switch.
                if(currentTab != null) {
                    currentTab.onShow();
                }
                addInfoContainer.removeAllViews();
                if(index == 0) {
                    currentTab = new TimeSalesPanel(QuoteP1Page.this, addInfoContainer);
                } else if(index == 1) {
                    currentTab = new MoreInfoPanel(QuoteP1Page.this, addInfoContainer);
                } else {
                    currentTab = new MiniChartPanel(QuoteP1Page.this, addInfoContainer);
                }
                addInfoContainer.addView(currentTab.getView());
                // A new panel is bound at once only if a symbol is already loaded. Otherwise
                // destroy binds it when the next symbol is loaded.
                if (currentKey != null) {
                    currentTab.bind(currentKey);
                }
            }
        });

        return ret;
    }

    @Override
    protected final void destroy() {
        if(stockSource != null) {
            stockSource.current(new PagedList.ItemCallback() {
                @Override
                public void onItem(Object item) {
                    final Symbol key = (Symbol) item;

                    if (key == null) {
                        return;
                    }

                    if (loaded && key.equals(currentKey)) {
                        return;
                    }

                    // createView wipes the old symbol's state and resets four of the requests
                    // first. currentKey is set only after that, so each reply below is checked
                    // against the new symbol.
                    final QuoteP1Page owner = QuoteP1Page.this;
                    owner.createView();
                    owner.currentKey = key;

                    // The symbol reply carries one day's open, high, low and close, which keep the
                    // chart's latest candle current.
                    owner.symbolRequest.send(SymbolCodec.encodeSymbol(key), new KmmRequest.ResponseListener() {
                        @Override
                        public void onResult(final Packet message) {
                            owner.screen2.runOnWorkerThread(new Runnable() {
                                @Override
                                public void run() {
                                    final SymbolCodec.SymbolRecord response = SymbolCodec.parseSymbol(message.payload);
                                    owner.screen2.activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Ignored until the detail reply has set quote,
                                            // because there are no legs to extend yet. Also
                                            // ignored when the reply is for a symbol other than
                                            // currentKey.
                                            if (owner.quote == null) {
                                                return;
                                            }
                                            if (!new Symbol(response.symbolType, response.symbolCode).equals(owner.currentKey)) {
                                                return;
                                            }

                                            // update the last candle or append a new one
                                            CalendarDate date = new CalendarDate(response.year, response.month, response.day);
                                            boolean shouldAppend = false;
                                            // A reply carries the candle for one date. If it
                                            // matches the last leg, that candle is updated in
                                            // place; otherwise a new leg is appended. With an
                                            // empty leg list the reply always appends.
                                            AccountDetailMessage.DetailLeg leg = owner.quote.legs.isEmpty() ? null : owner.quote.legs.get(owner.quote.legs.size() - 1);
                                            if (leg == null || !leg.date.equals(date)) {
                                                leg = new AccountDetailMessage.DetailLeg();
                                                leg.date = date;
                                                owner.quote.legs.add(leg);
                                                shouldAppend = true;
                                            }

                                            leg.open = response.open;
                                            leg.high = response.high;
                                            leg.low = response.low;
                                            leg.close = response.close;

                                            // This local is named message and shadows the packet
                                            // parameter. It holds the quote detail, whose decimal
                                            // count is used to decode the candle.
                                            AccountDetailMessage.AccountDetail message = owner.quote;
                                            if(message == null) {
                                                return;
                                            }

                                            String tsOpt = leg.date.toString();
                                            double o = PriceFormatter.decodePrice(leg.open, message.decimals);
                                            double h = PriceFormatter.decodePrice(leg.high, message.decimals);
                                            double l = PriceFormatter.decodePrice(leg.low, message.decimals);
                                            double c = PriceFormatter.decodePrice(leg.close, message.decimals);

                                            // Writes the candle under its date key in the "K"
                                            // series. If legs gained an entry above, priceHistory
                                            // must gain one too, so the two stay aligned.
                                            owner.miniChart.putItemValues(tsOpt, null, "K", new double[]{o, h, l, c}, true);

                                            SimpleMovingAverage mvg = owner.priceHistory;
                                            // A new date adds to priceHistory and a repeated date
                                            // replaces its last value, keeping one value per leg.
                                            // The MA point is then the newest average. With legs
                                            // for days 1 to 3, a reply for day 3 replaces the
                                            // third value, and a reply for day 4 adds a fourth.
                                            if (shouldAppend) {
                                                mvg.add(c);
                                            } else {
                                                mvg.replaceLast(c);
                                            }
                                            owner.miniChart.putItemValues(tsOpt, null, "MA", new double[]{mvg.averages.get(mvg.averages.size() - 1)}, true);
                                            owner.miniChart.setVisibleRange(-1, 5);
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void onFinish() {

                        }
                    });

                    // The position reply patches quote. A flag of -1 sets refPrice, ceiling and
                    // floor, and also prevClose except where ByteCodes.isTwo holds. It then zeroes
                    // cost, average, the volumes, the prices, totalValue and both flag masks. Any
                    // other flag fills cost, average, buy, sell and total volume, high, low and
                    // open.
                    owner.positionRequest.send(PositionMessage2.encode(key), new KmmRequest.ResponseListener() {
                        @Override
                        public void onResult(final Packet message) {
                            owner.screen2.runOnWorkerThread(new Runnable() {
                                @Override
                                public void run() {
                                    final PositionMessage2.PositionRecord data = PositionMessage2.decode(message.payload);
                                    owner.screen2.activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (owner.quote == null) {
                                                return;
                                            }
                                            if (!new Symbol(data.type, data.orderNo).equals(owner.currentKey)) {
                                                return;
                                            }

                                            if (data.flag == -1) {
                                                // For markets where ByteCodes.isTwo is true,
                                                // prevClose is not taken from here; the extended
                                                // request further down sets it instead.
                                                if (!ByteCodes.isTwo(data.type)) {
                                                    owner.quote.prevClose = data.price;
                                                }
                                                owner.quote.refPrice = data.count;
                                                owner.quote.ceilingPrice = data.volume;
                                                owner.quote.floorPrice = data.bid;
                                                owner.quote.cost = 0;
                                                owner.quote.avgPrice = 0;
                                                owner.quote.openVolume = 0L;
                                                owner.quote.buyVolume = 0L;
                                                owner.quote.sellVolume = 0L;
                                                owner.quote.totalVolume = 0L;
                                                owner.quote.highPrice = 0;
                                                owner.quote.lowPrice = 0;
                                                owner.quote.secondOpenPrice = 0;
                                                owner.quote.openPrice = 0;
                                                owner.quote.preOpenPrice = 0;
                                                owner.quote.projectedPrice = 0;
                                                owner.quote.totalValue = 0L;
                                                owner.quote.statusFlags = 0;
                                                owner.quote.exFlags = 0;
                                            } else {
                                                // This branch leaves prevClose, refPrice, ceiling,
                                                // floor, openVolume, the pre-open, second-open and
                                                // projected prices, totalValue and both flag masks
                                                // as they were.
                                                owner.quote.cost = data.count;
                                                owner.quote.avgPrice = data.unitCount;
                                                owner.quote.buyVolume = data.buyVolume;
                                                owner.quote.sellVolume = data.close;
                                                owner.quote.totalVolume = data.high;
                                                owner.quote.highPrice = data.volume;
                                                owner.quote.lowPrice = data.bid;
                                                owner.quote.openPrice = data.price;
                                            }

                                            owner.updateQuoteView();
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void onFinish() {

                        }
                    });

                    // The quote reply fills open volume, the pre-open, second-open and projected
                    // prices, total value, status and statusFlags, then redraws.
                    owner.quoteRequest.send(QuoteMessage2.encode(key), new KmmRequest.ResponseListener() {
                        @Override
                        public void onResult(final Packet message) {
                            owner.screen2.runOnWorkerThread(new Runnable() {
                                @Override
                                public void run() {
                                    final QuoteMessage2.QuoteRecord data = QuoteMessage2.decode(message.payload);
                                    owner.screen2.activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (owner.quote == null) {
                                                return;
                                            }
                                            if (!new Symbol(data.type, data.orderNo).equals(owner.currentKey)) {
                                                return;
                                            }

                                            owner.quote.openVolume = data.balance;
                                            owner.quote.preOpenPrice = data.count;
                                            owner.quote.secondOpenPrice = data.rate;
                                            owner.quote.projectedPrice = data.lot;
                                            owner.quote.totalValue = data.value;
                                            // status is narrowed to a byte, and updateQuoteView
                                            // compares that byte with 9 to pick the
                                            // projected-price label.
                                            owner.quote.status = (byte) data.status;
                                            owner.quote.statusFlags = data.flag;
                                            owner.updateQuoteView();
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void onFinish() {

                        }
                    });

                    // Only symbols for which ByteCodes.isTwo(key.type) holds request field 15. Its
                    // reply sets prevClose, and a reply carrying any other field id only triggers
                    // a redraw.
                    if (ByteCodes.isTwo(key.type)) {
                        owner.extendedRequest.send(ExtendedOrderMessage.encode(new byte[]{15}, new Symbol[]{key}), new KmmRequest.ResponseListener() {
                            @Override
                            public void onResult(final Packet message) {
                                owner.screen2.runOnWorkerThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final ExtendedOrderMessage.ExtendedRecord data = ExtendedOrderMessage.decode(message.payload);
                                        owner.screen2.activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (owner.quote == null) {
                                                    return;
                                                }
                                                if (!new Symbol(data.market, data.code).equals(owner.currentKey)) {
                                                    return;
                                                }

                                                if (data.fieldId == 15) {
                                                    owner.quote.prevClose = data.value;
                                                }
                                                owner.updateQuoteView();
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

                    // Sent with 24 and the symbol, this request's reply is the only one that sets
                    // quote, including the legs the chart is built from.
                    owner.detailRequest.send(AccountDetailMessage.encode(24, key), new KmmRequest.ResponseListener() {
                        @Override
                        public void onResult(final Packet message) {
                            // Decoded through WorkerPool rather than screen2.runOnWorkerThread.
                            // The reply does not check quote for null, because setting quote is
                            // its job.
                            WorkerPool.execute(new Runnable() {
                                @Override
                                public void run() {
                                    final AccountDetailMessage.AccountList response = AccountDetailMessage.parse(message.payload);
                                    owner.screen2.activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Only the first detail in the reply is used, and an
                                            // empty list changes nothing.
                                            if (response.accounts.isEmpty()) {
                                                return;
                                            }
                                            AccountDetailMessage.AccountDetail detail = response.accounts.get(0);
                                            // The match compares kind and name against
                                            // currentKey's type and text, rather than using
                                            // Symbol.equals as the other replies do. It also
                                            // requires currentKey to be non-null.
                                            if (owner.currentKey != null && owner.currentKey.type == detail.kind && owner.currentKey.text.equals(detail.name)) {
                                                // Installing the detail redraws the quote block,
                                                // rebuilds the chart from its legs and turns auto
                                                // mask back on. A patch reply that arrived before
                                                // this point was ignored, so its values wait for
                                                // that reply's next update.
                                                owner.quote = detail;
                                                owner.updateQuoteView();
                                                owner.loadChart();
                                                owner.enableAutoMask();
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

                    // best5Tick and the current panel receive the new symbol at once, without
                    // waiting for any reply.
                    owner.best5Tick.setStock(key);
                    if (owner.currentTab != null) {
                        owner.currentTab.bind(key);
                    }
                }
            });
        }
    }

    @Override
    protected final void getLayoutWidth() {
        getFunctions();
    }

    @Override
    public final void getFlags() {
        getFunctions();
        best5Tick.release();
        if(currentTab != null) {
            currentTab.onShow();
        }
    }

    /**
     * Clears the page for a new symbol. quote, currentKey and priceHistory are dropped, and the
     * detail, position, quote and symbol requests are reset. best-five data is cleared, masking is
     * switched off, every value field is blanked and the chart is emptied.
     */
    public final void createView() {
        currentKey = null;
        quote = null;
        priceHistory.clear();
        detailRequest.reset();
        positionRequest.reset();
        quoteRequest.reset();
        symbolRequest.reset();
        best5Tick.clearData();

        setAllAutoMask(false);
        openVolume.setText("");
        openPercent.setText("");
        buyVolume.setText("");
        buyPercent.setText("");
        sellVolume.setText("");
        sellPercent.setText("");
        avgPrice.setText("");
        highPrice.setText("");
        lowPrice.setText("");
        openPrice.setText("");
        priorPrice.setText("");
        prjOpnCls.setText("");
        matchRate.setText("");
        flagText.setText("");
        ceilPrice.setText("");
        floorPrice.setText("");
        miniChart.clearChart();
    }

}
