package com.teltanor.component.chart;

/**
 * A padded axis that scales up the chart bounds
 * 
 */
public class PaddedAxis extends AxisScale {

	protected double padRatio = 0.1;

	@Override
	public final void setPixelRange(float start, float end) {
		// inflate the vertical bounds
		float heightPad = (float) ((start - end) * padRatio / 2);
		super.setPixelRange(start - heightPad, end + heightPad);
	}

}
