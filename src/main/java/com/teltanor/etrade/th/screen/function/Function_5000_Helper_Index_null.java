/*
 * Chart panel with no indicator: it empties its layout and sets a padded decimal axis, and all
 * other callbacks do nothing, so the panel shows only the axis.
 */
package com.teltanor.etrade.th.screen.function;

import android.widget.LinearLayout;

import com.teltanor.component.chart.AxisScale;
import com.teltanor.component.chart.ChartLabel;
import com.teltanor.component.chart.KGIChart;
import com.teltanor.component.chart.PaddedAxis;
import com.teltanor.component.chart.ValueFormatter.DecimalFormatter;
import com.teltanor.etrade.th.records.StockDetailPacket.Detail;
import com.teltanor.etrade.th.records.StockDetailPacket.Position;

import java.util.List;

public class Function_5000_Helper_Index_null extends ChartFunction2
{
	public Function_5000_Helper_Index_null(ScreenFunction parent, int nodeId, String data)
	{
		super(parent, nodeId, data);
	}
	
	@Override
    public final void onStart()
	{
	}
	
	@Override
	public final void attachLayout(LinearLayout layout)
	{
		// Only clears the views; no header or rows are created.
		layout.removeAllViews();
	}
	
	@Override
	public final void attachChart(KGIChart chart)
	{
		// Same axis setup as the RSI panel, so the empty panel still shows a decimal scale.
		AxisScale scale = new PaddedAxis();
		scale.formatter = new DecimalFormatter();
		chart.getLayerAxis().setAxis(true, scale, true);
	}
	
	@Override
	public final void updateRange(KGIChart chart, int index)
	{
	}
	
	@Override
	public final void onItemChanged(KGIChart chart, String id, Position position, boolean append, Detail detail)
	{
	}
	
	@Override
	public final void onDataChanged(KGIChart chart, List<ChartLabel> labels, Detail detail)
	{
	}
}
