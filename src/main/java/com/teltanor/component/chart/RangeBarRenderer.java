package com.teltanor.component.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draws a bar between two values per item. It is red when the higher value is at or above the
 * previous item's higher value, and green otherwise.
 */
public final class RangeBarRenderer implements SeriesRenderer {
    /** Rising paint. */
    private Paint risePaint;

    /** Rising color. */
    private int riseColor = 0xffff0000;

    /** Falling paint. */
    private Paint fallPaint;

    /** Falling color. */
    private int fallColor = 0xff00ff00;

    /** Scale of bar width relative to available width (1.0 fills all space). */
    private float barWidthRatio = 0.8f;

    /** Construct a new range bar renderer with default colors. */
    public RangeBarRenderer() {
        initPaints();
    }

    /** Construct a new range bar renderer. */
    public RangeBarRenderer(int riseColor, int fallColor) {
        // setColors also rebuilds the paints, so a color change is picked up.
        setColors(riseColor, fallColor);
    }

    public RangeBarRenderer(int riseColor, int fallColor, byte showVolume) {
        setColors(riseColor, fallColor);
        // The byte argument is never read. It only picks this overload, which uses the full item
        // width.
        barWidthRatio = 1.0f;
    }

    /**
     * Construct a fill paint.
     *
     * @return a fill paint of the given color
     */
    private static Paint createPaint(int color) {
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setColor(color);
        p.setStrokeWidth(0);
        return p;
    }

    /**
     * Set rise/fall colors.
     *
     * @param riseColor
     *            the rising color
     * @param fallColor
     *            the falling color
     */
    private void setColors(int riseColor, int fallColor) {
        this.riseColor = riseColor;
        this.fallColor = fallColor;
        initPaints();
    }

    /** Initialize paints for new values. */
    private void initPaints() {
        risePaint = createPaint(riseColor);
        fallPaint = createPaint(fallColor);
    }

    /**
     * Reset renderer to assume a new set of series are being rendered.
     */
    public void reset() {
    }

    /**
     * Draw current series.
     *
     * @param series
     *            the series
     */
    public void drawSeries(KGIChart chart, Canvas canvas, ChartLabel barItemRange, ChartSeries series, int v0,
            float centerX, float barWidth, Rect itemRange) {
        ChartData dv = series.data.get(v0);
        if (dv.values == null) {
            return;
        }

        float w = barWidth * barWidthRatio;

        // The two values may come in either order. min and max make sure lo is always the lower
        // end.
        double lo = Math.min(dv.values[0], dv.values[1]);
        double hi = Math.max(dv.values[0], dv.values[1]);

        float y1 = series.axis.valueToPixel(series.transformValue(lo));
        float y2 = series.axis.valueToPixel(series.transformValue(hi));
        if (y1 == Float.NEGATIVE_INFINITY || y2 == Float.NEGATIVE_INFINITY) {
            return;
        }

        Paint p;
        // The first item, or an item after one with no values, is counted as rising. A hi that
        // equals the previous high also counts as rising.
        if (v0 != 0 && series.data.get(v0 - 1).values != null && !(hi >= Math.max(series.data.get(v0 - 1).values[0],
                series.data.get(v0 - 1).values[1]))) {
            p = fallPaint;
        } else {
            p = risePaint;
        }

        // When the bar would be no wider than 1px, a vertical line is drawn instead, so the item
        // stays visible.
        if (w > 1.0f) {
            canvas.drawRect(centerX - w / 2, y2, centerX + w / 2, y1, p);
        } else {
            canvas.drawLine(centerX, y2, centerX, y1, p);
        }
    }

    /**
     * Draw overlay above series.
     *
     * @param series
     *            the series
     */
    public void drawOverlay(Canvas canvas, ChartSeries series) {
    }
}
