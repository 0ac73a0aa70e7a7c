/*
 * Draws one OHLC item per drawSeries call as a vertical line from high to low, plus a line joining
 * the previous item's close to this item's open. values holds open, high, low and close at indices
 * 0 to 3. Each value goes through series.transformValue and then series.axis.valueToPixel, where a
 * NEGATIVE_INFINITY pixel means the axis could not map it. Colours come from comparing close with
 * open, and open with the previous close, choosing the rise, fall or flat paint. An item without
 * values draws only a flat marker, and only when its name starts with "--XC".
 */
package com.teltanor.component.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public final class KlineRenderer implements SeriesRenderer {

    /**
     * Defaults are red for rise, green for fall and white for flat; the three-argument constructor
     * replaces them before the paints are built.
     */
    private int riseColor = 0xFFFF0000;
    private int fallColor = 0xFF00FF00;
    private int flatColor = 0xFFFFFFFF;
    private Paint risePaint;
    private Paint fallPaint;
    private Paint flatPaint;

    public KlineRenderer() {
        initPaints();
    }

    public KlineRenderer(int riseColor, int fallColor, int flatColor) {
        this.riseColor = riseColor;
        this.fallColor = fallColor;
        this.flatColor = flatColor;
        initPaints();
    }

    /**
     * A stroke width of 0 draws lines one pixel wide whatever the canvas scale.
     */
    private static Paint createPaint(int color) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setStrokeWidth(0);
        return paint;
    }

    private void initPaints() {
        risePaint = createPaint(riseColor);
        fallPaint = createPaint(fallColor);
        flatPaint = createPaint(flatColor);
    }

    @Override
    public void reset() {
        // do nothing
    }

    @Override
    public void drawOverlay(Canvas canvas, ChartSeries series) {
        // no overlay
    }

    @Override
    public void drawSeries(KGIChart chart, Canvas canvas, ChartLabel label, ChartSeries series, int i, float x, float w, Rect innerArea) {

        // x is the pixel centre of item i, and w serves both as the item width and as the distance
        // back to the previous item's centre.
        ChartData data = series.data.get(i);
        if (data.values == null) {

            // item without values: a "--XC" item gets a flat line at the referenced item's first value
            if (data.name.startsWith("--XC")) {
                // Both label references must name chart items that have values, but only the hint
                // item's open value sets the line's height.
                if (label.hint != null && label.tooltip != null) {

                    int hintIndex = chart.getChartItemIndex(label.hint);
                    int tooltipIndex = chart.getChartItemIndex(label.tooltip);

                    if (hintIndex >= 0 && tooltipIndex >= 0) {

                        // Indices from getChartItemIndex are used directly as positions in
                        // series.data.
                        ChartData hintData = series.data.get(hintIndex);
                        ChartData tooltipData = series.data.get(tooltipIndex);
                        if (hintData.values != null && tooltipData.values != null) {

                            double refValue = hintData.values[0];
                            refValue = series.transformValue(refValue);
                            float refY = series.axis.valueToPixel(refValue);
                            if (refY != Float.NEGATIVE_INFINITY) {

                                Paint fillPaint = flatPaint;

                                // A flat-coloured line one item wide, centred on x.
                                canvas.drawLine(x - w / 2, refY, x + w / 2, refY, fillPaint);
                            }
                        }

                    }
                }
            }

            return;
        }

        double open = data.values[0];
        double high = data.values[1];
        double low = data.values[2];
        double close = data.values[3];
        float openY = series.axis.valueToPixel(series.transformValue(open));
        float highY = series.axis.valueToPixel(series.transformValue(high));
        float lowY = series.axis.valueToPixel(series.transformValue(low));
        float closeY = series.axis.valueToPixel(series.transformValue(close));

        if (openY != Float.NEGATIVE_INFINITY && highY != Float.NEGATIVE_INFINITY
            && lowY != Float.NEGATIVE_INFINITY && closeY != Float.NEGATIVE_INFINITY) {

            // draw candle (vertical line from high to low)
            Paint fillPaint = null;
            // Open 10 with close 12 uses the rise paint; open 10 with close 10 uses the flat
            // paint.
            if (close > open) {
                fillPaint = risePaint;
            } else if (close < open) {
                fillPaint = fallPaint;
            } else {
                fillPaint = flatPaint;
            }
            canvas.drawLine(x, highY, x, lowY, fillPaint);

            // draw connect pre-item line
            if (i > 0) {
                data = series.data.get(i - 1);
                // Needs values on the previous item and its centre, x - w, at or right of the
                // plot's left edge.
                if (data.values != null && x - w >= innerArea.left) {
                    double preClose = data.values[3];
                    // Like the other values, preClose is passed through transformValue before
                    // valueToPixel.
                    float preCloseY = series.axis.valueToPixel(series.transformValue(preClose));
                    if (preCloseY != Float.NEGATIVE_INFINITY) {
                        // The connector's colour follows the gap between this open and the
                        // previous close, not the candle's own direction.
                        if (open > preClose) {
                            fillPaint = risePaint;
                        } else if (open < preClose) {
                            fillPaint = fallPaint;
                        } else {
                            fillPaint = flatPaint;
                        }
                    }
                    canvas.drawLine(x - w, preCloseY, x, openY, fillPaint);
                }
            }
        }
    }
}
