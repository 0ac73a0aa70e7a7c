/*
 * Builds a bar chart of percentage changes for industry groups and drives the requests that feed
 * it. The constructor takes the chart from the screen's view, fixes its right axis and adds an
 * empty gradient-bar series named "Change". prepareQuotes sends a summary request; its listener
 * fills itemByKey and the bars, then sends a range request whose listener updates single bars.
 * cancel resets whichever of the two requests has been created so far.
 */
package com.teltanor.etrade.th.screen.function;

import android.graphics.Color;
import android.view.View;

import com.teltanor.component.chart.AxisConfig;
import com.teltanor.component.chart.ChartData;
import com.teltanor.component.chart.ChartLabel;
import com.teltanor.component.chart.ChartSeries;
import com.teltanor.component.chart.GradientBarRenderer;
import com.teltanor.component.chart.KGIChart;
import com.teltanor.component.chart.PercentZoomableAxis;
import com.teltanor.component.chart.ValueFormatter;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.PositionMessage2;
import com.teltanor.etrade.th.records.SummaryRecords;
import com.teltanor.etrade.th.records.SummaryRecords.SummaryRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 類股圖表
 */
public final class IndustryChartPanel {

    ScreenFunction screen;

    SummaryRecords industryRequest;
    /**
     * Summary records keyed by kind and symbol; IndustryResponseListener fills the map and
     * RangeResponseListener looks records up here and changes their count and rate before
     * recomputing the bar.
     */
    Map<Symbol, SummaryRecord> itemByKey = new HashMap<Symbol, SummaryRecord>();

    KGIChart chart;
    /**
     * Only assigned once the summary response has been handled, so it is null before that; cancel
     * checks for this.
     */
    PositionMessage2 rangeRequest;

    public IndustryChartPanel(ScreenFunction screen) {
        this.screen = screen;

        View root = screen.notifyScreenChanged();
        this.chart = (KGIChart) root.findViewById(R.id.chart_industry);

        this.chart.setEnableOperation(false);
        this.chart.getLayerAxis().setTextSizeInDip(8);
        this.chart.getLayerAxis().setSpaceForNoAxisInDip(10);
        this.chart.getLayerAxis().setDrawItemInnerLine(false);
        this.chart.getLayerAxis().setInnerBackgroundColor(Color.BLACK);

        PercentZoomableAxis axis = new PercentZoomableAxis();
        axis.fixedInterval = 1.0;
        axis.formatter = new ValueFormatter.DecimalFormatter(AppConfig.formatInteger);
        axis.setViewport(-100, +100, 0, +3);
        this.chart.getLayerAxis().setRightAxis(axis);

        this.chart.addClickArea(new AxisConfig("0%", Color.BLUE, Color.WHITE, 0.0, axis, 0xff777777));

        List<ChartLabel> labels = new ArrayList<ChartLabel>();
        List<ChartData> data = new ArrayList<ChartData>();

        // The series starts from the empty data list; bars are added later through putItemValues
        // under the series name "Change", which must match the name given to the series below.
        this.chart.setChartItem(labels);

        GradientBarRenderer renderer = new GradientBarRenderer();
        renderer.barWidthRatio = 0.4f;
        renderer.positiveColor = 0xff196610;
        renderer.positiveGradientColor = 0xff5eb444;
        renderer.negativeColor = 0xffbd1421;
        renderer.negativeGradientColor = 0xfff54e5a;
        renderer.gradientEnabled = true;

        ChartSeries series = new ChartSeries("Change", data, axis, renderer);
        this.chart.addChartLine(series, true);
        // This initial range is replaced by -1 to the symbol count once the summaries arrive.
        this.chart.setVisibleRange(-1, 100);
    }

    /**
     * Asks for the industry summaries; IndustryResponseListener draws them and then asks for
     * their live ranges.
     */
    public void prepareQuotes() {
        this.industryRequest = new SummaryRecords(this.screen.screen2.activity, this.screen.screen2.screenType);
        // The request is sent with an empty payload and kept in a field so cancel can reset it.
        this.industryRequest.send(new byte[0], new IndustryResponseListener(this));
    }

    /**
     * Either request may still be null if its step has not been reached yet.
     */
    public void cancel() {
        if (this.industryRequest != null) {
            this.industryRequest.reset();
        }
        if (this.rangeRequest != null) {
            this.rangeRequest.reset();
        }
    }

}
