/*
 * Shows a smoothed RSI line and its moving average in a chart sub-panel, with a header that prints
 * their values at the selected or last bar. attachLayout reads two periods from the
 * technical-analysis preferences, falling back to the indicator's defaults, and builds one RsiRow.
 * onDataChanged then rebuilds the indicator from every position's close and adds both lines to the
 * chart. onItemChanged appends or replaces one close as bars change, and updateRange copies the
 * values at a chart index into the header. The names "RSI"+period and "RSI_MA"+period tie these
 * calls together, and until attachLayout runs, rows is empty and the other callbacks do nothing.
 */
package com.teltanor.etrade.th.screen.function;

import static com.teltanor.etrade.th.common.ChartSettings.getChartKey;
import static com.teltanor.etrade.th.common.ChartSettings.getIndicator;
import static com.teltanor.etrade.th.common.PriceFormatter.decodePrice;

import android.content.Context;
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
import com.teltanor.component.chart.ValueFormatter.DecimalFormatter;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.AppPreferences;
import com.teltanor.etrade.th.common.ChartSettings.IndicatorInfo;
import com.teltanor.etrade.th.indicators.SmoothedRelativeStrengthIndex;
import com.teltanor.etrade.th.records.StockDetailPacket.Detail;
import com.teltanor.etrade.th.records.StockDetailPacket.Position;

import java.util.ArrayList;
import java.util.List;

public class Function_5000_Helper_Index_RSI2 extends ChartFunction2
{
	/**
	 * Filled by attachLayout with one row; every other callback loops over it.
	 */
	private List<RsiRow> rows;
	private IndicatorInfo indexType;
	
	public Function_5000_Helper_Index_RSI2(ScreenFunction parent, int nodeId, String data)
	{
		super(parent, nodeId, data);
		
		rows = new ArrayList<RsiRow>();
		// codes[0] is the indicator code taken from the constructor data; a non-numeric value
		// makes parseInt throw NumberFormatException.
		indexType = getIndicator(Integer.parseInt(this.codes[0]));
	}
	
	@Override
    public final void onStart()
	{
	    // Blanks only each row's RSI value view; valueView2 keeps its text until updateRange runs.
	    for (int i = 0; i < rows.size(); ++i)
	        rows.get(i).valueView.setText("");
	}
	
	@Override
	public final void attachLayout(LinearLayout layout)
	{
		// Clearing both the views and rows lets attachLayout run again without duplicating header
		// views or rows.
		layout.removeAllViews();
		rows.clear();

		View view = LayoutInflater.from(screen.screen2.activity)
				.inflate(R.layout.function_5000_chartinfo, layout, false);
		((TextView)view.findViewById(R.id.tv_chart_name)).setText(indexType.getName(screen.screen2.activity));
		
		SharedPreferences prefs = screen.screen2.activity.getSharedPreferences(AppPreferences.getTechnicalAnalysisPrefsName(), Context.MODE_PRIVATE);
		// The stored value is a comma-separated period list keyed by chart index and indicator
		// code; with nothing stored, indexType.defaultParams is used.
		String params = prefs.getString(getChartKey(index, Integer.parseInt(this.codes[0])), indexType.defaultParams);
		
		// At least two entries are needed, since periodStrings[1] throws
		// ArrayIndexOutOfBoundsException otherwise; for example "14, 9" gives period1 "14" and
		// period2 "9".
		String[] periodStrings = params.split(",");
		String period1 = periodStrings[0].trim();
		String period2 = periodStrings[1].trim();

		TextView nameView1 = (TextView)view.findViewById(R.id.tv_index_name1);
		TextView valueView1 = (TextView)view.findViewById(R.id.tv_index_value1);
		TextView nameView2 = (TextView)view.findViewById(R.id.tv_index_name2);
		TextView valueView2 = (TextView)view.findViewById(R.id.tv_index_value2);
		
		nameView1.setTextColor(Color.RED);
		nameView1.setText(String.format("RSI[%s]", period1));
		valueView1.setTextColor(Color.RED);
		
		nameView2.setTextColor(Color.GREEN);
		nameView2.setText(String.format("RSI MA[%s]", period2));
		valueView2.setTextColor(Color.GREEN);
		
		// The first period drives the RSI and the second its moving average, and both must parse
		// as integers; the RED and GREEN text colors set above match the line colors RsiRow
		// assigns.
		this.rows.add(new RsiRow(new SmoothedRelativeStrengthIndex(Integer.parseInt(period1), Integer.parseInt(period2)), nameView1, valueView1, nameView2, valueView2));
		layout.addView(view);
	}
	
	@Override
	public final void attachChart(KGIChart chart)
	{
		AxisScale rsiScale = new PaddedAxis();
		rsiScale.formatter = new DecimalFormatter();
		// RSI values get a padded scale with decimal labels on the layer's axis.
		chart.getLayerAxis().setAxis(true, rsiScale, true);
	}
	
	@Override
	public final void updateRange(KGIChart chart, int index)
	{
		for (int i = 0, l = this.rows.size(); i < l; ++i)
		{
			RsiRow row = this.rows.get(i);
			// Lines are looked up by the names onDataChanged gave them; before the first
			// onDataChanged rsi is null and the header is blanked below.
			ChartSeries rsi = chart.getChartLine("RSI" + row.series.period);
			ChartSeries rsiAverage = chart.getChartLine("RSI_MA" + row.series.rsiAverage.period);
			
			boolean hasContent = false;
			int temp;
			
			if (rsi != null)
			{
				// A negative index shows the last point; for example with 120 points temp becomes
				// 119.
				if (index < 0)
					temp = rsi.data.size() - 1;
				else
					temp = index;
				
				// An index outside the data leaves hasContent false, which blanks both views
				// below.
				if (temp >= 0 && temp <= rsi.data.size() - 1)
				{
					ChartData data1 = rsi.data.get(temp);
					
					// A null values array and NEGATIVE_INFINITY are both treated as no value.
					if (data1.values != null && data1.values[0] != Double.NEGATIVE_INFINITY)
					{
						hasContent = true;
						row.valueView.setText(AppConfig.format2Decimals.format(data1.values[0]));
					}
					
					// Reads the same index from the average line, relying on onDataChanged
					// building both lines with one point per label.
					ChartData data2 = rsiAverage.data.get(temp);
					
					if (data2.values != null && data2.values[0] != Double.NEGATIVE_INFINITY)
						row.valueView2.setText(AppConfig.format2Decimals.format(data2.values[0]));
					else
						row.valueView2.setText("");
				}
			}
			
			// Without an RSI value both views are cleared, even if an average was written above.
			if (!hasContent)
			{
				row.valueView.setText("");
				row.valueView2.setText("");
			}
		}
	}
	
	@Override
	public final void onItemChanged(KGIChart chart, String id, Position position, boolean append, Detail detail)
	{
		for (int i = 0, l = this.rows.size(); i < l; ++i)
		{
			RsiRow row = this.rows.get(i);

			// Append the new close to the series.
			double close = decodePrice(position.closePrice, detail.lot);
			// append means a new bar; otherwise the last bar is replaced.
			if (append)
				row.series.addClose(close);
			else
			{
				// Drop the last entry before adding its replacement.
				int size = row.series.closes.size();
				// All five per-bar lists and the average are trimmed together so they stay
				// index-aligned with closes, then addClose recomputes the last entry; with an
				// empty series nothing is removed and the close is simply added.
				if (size > 0)
				{
					size--;
					row.series.closes.remove(size);
					row.series.rsi.remove(size);
					row.series.changes.remove(size);
					row.series.gains.remove(size);
					row.series.losses.remove(size);
					row.series.rsiAverage.removeLast();
				}
				row.series.addClose(close);
			}

			// Update RSI.
			double rsi = row.series.rsi.get(row.series.rsi.size() - 1);
			chart.putItemValues(id, null, "RSI" + row.series.period, new double[] { rsi }, false);

			// Update RSI Average.
			double average = row.series.rsiAverage.averages.get(row.series.rsiAverage.averages.size() - 1);
			chart.putItemValues(id, null, "RSI_MA"
					+ row.series.rsiAverage.period, new double[] { average }, 
					false);
		}
	}
	
	@Override
	public final void onDataChanged(KGIChart chart, List<ChartLabel> labels, Detail detail)
	{
		// Adds click areas at the 30 and 70 levels on the left axis, labelled "30.00" and "70.00".
		chart.addClickArea(new AxisConfig("30.00", 0xFFC00000, Color.BLACK, 30, chart.getLayerAxis().getLeftAxis(), 0xFFC00000));
		chart.addClickArea(new AxisConfig("70.00", 0xFFC00000, Color.BLACK, 70, chart.getLayerAxis().getLeftAxis(), 0xFFC00000));
		
		// Prepare the data set
		int total = labels.size();
		
		for (int i = 0, l = this.rows.size(); i < l; ++i)
		{
			RsiRow row = this.rows.get(i);
			
			// Reset the series.
			row.series.closes.clear();
			row.series.rsi.clear();
			row.series.changes.clear();
			row.series.gains.clear();
			row.series.losses.clear();
			row.series.rsiAverage.clear();
			
			// Chart the RSI series.
			List<ChartData> data = new ArrayList<ChartData>();
			List<ChartData> dataAverage = new ArrayList<ChartData>();
			
			for (int j = 0; j < total; ++j)
			{
				// positions is read by label index, so it needs at least labels.size() entries.
				Position position = detail.positions.get(j);
				double close = decodePrice(position.closePrice, detail.lot);
				
				row.series.addClose(close);
				
				String label = labels.get(j).key;
				
				data.add(new ChartData(label, new double[] { row.series.rsi.get(j) }));
				dataAverage.add(new ChartData(label, new double[] { row.series.rsiAverage.averages.get(j) }));
			}
			
			// These names are the ones updateRange and onItemChanged look up.
			chart.addChartLine(new ChartSeries("RSI" + row.series.period, data, chart.getLayerAxis().getLeftAxis(), new LineRenderer(row.color1)), true);
			chart.addChartLine(new ChartSeries("RSI_MA" + row.series.rsiAverage.period, dataAverage, chart.getLayerAxis().getLeftAxis(), new LineRenderer(row.color2)), true);
		}
	}
	
	
	/**
	 * Binds one SmoothedRelativeStrengthIndex to its header views; color1 draws the RSI line and
	 * color2 the average line.
	 */
	final class RsiRow
	{
		public SmoothedRelativeStrengthIndex series;
		public TextView nameView;
		public TextView valueView;
		public TextView nameView2;
		public TextView valueView2;
		public int color1;
		public int color2;
		
		public RsiRow(SmoothedRelativeStrengthIndex series, TextView nameView, TextView valueView, TextView nameView2, TextView valueView2)
		{
			this.series = series;
			this.nameView = nameView;
			this.valueView = valueView;
			this.nameView2 = nameView2;
			this.valueView2 = valueView2;
			
			this.color1 = Color.RED;
			this.color2 = Color.GREEN;
		}
	}
}
