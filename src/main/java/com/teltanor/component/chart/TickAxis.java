/*
 * Zero-based scale axis that formats labels with K, M or B abbreviations and chooses whole-number
 * tick steps from a table keyed on scale.
 */
package com.teltanor.component.chart;

import java.text.DecimalFormat;

/**
 * A scaled axis with absolute ticks
 * 
 */
public final class TickAxis extends ScaleAxis {

	private ValueFormatter formatter2 = new ValueFormatter.AbbreviatedFormatter(new DecimalFormat("0.####"));

	@Override
	public final String formatValue(double value) {
		return formatter2.format(value);
	}

	@Override
	protected final double computeStep(double scale) {
		if (scale < 10.0) {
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
			// Beyond 2000, the step is half the largest power of ten not above scale. Example:
			// scale 25000 gives 10^4 / 2 = 5000.
			return Math.pow(10, (int) Math.log10(scale)) / 2;
		}
	}

}
