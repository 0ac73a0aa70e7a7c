/*
 * Draws one series as a polyline. Each drawSeries call connects a point's value at valueIndex to
 * the previous point's value, or draws a lone dot when there is no usable predecessor. Points
 * without values draw nothing, except a point whose name starts with "--XC": it draws a short
 * horizontal line at the value of the item the chart resolves for labels.hint. reset and
 * drawOverlay do nothing because every segment is drawn immediately.
 */
package com.teltanor.component.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;

/**
 * A renderer that draws lines
 * 
 */
public final class LineRenderer implements SeriesRenderer {

	/**
	 * Paint that is used to draw
	 */
	private Paint paint;

	private int color = Color.YELLOW;

	/**
	 * Selects which entry of each point's values array is plotted. The cross line reads the same
	 * index.
	 */
	public int valueIndex = 0;

	public LineRenderer() {
		initPaint();
	}

	public LineRenderer(int color) {
		this.color = color;
		initPaint();
	}

	/**
	 * Initializes the paint object
	 */
	private void initPaint() {
		paint = createPaint();
	}

	/**
	 * Creates the paint object
	 * 
	 * @return paint object
	 */
	private Paint createPaint() {
		Paint paint = new Paint();
		paint.setStyle(Style.FILL);
		paint.setColor(color);
		paint.setStrokeWidth(0);
		return paint;
	}

	@Override
	public final void reset() {

	}

	@Override
	public final void drawOverlay(Canvas canvas, ChartSeries series) {

	}

	@Override
	public final void drawSeries(KGIChart chart, Canvas canvas, ChartLabel labels, ChartSeries series, int index, float center, float width, Rect rect) {
		ChartData data = series.data.get(index);
		if (data.values == null) {
			// value is null: draw cross line
			if (data.name.startsWith("--XC") && labels.hint != null && labels.tooltip != null) {
				// The hint and tooltip items must both resolve to indexes and both have values.
				// Only the hint item's value sets the height of the line.
				int hindex = chart.getChartItemIndex(labels.hint);
				int tindex = chart.getChartItemIndex(labels.tooltip);
				if (hindex >= 0 && tindex >= 0) {
					ChartData hdata = series.data.get(hindex);
					ChartData tdata = series.data.get(tindex);
					if (hdata.values != null && tdata.values != null) {
						double value = hdata.values[valueIndex];
						value = series.transformValue(value);
						float yValue = series.axis.valueToPixel(value);
						if (yValue != Float.NEGATIVE_INFINITY) {
							// The cross line spans one slot width, centred on this point's x.
							canvas.drawLine(center - width / 2, yValue, center + width / 2, yValue, paint);
						}
					}
				}
			}
			return;
		}
		// draw line between current point and the last point
		double value = data.values[valueIndex];
		value = series.transformValue(value);
		float yValue = series.axis.valueToPixel(value);
		if (yValue == Float.NEGATIVE_INFINITY) {
			// y value is out of visible range
			return;
		}
		Paint paint = this.paint;
		if (index == 0) {
			canvas.drawPoint(center, yValue, paint);
		} else {
			ChartData lastData = series.data.get(index - 1);
			// The previous point is taken to sit exactly one slot width to the left. If that x
			// falls left of rect, or the previous point has no values, only this point is drawn,
			// so no line runs outside the plot or across a gap.
			float xLast = center - width;
			if (lastData.values == null || xLast < rect.left) {
				canvas.drawPoint(center, yValue, paint);
			} else {
				float yLast = series.axis.valueToPixel(series.transformValue(lastData.values[valueIndex]));
				// If the previous value is outside the visible range, the segment is dropped and
				// only this point is marked.
				if (yLast != Float.NEGATIVE_INFINITY) {
					canvas.drawLine(xLast, yLast, center, yValue, paint);
				} else {
					canvas.drawPoint(center, yValue, paint);
				}
			}
		}
	}

}
