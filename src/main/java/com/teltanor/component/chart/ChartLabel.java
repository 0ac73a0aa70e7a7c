/*
 * A text label with key and value, color and position, an optional hint and tooltip set together
 * by setLabels, and an arbitrary tag.
 */
package com.teltanor.component.chart;

public final class ChartLabel {
	public String key;
	public String value;
	public int color;
	public float x;
	public float y;
	public String hint;
	public String tooltip;
	public Object tag;
	
	public ChartLabel(String key, String value){
		this.key = key;
		this.value = value;
	}
	
	public ChartLabel(String key, String value, Object tag){
		this(key, value);
		this.tag = tag;
	}
	
	public void setLabels(String hint, String tooltip){
		this.hint = hint;
		this.tooltip = tooltip;
	}
}
