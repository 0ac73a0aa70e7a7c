/*
 * Sets an axis range that is stretched to include anchor, widened by 5% of its span on each side,
 * then clipped to minLimit and maxLimit. Each of these three fields is ignored while it holds
 * NEGATIVE_INFINITY.
 */
package com.teltanor.component.chart;

public final class BoundedAxis extends AxisScale {

	public double minLimit = Double.NEGATIVE_INFINITY;
	public double maxLimit = Double.NEGATIVE_INFINITY;
	public double anchor = Double.NEGATIVE_INFINITY;
	private double paddingRatio = 0.05;

	@Override
	public final void setRange(double min, double max) {
		if (min == Double.POSITIVE_INFINITY) {
			// infinity means empty
			super.setRange(min, max);
			return;
		}

		// extend the range if anchor is given
		if (anchor != Double.NEGATIVE_INFINITY) {
			min = Math.min(min, anchor);
			max = Math.max(max, anchor);
		}

		// padding
		double padding = (max - min) * paddingRatio;
		// Example: a range of 10..30 with no anchor gives a padding of 1, so the range becomes
		// 9..31 before clamping.
		min -= padding;
		max += padding;

		// bounds
		if (minLimit != Double.NEGATIVE_INFINITY) {
			min = Math.max(min, minLimit);
		}
		if (maxLimit != Double.NEGATIVE_INFINITY) {
			max = Math.min(max, maxLimit);
		}

		super.setRange(min, max);
		this.min = min;
		this.max = max;
	}

}
