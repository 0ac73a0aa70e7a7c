/*
 * Draws relative-strength-index lines for up to two stored periods, with reference markers at 30
 * and 70 and a text panel that shows each line's value at a selected point. attachLayout reads the
 * stored period list for the main indicator code and builds one row per period, each holding an
 * RSI calculator and its labels. onDataChanged rebuilds every calculator from the full close
 * history and adds one "RSI"+period series each, and onItemChanged feeds live closes into the same
 * calculators. updateRange reads the named series back into the labels, and attachLayout must run
 * before the others act on anything.
 */
package com.teltanor.etrade.th.screen.function;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltanor.component.chart.AxisConfig;
import com.teltanor.component.chart.AxisScale;
import com.teltanor.component.chart.ChartData;
import com.teltanor.component.chart.ChartLabel;
import com.teltanor.component.chart.ChartSeries;
import com.teltanor.component.chart.KGIChart;
import com.teltanor.component.chart.LineRenderer;
import com.teltanor.component.chart.PaddedAxis;
import com.teltanor.component.chart.ValueFormatter;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.AppPreferences;
import com.teltanor.etrade.th.common.ChartSettings;
import com.teltanor.etrade.th.common.PriceFormatter;
import com.teltanor.etrade.th.indicators.RelativeStrengthIndex;
import com.teltanor.etrade.th.records.StockDetailPacket;

import java.util.ArrayList;
import java.util.List;

public class Function_5000_Helper_Index_RSI extends ChartFunction2 {

    /**
     * One RSI line: its calculator, the panel labels it updates, and the color shared by the line
     * and both labels.
     */
    final class RsiRow {
        public RelativeStrengthIndex indicator;
        public TextView nameView;
        public TextView valueView;
        public int color;

        public RsiRow(RelativeStrengthIndex indicator, TextView nameView, TextView valueView, int color) {
            this.indicator = indicator;
            this.nameView = nameView;
            this.valueView = valueView;
            this.color = color;
        }
    }

    private List<RsiRow> rows = new ArrayList<>();
    private ChartSettings.IndicatorInfo indexDef;

    public Function_5000_Helper_Index_RSI(ScreenFunction screen, int screenId, String spec) {
        super(screen, screenId, spec);

        this.indexDef = ChartSettings.getIndicator(Integer.parseInt(this.codes[0]));
    }

    @Override
    public final void onStart() {
        int i, size = rows.size();
        for (i = 0; i < size; i++) {
            RsiRow row = rows.get(i);
            row.valueView.setText("");
        }
    }

    @Override
    public final void attachLayout(LinearLayout layout) {
        // Rows are rebuilt each time so they always refer to the labels of the panel inflated
        // here.
        layout.removeAllViews();
        rows.clear();

        LayoutInflater inflater = LayoutInflater.from(this.screen.screen2.context);
        View layoutInfo = inflater.inflate(R.layout.function_5000_chartinfo, layout, false);
        ((TextView)layoutInfo.findViewById(R.id.tv_chart_name)).setText(this.indexDef.getName(this.screen.screen2.context));

        SharedPreferences pref = screen.screen2.context.getSharedPreferences(AppPreferences.getTechnicalAnalysisPrefsName(), Context.MODE_PRIVATE);

        // The period list is stored under a key built from this.index and the main code, with the
        // indicator's default list as fallback.
        String key = ChartSettings.getChartKey(this.index, Integer.parseInt(codes[0]));
        String param = pref.getString(key, this.indexDef.defaultParams);

        // Example: " ,9" splits into " " and "9"; the first trims to blank and is skipped, so slot
        // 1 stays empty and RSI[9] goes to slot 2. Only blank entries are skipped, and non-numeric
        // text makes parseInt throw.
        String[] params = param.split(",");
        if (params.length > 0) {
            param = params[0].trim();
            if (!param.equals("")) {
                TextView name = (TextView)layoutInfo.findViewById(R.id.tv_index_name1);
                TextView value = (TextView)layoutInfo.findViewById(R.id.tv_index_value1);
                name.setTextColor(-65536);
                name.setText(String.format("RSI[%s]", param));
                value.setTextColor(-65536);
                rows.add(new RsiRow(new RelativeStrengthIndex(Integer.parseInt(param)), name, value, -65536));
            }
        }
        // A second entry always uses slot 2 and its own color; entries beyond the second are
        // ignored.
        if (params.length > 1) {
            param = params[1].trim();
            if (!param.equals("")) {
                TextView name = (TextView)layoutInfo.findViewById(R.id.tv_index_name2);
                TextView value = (TextView)layoutInfo.findViewById(R.id.tv_index_value2);
                name.setTextColor(-16711936);
                name.setText(String.format("RSI[%s]", param));
                value.setTextColor(-16711936);
                rows.add(new RsiRow(new RelativeStrengthIndex(Integer.parseInt(param)), name, value, -16711936));
            }
        }

        layout.addView(layoutInfo);
    }

    @Override
    public final void attachChart(KGIChart chart) {
        // The axis is always padded, with decimal labels.
        AxisScale axis = new PaddedAxis();
        axis.formatter = new ValueFormatter.DecimalFormatter();
        chart.getLayerAxis().setAxis(true, axis, true);
    }

    @Override
    public final void updateRange(KGIChart chart, int chartIndex) {
        // The lookup works the same way as for the averages: a negative chartIndex selects the
        // last point, and a missing series, an out-of-range index, missing values or
        // NEGATIVE_INFINITY blanks the label.
        int i, size = rows.size();
        for (i = 0; i < size; i++) {
            boolean isOk = true;

            RsiRow row = rows.get(i);
            ChartSeries rsi = chart.getChartLine("RSI" + row.indicator.period);
            if (rsi != null) {
                int index = chartIndex;
                if (index < 0) {
                    index = rsi.data.size() - 1;
                }

                if (index >= 0 && index <= rsi.data.size() - 1) {
                    ChartData value = rsi.data.get(index);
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

    @Override
    public final void onItemChanged(KGIChart chart, String period, StockDetailPacket.Position position, boolean bar, StockDetailPacket.Detail detail) {
        int i, size = rows.size();
        for (i = 0; i < size; i++) {
            RsiRow row = rows.get(i);
            double value = PriceFormatter.decodePrice(position.closePrice, detail.lot);
            RelativeStrengthIndex indicator = row.indicator;
            // To replace the current bar, the last entry is removed from all five lists together
            // so they stay the same length; with empty lists nothing is removed and the close is
            // simply added.
            if (!bar) {
                // drop the last entry so the new close replaces it
                int last = indicator.closes.size();
                if (last > 0) {
                    last--;
                    indicator.closes.remove(last);
                    indicator.rsi.remove(last);
                    indicator.changes.remove(last);
                    indicator.averageGains.remove(last);
                    indicator.averageLosses.remove(last);
                }
            }
            // The RSI input is closePrice, the same field used in onDataChanged.
            indicator.addClose(value);

            // The newest RSI value goes to the row's "RSI"+period series, the name updateRange
            // reads.
            List<Double> data = row.indicator.rsi;
            int pos = data.size() - 1;
            value = data.get(pos);
            chart.putItemValues(period, null, "RSI" + row.indicator.period, new double[] { value }, false);
        }
    }

    @Override
    public final void onDataChanged(KGIChart chart, List<ChartLabel> times, StockDetailPacket.Detail detail) {
        // Adds reference markers labelled 30.00 and 70.00 at those values on the left axis.
        AxisConfig axis30 = new AxisConfig("30.00", -4194304, -16777216, 30, chart.getLayerAxis().getLeftAxis(), -4194304);
        chart.addClickArea(axis30);

        AxisConfig axis70 = new AxisConfig("70.00", -4194304, -16777216, 70, chart.getLayerAxis().getLeftAxis(), -4194304);
        chart.addClickArea(axis70);

        int k, size = times.size();
        int r, rSize = rows.size();
        for (r = 0; r < rSize; r++) {
            RsiRow row = rows.get(r);

            // All five lists are cleared so the rebuild starts from the first bar; clearing only
            // some would leave them out of step.
            row.indicator.closes.clear();
            row.indicator.rsi.clear();
            row.indicator.changes.clear();
            row.indicator.averageGains.clear();
            row.indicator.averageLosses.clear();

            List<ChartData> data = new ArrayList<ChartData>();
            for (k = 0; k < size; k++) {
                StockDetailPacket.Position position = detail.positions.get(k);
                row.indicator.addClose(PriceFormatter.decodePrice(position.closePrice, detail.lot));

                String key = times.get(k).key;
                // Reading rsi.get(k) after the k+1-th close assumes addClose appends exactly one
                // rsi entry per close.
                data.add(new ChartData(key, new double[] { row.indicator.rsi.get(k) }));
            }
            // The series is named "RSI"+period so onItemChanged and updateRange find the same
            // series.
            chart.addChartLine(new ChartSeries("RSI" + row.indicator.period, data, chart.getLayerAxis().getLeftAxis(), new LineRenderer(row.color)), true);
        }
    }
}
