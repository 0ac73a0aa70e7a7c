package com.teltanor.component.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/** Candlestick chart renderer. */
public final class CandlestickRenderer implements SeriesRenderer {
    /** Rising paint. */
    private Paint risePaint;

    /** Rising color. */
    private int riseColor = 0xffff0000;

    /** Falling paint. */
    private Paint fallPaint;

    /** Falling color. */
    private int fallColor = 0xff00ff00;

    /** Unchanged paint. */
    private Paint equalPaint;

    /** Unchanged color. */
    private int equalColor = 0xffffffff;

    /** Construct a fill paint. */
    private static Paint newMask(int color) {
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setColor(color);
        p.setStrokeWidth(0);
        return p;
    }

    /**
     * Construct a new candlestick renderer.
     *
     * @param riseColor
     *            the rising color
     * @param fallColor
     *            the falling color
     * @param equalColor
     *            the unchanged color
     */
    public CandlestickRenderer(int riseColor, int fallColor, int equalColor) {
        this.riseColor = riseColor;
        this.fallColor = fallColor;
        this.equalColor = equalColor;
        initPaints();
    }

    /** Construct a new candlestick renderer. */
    public CandlestickRenderer() {
        initPaints();
    }

    /** Initialize paints for new values. */
    private void initPaints() {
        risePaint = newMask(riseColor);
        fallPaint = newMask(fallColor);
        equalPaint = newMask(equalColor);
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
            float centerX, float candleWidth, Rect itemRange) {
        ChartData dv = series.data.get(v0);
        if (dv.values == null) {
            return;
        }

        // The candle body always takes 80% of the item width. Unlike the bar renderers, this ratio
        // cannot be set.
        float w = (float) (candleWidth * 0.8);

        // values must hold open, high, low and close, in that order.
        double open = dv.values[0];
        double hi = dv.values[1];
        double lo = dv.values[2];
        double close = dv.values[3];
        float open1 = series.axis.valueToPixel(series.transformValue(open));
        float hi1 = series.axis.valueToPixel(series.transformValue(hi));
        float lo1 = series.axis.valueToPixel(series.transformValue(lo));
        float close1 = series.axis.valueToPixel(series.transformValue(close));

        // If any one of the four prices cannot be placed, the whole candle is skipped.
        if (open1 == Float.NEGATIVE_INFINITY || hi1 == Float.NEGATIVE_INFINITY || lo1 == Float.NEGATIVE_INFINITY || close1 == Float.NEGATIVE_INFINITY) {
            return;
        }

        Paint p;
        int dir = 0;
        if (close > open) {
            p = risePaint;
            dir = 1;
        } else if (close < open) {
            p = fallPaint;
            dir = -1;
        } else {
            p = equalPaint;
        }
        canvas.drawLine(centerX, hi1, centerX, lo1, p);
        // An unchanged close, or a body less than 1px tall, is drawn as a flat tick at the close.
        if (dir == 0 || Math.abs(close1 - open1) < 1) {
            canvas.drawLine(centerX - w / 2, close1, centerX + w / 2, close1, p);
        } else {
            if (dir == 1) {
                // On a rising candle the close is the higher price, so on screen the body runs
                // from close down to open.
                canvas.drawRect(centerX - w / 2, close1, centerX + w / 2, open1, p);
            } else {
                canvas.drawRect(centerX - w / 2, open1, centerX + w / 2, close1, p);
            }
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
