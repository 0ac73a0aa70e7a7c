package com.teltanor.component.chart;

import android.graphics.Canvas;
import android.graphics.Rect;

/** Renderer for a chart series. */
public interface SeriesRenderer {
    /**
     * Draw current series.
     *
     * @param series
     *            the series
     */
    void drawSeries(KGIChart chart, Canvas canvas, ChartLabel barItemRange, ChartSeries series, int v0, float centerX,
            float barWidth, Rect itemRange);

    /**
     * Draw overlay above series.
     *
     * @param series
     *            the series
     */
    void drawOverlay(Canvas canvas, ChartSeries series);

    /**
     * Reset renderer to assume a new set of series are being rendered.
     */
    void reset();
}
