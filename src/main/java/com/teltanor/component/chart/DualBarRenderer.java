package com.teltanor.component.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Bar chart renderer with two values per item.
 */
public final class DualBarRenderer implements SeriesRenderer {
    /** Paints. */
    private Paint paint;

    /** Ratio of bar width. */
    private float barWidthRatio = 0.8f;

    /** The color for the first value. */
    private int primaryColor = 0xffff0000;

    /** The color for the second value. */
    private int secondaryColor = 0xff00ff00;

    /** Initialize the renderer. */
    public DualBarRenderer() {
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setStrokeWidth(0);
        paint = p;
    }

    /**
     * Construct a new dual bar renderer with 50% bar width. The renderer draws the second values for each item in the
     * secondary color, then draws the first values on top in the primary color.
     *
     * @param primaryColor
     *            the color for the first values
     * @param secondaryColor
     *            the color for the second values
     */
    public DualBarRenderer(int primaryColor, int secondaryColor) {
        this();
        this.primaryColor = primaryColor;
        this.secondaryColor = secondaryColor;
        // This constructor sets the bar width to half of the item width. The default constructor
        // leaves it at 80%.
        this.barWidthRatio = 0.5f;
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

        // Zero is passed through transformValue like the values. Both bars are drawn from this baseline.
        float y1 = series.axis.valueToPixel(series.transformValue(0.0));
        float y2 = series.axis.valueToPixel(series.transformValue(dv.values[0]));
        // Neither value is checked for negative infinity here, unlike the other renderers.
        float y3 = series.axis.valueToPixel(series.transformValue(dv.values[1]));

        Paint p = paint;
        if (w > 1.0f) {
            // The second value is drawn first, so the first value covers it wherever they overlap.
            p.setColor(secondaryColor);
            canvas.drawRect(centerX - w / 2, y3, centerX + w / 2, y1, p);
            p.setColor(primaryColor);
            canvas.drawRect(centerX - w / 2, y2, centerX + w / 2, y1, p);
        } else {
            p.setColor(secondaryColor);
            canvas.drawLine(centerX, y3, centerX, y1, p);
            p.setColor(primaryColor);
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
