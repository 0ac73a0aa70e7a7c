/*
 * Keeps several stacked charts in step. A crosshair position set on one chart is copied to the
 * others, and a change of start index and count on one is applied to all. Every chart gets the
 * widest left and right axis space so the plot areas line up, and only the last visible chart has
 * drawItem set. It also draws the crosshair badges: the item tag below the touch rect and, on the
 * first chart, the first line series value beside its axis. Outside code hears of touch and range
 * changes through touchPosListener and redrawListener.
 */
package com.teltanor.component.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import java.util.List;

public final class ChartGroup {	
	Context context;
	List<KGIChart> charts;
	
	Paint paint;
	float lineHeight;
	float baselineOffset;
	
	public ChartGroup(Context context, List<KGIChart> charts){
		this.context = context;
		this.charts = charts;
		
		int count = charts.size();
		for(int i = 0; i < count; i ++){
			KGIChart chart = charts.get(i);
			chart.setOnTouchPosListener(touchPosCallback);
			chart.setOnRedrawAllListener(redrawAllCallback);
			chart.setOnShowChartListener(showChartCallback);
			chart.setOnDrawCrossHairLineListener(crossHairCallback);
			chart.getLayerAxis().setDrawItem(false);
		}
				
		// Scans from the end, so only the last visible chart gets drawItem; with three charts and
		// the third hidden, the second gets it.
		for(int i = count - 1; i >= 0; -- i){
			KGIChart chart = charts.get(i);
			if(chart.getVisibility() == View.VISIBLE){
				chart.getLayerAxis().setDrawItem(true);
				break;
			}
		}
		
		paint = new Paint();
		paint.setStyle(Style.FILL);
		paint.setStrokeWidth(0);
		paint.setTextSize(dpToPx(context, 10));
		paint.setAntiAlias(true);
		paint.setTextAlign(Align.CENTER);
		
		FontMetrics metrics = paint.getFontMetrics();
		// lineHeight is the full font box height rounded up. baselineOffset is the midpoint of
		// ascent (negative) and descent, so drawing at a centre y minus it centres the text; for
		// ascent -9 and descent 3 the offset is -3 and the baseline sits 3 px below the centre.
		this.lineHeight = (int)Math.ceil(metrics.bottom - metrics.top);
		this.baselineOffset = (metrics.descent + metrics.ascent) / 2;
	}
	
	/**
	 * Reused for every badge so drawing allocates no rectangles.
	 */
	Rect tmpRect = new Rect();
	
	/**
	 * Call after a chart's visibility changes: resets drawItem to the last visible chart, then
	 * redraws every chart.
	 */
	public void refreshCharts(){
		int count = charts.size();
		for(int i = 0; i < count; i ++){
			KGIChart chart = charts.get(i);
			chart.getLayerAxis().setDrawItem(false);
		}
				
		for(int i = count - 1; i >= 0; -- i){
			KGIChart chart = charts.get(i);
			if(chart.getVisibility() == View.VISIBLE){
				chart.getLayerAxis().setDrawItem(true);
				break;
			}
		}
		
		for(int i = 0, size = charts.size(); i < size; i ++){
			charts.get(i).redrawAll();
		}
	}
	
	private KGIChart.TouchPosListener touchPosCallback = new KGIChart.TouchPosListener(){
		@Override
		public void onTouchPos(KGIChart chart, KGIChart.ChartContent content, int pos) {
			for(int i = 0, size = charts.size(); i < size; i ++){
				KGIChart mychart = charts.get(i);
				// Skips the source chart, which already holds the position.
				if(mychart != chart){
					mychart.updateTouchPos(pos, false);
				}
			}
			
			if(touchPosListener != null){
				touchPosListener.onTouchPos(pos);
			}
		}
	};
	
	/**
	 * Gives every chart the largest computed left and right space; left spaces of 40, 55 and 48
	 * all become 55. Only charts whose spaces differ are changed, and the source chart is updated
	 * but not redrawn from here.
	 */
	private KGIChart.RedrawAllListener redrawAllCallback = new KGIChart.RedrawAllListener(){
		@Override
		public void onRedrawAll(KGIChart chart) {
			int count = charts.size();
			int computedLeftSpace = -1, computedRightSpace = -1;

			for(int i = 0; i < count; i ++){
				KGIChart mychart = charts.get(i);
				computedLeftSpace = Math.max(mychart.getLayerAxis().computeLeftSpace(), computedLeftSpace);
				computedRightSpace = Math.max(mychart.getLayerAxis().computeRightSpace(), computedRightSpace);
			}
			
			for(int i = 0; i < count; i ++){
				KGIChart mychart = charts.get(i);
				if(mychart.getLayerAxis().getLeftSpace() != computedLeftSpace 
						|| mychart.getLayerAxis().getRightSpace() != computedRightSpace){
					mychart.getLayerAxis().setLeftSpace(computedLeftSpace);
					mychart.getLayerAxis().setRightSpace(computedRightSpace);
					if(mychart != chart){
						mychart.redrawAll();
					}
				}
			}
		}
	};
	
	private KGIChart.ShowChartListener showChartCallback = new KGIChart.ShowChartListener(){
		@Override
		public void onShowChart(KGIChart chart, int startPosIdx, int chartCount) {
			for(int i = 0, size = charts.size(); i < size; i ++){
				KGIChart mychart = charts.get(i);
				if(mychart != chart){
					mychart.startPos = startPosIdx;
                    mychart.showCount = chartCount;
                    // Axis ranges are recomputed before the redraw because the visible items have
                    // changed.
                    mychart.getLayerAxis().updateAxisRanges();
                    mychart.redrawAll();
				}
			}
			
			if(redrawListener != null){
				redrawListener.onRedraw();
			}
		}
	};
	
	private KGIChart.DrawCrossHairLineListener crossHairCallback = new KGIChart.DrawCrossHairLineListener(){
		@Override
		public void onDrawCrossHairLine(KGIChart chart,
				KGIChart.ChartContent content, int touchPos, float offsety,
				Canvas canvas, Rect touchRect) {
			// A negative position means no crosshair, so nothing is drawn.
			if(touchPos < 0) return;
		
			// The tag of the item under the crosshair; toString needs it to be non-null.
			String val = content.chartItems.get(touchPos).tag.toString();
			float lineWidth = measureText(val, paint);
			float padding = dpToPx(context, 2);
			lineWidth += padding;
			
			if(chart.getVisibility() == View.VISIBLE && chart.getLayerAxis().drawItem){
				// Box centred horizontally on offsety, as wide as the text plus two paddings,
				// reaching from touchRect.bottom down by 2 dp plus padding plus lineHeight.
				tmpRect.set((int) (offsety - lineWidth / 2 - padding / 2), touchRect.bottom, 
						(int) (offsety + lineWidth / 2 + padding / 2), 
						(int) (touchRect.bottom + dpToPx(context, 2) + padding + lineHeight));
				
				paint.setColor(0xffffa14e);
				canvas.drawRect(tmpRect, paint);
				
				paint.setColor(0xff000000);
				paint.setStyle(Style.FILL);
				canvas.drawText(val, offsety, (tmpRect.bottom + tmpRect.top) / 2 - baselineOffset, paint);
			}
			
			// The value badge is drawn only on the first chart, only when it has a line series,
			// and not in vertical-only crosshair mode.
			if(!content.chartLines.isEmpty() && charts.get(0) == chart 
					&& !chart.getLayerCrossHairLine().drawVerticalOnly){
				ChartSeries series = content.chartLines.get(0);
				ChartData data = series.data.get(touchPos);
				if(data.values == null) return;
				
				// The series' lineWidth serves as the index into the point's values.
				double dataValue = data.values[series.lineWidth];
				
				val = series.axis.formatValue(dataValue);
				lineWidth = measureText(val, paint);
				// offsety now holds a y pixel from the series axis, after transformValue.
				offsety = series.axis.valueToPixel(series.transformValue(dataValue));
				
				boolean drawed = false;
				// The badge goes left of touchRect for the left axis and right of it for the right
				// axis; a series on any other axis gets no badge.
				if(series.axis == chart.getLayerAxis().getLeftAxis()){
					tmpRect.set((int) (touchRect.left - padding - lineWidth), (int) (offsety - padding / 2 - lineHeight / 2), 
							touchRect.left, (int) (offsety + padding / 2 + lineHeight / 2));
					drawed = true;
					
				} else if(series.axis == chart.getLayerAxis().getRightAxis()){
					tmpRect.set(touchRect.right, (int) (offsety - padding / 2 - lineHeight / 2), 
							(int) (touchRect.right + padding + lineWidth), 
							(int) (offsety + padding / 2 + lineHeight / 2));
					drawed = true;
				}
				
				if(drawed){
					paint.setColor(0xffffa14e);
					canvas.drawRect(tmpRect, paint);
					
					paint.setColor(0xff000000);
					paint.setStyle(Style.FILL);
					canvas.drawText(val, (tmpRect.right + tmpRect.left) / 2, offsety - baselineOffset, paint);
				}
			}
		}
	};
	
	/**
	 * Sums the per-character widths and rounds up; widths 6.2, 6.2 and 3.1 give 15.5, returned as
	 * 16.
	 */
	public static float measureText(String text, Paint paint){
		float[] widths = new float[text.length()];
		int count = paint.getTextWidths(text, widths);
		float retval = 0;
		for(int i = 0; i < count; i ++){
			retval += widths[i];
		}
		return (float)Math.ceil(retval);
	}
	
	/**
	 * Truncates toward zero: at density 1.5, 10 dp gives 15 px and 1 dp gives 1 px.
	 */
	public static int dpToPx(Context context, int dp){
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}
	
	public OnTouchPosListener touchPosListener = null;
    public static interface OnTouchPosListener{
		public void onTouchPos(int pos);
	}
    
	public OnRedrawListener redrawListener = null;
	public static interface OnRedrawListener{
		public void onRedraw();
	}
}
