/*
 * One data point: a name and its array of values.
 */
package com.teltanor.component.chart;

public final class ChartData {
	public String name;
	public double[] values;
	
	public ChartData(String name, double[] values){
		this.name = name;
		this.values = values;
	}
}
