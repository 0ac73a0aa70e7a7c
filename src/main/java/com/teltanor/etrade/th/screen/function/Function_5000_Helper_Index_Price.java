/*
 * Draws a price chart with up to five simple-moving-average overlays and a text panel that shows
 * each average's value at a selected point. The constructor reads a stored style string for the
 * main indicator code. attachLayout parses the stored SMA periods into rows, each pairing an
 * average calculator with its name and value labels. onDataChanged builds the price series and one
 * "MA"+period series per row from the full history, and onItemChanged feeds live ticks into the
 * same calculators. updateRange reads those named series back to fill the value labels, so
 * attachLayout must run first because the other methods only act on the rows it builds.
 */
package com.teltanor.etrade.th.screen.function;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltanor.component.chart.AxisScale;
import com.teltanor.component.chart.CandlestickRenderer;
import com.teltanor.component.chart.ChartData;
import com.teltanor.component.chart.ChartLabel;
import com.teltanor.component.chart.ChartSeries;
import com.teltanor.component.chart.KGIChart;
import com.teltanor.component.chart.LineRenderer;
import com.teltanor.component.chart.LogAxis;
import com.teltanor.component.chart.OhlcRenderer;
import com.teltanor.component.chart.PaddedAxis;
import com.teltanor.component.chart.ValueFormatter;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.AppPreferences;
import com.teltanor.etrade.th.common.ChartSettings;
import com.teltanor.etrade.th.common.PriceFormatter;
import com.teltanor.etrade.th.indicators.SimpleMovingAverage;
import com.teltanor.etrade.th.records.StockDetailPacket;

import java.util.ArrayList;
import java.util.List;

public class Function_5000_Helper_Index_Price extends ChartFunction2 {

    /**
     * One overlay: the average calculator, the panel labels it writes to, and the line color,
     * which is also applied to both labels.
     */
    final class PriceRow {
        public SimpleMovingAverage indicator;
        public TextView nameView;
        public TextView valueView;
        public int color;

        public PriceRow(SimpleMovingAverage indicator, TextView nameView, TextView valueView, int color) {
            this.indicator = indicator;
            this.nameView = nameView;
            this.valueView = valueView;
            this.color = color;
        }
    }

    /**
     * Rebuilt by each attachLayout call and empty until then, so onStart, updateRange and the data
     * callbacks do nothing for averages before a layout is attached.
     */
    private List<PriceRow> rows = new ArrayList<>();
    private ChartSettings.IndicatorInfo indexDef;
    /**
     * Stored style for the main indicator, compared as text: "1" switches the axis to LogAxis, "2"
     * draws a close-price line, "3" draws OHLC bars, and anything else draws candlesticks.
     */
    private String chartStyle;

    public Function_5000_Helper_Index_Price(ScreenFunction screen, int screenId, String spec) {
        super(screen, screenId, spec);

        SharedPreferences pref = screen.screen2.context.getSharedPreferences(AppPreferences.getTechnicalAnalysisPrefsName(), Context.MODE_PRIVATE);

        // codes[0] is the main indicator code, and a non-numeric value makes parseInt throw here;
        // the preference key combines it with this.index, so each chart position keeps its own
        // style.
        String key = ChartSettings.getChartKey(this.index, Integer.parseInt(codes[0]));
        this.indexDef = ChartSettings.getIndicator(Integer.parseInt(this.codes[0]));
        this.chartStyle = pref.getString(key, indexDef.defaultParams);
    }

    /**
     * Blanks every value label; the name labels keep their text.
     */
    @Override
    public final void onStart() {
        int i, size = rows.size();
        for (i = 0; i < size; i++) {
            PriceRow row = rows.get(i);
            row.valueView.setText("");
        }
    }

    @Override
    public final void attachLayout(LinearLayout layout) {
        // Clearing rows together with the views keeps rows in step with the labels now on screen;
        // without it a second attach would leave rows pointing at detached views.
        layout.removeAllViews();
        rows.clear();

        LayoutInflater inflater = LayoutInflater.from(screen.screen2.context);
        View layoutInfo = inflater.inflate(R.layout.function_5000_chartinfo, layout, false);
        ((TextView)layoutInfo.findViewById(R.id.tv_chart_name)).setText(this.indexDef.getName(this.screen.screen2.context));

        SharedPreferences pref = screen.screen2.context.getSharedPreferences(AppPreferences.getTechnicalAnalysisPrefsName(), Context.MODE_PRIVATE);

        int i, size, r = 0;
        // Slot r picks the label pair, and the five slots cap the overlays at five in total across
        // every SMA code.
        int[] nameIds = new int[] { R.id.tv_index_name1, R.id.tv_index_name2,
                R.id.tv_index_name3, R.id.tv_index_name4, R.id.tv_index_name5 };
        int[] valueIds = new int[] { R.id.tv_index_value1, R.id.tv_index_value2,
                R.id.tv_index_value3, R.id.tv_index_value4, R.id.tv_index_value5 };
        size = this.codes.length;
        // Index 0 is the main indicator, so only the extra codes are scanned, and only those equal
        // to the SMA code are used.
        for (i = 1; i < size; i++) {
            if (codes[i].equals(Integer.toString(ChartSettings.INDEX_SMA))) {
                String key = ChartSettings.getChartKey(this.index, Integer.parseInt(codes[i]));
                ChartSettings.IndicatorInfo info = ChartSettings.getIndicator(ChartSettings.INDEX_SMA);
                // The stored value is a comma-separated list of periods, falling back to the
                // indicator's default list.
                String param = pref.getString(key, info.defaultParams);

                // Example: "5,10,-20,,60" gives SMA[5] in slot 1 and SMA[10] in slot 2, skips -20
                // and the blank, and puts SMA[60] in slot 3; the color follows the entry's
                // position in the list (here the fifth), not the slot.
                String[] params = param.split(",");
                if (params.length > 0) {
                    param = params[0].trim();
                    // Blank entries and entries starting with "-" are skipped without taking a
                    // slot; any other non-numeric text makes parseInt throw.
                    if (!param.equals("") && !param.startsWith("-")) {
                        if (r < 5) {
                            TextView name = (TextView) layoutInfo.findViewById(nameIds[r]);
                            TextView value = (TextView) layoutInfo.findViewById(valueIds[r]);
                            name.setTextColor(-103);
                            name.setText(String.format("SMA[%s]", param));
                            value.setTextColor(-103);
                            rows.add(new PriceRow(new SimpleMovingAverage(Integer.parseInt(param)), name, value, -103));
                            r++;
                        }
                    }
                }
                // The next four blocks repeat the same steps for list positions 1 to 4, each with
                // its own color; entries past the fifth are ignored.
                if (params.length > 1) {
                    param = params[1].trim();
                    if (!param.equals("") && !param.startsWith("-")) {
                        if (r < 5) {
                            TextView name = (TextView) layoutInfo.findViewById(nameIds[r]);
                            TextView value = (TextView) layoutInfo.findViewById(valueIds[r]);
                            name.setTextColor(-340825);
                            name.setText(String.format("SMA[%s]", param));
                            value.setTextColor(-340825);
                            rows.add(new PriceRow(new SimpleMovingAverage(Integer.parseInt(param)), name, value, -340825));
                            r++;
                        }
                    }
                }
                if (params.length > 2) {
                    param = params[2].trim();
                    if (!param.equals("") && !param.startsWith("-")) {
                        if (r < 5) {
                            TextView name = (TextView) layoutInfo.findViewById(nameIds[r]);
                            TextView value = (TextView) layoutInfo.findViewById(valueIds[r]);
                            name.setTextColor(-10027009);
                            name.setText(String.format("SMA[%s]", param));
                            value.setTextColor(-10027009);
                            rows.add(new PriceRow(new SimpleMovingAverage(Integer.parseInt(param)), name, value, -10027009));
                            r++;
                        }
                    }
                }
                if (params.length > 3) {
                    param = params[3].trim();
                    if (!param.equals("") && !param.startsWith("-")) {
                        if (r < 5) {
                            TextView name = (TextView) layoutInfo.findViewById(nameIds[r]);
                            TextView value = (TextView) layoutInfo.findViewById(valueIds[r]);
                            name.setTextColor(-26164);
                            name.setText(String.format("SMA[%s]", param));
                            value.setTextColor(-26164);
                            rows.add(new PriceRow(new SimpleMovingAverage(Integer.parseInt(param)), name, value, -26164));
                            r++;
                        }
                    }
                }
                if (params.length > 4) {
                    param = params[4].trim();
                    if (!param.equals("") && !param.startsWith("-")) {
                        if (r < 5) {
                            TextView name = (TextView) layoutInfo.findViewById(nameIds[r]);
                            TextView value = (TextView) layoutInfo.findViewById(valueIds[r]);
                            name.setTextColor(-6309142);
                            name.setText(String.format("SMA[%s]", param));
                            value.setTextColor(-6309142);
                            rows.add(new PriceRow(new SimpleMovingAverage(Integer.parseInt(param)), name, value, -6309142));
                            r++;
                        }
                    }
                }
            }
        }

        // The panel is added only after every row is bound, so all label views come from this one
        // inflated layout.
        layout.addView(layoutInfo);
    }

    @Override
    public final void attachChart(KGIChart chart) {
        AxisScale axis = null;
        // Any style other than "1" gets a PaddedAxis; the chosen axis is set on the axis layer
        // with a decimal label formatter.
        if (!this.chartStyle.equals("1")) {
            axis = new PaddedAxis();
        } else {
            axis = new LogAxis();
        }

        axis.formatter = new ValueFormatter.DecimalFormatter();
        chart.getLayerAxis().setAxis(true, axis, true);
    }

    @Override
    public final void updateRange(KGIChart chart, int chartIndex) {
        // For each row, finds its "MA"+period series and shows the value at chartIndex, or blanks
        // the label when no value can be shown.
        int i, size = rows.size();
        for (i = 0; i < size; i++) {
            boolean isOk = true;

            PriceRow row = rows.get(i);
            ChartSeries ma = chart.getChartLine("MA" + row.indicator.period);
            if (ma != null) {
                int index = chartIndex;
                // A negative chartIndex means the latest point: with 10 points, -1 becomes 9,
                // while an empty series gives -1 and fails the range check below.
                if (index < 0) {
                    index = ma.data.size() - 1;
                }

                if (index >= 0 && index <= ma.data.size() - 1) {
                    ChartData value = ma.data.get(index);
                    // Entries with no values array or with a NEGATIVE_INFINITY first value are
                    // shown as blank rather than formatted.
                    if (value.values != null && value.values[0] != Double.NEGATIVE_INFINITY) {
                        row.valueView.setText(AppConfig.format2Decimals.format(value.values[0]));
                    } else {
                        isOk = false;
                    }
                } else {
                    isOk = false;
                }
            } else {
                isOk = false;
            }

            if (!isOk) {
                row.valueView.setText("");
            }
        }
    }

    /**
     * Live update. When bar is true a new point is appended; otherwise the last point is replaced.
     * The averages are fed from closePrice (the fourth series value) to match onDataChanged.
     */
    @Override
    public final void onItemChanged(KGIChart chart, String period, StockDetailPacket.Position position, boolean bar, StockDetailPacket.Detail detail) {
        // Updates the "Price" series with open, high, low and close decoded with the detail's lot,
        // in the same order onDataChanged uses.
        chart.putItemValues(period, null, "Price", new double[] { PriceFormatter.decodePrice(position.openPrice, detail.lot), PriceFormatter.decodePrice(position.highPrice, detail.lot), PriceFormatter.decodePrice(position.lowPrice, detail.lot), PriceFormatter.decodePrice(position.closePrice, detail.lot) }, false);

        int i, size = rows.size();
        for (i = 0; i < size; i++) {
            PriceRow row = rows.get(i);
            double value = PriceFormatter.decodePrice(position.closePrice, detail.lot);
            // bar true means a new bar, so the close is appended; otherwise the close replaces the
            // last one fed to the calculator.
            if (bar) {
                row.indicator.add(value);
            } else {
                row.indicator.replaceLast(value);
            }

            // The newest average is the last list entry and is written to the row's "MA"+period
            // series, the same name updateRange looks up.
            List<Double> data = row.indicator.averages;
            int pos = data.size() - 1;
            value = data.get(pos);
            chart.putItemValues(period, null, "MA" + row.indicator.period, new double[] { value }, false);
        }
    }

    @Override
    public final void onDataChanged(KGIChart chart, List<ChartLabel> times, StockDetailPacket.Detail detail) {
        // Pairs each time label with the position at the same index, so detail.positions needs at
        // least times.size() entries.
        List<ChartData> series = new ArrayList<ChartData>();
        int i, k, size = times.size();
        for (i = 0; i < size; i++) {
            StockDetailPacket.Position position = detail.positions.get(i);
            String key = times.get(i).key;
            // Values are in the order open, high, low, close (value indexes 0..3), and the
            // renderer reads them in that order.
            series.add(new ChartData(key, new double[] { PriceFormatter.decodePrice(position.openPrice, detail.lot), PriceFormatter.decodePrice(position.highPrice, detail.lot), PriceFormatter.decodePrice(position.lowPrice, detail.lot), PriceFormatter.decodePrice(position.closePrice, detail.lot) }));
        }

        ChartSeries line = null;
        // Style "2" draws only the close (value index 3) as a line, and "3" uses OHLC bars;
        // anything else, including "1", uses candlesticks in the configured up, down and flat
        // colors.
        if (this.chartStyle.equals("2")) {
            LineRenderer r = new LineRenderer(-6908266);
            r.valueIndex = 3;
            line = new ChartSeries("Price", series, chart.getLayerAxis().getLeftAxis(), r);
        } else
        if (this.chartStyle.equals("3")) {
            line = new ChartSeries("Price", series, chart.getLayerAxis().getLeftAxis(), new OhlcRenderer((byte) 0));
        } else {
            line = new ChartSeries("Price", series, chart.getLayerAxis().getLeftAxis(), new CandlestickRenderer(AppConfig.priceUpColor, AppConfig.priceDownColor, AppConfig.priceFlatColor));
        }

        line.lineWidth = 3;
        chart.addChartLine(line, true);

        int r, rSize = rows.size();
        for (r = 0; r < rSize; r++) {
            PriceRow row = rows.get(r);
            // Clearing first makes the calculator start from the first bar, so the series and the
            // later live updates begin from the same state.
            row.indicator.clear();

            List<ChartData> ma = new ArrayList<ChartData>();
            for (k = 0; k < size; k++) {
                StockDetailPacket.Position position = detail.positions.get(k);
                row.indicator.add(PriceFormatter.decodePrice(position.closePrice, detail.lot));

                String key = times.get(k).key;
                // Reads the average at k just after the k+1-th add, so the calculator must keep
                // one averages entry per value added.
                ma.add(new ChartData(key, new double[] { row.indicator.averages.get(k) }));
            }
            // The series is named "MA"+period so updateRange and onItemChanged can find it, and it
            // is drawn in the row's color to match its labels.
            chart.addChartLine(new ChartSeries("MA" + row.indicator.period, ma, chart.getLayerAxis().getLeftAxis(), new LineRenderer(row.color)), true);
        }
    }
}
