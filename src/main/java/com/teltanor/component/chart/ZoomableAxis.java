package com.teltanor.component.chart;

/**
 * An zoomable axis that allows the user to set an initial viewport
 * 
 */
public class ZoomableAxis extends AxisScale {

	/**
	 * Absolute minimum value
	 */
	private double minBound;
	private double maxBound;

	/**
	 * Center value (anchor)
	 */
	private double center;

	/**
	 * A positive value showing the smallest span allowed
	 */
	private double minSpan;

	/**
	 * Current span; negative infinity: span is not specified (according to
	 * the data)
	 */
	public double span = Double.NEGATIVE_INFINITY;

	/**
	 * Margin: the minimum soft offset from the chart bounds to anchor
	 */
	private double margin = 0;

	/**
	 * Updates the span to padded min and max
	 */
	private void updateSpan() {
		// A span of at least twice minSpan keeps a flat dataset from collapsing to zero height.
		span = Math.max(minSpan * 2, paddedMax - paddedMin);
	}

	@Override
	public final void setRange(double min, double max) {
		// The content range always includes center and is clipped to the absolute bounds.
		paddedMin = Math.min(min, center);
		paddedMin = Math.max(paddedMin, minBound);
		paddedMax = Math.max(max, center);
		paddedMax = Math.min(paddedMax, maxBound);
		if (span == Double.NEGATIVE_INFINITY) {
			// span is not set: the default is "always show all contents"
			updateSpan();
		} else if (span < (paddedMax - paddedMin)) {
			// the contents are out of bounds
			span = paddedMax - paddedMin;
		} else if (span > (maxBound - minBound)) {
			// the contents out of bounds
			span = maxBound - minBound;
		}
		this.min = min;
		this.max = max;
	}

	/**
	 * Sets the viewport boundary
	 * 
	 * @param min
	 *            minimum bound (absolute limit)
	 * @param max
	 *            maximum bound (absolute limit)
	 * @param center
	 *            center value to be shown at the center of the view
	 * @param minSpan
	 *            minimum span: a positive value shows the smallest span allowed
	 */
	public final void setViewport(double min, double max, double center, double minSpan) {
		this.minBound = min;
		this.maxBound = max;
		this.center = center;
		this.margin = 0;
		setMinSpan(minSpan);
	}

	@Override
	public final double[] getVisibleRange() {
		// Negative infinity in span shows as an empty range whose min is greater than its max.
		if (span == Double.NEGATIVE_INFINITY) {
			return new double[]{Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY};
		}
		if (span >= maxBound - minBound) {
			return new double[]{minBound, maxBound};
		}
		double start = center - span / 2;
		double end = center + span / 2;
		// The window starts centered on center, then slides to keep contents in view, then is
		// pushed back inside the bounds.
		if (paddedMin < start) {
			start = paddedMin;
			end = start + span;
		} else if (paddedMax > end) {
			end = paddedMax;
			start = end - span;
		}
		if (start < minBound) {
			start = minBound;
			end = start + span;
		} else if (end > maxBound) {
			end = maxBound;
			start = end - span;
		}
		// handle center margin
		if (margin != 0) {
			// margin != 0: show margin from center
			if (center - start < margin) {
				// if less than margin, reset min to center - margin
				start = Math.max(center - margin, minBound);
			}
			if (end - center < margin) {
				end = Math.min(center + margin, maxBound);
			}
		}
		return new double[]{start, end};
	}

	@Override
	public final void zoomIn() {
		if (span != Double.NEGATIVE_INFINITY) {
			// Each zoom-in step widens the span by 5%, capped at the bounds and floored at the
			// content range.
			span *= 1.05;
			if (span > maxBound - minBound) {
				span = maxBound - minBound;
			}
			if (span < (paddedMax - paddedMin)) {
				span = paddedMax - paddedMin;
			}
		}
	}

	@Override
	public final void zoomOut() {
		if (span != Double.NEGATIVE_INFINITY) {
			// Each zoom-out step narrows the span by 5%, but never below the content range.
			span *= 0.95;
			if (span < (paddedMax - paddedMin)) {
				span = paddedMax - paddedMin;
			}
			// Flat content would allow a span near zero, so it is floored at twice minSpan.
			if (paddedMax == paddedMin && span < minSpan * 2) {
				span = minSpan * 2;
			}
		}
	}

	/**
	 * Updates the span with the contents
	 */
	public final void resetSpan() {
		updateSpan();
	}

	public final void setMinSpan(double value) {
		if (value > 0) {
			this.minSpan = value;
		} else {
			// A non-positive value defaults to 1/20 of the bound range, so bounds must be set
			// before this is called.
			this.minSpan = (maxBound - minBound) / 20;
		}
	}

}
