/*
 * Draws a volume bar series plus up to four simple moving averages of volume in a chart sub-panel,
 * with a header listing the averages' values. attachLayout parses the comma-separated periods from
 * preferences and creates one MaRow per usable entry, each with a fixed color and the next free
 * pair of header views. onDataChanged builds the "Vol" series and, for each row, recomputes the
 * average over every position; onItemChanged appends a bar or replaces the last one; updateRange
 * shows the values at the chosen index. The name "MA"+period links each row to its chart line.
 */
package com.teltanor.etrade.th.screen.function;

import static com.teltanor.etrade.th.common.ChartSettings.getChartKey;
import static com.teltanor.etrade.th.common.ChartSettings.getIndicator;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltanor.component.chart.ChartData;
import com.teltanor.component.chart.ChartLabel;
import com.teltanor.component.chart.ChartSeries;
import com.teltanor.component.chart.KGIChart;
import com.teltanor.component.chart.LineRenderer;
import com.teltanor.component.chart.RangeBarRenderer;
import com.teltanor.component.chart.TickAxis;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.AppPreferences;
import com.teltanor.etrade.th.common.ChartSettings.IndicatorInfo;
import com.teltanor.etrade.th.indicators.SimpleMovingAverage;
import com.teltanor.etrade.th.records.StockDetailPacket.Detail;
import com.teltanor.etrade.th.records.StockDetailPacket.Position;

import java.util.ArrayList;
import java.util.List;

public class Function_5000_Helper_Index_Vol extends ChartFunction2
{
	private List<MaRow> rows;
	private IndicatorInfo indexType;
	
	public Function_5000_Helper_Index_Vol(ScreenFunction parent, int nodeId, String data)
	{
		super(parent, nodeId, data);
		
		this.rows = new ArrayList<MaRow>();
		this.indexType = getIndicator(Integer.parseInt(this.codes[0]));
	}
	
	@Override
    public final void onStart()
	{
		for (int i = 0; i < rows.size(); ++i)
		{
			rows.get(i).valueView.setText("");
		}
	}
	
	@Override
	public final void attachLayout(LinearLayout layout)
	{
		layout.removeAllViews();
		rows.clear();
		
		View view = LayoutInflater.from(screen.screen2.activity)
				.inflate(R.layout.function_5000_chartinfo, layout, false);
		((TextView)view.findViewById(R.id.tv_chart_name)).setText(indexType.getName(screen.screen2.activity));

		SharedPreferences prefs = screen.screen2.activity.getSharedPreferences(AppPreferences.getTechnicalAnalysisPrefsName(), Context.MODE_PRIVATE);
		String params = prefs.getString(getChartKey(index, Integer.parseInt(this.codes[0])), indexType.defaultParams);
		String period = null;
		
		// Five header slots exist and rows take them in order through nameViewsIndex, so skipped
		// periods leave no gap.
		int[] nameViewIds = { 
				R.id.tv_index_name1, R.id.tv_index_name2, R.id.tv_index_name3, R.id.tv_index_name4, R.id.tv_index_name5
		};
		int[] valViewIds = { 
				R.id.tv_index_value1, R.id.tv_index_value2, R.id.tv_index_value3, 
				R.id.tv_index_value4, R.id.tv_index_value5 
		};
		int nameViewsIndex = 0;
		
		String[] periodStrings = params.split(",");

		// Only the first four entries are read, each with its own color; an entry is skipped when
		// blank or starting with "-", so "5,-,20" yields MA[5] in slot one and MA[20] in slot two.
		if (periodStrings.length > 0)
		{
			period = periodStrings[0].trim();
			
			if (!period.equals("") && !period.startsWith("-"))
			{
				TextView nameView = (TextView)view.findViewById(nameViewIds[nameViewsIndex]);
				TextView valueView = (TextView)view.findViewById(valViewIds[nameViewsIndex]);
				nameView.setTextColor(Color.YELLOW);
				nameView.setText(String.format("MA[%s]", period));
				valueView.setTextColor(Color.YELLOW);
				
				// A non-numeric entry such as "5a" makes parseInt throw NumberFormatException
				// here.
				rows.add(new MaRow(new SimpleMovingAverage(Integer.parseInt(period)), nameView, valueView, Color.YELLOW));
				nameViewsIndex++;
			}
		}
		
		if (periodStrings.length > 1)
		{
			period = periodStrings[1].trim();
			
			if (!period.equals("") && !period.startsWith("-"))
			{
				TextView nameView = (TextView)view.findViewById(nameViewIds[nameViewsIndex]);
				TextView valueView = (TextView)view.findViewById(valViewIds[nameViewsIndex]);
				nameView.setTextColor(0xFFFF6600);
				nameView.setText(String.format("MA[%s]", period));
				valueView.setTextColor(0xFFFF6600);
				
				rows.add(new MaRow(new SimpleMovingAverage(Integer.parseInt(period)), nameView, valueView, 0xFFFF6600));
				nameViewsIndex++;
			}
		}
		
		if (periodStrings.length > 2)
		{
			period = periodStrings[2].trim();
			
			// nameViewsIndex is at most 2 here, so this bound rejects no entry.
			if (!period.equals("") && !period.startsWith("-") && nameViewsIndex < 5)
			{
				TextView nameView = (TextView)view.findViewById(nameViewIds[nameViewsIndex]);
				TextView valueView = (TextView)view.findViewById(valViewIds[nameViewsIndex]);
				nameView.setTextColor(Color.CYAN);
				nameView.setText(String.format("MA[%s]", period));
				valueView.setTextColor(Color.CYAN);
				
				rows.add(new MaRow(new SimpleMovingAverage(Integer.parseInt(period)), nameView, valueView, Color.CYAN));
				nameViewsIndex++;
			}
		}
		
		if (periodStrings.length > 3)
		{
			period = periodStrings[3].trim();
			
			if (!period.equals("") && !period.startsWith("-") && nameViewsIndex < 5)
			{
				TextView nameView = (TextView)view.findViewById(nameViewIds[nameViewsIndex]);
				TextView valueView = (TextView)view.findViewById(valViewIds[nameViewsIndex]);
				nameView.setTextColor(Color.MAGENTA);
				nameView.setText(String.format("MA[%s]", period));
				valueView.setTextColor(Color.MAGENTA);
				
				// The slot index is not advanced after the fourth entry because no later entry is
				// read.
				rows.add(new MaRow(new SimpleMovingAverage(Integer.parseInt(period)), nameView, valueView, Color.MAGENTA));
			}
		}
		
		layout.addView(view);
	}
	
	@Override
	public final void attachChart(KGIChart chart)
	{
		TickAxis volScale = new TickAxis();
		// Volume uses a TickAxis on the layer axis rather than a padded decimal scale.
		chart.getLayerAxis().setAxis(true, volScale, true);
	}
	
	@Override
    public final void updateRange(KGIChart chart, int index)
	{
		for (int i = 0, l = this.rows.size(); i < l; ++i)
		{
			MaRow row = this.rows.get(i);
			ChartSeries series = chart.getChartLine("MA" + row.series.period);
			
			boolean hasContent = false;
			int temp;
			
			if (series != null)
			{
				// A negative index shows the last point; for example with 60 points temp becomes
				// 59.
				if (index < 0)
					temp = series.data.size() - 1;
				else
					temp = index;
				
				// A missing line, an index out of range, or a null or NEGATIVE_INFINITY value
				// leaves hasContent false and blanks the view.
				if (temp >= 0 && temp <= series.data.size() - 1)
				{
					ChartData data = series.data.get(temp);
					
					if (data.values != null && data.values[0] != Double.NEGATIVE_INFINITY)
					{
						hasContent = true;
						// Formatted with grouped2DecimalsAlt rather than format2Decimals.
						row.valueView.setText(AppConfig.grouped2DecimalsAlt.format(data.values[0]));
					}
				}
			}
			
			if (!hasContent)
			{
				row.valueView.setText("");
			}
		}
	}
	
	@Override
	public final void onItemChanged(KGIChart chart, String id, Position position, boolean append, Detail detail)
	{
		// The bar is sent as the pair {0, volume}, the same two-value shape onDataChanged gives
		// each point.
		chart.putItemValues(id, null, "Vol", new double[] { 0, position.volume }, false);
		
		for (int i = 0, l = this.rows.size(); i < l; ++i)
		{
			MaRow row = this.rows.get(i);
			
			// append adds a new volume; otherwise replaceLast swaps the latest one, so the last
			// average below is for the current bar.
			if (append)
				row.series.add(position.volume);
			else
				row.series.replaceLast(position.volume);
		    
			double average = row.series.averages.get(row.series.averages.size() - 1);
			
			chart.putItemValues(id, null, "MA" + row.series.period, new double[] { average }, false);
		}
	}
	
	@Override
	public final void onDataChanged(KGIChart chart, List<ChartLabel> labels, Detail detail)
	{
		List<ChartData> volData = new ArrayList<ChartData>();
		int total = labels.size();
		
		// Chart the volume series.
		for (int i = 0; i < total; ++i)
		{
			Position position = detail.positions.get(i);
			String label = labels.get(i).key;
			
			volData.add(new ChartData(label, new double[] { 0, position.volume }));
		}
		
		// Create the stock volume line.
		ChartSeries volSeries = new ChartSeries(
				"Vol", volData, 
				chart.getLayerAxis().getLeftAxis(), 
				new RangeBarRenderer(AppConfig.priceUpColor,
						AppConfig.priceDownColor));
		volSeries.lineWidth = 1;
		
		chart.addChartLine(volSeries, true);
		
		// Prepare the data set
		for (int i = 0, l = this.rows.size(); i < l; ++i)
		{
			MaRow row = this.rows.get(i);
			// Clearing first lets add rebuild the average from the first bar, so averages.get(j)
			// matches label j.
			row.series.clear();
			
			// Chart the MA series.
			List<ChartData> data = new ArrayList<ChartData>();

			for (int j = 0; j < total; ++j)
			{
				Position position = detail.positions.get(j);
				
				row.series.add(position.volume);
				
				String label = labels.get(j).key;
				data.add(new ChartData(label, new double[] { row.series.averages.get(j) }));
			}
			
			// Named "MA"+period to match the lookups in updateRange and onItemChanged.
			chart.addChartLine(new ChartSeries("MA" + row.series.period, data, chart.getLayerAxis().getLeftAxis(), new LineRenderer(row.color)), true);
		}
	}

	/**
	 * Binds one SimpleMovingAverage to its header views and the color used for both its text and
	 * its line.
	 */
	final class MaRow
	{
		public SimpleMovingAverage series;
		public TextView nameView;
		public TextView valueView;
		public int color;
		
		public MaRow(SimpleMovingAverage series, TextView nameView, TextView valueView, int color)
		{
			this.series = series;
			this.nameView = nameView;
			this.valueView = valueView;
			this.color = color;
		}
	}
}
