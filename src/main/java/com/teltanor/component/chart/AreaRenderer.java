/*
 * Fills the area between a series' line and a baseline at defaultValue with a vertical gradient.
 * Each drawSeries call adds one visible point to a shared Path and records the first x, the last x
 * and the smallest pixel y. drawOverlay then closes that path down to the baseline and paints it.
 * Because of that, points must be added before the overlay is drawn, and reset clears the state
 * for the next pass.
 */
package com.teltanor.component.chart;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;

/**
 * A renderer that draws shaded area
 * 
 */
public final class AreaRenderer implements SeriesRenderer {

	/**
	 * Paint that is used to fill up the area
	 */
	private Paint fillPaint;
	private int topColor = 0xff036fb9;
	private int bottomColor = 0xff044876;
	private Path path = new Path();
	/**
	 * NEGATIVE_INFINITY marks that no point has been added yet. Both drawSeries and drawOverlay
	 * test this value.
	 */
	private float startX = Float.NEGATIVE_INFINITY;
	private float endX = startX;
	private float minY = Float.POSITIVE_INFINITY;
	private double defaultValue = 0.0;

	public AreaRenderer() {
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setStrokeWidth(0);
	}

	@Override
	public final void reset() {
		path.reset();
		startX = Float.NEGATIVE_INFINITY;
		endX = startX;
		minY = Float.POSITIVE_INFINITY;
	}

	@Override
	public final void drawOverlay(Canvas canvas, ChartSeries series) {
		if (startX != Float.NEGATIVE_INFINITY) {
			// The baseline is the pixel for defaultValue, passed through the same transform as the
			// data. The path drops from the last x to it and returns to the first x, which
			// encloses the area.
			float yBase = series.axis.valueToPixel(series.transformValue(defaultValue));
			path.lineTo(endX, yBase);
			path.lineTo(startX, yBase);
			path.close();
			// use shader for gradient fill
			Shader shader = new LinearGradient(0, Math.min(minY, yBase), 0, Math.max(minY, yBase), topColor, bottomColor, Shader.TileMode.MIRROR);
			fillPaint.setShader(shader);
			canvas.drawPath(path, fillPaint);
		}
	}

	@Override
	public final void drawSeries(KGIChart chart, Canvas canvas, ChartLabel labels, ChartSeries series, int index, float center, float width, Rect rect) {
		ChartData data = series.data.get(index);
		// A point with no values is placed at defaultValue, so the area touches the baseline there
		// instead of leaving a gap.
		double value = data.values != null ? data.values[0] : defaultValue;
		float yValue = series.axis.valueToPixel(series.transformValue(value));
		if (yValue == Float.NEGATIVE_INFINITY) {
			// y is out of visible range
			return;
		}
		// The first visible point opens the path, and each later point extends it with a straight
		// segment.
		if (startX == Float.NEGATIVE_INFINITY) {
			path.moveTo(center, yValue);
			startX = center;
		} else {
			path.lineTo(center, yValue);
		}
		endX = center;
		minY = Math.min(minY, yValue);
	}

}
