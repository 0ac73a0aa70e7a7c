/*
 * Abstract base for the chart indicator helpers that ChartPager builds by reflection through this
 * (ScreenFunction, int, String) constructor. The pager calls attachLayout and attachChart when a
 * helper takes over, onDataChanged after a full load and onItemChanged for each live position.
 */
package com.teltanor.etrade.th.screen.function;

import android.widget.LinearLayout;

import com.teltanor.component.chart.ChartLabel;
import com.teltanor.component.chart.KGIChart;
import com.teltanor.etrade.th.records.StockDetailPacket;

import java.util.List;

public abstract class ChartFunction2 {
    ScreenFunction screen;
    int index;
    String[] codes;

    /**
     * The chart type is kept in index, and raw is split on commas, so codes holds one entry per
     * comma field.
     */
    public ChartFunction2(ScreenFunction screen, int chartType, String raw) {
        this.screen = screen;
        this.index = chartType;
        this.codes = raw.split(",");
    }

    public abstract void onStart();
    public abstract void attachLayout(LinearLayout layout);
    public abstract void attachChart(KGIChart chart);
    public abstract void updateRange(KGIChart chart, int range);
    public abstract void onItemChanged(KGIChart chart, String time, StockDetailPacket.Position item, boolean isTradedTime, StockDetailPacket.Detail data);
    public abstract void onDataChanged(KGIChart chart, List<ChartLabel> items, StockDetailPacket.Detail data);

}
