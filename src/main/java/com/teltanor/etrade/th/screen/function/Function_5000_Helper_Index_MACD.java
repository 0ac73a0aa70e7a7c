/*
 * Shows a MACD indicator panel: a legend with three value labels and three chart series computed
 * from decoded bar prices. attachLayout reads the indicator settings, inflates the legend and
 * stores one MacdRow that ties the calculator to the labels. updateRange, onItemChanged and
 * onDataChanged all read rows.get(0), so attachLayout must run before them. onDataChanged rebuilds
 * the calculator from every position and registers the "OSC", "DIF" and "MACD" series.
 * onItemChanged appends or replaces one bar and pushes the newest values into those series, and
 * updateRange copies the value at a chart position into the labels.
 */
package com.teltanor.etrade.th.screen.function;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltanor.component.chart.AxisConfig;
import com.teltanor.component.chart.AxisScale;
import com.teltanor.component.chart.ChartData;
import com.teltanor.component.chart.ChartLabel;
import com.teltanor.component.chart.ChartSeries;
import com.teltanor.component.chart.GradientBarRenderer;
import com.teltanor.component.chart.KGIChart;
import com.teltanor.component.chart.LineRenderer;
import com.teltanor.component.chart.PaddedAxis;
import com.teltanor.component.chart.ValueFormatter;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.AppPreferences;
import com.teltanor.etrade.th.common.ChartSettings;
import com.teltanor.etrade.th.common.PriceFormatter;
import com.teltanor.etrade.th.indicators.MovingAverageConvergenceDivergence;
import com.teltanor.etrade.th.records.StockDetailPacket;

import java.util.ArrayList;
import java.util.List;

public class Function_5000_Helper_Index_MACD extends ChartFunction2
{
	/**
	 * Holds at most one row, because attachLayout clears the list before adding; the other methods
	 * use only index 0.
	 */
	private List<MacdRow> rows = new ArrayList<MacdRow>();
	/**
	 * Looked up once from the first code; it supplies the panel name and the default settings
	 * string.
	 */
	private ChartSettings.IndicatorInfo indexInfo;
	
	/**
	 * Ties the calculator to the three value labels and to the colours used when the series are
	 * drawn.
	 */
	final class MacdRow
	{		
		public MovingAverageConvergenceDivergence data;		
		public TextView macdNameView;
		public TextView macdValueView;		 
		public TextView signalNameView;				
		public TextView signalValueView;			
		public TextView oscNameView;		
		public TextView oscValueView;
		
		/**
		 * These match the local text colours in attachLayout, so each line is drawn in its label's
		 * colour; changing one set means changing the other. defaultColor is the second colour
		 * given to the OSC gradient bars.
		 */
		public int macdColor;
		public int signalColor;
		public int oscColor;
		public int defaultColor;
		
		public MacdRow(MovingAverageConvergenceDivergence data, TextView macdNameView, TextView macdValueView, 
			TextView signalNameView, TextView signalValueView, TextView oscNameView, TextView oscValueView)
		{
			this.data = data;
			
			this.macdNameView = macdNameView;
			this.macdValueView = macdValueView;			
			this.signalNameView = signalNameView;
			this.signalValueView = signalValueView;			
			this.oscNameView = oscNameView;
			this.oscValueView = oscValueView;
			
			macdColor = 0xFFFF6600;		// Orange
			signalColor = 0xFFFFFF00;	// Yellow
			oscColor = 0xFF00FF00;		// Green
			defaultColor = 0xFFFF0000;  // Red
		}
	}
	
	public Function_5000_Helper_Index_MACD(ScreenFunction screen, int region, String param)
	{
		super(screen, region, param);
		
		// codes[0] must parse as an integer, or construction throws NumberFormatException.
		this.indexInfo = ChartSettings.getIndicator(Integer.parseInt(this.codes[0]));
	}
	
	@Override 
	public final void onStart()
	{
		// Only the value texts are blanked; the names, the rows and the calculator state are kept.
		for (int i = 0; i < rows.size(); i++)
		{
			MacdRow row = this.rows.get(i);
			row.macdValueView.setText("");
			row.signalValueView.setText("");
			row.oscValueView.setText("");
		}
	}
	
	@Override 
	public final void attachLayout(LinearLayout layout)
	{
		// Clearing both views and rows keeps a single row and a single legend when the layout is
		// attached again.
		layout.removeAllViews();
		this.rows.clear();
		
		// Read params from preferences		
		SharedPreferences prefs = this.screen.screen2.context.getSharedPreferences(AppPreferences.getTechnicalAnalysisPrefsName(), Context.MODE_PRIVATE); 
		String key = ChartSettings.getChartKey(this.index, Integer.parseInt(this.codes[0]));
		// A stored value overrides the defaults; the key combines this.index with the indicator
		// code, so each chart slot keeps its own settings.
		String params = prefs.getString(key, this.indexInfo.defaultParams);
		// The string must hold at least four comma-separated integers, or indexing or parsing
		// throws; for example "12, 26 ,9,1" trims to 12, 26, 9 and 1, the four constructor
		// arguments in that order.
		String[] items = params.split(",");
		
		String sFastAvg = items[0].trim();
		String sSlowAvg = items[1].trim();
		String sSignal = items[2].trim();
		String sClosePrice = items[3].trim();
			
        // Attach layout
        LayoutInflater inflater = LayoutInflater.from(this.screen.screen2.context);
        // Inflated without attaching, so the container is added to the layout only after its
        // labels are filled in.
        View container = inflater.inflate(R.layout.function_5000_chartinfo, layout, false);
        
        // Name 
        TextView nameView = (TextView)container.findViewById(R.id.tv_chart_name);
        nameView.setText(this.indexInfo.getName(this.screen.screen2.context));
        	   
        // MACD
        int macdColor = 0xFFFF6600;
        // The label captioned "MACD" shows the "DIF" series (macdLine), and the one captioned
        // "MACD Signal" shows the "MACD" series (signalLine).
        TextView nameView2 = (TextView)container.findViewById(R.id.tv_index_name2);		// MACD
        TextView valueView2 = (TextView)container.findViewById(R.id.tv_index_value2);		// Value
        nameView2.setTextColor(macdColor);
        nameView2.setText("MACD");
        valueView2.setTextColor(macdColor);
        
        // Signal
        int signalColor = 0xFFFFFF00;
        TextView nameView3 = (TextView)container.findViewById(R.id.tv_index_name3);		// MACD Signal
        TextView valueView3 = (TextView)container.findViewById(R.id.tv_index_value3);		// Value
        nameView3.setTextColor(signalColor);        
        nameView3.setText("MACD Signal");
        valueView3.setTextColor(signalColor);
        
        // Oscillator
        int oscColor = 0xFF00FF00;
        TextView nameView1 = (TextView)container.findViewById(R.id.tv_index_name1);		// OSC
        TextView valueView1 = (TextView)container.findViewById(R.id.tv_index_value1);		// Value
        nameView1.setTextColor(oscColor);
        nameView1.setText("OSC");
        valueView1.setTextColor(oscColor);
               
        // MACD
        MovingAverageConvergenceDivergence data = new MovingAverageConvergenceDivergence(
        	Integer.parseInt(sFastAvg), Integer.parseInt(sSlowAvg), 
        	Integer.parseInt(sSignal), Integer.parseInt(sClosePrice));
        // The argument order binds views 2, 3 and 1 to the macd, signal and osc fields in that
        // order.
        MacdRow row = new MacdRow(data, nameView2, valueView2, nameView3, valueView3, nameView1, valueView1);
        this.rows.add(row);
        
        layout.addView(container);
	}
	
	@Override 
	public final void attachChart(KGIChart chartView)
	{
		// The settings go to the left axis, the one every series in onDataChanged is attached to.
		AxisScale axis = new PaddedAxis();
		axis.formatter = new ValueFormatter.DecimalFormatter();     		
        chartView.getLayerAxis().setAxis(true, axis, true);
	}
	
	@Override 
	public final void updateRange(KGIChart chartView, int pos)
	{
		MacdRow row = this.rows.get(0);
        // The names pair by position with the views: "DIF" goes to macdValueView, "MACD" to
        // signalValueView, "OSC" to oscValueView.
        String[] names = new String[] { "DIF", "MACD", "OSC" };
        TextView[] views = new TextView[] { row.macdValueView, row.signalValueView, row.oscValueView };
        
        for (int i = 0; i < names.length; i++)
        {
        	boolean onData = false;
			ChartSeries line = chartView.getChartLine(names[i]);
			if (line != null)
			{
				// A negative position selects the last point
				int index = pos;
				// With pos -1 and a 50-point series, index becomes 49. With an empty series it
				// becomes -1, fails the range check, and the label is cleared.
				if (index < 0)
				{
					index = line.data.size() - 1;
				}
				if (index >= 0 && index <= line.data.size() - 1)
				{
					ChartData point = line.data.get(index);
					// NEGATIVE_INFINITY is treated as "no value", the same as a missing point.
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
		MacdRow row = this.rows.get(0);
		
        double open = PriceFormatter.decodePrice(data.openPrice, stockInfo.lot);
        double high = PriceFormatter.decodePrice(data.highPrice, stockInfo.lot);
        double low = PriceFormatter.decodePrice(data.lowPrice, stockInfo.lot);
        double close = PriceFormatter.decodePrice(data.closePrice, stockInfo.lot);
        
        // When realTime is true a new bar is appended; otherwise the most recent bar is
        // overwritten.
        if (realTime)
        {
        	row.data.addBar(open, high, low, close);
        }
        else
        {
        	// Replace the last bar
            MovingAverageConvergenceDivergence data1 = row.data;            
        
            // The size of closes is used for all nine lists, so they must stay the same length.
            // When they are empty nothing is removed and the bar is simply appended.
            int index = data1.closes.size();        
            if (index > 0)
            {
            	data1.opens.remove(index - 1);
            	data1.highs.remove(index - 1);
            	data1.lows.remove(index - 1);
            	data1.closes.remove(index - 1);
            	
            	data1.histogram.remove(index - 1);
            	data1.macdLine.remove(index - 1);
        		data1.signalLine.remove(index - 1);
        		data1.fastEma.remove(index - 1);
        		data1.slowEma.remove(index - 1);
            }
            
            row.data.addBar(open, high, low, close);
        }
        
        // Each value is read from the end of its own list, that is, the bar just added.
        double macdValue = row.data.macdLine.get(row.data.macdLine.size() - 1);
        double signalValue = row.data.signalLine.get(row.data.signalLine.size() - 1);
        double oscValue = row.data.histogram.get(row.data.histogram.size() - 1);
        
        // The series names must match those used in onDataChanged and updateRange. DIF receives
        // macdLine, MACD receives signalLine, and OSC receives histogram.
        chartView.putItemValues(sParamId, null, "DIF", new double[] { macdValue }, false);        
        chartView.putItemValues(sParamId, null, "MACD", new double[] { signalValue }, false);
        chartView.putItemValues(sParamId, null, "OSC", new double[] { oscValue }, false);
	}
	
	@Override
	public final void onDataChanged(KGIChart chartView, List<ChartLabel> labels, StockDetailPacket.Detail stockInfo)
	{
		// Value view
		AxisConfig valueLine = new AxisConfig("0.00", 0xFFC00000, 0xFF000000, 0, chartView.getLayerAxis().getLeftAxis(), 0xFFC00000);
		// Registers a click area that reads the left axis and shows values as "0.00".
		chartView.addClickArea(valueLine);
		
		// Build line data
		int count = labels.size();
		MacdRow row = this.rows.get(0);		
		
		// Reset calculator
		row.data.opens.clear();
		row.data.highs.clear();
		row.data.lows.clear();
		row.data.closes.clear();
		
		row.data.histogram.clear();
		row.data.macdLine.clear();
		row.data.signalLine.clear();
		row.data.fastEma.clear();
		row.data.slowEma.clear();
		
		// Re-calculate
		List<ChartData> macdValues = new ArrayList<ChartData>();
		List<ChartData> signalValues = new ArrayList<ChartData>();
		List<ChartData> oscValues = new ArrayList<ChartData>();
        for (int i = 0; i < count; i++) 
        {
        	// Add data
        	StockDetailPacket.Position data = stockInfo.positions.get(i);
        	double open = PriceFormatter.decodePrice(data.openPrice, stockInfo.lot);
        	double high = PriceFormatter.decodePrice(data.highPrice, stockInfo.lot);
            double low = PriceFormatter.decodePrice(data.lowPrice, stockInfo.lot);
            double close = PriceFormatter.decodePrice(data.closePrice, stockInfo.lot);
            row.data.addBar(open, high, low, close);
        	
            // Add item values
        	String label = labels.get(i).key;
        	// Reading index i assumes each addBar call appends exactly one entry to each result
        	// list.
        	macdValues.add(new ChartData(label, new double[] { row.data.macdLine.get(i) }));
        	signalValues.add(new ChartData(label, new double[] { row.data.signalLine.get(i) }));
        	oscValues.add(new ChartData(label, new double[] { row.data.histogram.get(i) }));
        }
        
        // The OSC bars use the gradient renderer with oscColor and defaultColor, and are
        // registered before the two lines.
        ChartSeries oscLine = new ChartSeries("OSC", oscValues, chartView.getLayerAxis().getLeftAxis(), new GradientBarRenderer(row.oscColor, row.defaultColor));
        chartView.addChartLine(oscLine, true); 
		
		ChartSeries difLine = new ChartSeries("DIF", macdValues, chartView.getLayerAxis().getLeftAxis(), new LineRenderer(row.macdColor));
		chartView.addChartLine(difLine, true); 
		
		ChartSeries signalLine = new ChartSeries("MACD", signalValues, chartView.getLayerAxis().getLeftAxis(), new LineRenderer(row.signalColor));
		chartView.addChartLine(signalLine, true); 		 		           			
	}
}
