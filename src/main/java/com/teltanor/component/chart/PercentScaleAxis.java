package com.teltanor.component.chart;

/**
 * A simple axis with percent values
 * 
 */
public final class PercentScaleAxis extends ScaleAxis {

	@Override
	public final String formatValue(double value) {
		// Appends a percent sign to the inherited formatting.
		return super.formatValue(value) + "%";
	}

}
