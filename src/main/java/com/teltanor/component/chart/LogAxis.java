package com.teltanor.component.chart;

/**
 * A log-scale axis
 * 
 */
public final class LogAxis extends PaddedAxis {

	@Override
	public final float valueToPixel(double value) {
		if (pixelStart == Float.NEGATIVE_INFINITY
			|| pixelEnd == Float.NEGATIVE_INFINITY) {
			return Float.NEGATIVE_INFINITY;
		}
		double[] range = getVisibleRange();
		double min = range[0];
		double max = range[1];
		// Ranges that cross or touch zero have no usable log, so these fall back to the linear
		// mapping.
		if ((max > 0 && min < 0) || max == 0 || min == 0) {
			// only positive / negative ranges are supported
			return super.valueToPixel(value);
		}
		if (!(min <= max)) {
			// return invisible pixel if the range is inverted
			return Float.NEGATIVE_INFINITY;
		}
		// Position is the log ratio to min over the log ratio of max to min, e.g. 10 on 1..100
		// lands halfway.
		double range0 = Math.log(max / min);
		double range1 = Math.log(value / min);
		return (float) (pixelStart - (range1 / range0) * (pixelStart - pixelEnd));
	}

}
