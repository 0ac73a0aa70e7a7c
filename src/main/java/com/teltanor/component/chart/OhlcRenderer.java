/*
 * Draws each data point as an OHLC bar: a vertical line from high to low, a tick to the left at
 * the open and a tick to the right at the close. The colour depends on how close compares with
 * open, choosing one of three paints built in the constructor. A point is skipped if it has no
 * values or if any of its four prices falls outside the visible range. reset and drawOverlay do
 * nothing.
 */
package com.teltanor.component.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;

/**
 * A renderer that draws traditional OHLC bars
 * 
 */
public final class OhlcRenderer implements SeriesRenderer {

	/**
	 * Paint that is used when the close is higher than the open
	 */
	private Paint upPaint;
	private Paint downPaint;
	private Paint neutralPaint;
	/**
	 * By default, rising bars use red and falling bars use green.
	 */
	private int upColor = Color.RED;
	private int downColor = Color.GREEN;
	private int neutralColor = Color.WHITE;

	public OhlcRenderer() {
		initPaints();
	}

	/**
	 * This overload sets all three colours to the same grey, so bars no longer show their
	 * direction.
	 */
	public OhlcRenderer(byte nn) {
		upColor = 0xff969696;
		downColor = 0xff969696;
		neutralColor = 0xff969696;
		initPaints();
	}

	/**
	 * Creates the paint object
	 * 
	 * @return paint object
	 */
	private static Paint createPaint(int color) {
		Paint paint = new Paint();
		paint.setStyle(Style.FILL);
		paint.setColor(color);
		paint.setStrokeWidth(0);
		return paint;
	}

	/**
	 * Initializes the paint objects
	 */
	private void initPaints() {
		upPaint = createPaint(upColor);
		downPaint = createPaint(downColor);
		neutralPaint = createPaint(neutralColor);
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
			return;
		}
		// Ticks span 80% of the slot. With a width of 10, each tick reaches 4 pixels out from the
		// centre, which leaves a gap between neighbouring bars.
		width = (float) (width * 0.8);
		// values must hold at least four entries, in the order open, high, low, close.
		double openValue = data.values[0];
		double highValue = data.values[1];
		double lowValue = data.values[2];
		double closeValue = data.values[3];
		float flowY = series.axis.valueToPixel(series.transformValue(openValue));
		float fhighY = series.axis.valueToPixel(series.transformValue(highValue));
		float lowY = series.axis.valueToPixel(series.transformValue(lowValue));
		float fcloseY = series.axis.valueToPixel(series.transformValue(closeValue));
		if (flowY == Float.NEGATIVE_INFINITY
				|| fhighY == Float.NEGATIVE_INFINITY
				|| lowY == Float.NEGATIVE_INFINITY
				|| fcloseY == Float.NEGATIVE_INFINITY) {
			return;
		}
		Paint paint;
		// When open and close are equal, e.g. 12.5 and 12.5, the neutral paint is used.
		if (closeValue > openValue) {
			paint = upPaint; // draw up
		} else if (closeValue < openValue) {
			paint = downPaint; // draw down
		} else {
			paint = neutralPaint; // draw plain
		}
		canvas.drawLine(center, flowY, center - width / 2, flowY, paint);
		canvas.drawLine(center, fhighY, center, lowY, paint);
		canvas.drawLine(center, fcloseY, center + width / 2, fcloseY, paint);
	}
}
