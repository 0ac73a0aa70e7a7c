package com.teltanor.component.chart;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;

/** Draws bars, optionally with a gradient. */
public final class GradientBarRenderer implements SeriesRenderer {
    /** Local paint. */
    private Paint paint;

    /** Ratio of bar width. */
    public float barWidthRatio = 0.8f;
    /**
     * Whether gradient is enabled.
     */
    public boolean gradientEnabled = false;
    /** The color in case the value is zero or above. */
    public int positiveColor = 0xffff0000;
    /** The color in case the value is below zero. */
    public int negativeColor = 0xff00ff00;

    /**
     * These are used only when gradientEnabled is set. They default to 0, which is transparent
     * black.
     */
    public int positiveGradientColor;
    public int negativeGradientColor;

    /** Initialize the renderer. */
    public GradientBarRenderer() {
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setStrokeWidth(0);
        paint = p;
    }

    /**
     * Construct a new gradient bar renderer.
     *
     * @param positiveColor
     *            the color for positive values
     * @param negativeColor
     *            the color for negative values
     */
    public GradientBarRenderer(int positiveColor, int negativeColor) {
        this();
        setColors(positiveColor, negativeColor);
    }

    public GradientBarRenderer(int positiveColor, int negativeColor, byte thinBars) {
        this();
        setColors(positiveColor, negativeColor);
        // The byte argument is never read. It only picks this overload, which uses thin bars at
        // 10% of the width.
        barWidthRatio = 0.1f;
    }

    /** Set colors. */
    private void setColors(int positiveColor, int negativeColor) {
        this.positiveColor = positiveColor;
        this.negativeColor = negativeColor;
        // Setting colors turns the gradient off, so gradientEnabled has to be set again after this
        // call.
        gradientEnabled = false;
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
    @Override
    public void drawSeries(KGIChart chart, Canvas canvas, ChartLabel barItemRange, ChartSeries series, int v0,
            float centerX, float barWidth, Rect itemRange) {
        ChartData dv = series.data.get(v0);
        if (dv.values == null) {
            return;
        }

        float w = barWidth * barWidthRatio;

        // The bar always reaches to zero. For example, a value of -5 gives lo=-5 and hi=0, and 7
        // gives lo=0 and hi=7.
        double lo = Math.min(0, dv.values[0]);
        double hi = Math.max(0, dv.values[0]);

        float y1 = series.axis.valueToPixel(series.transformValue(lo));
        float y2 = series.axis.valueToPixel(series.transformValue(hi));
        if (y1 == Float.NEGATIVE_INFINITY || y2 == Float.NEGATIVE_INFINITY) {
            return;
        }

        // One paint is shared by every item, so the shader and color must be set again on each
        // call.
        Paint p = paint;
        if (dv.values[0] < 0) {
            if (gradientEnabled && w > 1.0f) {
                // The gradient runs across the bar's width: edge color, middle color, then edge
                // color again.
                Shader shader = new LinearGradient(centerX - w / 2, 0, centerX + w / 2, 0,
                        new int[] { negativeColor, negativeGradientColor, negativeColor }, null, Shader.TileMode.MIRROR);
                p.setShader(shader);
            } else {
                // The shader is cleared so that a gradient left over from an earlier item does not
                // override the solid color.
                p.setShader(null);
                p.setColor(negativeColor);
            }
        } else {
            // The gradient is only used when the bar is wider than 1px. Thinner bars fall back to
            // the plain color.
            p.setColor(positiveColor);
            if (gradientEnabled && w > 1.0f) {
                Shader shader = new LinearGradient(centerX - w / 2, 0, centerX + w / 2, 0,
                        new int[] { positiveColor, positiveGradientColor, positiveColor }, null, Shader.TileMode.MIRROR);
                p.setShader(shader);
            } else {
                p.setShader(null);
                p.setColor(positiveColor);
            }
        }

        // A bar 1px wide or less becomes a line, so it still shows at high zoom.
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
    @Override
    public void drawOverlay(Canvas canvas, ChartSeries series) {
    }
}
