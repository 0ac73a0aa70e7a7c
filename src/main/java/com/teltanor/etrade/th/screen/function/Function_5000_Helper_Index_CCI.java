/*
 * Shows one or two Commodity Channel Index lines in a chart panel. attachLayout reads up to two
 * comma-separated periods from the technical-analysis preferences and builds a row for each
 * non-blank period. Each row holds its own CommodityChannelIndex calculator and a pair of labels.
 * onDataChanged rebuilds every calculator from the full bar history and adds a line series named
 * "CCI" plus the period. onItemChanged feeds live bars into the same calculators, and updateRange
 * copies the value at the cursor into each label. Until attachLayout fills rows, every other
 * method loops over an empty list and does nothing.
 */
package com.teltanor.etrade.th.screen.function;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltanor.component.chart.AxisConfig;
import com.teltanor.component.chart.AxisScale;
import com.teltanor.component.chart.ChartData;
import com.teltanor.component.chart.ChartLabel;
import com.teltanor.component.chart.ChartSeries;
import com.teltanor.component.chart.KGIChart;
import com.teltanor.component.chart.LineRenderer;
import com.teltanor.component.chart.PaddedAxis;
import com.teltanor.component.chart.ValueFormatter;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.AppPreferences;
import com.teltanor.etrade.th.common.ChartSettings;
import com.teltanor.etrade.th.common.PriceFormatter;
import com.teltanor.etrade.th.indicators.CommodityChannelIndex;
import com.teltanor.etrade.th.records.StockDetailPacket.Detail;
import com.teltanor.etrade.th.records.StockDetailPacket.Position;

import java.util.ArrayList;
import java.util.List;

public class Function_5000_Helper_Index_CCI extends ChartFunction2 {

	/**
	 * Ties one calculator to its name/value labels and to the color of its chart line.
	 */
	final class IndexRow
	{
		public CommodityChannelIndex data;
		public TextView nameView;
		public TextView valueView;
		public int color;
		public IndexRow(CommodityChannelIndex data, TextView nameView, TextView valueView, int color)
		{
			this.data = data;
			this.nameView = nameView;
			this.valueView = valueView;
			this.color = color; 
		}
	}
	
	/**
	 * Filled only by attachLayout, in parameter order: the first period is yellow and the second
	 * is green.
	 */
	private List<IndexRow> rows = new ArrayList<IndexRow>();
	private ChartSettings.IndicatorInfo indexInfo;
	
	public Function_5000_Helper_Index_CCI(ScreenFunction screen, int screenId, String codeList) {
		super(screen, screenId, codeList);
		// The first entry of codes is parsed as the indicator id, so a non-numeric entry throws
		// NumberFormatException here.
		indexInfo = ChartSettings.getIndicator(Integer.parseInt(codes[0]));
	}
	
	@Override
	public final void onStart()
	{
		// Blanks only the displayed values. The calculators and their bar lists are left as they
		// are.
		for(int i = 0; i < rows.size(); i++)
		{
			TextView valueView = rows.get(i).valueView;
			valueView.setText("");
		}
	}
	
	@Override
	public final void attachLayout(LinearLayout layout)
	{
        // Clearing views and rows first stops a repeated call from stacking duplicate panels or
        // rows.
        layout.removeAllViews();
        rows.clear();
        
        View view = LayoutInflater.from(screen.screen2.activity).inflate(R.layout.function_5000_chartinfo, layout, false);
        TextView tvChartName = (TextView) view.findViewById(R.id.tv_chart_name);
        tvChartName.setText(indexInfo.getName(screen.screen2.activity));
        
        // CCI
        {
        	SharedPreferences prefs = screen.screen2.activity.getSharedPreferences(AppPreferences.getTechnicalAnalysisPrefsName(), 0);
        	// The stored string is keyed by index and the indicator id, and defaultParams is the
        	// fallback. For example, "14,20" gives CCI[14] in yellow and CCI[20] in green, while
        	// ",20" leaves the first slot empty and fills only the second.
        	String params = prefs.getString(ChartSettings.getChartKey(index, Integer.parseInt(codes[0])), indexInfo.defaultParams);
        	String[] paramList = params.split(",");
        	
	        if(paramList.length > 0)
	        {
	        	String p = paramList[0].trim();
	        	if(!p.equals(""))
	        	{
		        	TextView tvIndexName = (TextView) view.findViewById(R.id.tv_index_name1);
		        	TextView tvIndexValue = (TextView) view.findViewById(R.id.tv_index_value1);
		        	
		        	tvIndexName.setTextColor(Color.YELLOW);
		        	tvIndexName.setText(String.format("CCI[%s]", p));
		        	tvIndexValue.setTextColor(Color.YELLOW);
		        	
		        	// The label shows the trimmed text as typed, but the period is parsed from it,
		        	// so any non-numeric entry throws here.
		        	rows.add(new IndexRow(new CommodityChannelIndex(Integer.parseInt(p)), tvIndexName, tvIndexValue, Color.YELLOW));
	        	}
	        }
	        
	        if(paramList.length > 1)
	        {
	        	String p = paramList[1].trim();
	        	if(!p.equals(""))
	        	{
		        	TextView tvIndexName = (TextView) view.findViewById(R.id.tv_index_name2);
		        	TextView tvIndexValue = (TextView) view.findViewById(R.id.tv_index_value2);
		        	
		        	tvIndexName.setTextColor(Color.GREEN);
		        	tvIndexName.setText(String.format("CCI[%s]", p));
		        	tvIndexValue.setTextColor(Color.GREEN);
		        	
		        	rows.add(new IndexRow(new CommodityChannelIndex(Integer.parseInt(p)), tvIndexName, tvIndexValue, Color.GREEN));
	        	}
	        }
        }
        
        layout.addView(view);
	}
	
	@Override
	public final void attachChart(KGIChart chart)
	{
		AxisScale scale = new PaddedAxis();
		scale.formatter = new ValueFormatter.DecimalFormatter();
		chart.getLayerAxis().setAxis(true, scale, true);
	}

	@Override
	public final void updateRange(KGIChart chart, int index)
	{		
		// A negative index selects the newest point. For example, with 50 points an index of -1
		// gives pos 49, while an index of 60 is out of range and the label is blanked. A
		// NEGATIVE_INFINITY value or a null values array also blanks the label.
		for(int j = 0, rowSize = rows.size(); j < rowSize; j++)
		{
			IndexRow row = rows.get(j);
			
	        boolean valid = false;
	        ChartSeries series = chart.getChartLine("CCI" + row.data.period);
	        if(series != null)
	        {
	        	int pos = index;
		    	if(pos < 0)
		    		pos = series.data.size() - 1;
		    	
		    	if(pos >= 0 && pos <= series.data.size() - 1)
		    	{
		    		ChartData data = series.data.get(pos);
		    		if(data.values != null && data.values[0] != Double.NEGATIVE_INFINITY)
		    		{
				        row.valueView.setText(AppConfig.format2Decimals.format(data.values[0]));
				        valid = true;
		    		}
		    	}
	        }
	        
	        if(!valid)
	        	row.valueView.setText("");
		}
	}

	@Override
	public final void onItemChanged(KGIChart chart, String dataset, Position realTime, boolean replaceLast, Detail detail)
	{		
		for(int j = 0, rowSize = rows.size(); j < rowSize; j++)
		{
			IndexRow row = rows.get(j);
			
	        double open = PriceFormatter.decodePrice(realTime.openPrice, detail.lot);
	        double high = PriceFormatter.decodePrice(realTime.highPrice, detail.lot);
	        double low = PriceFormatter.decodePrice(realTime.lowPrice, detail.lot);
	        double close = PriceFormatter.decodePrice(realTime.closePrice, detail.lot);
	        
			// get the instance
	        CommodityChannelIndex cci;
	        // When replaceLast is false, the newest bar is removed from all six lists before
	        // addBar, so the incoming bar overwrites it. When replaceLast is true, the bar is
	        // appended as a new one.
	        if(replaceLast)
	        	cci = row.data;
	        else
	        {
	        	cci = row.data;
	    		// The index taken from closes is used for every list, so all six lists must stay
	    		// the same length.
	    		int last = cci.closes.size();
	    		if(last > 0)
	    		{
		    		last--;
		    		cci.opens.remove(last);
		    		cci.highs.remove(last);
		    		cci.lows.remove(last);
		    		cci.closes.remove(last);
		    		cci.typicalPrices.remove(last);
		    		cci.cciValues.remove(last);
	    		}
	        }
	        
	        cci.addBar(open, high, low, close);
	        
	        // update values
	        double cciVal = cci.cciValues.get(cci.cciValues.size() - 1);
	        
	        // update to chart
	        chart.putItemValues(dataset, null, "CCI" + row.data.period, new double[] { cciVal }, false);
		}		
	}

	@Override
	public final void onDataChanged(KGIChart chart, List<ChartLabel> cats, Detail detail)
	{
		// Adds reference levels at -100, 0 and 100 on the left axis. They are added each time data
		// changes.
		AxisConfig rule = new AxisConfig("-100.00", 0xFFC00000, Color.BLACK, -100, chart.getLayerAxis().getLeftAxis(), 0xFFC00000);
		chart.addClickArea(rule);
		rule = new AxisConfig("0.00", 0xFFC00000, Color.BLACK, 0, chart.getLayerAxis().getLeftAxis(), 0xFFC00000);
		chart.addClickArea(rule);
		rule = new AxisConfig("100.00", 0xFFC00000, Color.BLACK, 100, chart.getLayerAxis().getLeftAxis(), 0xFFC00000);
		chart.addClickArea(rule);
		// The loop runs over cats.size(), so detail.positions must hold at least that many bars,
		// or get(i) throws.
		int category = cats.size();
		for(int j = 0, rowSize = rows.size(); j < rowSize; j++)
		{
			IndexRow row = rows.get(j);
			
			CommodityChannelIndex cci = row.data;
			// The calculator is rebuilt from scratch. Without these clears, the new history would
			// be appended after the old bars.
			cci.opens.clear();
			cci.highs.clear();
			cci.lows.clear();
			cci.closes.clear();
			cci.typicalPrices.clear();
			cci.cciValues.clear();
			
			List<ChartData> cciList = new ArrayList<ChartData>();
			for(int i = 0; i < category; i++)
			{
		        Position position = detail.positions.get(i);
		        double open = PriceFormatter.decodePrice(position.openPrice, detail.lot);
		        double high = PriceFormatter.decodePrice(position.highPrice, detail.lot);
		        double low = PriceFormatter.decodePrice(position.lowPrice, detail.lot);
		        double close = PriceFormatter.decodePrice(position.closePrice, detail.lot);
		        cci.addBar(open, high, low, close);
		        
		        String category2 = cats.get(i).key;
		        // cciValues.get(i) assumes addBar adds one value per bar, which keeps values
		        // aligned with category i.
		        cciList.add(new ChartData(category2, new double[] { cci.cciValues.get(i) }));
			}
	        
	        // The series name "CCI" plus the period is the key that updateRange and onItemChanged
	        // use to find this line, so all three must build it the same way.
	        chart.addChartLine(new ChartSeries("CCI" + row.data.period, cciList, chart.getLayerAxis().getLeftAxis(), new LineRenderer(row.color)), true);
		}
	}

}
