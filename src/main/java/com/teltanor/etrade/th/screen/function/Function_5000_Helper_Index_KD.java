/*
 * Shows a stochastic oscillator panel with three lines, RSV, K and D, all computed by one
 * StochasticOscillator. attachLayout reads only the first preference parameter as the period and
 * always creates exactly one row, with fixed labels in three slots. onDataChanged rebuilds the
 * oscillator from every bar and adds the three series plus reference levels at 20 and 80.
 * onItemChanged feeds live bars into the same oscillator, and updateRange shows the values at the
 * cursor. updateRange, onItemChanged and onDataChanged all call rows.get(0), so they need
 * attachLayout to have run first.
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
import com.teltanor.etrade.th.indicators.StochasticOscillator;
import com.teltanor.etrade.th.records.StockDetailPacket.Detail;
import com.teltanor.etrade.th.records.StockDetailPacket.Position;

import java.util.ArrayList;
import java.util.List;

public class Function_5000_Helper_Index_KD extends ChartFunction2 {

	/**
	 * Holds all three label pairs of the single oscillator together with the three line colors.
	 */
	final class IndexRow
	{
		public StochasticOscillator data;
		public TextView rsvNameView;
		public TextView rsvValueView;
		public TextView kNameView;
		public TextView kValueView;
		public TextView dNameView;
		public TextView dValueView;
		public int rsvColor;
		public int kColor;
		public int dColor;
		public IndexRow(StochasticOscillator data, TextView rsvNameView, TextView rsvValueView, TextView kNameView, TextView kValueView, TextView dNameView, TextView dValueView)
		{
			this.data = data;
			this.rsvNameView = rsvNameView;
			this.rsvValueView = rsvValueView;
			this.kNameView = kNameView;
			this.kValueView = kValueView;
			this.dNameView = dNameView;
			this.dValueView = dValueView;
			// The colors are packed as ARGB by shifting: alpha 255 with red 96, green 96 and blue
			// 255 for RSV, and alpha 255 with green 128 for D. attachLayout repeats the same
			// expressions for the label text, so the two must be changed together.
			this.rsvColor = (255 << 24) | (96 << 16) | (96 << 8) | 255;
			this.kColor = Color.RED;
			this.dColor = (255 << 24) | (128 << 8);
		}
	}
	
	private List<IndexRow> rows = new ArrayList<IndexRow>();
	private ChartSettings.IndicatorInfo indexInfo;
	public Function_5000_Helper_Index_KD(ScreenFunction screen, int screenId, String codeList) {
		super(screen, screenId, codeList);
		indexInfo = ChartSettings.getIndicator(Integer.parseInt(codes[0]));
	}
	
	@Override
	public final void onStart()
	{
		for(int i = 0; i < rows.size(); i++)
		{
			IndexRow row = rows.get(i);
			row.rsvValueView.setText("");
			row.kValueView.setText("");
			row.dValueView.setText("");
		}
	}
	
	@Override
	public final void attachLayout(LinearLayout layout)
	{
		layout.removeAllViews();
        rows.clear();
        
        View view = LayoutInflater.from(screen.screen2.activity).inflate(R.layout.function_5000_chartinfo, layout, false);
        TextView tvChartName = (TextView) view.findViewById(R.id.tv_chart_name);
        tvChartName.setText(indexInfo.getName(screen.screen2.activity));
        
        // KD
        {
        	SharedPreferences prefs = screen.screen2.activity.getSharedPreferences(AppPreferences.getTechnicalAnalysisPrefsName(), 0);
        	String params = prefs.getString(ChartSettings.getChartKey(index, Integer.parseInt(codes[0])), indexInfo.defaultParams);
        	String[] paramList = params.split(",");
        	
	        // Only the first entry is used, and it appears in both the K and D labels. An empty or
	        // non-numeric entry makes Integer.parseInt below throw.
	        String p = paramList[0].trim();
	        
        	TextView rsvNameView = (TextView) view.findViewById(R.id.tv_index_name1);
        	TextView rsvValueView = (TextView) view.findViewById(R.id.tv_index_value1);
        	TextView kNameView = (TextView) view.findViewById(R.id.tv_index_name2);
        	TextView kValueView = (TextView) view.findViewById(R.id.tv_index_value2);
        	TextView dNameView = (TextView) view.findViewById(R.id.tv_index_name3);
        	TextView dValueView = (TextView) view.findViewById(R.id.tv_index_value3);
        	
        	// These colors must match rsvColor, kColor and dColor in IndexRow so the labels agree
        	// with their lines.
        	rsvNameView.setTextColor(255 << 24 | (96 << 16) | (96 << 8) | 255);
        	rsvNameView.setText("RSV");
        	rsvValueView.setTextColor(255 << 24 | (96 << 16) | (96 << 8) | 255);
        	
        	kNameView.setTextColor(Color.RED);
        	kNameView.setText(String.format("K[%s]", p));
        	kValueView.setTextColor(Color.RED);
        	
        	dNameView.setTextColor(255 << 24 | (128 << 8));
        	dNameView.setText(String.format("D[%s]", p));
        	dValueView.setTextColor(255 << 24 | (128 << 8));
        	
        	rows.add(new IndexRow(new StochasticOscillator(Integer.parseInt(p)), rsvNameView, rsvValueView, kNameView, kValueView, dNameView, dValueView));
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
		IndexRow row = rows.get(0);
		// The names must match the series names added in onDataChanged. Their order must match
		// valueViews, so that RSV, K and D each land in their own label.
		String[] categories = {  "RSV", "K", "D" };
		// A negative index selects the newest point, and an out-of-range position or a
		// NEGATIVE_INFINITY value blanks that label.
		TextView[] valueViews = {  row.rsvValueView, row.kValueView, row.dValueView };
		for(int j = 0; j < categories.length; j++)
		{
	        boolean valid = false;
	        ChartSeries series = chart.getChartLine(categories[j]);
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
	        			valueViews[j].setText(AppConfig.format2Decimals.format(data.values[0]));
	        			valid = true;
	        		}
	        	}
	        }
	        
	        if(!valid)
	        	valueViews[j].setText("");
		}
	}
	
	@Override
	public final void onItemChanged(KGIChart chart, String dataset, Position realTime, boolean replaceLast, Detail detail)
	{
		IndexRow row = rows.get(0);
        double open = PriceFormatter.decodePrice(realTime.openPrice, detail.lot);
        double high = PriceFormatter.decodePrice(realTime.highPrice, detail.lot);
        double low = PriceFormatter.decodePrice(realTime.lowPrice, detail.lot);
        double close = PriceFormatter.decodePrice(realTime.closePrice, detail.lot);
        
		// get the instance
        StochasticOscillator wrb = row.data;
        // When replaceLast is false, the newest bar is removed from all seven lists before addBar,
        // so the incoming bar overwrites it. When it is true, the bar is appended.
        if(replaceLast)
        	wrb = row.data;
        else
        {
        	wrb = row.data;
    		// The index taken from closes is applied to every list, so all seven lists must stay
    		// the same length.
    		int last = wrb.closes.size();
    		if(last > 0)
    		{
	    		last--;
	    		wrb.opens.remove(last);
	    		wrb.highs.remove(last);
	    		wrb.lows.remove(last);
	    		wrb.closes.remove(last);
	    		wrb.rawK.remove(last);
	    		wrb.slowK.remove(last);
	    		wrb.slowD.remove(last);
    		}
        }
		
        wrb.addBar(open, high, low, close);
        
        // update values
        double rsvVal = wrb.rawK.get(wrb.rawK.size() - 1);
        double kVal = wrb.slowK.get(wrb.slowK.size() - 1);
        double dVal = wrb.slowD.get(wrb.slowD.size() - 1);
        
        // update to chart
        chart.putItemValues(dataset, null, "RSV", new double[] { rsvVal }, false);
        chart.putItemValues(dataset, null, "K", new double[] { kVal }, false);
        chart.putItemValues(dataset, null, "D", new double[] { dVal }, false);
	}

	@Override
	public final void onDataChanged(KGIChart chart, List<ChartLabel> cats, Detail detail)
	{
		// Adds reference levels at 20 and 80 on the left axis, each time the data changes.
		AxisConfig rule = new AxisConfig("20.00", 0xFFC00000, Color.BLACK, 20, chart.getLayerAxis().getLeftAxis(), 0xFFC00000);
		chart.addClickArea(rule);
		rule = new AxisConfig("80.00", 0xFFC00000, Color.BLACK, 80, chart.getLayerAxis().getLeftAxis(), 0xFFC00000);
		chart.addClickArea(rule);
		int category = cats.size();
		
		IndexRow row = rows.get(0);
		StochasticOscillator rb = row.data;
		// Clearing all seven lists makes the rebuild start from an empty history instead of
		// appending to the old bars.
		rb.opens.clear();
		rb.highs.clear();
		rb.lows.clear();
		rb.closes.clear();
		rb.rawK.clear();
		rb.slowK.clear();
		rb.slowD.clear();
		
		List<ChartData> rsvList = new ArrayList<ChartData>();
		List<ChartData> kList = new ArrayList<ChartData>();
		List<ChartData> dList = new ArrayList<ChartData>();
		// The loop runs over cats.size(), so detail.positions must hold at least that many bars.
		// get(i) on rawK, slowK and slowD also relies on addBar adding exactly one entry to each
		// list per bar.
		for(int i = 0; i < category; i++)
		{
	        Position position = detail.positions.get(i);
	        double open = PriceFormatter.decodePrice(position.openPrice, detail.lot);
	        double high = PriceFormatter.decodePrice(position.highPrice, detail.lot);
	        double low = PriceFormatter.decodePrice(position.lowPrice, detail.lot);
	        double close = PriceFormatter.decodePrice(position.closePrice, detail.lot);
	        rb.addBar(open, high, low, close);
	        
	        String category2 = cats.get(i).key;
	        rsvList.add(new ChartData(category2, new double[] { rb.rawK.get(i) }));
	        kList.add(new ChartData(category2, new double[] { rb.slowK.get(i) }));
	        dList.add(new ChartData(category2, new double[] { rb.slowD.get(i) }));
		}
        
		// The names "RSV", "K" and "D" are the keys that updateRange and onItemChanged use, so
		// they must not change here alone.
		chart.addChartLine(new ChartSeries("RSV", rsvList, chart.getLayerAxis().getLeftAxis(), new LineRenderer(row.rsvColor)), true);
        chart.addChartLine(new ChartSeries("K", kList, chart.getLayerAxis().getLeftAxis(), new LineRenderer(row.kColor)), true);
        chart.addChartLine(new ChartSeries("D", dList, chart.getLayerAxis().getLeftAxis(), new LineRenderer(row.dColor)), true);
	}

}
