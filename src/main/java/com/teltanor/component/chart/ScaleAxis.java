/*
 * Axis whose base range always starts at zero and ends at max times scaleFactor, while min and max
 * keep the data's own values. An empty range, signalled by a min of POSITIVE_INFINITY, becomes 0
 * to 1.
 */
package com.teltanor.component.chart;

/**
 * An axis that always starts at zero
 * 
 */
public class ScaleAxis extends AxisScale {

	public double scaleFactor = 1.0;

	@Override
	public final void setRange(double min, double max) {
		if (min == Double.POSITIVE_INFINITY) {
			min = 0;
			max = 1; 
			super.setRange(min, scaleFactor * max);
			this.min = min;
		} else {
			// Example: data spanning 3..8 with a scaleFactor of 1.2 gives an axis of 0..9.6.
			super.setRange(0, scaleFactor * max);
			this.min = min;
		}
		this.max = max;
	}
	
}
