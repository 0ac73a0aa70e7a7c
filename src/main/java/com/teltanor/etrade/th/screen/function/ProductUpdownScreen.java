/*
 * Draws a per-minute chart of flat, up and down counts for the configured index across one trading
 * session. prepareQuotes sends two requests: the block response supplies the session bounds, break
 * ranges and existing minute items, which refreshChart turns into axis labels and three line
 * series, and the quote response then adds or overwrites single minutes. The entries map, keyed by
 * hour-minute string, mirrors the values put on the chart, and currentKey names the latest minute
 * so backfillEntries can copy its values into gaps. sessionData must be set before backfillEntries
 * runs, since it reads the session start from it.
 */
package com.teltanor.etrade.th.screen.function;

import android.app.Activity;
import android.graphics.Color;

import com.teltanor.component.chart.AxisScale;
import com.teltanor.component.chart.ChartData;
import com.teltanor.component.chart.ChartLabel;
import com.teltanor.component.chart.ChartSeries;
import com.teltanor.component.chart.KGIChart;
import com.teltanor.component.chart.LineRenderer;
import com.teltanor.component.chart.ValueFormatter;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.BasicRecordCodec;
import com.teltanor.etrade.th.records.BlockRecord;
import com.teltanor.etrade.th.records.BlockRecord.BlockData;
import com.teltanor.etrade.th.records.BlockRecord.BlockItem;
import com.teltanor.etrade.th.records.BlockRecord.BlockPair;
import com.teltanor.core.time.TimeOfDay;
import com.teltanor.core.task.NumericStrings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ProductUpdownScreen {

	
	/**
	 * Wraps one minute's item; the quote listener changes its data in place when a later update
	 * hits the same minute.
	 */
	final class UpdownEntry {
		public BlockItem data;
		
		public UpdownEntry (BlockItem data) {
			this.data = data;
		}
	}

	KGIChart chart;

	BlockData sessionData;

	BlockRecord updownRequest;

	BasicRecordCodec quoteRequest;

	ScreenFunction screen;
	
	/**
	 * Keyed by each minute's hour-minute string; cleared at the start of every refreshChart.
	 */
	Map<String, UpdownEntry> entries = new HashMap<String, UpdownEntry>();
	
	/**
	 * Key of the most recently written minute, or null before any item; backfillEntries copies its
	 * values.
	 */
	String currentKey;
	
	public ProductUpdownScreen (ScreenFunction screen) {
		this.screen = screen;
		
		// Interaction is turned off and the axis layer styled once, when the screen is built.
		chart = (KGIChart) screen.notifyScreenChanged().findViewById(
				R.id.chart_updown);
		
		chart.setEnableOperation(false);
		chart.getLayerAxis().setTextSizeInDip(8);
		chart.getLayerAxis().setSpaceForNoAxisInDip(10);
		chart.getLayerAxis().setValueGapRatio(1.0f);	
		chart.getLayerAxis().setInnerBackgroundColor(Color.BLACK);

	}
	
	
	void refreshChart (BlockData data) {
		chart.clearChart();
		
		AxisScale axis = new AxisScale();
		axis.fixedInterval = 10.0d;
		axis.formatter = new ValueFormatter.DecimalFormatter(AppConfig.formatInteger);
		chart.getLayerAxis().setAxis(true, axis, true);
		chart.getLayerAxis().setDrawItem(true);
		
		
		// create items
		int span, cidx;
		List<BlockPair> exclusions;
		Calendar cal;

		// Converts both HHMM codes to minutes since midnight and counts minutes inclusively: 930
		// to 1630 gives 990 - 570 + 1 = 421 slots.
		span = (data.secondaryCode / 100) * 60 + data.secondaryCode % 100 -
				((data.primaryCode / 100) * 60 + data.primaryCode % 100) + 1;
		// A session crossing midnight gives a negative count, so a day is added: 2200 to 0200
		// gives 120 - 1320 + 1 = -1199, then 241. Equal codes give 1 and become 1441.
		if (span <= 1) {
			span += 1440;
		}

		exclusions = data.pairs;
		List<ChartLabel> labels = new ArrayList<ChartLabel>();
		
		cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, data.primaryCode / 100);			
		cal.set(Calendar.MINUTE, data.primaryCode % 100);


		// cidx is the break pair last matched and seg the minute count inside it; lastHour is the
		// hour of the last labeled minute, so each hour number is shown once.
		cidx = -1;
		int seg = -1;
		int lastHour = -1;
		
		for (int i = 0; i < span; ++i) {

			boolean inRange = false;
			for (int j = 0, n = exclusions.size(); j < n; ++j) {
				BlockPair pair = exclusions.get(j);
				
				int hh = cal.get (Calendar.HOUR_OF_DAY);
				int mm = cal.get (Calendar.MINUTE);
				int hhmm = hh * 100 + mm;
				
				// A normal pair excludes minutes strictly between its bounds, so for 1200 to 1400
				// the minutes 1201 through 1359 are dropped while 1200 and 1400 stay on the axis;
				// a pair with min above max wraps midnight and excludes minutes after min or
				// before max.
				boolean lower = pair.min < pair.max && hhmm > pair.min && hhmm < pair.max;
				boolean upper = pair.min > pair.max && (hhmm > pair.min  || hhmm < pair.max);
				boolean match = lower || upper;
				
				if (match) {
					// seg restarts when a different pair than the last matched one is hit.
					if (cidx != j) {
						seg = 0;
						cidx = j;
					}
					
					++seg;
					inRange = true;
					
					// only the first minute of a break gets a label
					if (seg <= 1) {
						// The break gets one label whose id combines the pair index and segment,
						// carrying the pair's bounds as zero-padded HH:MM start and end text.
						String id = "--XX" + cidx + "-" + seg,
							start = NumericStrings.padLeft(
								Integer.toString(data.pairs.get(cidx).min / 100), 2) 
							+ ":" 
							+ NumericStrings.padLeft(
								Integer.toString(data.pairs.get(cidx).min % 100), 2),
							end = NumericStrings.padLeft(
								Integer.toString(data.pairs.get(cidx).max / 100), 2) 
							+ ":" 
							+ NumericStrings.padLeft(
								Integer.toString(data.pairs.get(cidx).max % 100), 2);
						
						ChartLabel label = new ChartLabel(id, null, null);
						label.setLabels(start, end);
						labels.add(label);
					}
					// Only the first matching pair counts for a minute.
					break;
				}
			}
		
			if (!inRange) {
				TimeOfDay day = new TimeOfDay(cal);
				int hh = cal.get(Calendar.HOUR_OF_DAY);
				int mm = cal.get(Calendar.MINUTE);
				
				// Session start and break ends get an H:MM label unless they fall on the hour;
				// other minutes show the hour number once and then blank text. For a 930 start,
				// 9:30 shows "9:30", 9:31 to 9:59 show nothing, and 10:00 shows "10".
				if (matchesTime (data.primaryCode, data.pairs, cal) && mm != 0) {
					labels.add(new ChartLabel(day.toHourMinuteString(), Integer.toString(hh) + ":" + 
							NumericStrings.padLeft(Integer.toString(mm), 2), day.toHourMinuteString()));
					lastHour = hh;
				} else if (hh == lastHour) {
					labels.add(new ChartLabel(day.toHourMinuteString(), null, day));
				} else {
					labels.add(new ChartLabel(day.toHourMinuteString(), Integer.toString(hh), day));
					lastHour = hh;
				}
			}
			
			// The calendar advances one minute per slot, excluded ones included, so labels stay
			// aligned with clock time.
			cal.add(Calendar.MINUTE, 1);
		}
		
		chart.setChartItem(labels);
		
		List<ChartData> lst1 = new ArrayList<ChartData>();
		List<ChartData> lst2 = new ArrayList<ChartData>();
		List<ChartData> lst3 = new ArrayList<ChartData>();
		
		// Each series gets one empty point per label so all three share the label keys.
		for (int i = 0; i < labels.size(); ++i) {
			lst1.add(new ChartData(labels.get(i).key, null));
			lst2.add(new ChartData(labels.get(i).key, null));
			lst3.add(new ChartData(labels.get(i).key, null));	
		}
		
		ChartSeries series1 = new ChartSeries("equal", lst1, axis, new LineRenderer (AppConfig.priceFlatColor));
		ChartSeries series2 = new ChartSeries("up", lst2, axis, new LineRenderer (AppConfig.priceUpColor));
		ChartSeries series3 = new ChartSeries("down", lst3, axis, new LineRenderer (AppConfig.priceDownColor));
		
		chart.addChartLine(series1, true);
		chart.addChartLine(series2, true);
		chart.addChartLine(series3, true);
		
		// Clearing entries and currentKey first makes the first backfill fill with zeros back to
		// the session start.
		entries.clear();
		
		currentKey = null;
		
		for (int i = 0, n = data.items.size(); i < n; ++i) {
			BlockItem item = data.items.get(i);			
			// Gaps before each item are filled before the item is stored, so a minute without data
			// repeats the previous item's values.
			backfillEntries(item.key);
			
			String key = item.key.toHourMinuteString();
			
			chart.putItemValues(key, null, "equal", new double[]{item.value}, false);
			chart.putItemValues(key, null, "up", new double[]{item.start, 0.0d}, false);
			chart.putItemValues(key, null, "down", new double[]{item.end}, false);
			
			UpdownEntry entry = new UpdownEntry(item);
			entries.put(key, entry);
			
			currentKey = key;
		}		
		
		chart.setVisibleRange(-1, labels.size());
		
		
	}

	/**
	 * True when the calendar's HHMM equals the given session start or any pair's end; refreshChart
	 * uses it to pick minutes that get an H:MM label.
	 */
	static boolean matchesTime(short time, List<BlockPair> pairs,
			Calendar calendar) {

		int ms = calendar.get(Calendar.HOUR_OF_DAY) * 100 + calendar.get(Calendar.MINUTE);

		if (ms == time) {
			return true;
		}

		for (BlockPair p : pairs) {
			if (ms == p.max) {
				return true;
			}
		}

		return false;
	}

	public final Activity getActivity() {
		return screen.screen2.activity;
	}
	
	// fills the minutes before the given point that have no entry yet,
	// repeating the latest values (or zeros) back to the session start
	final void backfillEntries (TimeOfDay currentPoint) {
		// Walks backward a minute at a time. With items at 9:30 and 9:33, backfilling for 9:33
		// writes 9:32 and 9:31 from the 9:30 values and stops on reaching the 9:30 entry.
		Calendar calendar = currentPoint.toCalendar();
		String hhmm = null;		
		UpdownEntry entry = null;
		
		while (true) {
			calendar.add(Calendar.MINUTE, -1);
			
			TimeOfDay prev = new TimeOfDay(calendar);
			hhmm = prev.toHourMinuteString();
			
			entry = entries.get(hhmm);			
			
			if (entry != null) {
				break;
			}
			
			// Reads sessionData, so it must already be set; the block listener assigns it before
			// calling refreshChart.
			if (prev.toHhmm() < sessionData.primaryCode) {
				break;
			}			
			
			if (currentKey != null) {
				UpdownEntry source = entries.get(currentKey);
				BlockItem copy = new BlockItem();
				
				copy.value = source.data.value;
				copy.start = source.data.start;
				copy.end = source.data.end;
				copy.key = prev;
				entry = new UpdownEntry(copy);
			} else {
				BlockItem copy = new BlockItem();
				copy.value = 0;
				copy.start = 0;
				copy.end = 0;
				copy.key = prev;
				entry = new UpdownEntry(copy);
			}
			
			hhmm = prev.toHourMinuteString();
			entries.put(hhmm, entry);
			
			chart.putItemValues(hhmm, null, "equal", new double[]{entry.data.value}, false);
			chart.putItemValues(hhmm, null, "up", new double[]{entry.data.start}, false);
			chart.putItemValues(hhmm, null, "down", new double[]{entry.data.end}, false);
		}
		
	}
	
	/**
	 * Asks for the index's session blocks, then for its minute updates.
	 */
	public final void prepareQuotes () {
		// The quote listener drops updates that arrive before the block response has set
		// sessionData.
		updownRequest = new BlockRecord(getActivity(), screen.screen2.screenType);
		updownRequest.send(BlockRecord.encodeProduct(AppConfig.indexSet), new UpdownBlockListener(this));
		quoteRequest = new BasicRecordCodec(getActivity(), screen.screen2.screenType);
		quoteRequest.send(BasicRecordCodec.serialize(new Symbol[] {AppConfig.indexSet}), new UpdownQuoteListener(this));
	}

	/**
	 * Either request field may still be null if prepareQuotes never ran.
	 */
	public final void release () {
		if (updownRequest != null) {
			updownRequest.reset();
		}

		if (quoteRequest != null) {
			quoteRequest.reset();
		}
	}
	
	
}
