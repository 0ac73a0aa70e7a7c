package com.teltanor.component.chart;

import android.content.Context;

import com.teltanor.component.MyLinearLayout;

/**
 * Shared state for both pinch listeners: the chart to zoom, the context for dp conversion, the
 * last finger distance and whether a pinch is being tracked.
 */
public final class PinchZoomHelper {

	public PinchZoomHelper(Context context, MyLinearLayout container, 
			KGIChart chart){
		this.context = context;
		this.container = container;
		this.chart = chart;
	}
	
	float pinchDistance;
	
	boolean tracking = false;
	
	Context context;
	public MyLinearLayout container;
	KGIChart chart;
}
