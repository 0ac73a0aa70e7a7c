/*
 * Padded axis that labels values with K, M or B abbreviations and picks its tick step from a fixed
 * table keyed on scale.
 */
package com.teltanor.component.chart;

import java.text.DecimalFormat;

/**
 * An padded axis with absolute ticks
 * 
 */
public final class PaddedTickAxis extends PaddedAxis {

	private ValueFormatter formatter3 = new ValueFormatter.AbbreviatedFormatter(new DecimalFormat("0.####"));
	
	@Override
	public final String formatValue(double value) {
		return formatter3.format(value);
	}

	@Override
	protected final double computeStep(double scale) {
		// Scales below 2 get half-unit steps, so a narrow range still shows several ticks.
		if (scale < 2.0) {
			return 0.5;
		} else if (scale < 10.0) {
			return 1;
		} else if (scale < 20.0) {
			return 2;
		} else if (scale < 50.0) {
			return 5;
		} else if (scale < 200.0) {
			return 10;
		} else if (scale < 500.0) {
			return 50;
		} else if (scale < 2000.0) {
			return 100;
		} else {
			// Above 2000, the step is half the largest power of ten not above scale. Example:
			// scale 4500 gives 10^3 / 2 = 500.
			return Math.pow(10, (int) Math.log10(scale)) / 2;
		}
	}

}
