/*
 * Shows an On Balance Volume panel: a legend with two value labels and two chart series, the OBV
 * line and its moving average. attachLayout reads the averaging period, inflates the legend and
 * stores one ObvRow with the calculator and labels. The later chart methods use rows.get(0), so
 * attachLayout must run first. onDataChanged recomputes everything from the positions,
 * onItemChanged appends or replaces the newest bar, and updateRange shows the series values at a
 * chart position.
 */
package com.teltanor.etrade.th.screen.function;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltanor.component.chart.AxisScale;
import com.teltanor.component.chart.ChartData;
import com.teltanor.component.chart.ChartLabel;
import com.teltanor.component.chart.ChartSeries;
import com.teltanor.component.chart.KGIChart;
import com.teltanor.component.chart.LineRenderer;
import com.teltanor.component.chart.PaddedTickAxis;
import com.teltanor.component.chart.ValueFormatter;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.AppPreferences;
import com.teltanor.etrade.th.common.ChartSettings;
import com.teltanor.etrade.th.common.PriceFormatter;
import com.teltanor.etrade.th.indicators.OnBalanceVolume;
import com.teltanor.etrade.th.records.StockDetailPacket;

import java.util.ArrayList;
import java.util.List;

public class Function_5000_Helper_Index_OBV extends ChartFunction2
{
	/**
	 * Holds at most one row, because attachLayout clears the list before adding one.
	 */
	private List<ObvRow> rows = new ArrayList<ObvRow>();
	private ChartSettings.IndicatorInfo indexInfo;
	
	/**
	 * Ties the OBV calculator to its two value labels and to the line colours.
	 */
	final class ObvRow
	{		
		public OnBalanceVolume data;		
				
		public TextView obvNameView;
		public TextView obvValueView;
		public TextView maNameView;
		public TextView maValueView;
		
		/**
		 * These equal the local text colours in attachLayout, so each line matches its label;
		 * change both together.
		 */
		public int obvColor;
		public int maColor;
		
		public ObvRow(OnBalanceVolume data, TextView obvNameView, TextView obvValueView, TextView maNameView, TextView maValueView)
		{
			this.data = data;
			
			this.obvNameView = obvNameView;
			this.obvValueView = obvValueView;
			this.maNameView = maNameView;
			this.maValueView = maValueView;
			
			this.obvColor = 0xFFFFFF00;	// Yellow
			this.maColor = 0xFF00FF00;	// Green
		}
	}
	
	public Function_5000_Helper_Index_OBV(ScreenFunction screen, int region, String param)
	{
		super(screen, region, param);
		
		// codes[0] must parse as an integer, or construction throws NumberFormatException.
		this.indexInfo = ChartSettings.getIndicator(Integer.parseInt(this.codes[0]));
	}
	
	@Override 
	public final void onStart()
	{
		// Only the value texts are cleared; the calculator state stays.
		for (int i = 0; i < rows.size(); i++)
		{
			ObvRow row = this.rows.get(i);
			row.obvValueView.setText("");
			row.maValueView.setText("");
		}
	}
	
	@Override 
	public final void attachLayout(LinearLayout layout)
	{
		layout.removeAllViews();
		this.rows.clear();
		
		// Read params from preferences
		SharedPreferences prefs = this.screen.screen2.context.getSharedPreferences(AppPreferences.getTechnicalAnalysisPrefsName(), Context.MODE_PRIVATE); 
		String key = ChartSettings.getChartKey(this.index, Integer.parseInt(this.codes[0]));
		// A stored value overrides the defaults; the key combines this.index with the indicator
		// code.
		String params = prefs.getString(key, this.indexInfo.defaultParams);
		String[] items = params.split(",");
		
		// Only the first item is used. It must parse as an integer, or construction of the
		// calculator below throws.
		String sPeriod = items[0].trim();
		
        // Attach layout
        LayoutInflater inflater = LayoutInflater.from(this.screen.screen2.context);
        View container = inflater.inflate(R.layout.function_5000_chartinfo, layout, false);        
        
        // Name
        TextView nameView = (TextView)container.findViewById(R.id.tv_chart_name);
        nameView.setText(this.indexInfo.getName(this.screen.screen2.context));
        
        // OBV        
        int obvColor = 0xFFFFFF00;
        TextView nameView1 = (TextView)container.findViewById(R.id.tv_index_name1);
        TextView valueView1 = (TextView)container.findViewById(R.id.tv_index_value1);              
        nameView1.setTextColor(obvColor);        
        nameView1.setText("OBV");
        valueView1.setTextColor(obvColor);
        
        // OBV MA
        int maColor = 0xFF00FF00;
        TextView nameView2 = (TextView)container.findViewById(R.id.tv_index_name2);
        TextView valueView2 = (TextView)container.findViewById(R.id.tv_index_value2);              
        nameView2.setTextColor(maColor);        
        // The caption shows the raw period text, so "10" appears as "MA[10]".
        nameView2.setText(String.format("MA[%s]", sPeriod));
        valueView2.setTextColor(maColor);
        
        // OBV
        OnBalanceVolume data = new OnBalanceVolume(Integer.parseInt(sPeriod));
        ObvRow row = new ObvRow(data, nameView1, valueView1, nameView2, valueView2);
        this.rows.add(row);
		
        layout.addView(container);
	}
	
	@Override 
	public final void attachChart(KGIChart chartView)
	{		
		AxisScale axis = new PaddedTickAxis();
		axis.formatter = new ValueFormatter.DecimalFormatter();     		
        chartView.getLayerAxis().setAxis(true, axis, true);
	}
	
	@Override 
	public final void updateRange(KGIChart chartView, int pos)
	{
		ObvRow row = this.rows.get(0);
        // The names pair by position with the views and must match the series names set in
        // onDataChanged.
        String[] names = new String[] { "OBV", "MA" };
        TextView[] views = new TextView[] { row.obvValueView, row.maValueView };
        
        for (int i = 0; i < names.length; i++)
        {
        	boolean onData = false;
			ChartSeries line = chartView.getChartLine(names[i]);
			if (line != null)
			{
				// A negative position selects the last point
				int index = pos;
				// A pos of -1 on a 30-point series reads point 29; an empty series leaves the
				// label blank.
				if (index < 0)
				{
					index = line.data.size() - 1;
				}
				if (index >= 0 && index <= line.data.size() - 1)
				{
					ChartData point = line.data.get(index);
					// NEGATIVE_INFINITY is treated as "no value", so the label is cleared.
					if (point.values != null && point.values[0] != Double.NEGATIVE_INFINITY)
					{
						String sData = AppConfig.format2Decimals.format(point.values[0]);
						views[i].setText(sData);
						onData = true;
					}
				}
			}
			
			if (!onData)
			{
				views[i].setText("");
			}
        }
	}
	
	@Override 
	public final void onItemChanged(KGIChart chartView, String sParamId, StockDetailPacket.Position data, boolean realTime, StockDetailPacket.Detail stockInfo)
	{
		ObvRow row = this.rows.get(0);		
        double close = PriceFormatter.decodePrice(data.closePrice, stockInfo.lot);
        // The volume is used raw, while the close is decoded with the lot.
        double volume = data.volume;
        
        // When realTime is true a new bar is appended; otherwise the most recent bar is
        // overwritten.
        if (realTime)
        {
        	row.data.addBar(volume, close);
        }
        else
        {
        	// Replace the last bar
            OnBalanceVolume data1 = row.data;
        
            // The obvValues size is used for all the lists and for obvAverage, so they must stay
            // the same length; when they are empty the bar is just appended.
            int index = data1.obvValues.size();        
            if (index > 0)
            {
            	data1.volumes.remove(index - 1);
            	data1.closes.remove(index - 1);
            	data1.obvValues.remove(index - 1);            
            	data1.obvAverage.removeLast();
            }
            
            row.data.addBar(volume, close);
        }
        
        double obvValue = row.data.obvValues.get(row.data.obvValues.size() - 1);
        // The average is indexed by the obvValues count, which relies on averages holding one
        // entry per bar.
        double maValue = row.data.obvAverage.averages.get(row.data.obvValues.size() - 1);
        
        chartView.putItemValues(sParamId, null, "OBV", new double[] { obvValue }, false);
        chartView.putItemValues(sParamId, null, "MA", new double[] { maValue }, false);
	}
	
	@Override
	public final void onDataChanged(KGIChart chartView, List<ChartLabel> labels, StockDetailPacket.Detail stockInfo)
	{
		// Build line data
		int count = labels.size();
		ObvRow row = this.rows.get(0);
		
		// Reset calculator
		row.data.volumes.clear();
		row.data.closes.clear();
		row.data.obvValues.clear();
		row.data.obvAverage.clear();
		
		// Re-calculate
		List<ChartData> obvValues = new ArrayList<ChartData>();
		List<ChartData> maValues = new ArrayList<ChartData>();
        for (int i = 0; i < count; i++) 
        {
        	// Add data            		
        	StockDetailPacket.Position data = stockInfo.positions.get(i);
        	double volume = data.volume;
            double close = PriceFormatter.decodePrice(data.closePrice, stockInfo.lot);           
            row.data.addBar(volume, close);
        	
            // Add item values
        	String label = labels.get(i).key;
        	// Reading index i assumes each addBar call appends one OBV value and one average.
        	obvValues.add(new ChartData(label, new double[]{row.data.obvValues.get(i)}));
        	maValues.add(new ChartData(label, new double[]{row.data.obvAverage.averages.get(i)}));
        }
        
        // OBV        
        ChartSeries obvLine = new ChartSeries("OBV", obvValues, chartView.getLayerAxis().getLeftAxis(), new LineRenderer(row.obvColor));
        chartView.addChartLine(obvLine, true);
        
        // OBV MA
        ChartSeries maLine = new ChartSeries("MA", maValues, chartView.getLayerAxis().getLeftAxis(), new LineRenderer(row.maColor));
        chartView.addChartLine(maLine, true);         		          			
	}
}
