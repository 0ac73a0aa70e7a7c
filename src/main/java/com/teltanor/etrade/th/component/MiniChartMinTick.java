/*
 * Draws an intraday chart for one symbol, with a price line per minute above a volume area, inside
 * a KGIChart that it creates and that fills this layout. initialize must run first so that the two
 * request objects exist. setStock then clears all state and sends two requests. The day's history
 * reply is parsed through WorkerPool, stored in chartData and laid out by setChart. Live tick
 * replies are decoded through screen2.runOnWorkerThread and merged into per-minute bars on the UI
 * thread. setChart, the tick handler and fillMissingBars share barsByKey, lastBarKey and
 * totalVolume, and fillMissingBars back-fills flat bars for minutes with no trades.
 */
package com.teltanor.etrade.th.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.teltanor.core.task.NumericStrings;
import com.teltanor.core.task.WorkerPool;
import com.teltanor.core.time.TimeOfDay;
import com.teltanor.component.chart.AreaRenderer;
import com.teltanor.component.chart.AxisConfig;
import com.teltanor.component.chart.ChartData;
import com.teltanor.component.chart.ChartLabel;
import com.teltanor.component.chart.ChartSeries;
import com.teltanor.component.chart.KGIChart;
import com.teltanor.component.chart.LineRenderer;
import com.teltanor.component.chart.ScaleAxis;
import com.teltanor.component.chart.TickAxis;
import com.teltanor.component.chart.ValueFormatter;
import com.teltanor.component.chart.ZoomableAxis;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.PriceFormatter;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.OrderMessage;
import com.teltanor.etrade.th.records.TradeDetailResponse;
import com.teltanor.etrade.th.screen.function.ScreenFunction;
import com.teltanor.transport.Packet;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MiniChartMinTick extends LinearLayout {
  /**
   * Created in initChart, so it is non-null from construction onward.
   */
  public KGIChart chart;
  public Symbol stock;
  private ScreenFunction function;
  /**
   * Request for the day's minute history; created in initialize.
   */
  private TradeDetailResponse minuteTickApi;
  /**
   * Request for the live tick stream; created in initialize.
   */
  private OrderMessage minuteQuoteApi;
  /**
   * Header of the last accepted history reply. It is null until that reply arrives and again after
   * a symbol change, and while it is null every tick is dropped.
   */
  private TradeDetailResponse.TradeHeader chartData;
  /**
   * HH:MM key of the newest bar; fillMissingBars copies this bar's close into gap minutes.
   */
  private String lastBarKey;
  /**
   * Running day volume copied into each bar's totalVolume; setChart reloads it from the last
   * history record.
   */
  private long totalVolume;
  /**
   * Minute key to bar, for both real and filled bars; a present key means that minute is already
   * drawn, which is what stops fillMissingBars walking back.
   */
  private Map<String, BarHolder> barsByKey;

  /**
   * Wraps a row so that tick updates change it in place; the row in chartData.records and the one
   * in this map are then the same object.
   */
  final class BarHolder {
    public TradeDetailResponse.TradeRow bar;

    public BarHolder(TradeDetailResponse.TradeRow row) {
      this.bar = row;
    }
  }

  public MiniChartMinTick(final Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    this.barsByKey = new HashMap<String, BarHolder>();
    initChart();
  }

  public MiniChartMinTick(final Context context) {
    super(context);
    this.barsByKey = new HashMap<String, BarHolder>();
    initChart();
  }

  public KGIChart getChart() {
    return this.chart;
  }

  public ScreenFunction getFunction() {
    return this.function;
  }

  /**
   * Throws if initialize has not run. Passing a symbol equal to the current one does nothing, so
   * no duplicate requests are sent. Both replies may arrive in either order, but ticks that arrive
   * before the history are dropped because chartData is null.
   */
  public void setStock(Symbol stock) {
    if (this.function == null) {
      throw new UnsupportedOperationException("Please execute initialize first");
    } else if (this.stock == null || !this.stock.equals(stock)) {
      this.stock = stock;
      this.chartData = null;
      this.barsByKey.clear();
      this.lastBarKey = null;
      this.chart.clearChart();
      this.totalVolume = 0L;
      // Tick request; each reply is matched against chartData's market type and code before use,
      // so late ticks for a previous symbol are ignored.
      this.minuteQuoteApi.send(OrderMessage.encodeOne(stock), new KmmRequest.ResponseListener() {
        public final void onResult(final Packet packet) {
          getFunction().screen2.runOnWorkerThread(
              new Runnable() {
                public final void run() {
                  final OrderMessage.OrderRecord order = OrderMessage.decode(packet.payload);
                  getFunction().screen2.activity.runOnUiThread(
                      new Runnable() {
                        public final void run() {
                          if (chartData != null) {
                            if (chartData.marketType == order.symbolType
                                && chartData.symbolCode.equals(order.code)) {
                              // A tick number of -1 resets the day: the reference prices are
                              // replaced, all rows are cleared and the chart is rebuilt empty.
                              if (order.tickNumber == -1) {
                                chartData.refPrice = order.tradePrice;
                                chartData.ceilingPrice = order.price;
                                chartData.floorPrice = order.lotSize;
                                chartData.records.clear();
                                setChart(chartData);
                                return;
                              }
                              // A tick whose number is not above the last record's side (the tick
                              // number stored when a row was last updated) is stale or a repeat
                              // and is skipped.
                              if (!chartData.records.isEmpty()
                                  && order.tickNumber
                                      <= chartData.records.get(chartData.records.size() - 1).side) {
                                return;
                              }
                              // Only ticks with flagB 0 build bars; other ticks change nothing
                              // after this point.
                              if (order.flagB == 0) {
                                final TimeOfDay time =
                                    new TimeOfDay(order.hour, order.minute, order.second);
                                String barKey = time.toHourMinuteString();
                                // Runs before lastBarKey moves, so gap minutes since the previous
                                // bar get flat bars carrying that bar's close.
                                fillMissingBars(time);
                                totalVolume += order.volume;
                                TradeDetailResponse.TradeRow tradeRow;
                                BarHolder barHolder = barsByKey.get(barKey);
                                // First tick of a minute seeds open, high, low and close. Example:
                                // ticks at 10:05 priced 100, then 98, then 103 give open 100, high
                                // 103, low 98, close 103, with the volumes summed.
                                if (barHolder == null) {
                                  tradeRow = new TradeDetailResponse.TradeRow();
                                  tradeRow.time = time;
                                  tradeRow.open = order.tradePrice;
                                  tradeRow.high = order.tradePrice;
                                  tradeRow.low = order.tradePrice;
                                  tradeRow.close = order.tradePrice;
                                  tradeRow.volume = order.volume;
                                  tradeRow.side = order.tickNumber;
                                  tradeRow.status = order.averagePrice;
                                  tradeRow.totalVolume = totalVolume;
                                  barHolder = new BarHolder(tradeRow);
                                  barsByKey.put(barKey, barHolder);
                                  chartData.records.add(tradeRow);
                                } else {
                                  tradeRow = barHolder.bar;
                                  tradeRow.high = Math.max(tradeRow.high, order.tradePrice);
                                  tradeRow.low = Math.min(tradeRow.low, order.tradePrice);
                                  tradeRow.close = order.tradePrice;
                                  tradeRow.volume += order.volume;
                                  tradeRow.side = order.tickNumber;
                                  tradeRow.status = order.averagePrice;
                                  tradeRow.totalVolume = totalVolume;
                                }
                                // Putting values under an existing key overwrites that minute's
                                // point, so the chart always shows the bar's latest close and
                                // accumulated volume.
                                double price =
                                    PriceFormatter.decodePrice(
                                        barHolder.bar.close, chartData.decimals);
                                double amount = barHolder.bar.volume;
                                chart.putItemValues(barKey, null, "c1", new double[] {price}, false);
                                chart.putItemValues(
                                    barKey, null, "c2", new double[] {amount, 0.0}, false);
                                lastBarKey = barKey;
                              }
                            }
                          }
                        }
                      });
                }
              });
        }

        public final void onFinish() {}
      });
      this.minuteTickApi.send(TradeDetailResponse.serialize(stock), new KmmRequest.ResponseListener() {
        public final void onResult(final Packet packet) {
          getFunction();
          WorkerPool.execute(
              new Runnable() {
                public final void run() {
                  final TradeDetailResponse.TradeHeader header =
                      TradeDetailResponse.parse(packet.payload);
                  getFunction().screen2.activity.runOnUiThread(
                      new Runnable() {
                        public final void run() {
                          if (MiniChartMinTick.this.stock != null
                              && header.marketType == MiniChartMinTick.this.stock.type
                              && header.symbolCode.equals(MiniChartMinTick.this.stock.text)) {
                            chartData = header;
                            setChart(header);
                          }
                        }
                      });
                }

              });
        }

        public final void onFinish() {}
      });

    }
  }

  private void initChart() {
    // Part of construction; both constructors call it after creating barsByKey.
    this.chart = new KGIChart(getContext());
    this.chart.setEnableOperation(false);
    this.chart.getLayerAxis().setInnerBackgroundColor(-16777216);
    // -1 is LayoutParams.MATCH_PARENT, so the chart fills this layout in both directions.
    addView(this.chart, -1, -1);
  }

  /**
   * Rebuilds the whole chart from a header in order: axes, one x label per minute, empty series,
   * reference price lines, then a replay of the header's records. It also resets the bar state
   * shared with the tick handler.
   */
  private void setChart(TradeDetailResponse.TradeHeader chartData) {
    double entry;
    double exit;
    double wsize;
    double stop;
    this.chart.clearChart();
    final ZoomableAxis yAxis1 = new ZoomableAxis();
    final ScaleAxis yAxis2 = new TickAxis();
    // Scale factor for the volume axis, which sits on the other side of the chart from the price
    // axis.
    yAxis2.scaleFactor = 1.5d;
    yAxis1.formatter = new ValueFormatter.DecimalFormatter();
    // Without both a ceiling and a floor, the price range is 50% to 150% of the reference price;
    // for example, a raw refPrice of 1000 gives raw bounds 500 and 1500 before decoding. Both
    // branches pass the decoded reference price and 0.5% of it as the last two viewport values.
    if (chartData.ceilingPrice == 0 || chartData.floorPrice == 0) {
      entry = PriceFormatter.decodePrice((int) (((double) chartData.refPrice) * 0.5d), chartData.decimals);
      exit = PriceFormatter.decodePrice((int) (((double) chartData.refPrice) * 1.5d), chartData.decimals);
      wsize = PriceFormatter.decodePrice(chartData.refPrice, chartData.decimals);
      stop = Math.abs(PriceFormatter.decodePrice(chartData.refPrice, chartData.decimals) * 0.005d);
    } else {
      entry = PriceFormatter.decodePrice(chartData.floorPrice, chartData.decimals);
      exit = PriceFormatter.decodePrice(chartData.ceilingPrice, chartData.decimals);
      wsize = PriceFormatter.decodePrice(chartData.refPrice, chartData.decimals);
      stop = Math.abs(PriceFormatter.decodePrice(chartData.refPrice, chartData.decimals) * 0.005d);
    }
    yAxis1.setViewport(entry, exit, wsize, stop);
    this.chart.getLayerAxis().setAxis(true, yAxis1, true);
    this.chart.getLayerAxis().setAxis(false, yAxis2, false);
    this.chart.getLayerAxis().setDrawItem(true);
    // number of minutes from start to end time, wrapping past midnight
    int duration = ((((chartData.endTime / 100) * 60)
        + (chartData.endTime % 100))
        - (((chartData.startTime / 100) * 60)
        + (chartData.startTime % 100)))
        + 1;
    // A result of 1 (end equals start) or less means the session wraps, so a day is added.
    // Example: start 2200, end 0200 gives 120 - 1320 + 1 = -1199, plus 1440 = 241 minutes.
    if (duration <= 1) {
      duration += 1440;
    }
    List<ChartLabel> labels =
        new ArrayList<ChartLabel>();
    // Calendar fields 11 and 12 are HOUR_OF_DAY and MINUTE; the walk starts at the start time and
    // moves one minute per loop.
    Calendar calendar = Calendar.getInstance();
    calendar.set(11, chartData.startTime / 100);
    calendar.set(12, chartData.startTime % 100);
    int currentSlot = -1;
    int currentLabel = 0;
    int lastHour = -1;
    int i = 0;
    while (i < duration) {
      boolean sessionLabeled = false;
      int n = chartData.sessions.size();
      for (int s = 0; s < n; ++s) {
        TradeDetailResponse.TimeSlot session2 = chartData.sessions.get(s);
        int time2 =
            (calendar.get(11) * 100) + calendar.get(12);
        boolean inSession;
        // A slot contains a minute only strictly between its ends. A wrapping slot (start after
        // end) contains minutes after its start or before its end. A slot whose start equals its
        // end contains none.
        if (session2.startMinute < session2.endMinute) {
          inSession =
              time2 > session2.startMinute
                  && time2 < session2.endMinute;
        } else {
          inSession =
              session2.startMinute > session2.endMinute
                  && (time2 > session2.startMinute
                  || time2 < session2.endMinute);
        }
        if (!inSession) {
          continue;
        }
        // A minute inside a slot gets one label keyed "--XX<slot>-1" for that slot, and later
        // minutes in the same slot add nothing, so the slot takes a single x position.
        if (currentSlot != s) {
          currentSlot = s;
          currentLabel = 0;
        }
        // only the first minute of a break gets a label
        if (currentLabel <= 0) {
          ++currentLabel;
          final ChartLabel label = new ChartLabel(
              new StringBuilder("--XX").append(s).append("-").append(currentLabel).toString(), null, null);
          label.setLabels(session2.formatStart(),
                  session2.formatEnd());
          labels.add(label);
        }
        sessionLabeled = true;
        break;
      }
      // Ordinary minutes are keyed HH:MM. Example with a start of 0930: 09:30 is a boundary not on
      // the hour and shows "9:30"; 09:31 to 09:59 share lastHour and stay blank; 10:00 shows "10".
      if (!sessionLabeled) {
        TimeOfDay t =
            new TimeOfDay(calendar);
        int hour = calendar.get(11);
        int minute = calendar.get(12);
        if (isSessionBoundary(chartData.startTime, chartData.sessions, calendar)
            && minute != 0) {
          labels.add(new ChartLabel(t.toHourMinuteString(),
              Integer.toString(hour) + ":" + NumericStrings.padLeft(Integer.toString(minute), 2),
              t.toHourMinuteString()));
          lastHour = hour;
        } else if (hour == lastHour) {
          labels.add(new ChartLabel(t.toHourMinuteString(), null, t));
        } else {
          labels.add(new ChartLabel(t.toHourMinuteString(), Integer.toString(hour), t));
          lastHour = hour;
        }
      }
      i++;
      calendar.add(12, 1);
    }
    // The labels define the x axis. Each series gets one empty point per label key, so values
    // later put by key land in these slots.
    this.chart.setChartItem(labels);
    final List<ChartData> minutes =
        new ArrayList<ChartData>();
    List<ChartData> minutes2 =
        new ArrayList<ChartData>();
    List<ChartData> average =
        new ArrayList<ChartData>();
    for (i = 0; i < labels.size(); i++) {
      minutes.add(new ChartData(labels.get(i).key, null));
      minutes2.add(new ChartData(labels.get(i).key, null));
      average.add(new ChartData(labels.get(i).key, null));
    }
    ChartSeries series = new ChartSeries("c1", minutes, yAxis1, new LineRenderer(-1));
    ChartSeries series2 = new ChartSeries("c2", minutes2, yAxis2, new AreaRenderer());
    this.chart.addChartLine(series, true);
    this.chart.addChartLine(series2, false);
    // The reference price line is always added; ceiling and floor lines are added only when those
    // prices are non-zero.
    this.chart.addClickArea(new AxisConfig(PriceFormatter.formatPrice(chartData.refPrice, chartData.decimals), -1, -9803158,
            PriceFormatter.decodePrice(chartData.refPrice, chartData.decimals), yAxis1,  -9803158));
    if (chartData.ceilingPrice != 0) {
      this.chart.addClickArea(new AxisConfig(PriceFormatter.formatPrice(chartData.ceilingPrice, chartData.decimals), AppConfig.ceilingPriceColor, AppConfig.ceilingBackgroundColor,
              PriceFormatter.decodePrice(chartData.ceilingPrice, chartData.decimals), yAxis1, AppConfig.ceilingBackgroundColor));
    }
    if (chartData.floorPrice != 0) {
      this.chart.addClickArea(
              new AxisConfig(PriceFormatter.formatPrice(chartData.floorPrice, chartData.decimals), AppConfig.floorPriceColor, AppConfig.floorBackgroundColor,
                      PriceFormatter.decodePrice(chartData.floorPrice, chartData.decimals), yAxis1, AppConfig.floorBackgroundColor));
    }
    // Reset before the replay so that gaps before the first record are filled from the reference
    // price rather than from a previous symbol's bar.
    this.barsByKey.clear();
    this.lastBarKey = null;
    this.totalVolume = 0;
    int size = chartData.records.size();
    // Records are replayed in list order. Each one first fills the gap behind it, then becomes
    // lastBarKey, and totalVolume takes that record's value.
    for (int j = 0; j < size; j++) {
      TradeDetailResponse.TradeRow bar = chartData.records.get(j);
      fillMissingBars(bar.time);
      String key = bar.time.toHourMinuteString();
      this.chart.putItemValues(key, null, "c1", new double[]{PriceFormatter.decodePrice(bar.close,chartData.decimals)}, false);
      this.chart.putItemValues(key, null, "c2", new double[]{bar.volume, 0.0d}, false);
      this.barsByKey.put(key, new BarHolder(bar));
      this.totalVolume = bar.totalVolume;
      this.lastBarKey = key;
    }
    this.chart.setVisibleRange(-1, labels.size());
  }

  /**
   * Compares HHMM integers. The result is true at the session start and at the end minute of any
   * slot, which setChart uses to show an "H:MM" label.
   */
  private static boolean isSessionBoundary(short start, List<TradeDetailResponse.TimeSlot> slots, Calendar calendar) {
    int hhmm = calendar.get(Calendar.HOUR_OF_DAY) * 100 + calendar.get(Calendar.MINUTE);
    if (hhmm == start) {
      return true;
    }
    for (TradeDetailResponse.TimeSlot ts : slots) {
      if (hhmm == ts.endMinute) {
        return true;
      }
    }
    return false;
  }

  // Walks back minute by minute from the given time and fills empty bars with the previous close.
  private void fillMissingBars(TimeOfDay time) {
    // Needs chartData to be non-null. Filled bars go into barsByKey and the chart but not into
    // chartData.records. Because the walk runs backward, every gap minute gets the same values.
    Calendar t = time.toCalendar();
    while (true) {
      t.add(12, -1);
      TimeOfDay minute = new TimeOfDay(t);
      BarHolder bar = this.barsByKey.get(minute.toHourMinuteString());
      if (bar != null && bar.bar != null) {
        return;
      }
      // stop once the session start has been passed
      if (this.chartData.startTime < this.chartData.endTime
          && minute.toHhmm() < this.chartData.startTime
          || this.chartData.startTime > this.chartData.endTime
          && minute.toHhmm() > this.chartData.endTime
          && minute.toHhmm() < this.chartData.startTime) {
        return;
      }
      BarHolder barHolder;
      // Example for a 0930 to 1630 session with no bars yet: a first trade at 09:32 fills 09:31
      // and 09:30 at the reference price, then stops at 09:29. For an overnight 2200 to 0200
      // session, the walk stops on any minute after 0200 and before 2200.
      if (this.lastBarKey != null) {
        BarHolder lastBar = this.barsByKey.get(this.lastBarKey);
        TradeDetailResponse.TradeRow tradeRow = new TradeDetailResponse.TradeRow();
        tradeRow.close = lastBar.bar.close;
        tradeRow.low = lastBar.bar.close;
        tradeRow.high = lastBar.bar.close;
        tradeRow.open = lastBar.bar.close;
        tradeRow.volume = 0;
        tradeRow.status = lastBar.bar.status;
        tradeRow.time = minute;
        tradeRow.totalVolume = lastBar.bar.totalVolume;
        tradeRow.average = lastBar.bar.average;
        barHolder = new BarHolder(tradeRow);
      } else {
        TradeDetailResponse.TradeRow tradeRow2 = new TradeDetailResponse.TradeRow();
        tradeRow2.close = this.chartData.refPrice;
        tradeRow2.low = this.chartData.refPrice;
        tradeRow2.high = this.chartData.refPrice;
        tradeRow2.open = this.chartData.refPrice;
        tradeRow2.volume = 0;
        tradeRow2.time = minute;
        tradeRow2.totalVolume = 0;
        tradeRow2.average = PriceFormatter.decodePrice(this.chartData.refPrice, this.chartData.decimals);
        barHolder = new BarHolder(tradeRow2);
      }
      String minuteKey = minute.toHourMinuteString();
      this.barsByKey.put(minuteKey, barHolder);
      this.chart.putItemValues(
          minuteKey,
          null,
          "c1",
          new double[] {
              PriceFormatter.decodePrice(
                  barHolder.bar.close, this.chartData.decimals)
          },
          false);
      this.chart.putItemValues(
          minuteKey, null, "c2", new double[] {(double) barHolder.bar.volume, 0.0d}, false);
    }
  }

  /**
   * Must run before setStock. The two request objects are built from the screen's activity and
   * screenType.
   */
  public final void initialize(ScreenFunction screenFunction) {
    this.function = screenFunction;
    this.minuteTickApi = new TradeDetailResponse(screenFunction.screen2.activity, screenFunction.screen2.screenType);
    this.minuteQuoteApi = new OrderMessage(screenFunction.screen2.activity, screenFunction.screen2.screenType);
  }

  /**
   * A request that initialize has not yet created is skipped.
   */
  public final void cancelRequests() {
    if (this.minuteTickApi != null) {
      this.minuteTickApi.reset();
    }
    if (this.minuteQuoteApi != null) {
      this.minuteQuoteApi.reset();
    }
  }
}
