/*
 * Draws a crosshair over the chart's inner area for the item at the chart content's touchPos. When
 * touchPos is zero or more, onDraw centers a vertical line on that item. It may mark each visible
 * line series' value with circles, and unless drawVerticalOnly is set it adds a horizontal line.
 * Paints are built on first use and kept. In both branches the crosshair listener, if any, is
 * called last.
 */
package com.teltanor.component.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

public final class CrossHairView extends View {
    private KGIChart chart;

    public CrossHairView(Context context, KGIChart chart) {
        super(context);
        this.chart = chart;
    }

    /** Overlay line paint. */
    private Paint linePaint;

    /** Overlay mask line paint. */
    private Paint maskPaint;

    /**
     * Overlay mask enabled.
     *
     * @see #maskColors
     */
    private boolean maskEnabled = false;

    /**
     * Overlay mask colors.
     *
     * @see #maskEnabled
     */
    private int[] maskColors = new int[0];

    // when set, the horizontal line is not drawn
    boolean drawVerticalOnly = false;

    /**
     * Read on every onDraw; true skips only the horizontal line.
     */
    public final void setDrawVerticalOnly(boolean drawVerticalOnly) {
        this.drawVerticalOnly = drawVerticalOnly;
    }

    /**
     * Get overlay paint object.
     */
    private Paint getLinePaint() {
        if (linePaint != null) {
            return linePaint;
        }

        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setColor(0x80DD62C5);
        p.setStrokeWidth(0);
        linePaint = p;
        return p;
    }

    /**
     * Get overlay mask paint object.
     */
    private Paint getMaskPaint() {
        // Cached like the line paint; onDraw overwrites its color per series before each circle.
        if (maskPaint != null) {
            return maskPaint;
        }

        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xFFFFFF00);
        p.setStrokeWidth(0);
        maskPaint = p;
        return p;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        KGIChart.ChartContent s = chart.getChartContent();
        Rect itemRange = chart.getLayerAxis().getInnerArea();

        if (s.touchPos >= 0) {
            ChartLabel kpiLabel = s.chartItems.get(s.touchPos);
            // Label x and y act as the item's horizontal bounds; x=100, y=120 gives 110.
            float crossXPos = (kpiLabel.y + kpiLabel.x) / 2;

            if (maskEnabled) {
                Paint p = getMaskPaint();
                // Three dp in pixels, truncated to int; at density 2.0 that is 6.
                int radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                        getContext().getResources().getDisplayMetrics());

                for (int i = 0; i < s.chartLines.size(); i++) {
                    ChartSeries cs = s.chartLines.get(i);
                    if (!cs.visible) {
                        continue;
                    }
                    // Colors follow the series index in chartLines; indexes past maskColors use
                    // the default.
                    p.setColor(i <= maskColors.length - 1 ? maskColors[i] : 0xFFFFFF00);
                    ChartData dv = cs.data.get(s.touchPos);
                    // Plots the value stored at index cs.lineWidth of the touched item.
                    float y = cs.axis.valueToPixel(cs.transformValue(dv.values[cs.lineWidth]));
                    canvas.drawCircle(crossXPos, y, radius, p);
                    // Second circle sits just outside the inner area's left edge at the same
                    // height.
                    canvas.drawCircle(itemRange.left - radius, y, radius, p);
                }
            }

            Paint cp = getLinePaint();
            canvas.drawLine(crossXPos, itemRange.top, crossXPos, itemRange.bottom, cp);
            if (!drawVerticalOnly) {
                // Only the first series sets the horizontal line, visible or not.
                if (!s.chartLines.isEmpty()) {
                    ChartSeries cs = s.chartLines.get(0);
                    ChartData dv = cs.data.get(s.touchPos);
                    if (dv.values != null) {
                        float y = cs.axis.valueToPixel(cs.transformValue(dv.values[cs.lineWidth]));
                        // A negative-infinity pixel means the value can't be placed, so no line is
                        // drawn.
                        if (y != Float.NEGATIVE_INFINITY) {
                            canvas.drawLine(itemRange.left, y, itemRange.right, y, cp);
                        }
                    }
                }
            }
            // Called after the built-in lines, so listener drawing lands on top.
            if (chart.getOnDrawCrossHairLineListener() != null) {
                chart.getOnDrawCrossHairLineListener()
                        .onDrawCrossHairLine(chart, s, s.touchPos, crossXPos, canvas, itemRange);
            }
        } else {
            // Without a touch the listener still runs, with the raw touchPos and an x of 0.
            if (chart.getOnDrawCrossHairLineListener() != null) {
                chart.getOnDrawCrossHairLineListener()
                        .onDrawCrossHairLine(chart, s, s.touchPos, 0, canvas, itemRange);
            }
        }
    }
}
