/*
 * One plotted series: its data points, the axis scale it maps to, its renderer and flags.
 */
package com.teltanor.component.chart;

import java.util.List;

public final class ChartSeries {
	public String name;
	public List<ChartData> data;
	public AxisScale axis;
	public SeriesRenderer style;
	public ExtremeLabelView renderer;
	public int lineWidth = 0;
	public boolean hidden = false;
	public ValueTransform transform = null;
	public boolean visible = true;
	
	public ChartSeries(String name, List<ChartData> data, AxisScale axis, SeriesRenderer style){
		this.name = name;
		this.data = data;
		this.axis = axis;
		this.style = style;
	}
	
	/**
	 * Returns the value unchanged when no transform is set; ChartGroup applies it before
	 * valueToPixel.
	 */
	public double transformValue(double value){
		if(transform == null){
			return value;
		} else {
			return transform.transform(value);
		}
	}
}
