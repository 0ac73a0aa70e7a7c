/*
 * Draws one series across the chart's visible window through its own renderer and, when
 * series.hidden is set, labels the lowest and highest values found. onDraw resets series.style and
 * hands each visible item to drawSeries with a center and width taken from the item's label. It
 * then calls drawOverlay once. The extreme labels are drawn last, the minimum below its point and
 * the maximum above.
 */
package com.teltanor.component.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;

public final class ExtremeLabelView extends View {
    private KGIChart chart;
    private ChartSeries series;

    public ExtremeLabelView(Context context, KGIChart chart, ChartSeries series) {
        super(context);
        this.chart = chart;
        this.series = series;
    }

    /** Extrema text paint. */
    Paint extremaPaint = null;

    /** Extrema text height. */
    int textHeight = 0;

    /** Extrema text baseline. */
    float textBaseline = 0;

    @Override
    public final void onDraw(Canvas canvas) {
        // An invisible series draws nothing, not even its overlay.
        if (!series.visible) {
            return;
        }

        KGIChart.ChartContent s = chart.getChartContent();
        int fv = s.startIndex;
        int v = s.visibleCount;
        int len = series.data.size();

        series.style.reset();

        // Infinite starts so the first scanned value wins; positions stay -1 if none are scanned.
        double maxValue = Double.NEGATIVE_INFINITY, minValue = Double.POSITIVE_INFINITY;
        float maxPos = -1, minPos = -1;

        for (int i = 0; i < v; i++) {
            int v0 = fv + i;
            // The window can run past the data; stop at its end.
            if (v0 >= len) {
                break;
            }

            ChartData cd = series.data.get(v0);
            ChartLabel cl = s.chartItemMap.get(cd.name);
            // Label x and y bound the item: x=40, y=60 gives width 20, center 50.
            float itemWidth = cl.y - cl.x;
            float itemXPos = (cl.y + cl.x) / 2;
            series.style.drawSeries(chart, canvas, cl, series, v0, itemXPos, itemWidth,
                    chart.getLayerAxis().getInnerArea());

            if (series.hidden) {
                double[] values = series.data.get(v0).values;
                // Every entry counts; strict compares keep the first item on ties.
                for (int j = 0; j < values.length; j++) {
                    if (values[j] < minValue) {
                        minValue = values[j];
                        minPos = itemXPos;
                    }
                    if (values[j] > maxValue) {
                        maxValue = values[j];
                        maxPos = itemXPos;
                    }
                }
            }
        }

        series.style.drawOverlay(canvas, series);

        if (series.hidden && v > 0) {
            if (extremaPaint == null) {
                extremaPaint = new Paint();
                extremaPaint.setStyle(Paint.Style.FILL);
                extremaPaint.setColor(0xffffff00);
                extremaPaint.setStrokeWidth(0);
                extremaPaint.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                        getContext().getResources().getDisplayMetrics()));
                extremaPaint.setAntiAlias(true);
                extremaPaint.setTextAlign(Paint.Align.CENTER);

                Paint.FontMetrics fm = extremaPaint.getFontMetrics();
                textHeight = (int) Math.ceil(fm.bottom - fm.top);
                // Offset from baseline to text center: ascent -10 and descent 3 give -3.5, so
                // drawing at y - textBaseline centers glyphs on y.
                textBaseline = (fm.descent + fm.ascent) / 2;
            }
            // Min text sits half a text height below its point; textHeight / 2 is integer
            // division.
            canvas.drawText(series.axis.formatValue(minValue), minPos,
                    series.axis.valueToPixel(series.transformValue(minValue)) + textHeight / 2 - textBaseline,
                    extremaPaint);
            canvas.drawText(series.axis.formatValue(maxValue), maxPos,
                    series.axis.valueToPixel(series.transformValue(maxValue)) - textHeight / 2 - textBaseline,
                    extremaPaint);
        }
    }
}
