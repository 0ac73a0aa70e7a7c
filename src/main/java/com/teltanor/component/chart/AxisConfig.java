/*
 * Holds the settings for one axis entry: name, base value, colors, scale, visibility, an optional
 * callback and a bounds rectangle that each constructor creates empty.
 */
package com.teltanor.component.chart;

import android.graphics.RectF;

public final class AxisConfig {
	public String name;
	public double baseValue;
	public int index;
	public int color = 0xff6a6a6a;
	public AxisScale axis;
	public int textColor;
	public RectF bounds;
	public boolean visible;
	public Action callback;
	public int backgroundColor = 0;
	
	public AxisConfig(String name, int index, int color, double baseValue, AxisScale axis, int textColor) {
		this.name = name;
		this.index = index;
		this.color = color;
		this.baseValue = baseValue;
		this.axis = axis;
		this.textColor = textColor;
		this.bounds = new RectF();
		this.visible = false;
		this.callback = null;
		this.backgroundColor = 0;
	}
	
	/**
	 * Index is -1, visible starts true, text is a fixed gray, and color keeps its field default.
	 */
	public AxisConfig(String name, double baseValue, AxisScale axis, Action callback){
		this.name = name;
		this.index = -1;
		this.baseValue = baseValue;
		this.axis = axis;
		this.textColor = 0xff6a6a6a;
		this.visible = true;
		this.callback = callback;
		this.bounds = new RectF();
		this.backgroundColor = 0;
	}
	
	/**
	 * Single-method callback kept in callback; the first constructor leaves it null.
	 */
	public interface Action {
		void execute();
	}
}
