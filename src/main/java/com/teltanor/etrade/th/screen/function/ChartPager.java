/*
 * Shows one chart whose indicator can be switched by tapping, with each page described by one
 * ';'-separated entry of the config's function codes. For the current page, loadFunction builds a
 * ChartFunction2 helper by reflection, and the pager hands it the chart and a scroll strip above
 * it. setData must run before live updates, since updateItem does nothing until data is loaded.
 * After that, updateItem appends positions, redraw swaps helpers while keeping the view, and clear
 * drops the data until the next setData.
 */
package com.teltanor.etrade.th.screen.function;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.teltanor.component.chart.ChartLabel;
import com.teltanor.component.chart.KGIChart;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.ChartSettings;
import com.teltanor.etrade.th.records.StockDetailPacket;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public final class ChartPager
{
    private ScreenFunction screen;
    private ChartConfig config;
    private OnPageChangeListener listener;
    ChartFunction2 function;
    String[] functionCodes;
    /**
     * Page of functionCodes now shown; taps move it with wraparound.
     */
    int index;

    LinearLayout chartContainer;
    View chartLayout;
    KGIChart chart;
    LinearLayout scrollContent;

    private int chartType;
    /**
     * Null before setData and after clear, which makes updateItem return at once.
     */
    private StockDetailPacket.Detail chartData;

    /**
     * setData and clear reset this before labels are rebuilt, so the first item is compared
     * against that value and not against a label from an earlier load.
     */
    private String lastKey = "X";

    public ChartPager(final ScreenFunction screen, ChartConfig config, OnPageChangeListener listener)
    {
        this.screen = screen;
        this.config = config;
        this.listener = listener;
        this.functionCodes = config.functionCodes.split(";");
        this.index = 0;
        // loadFunction runs before the views are built, so function is set by the attachLayout
        // call at the end.
        loadFunction();
        chartContainer = (LinearLayout) screen.notifyScreenChanged().findViewById(R.id.layout_chart);
        LinearLayout chartLayout = new LinearLayout(screen.screen2.activity);
        chartLayout.setOrientation(LinearLayout.VERTICAL);
        // The scroll strip above the chart holds scrollContent, which the current helper fills
        // through attachLayout.
        HorizontalScrollView hsv = new HorizontalScrollView(screen.screen2.activity);
        LinearLayout scrollContent = new LinearLayout(screen.screen2.activity);
        scrollContent.setOrientation(LinearLayout.VERTICAL);
        hsv.addView(scrollContent, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        KGIChart chart = new KGIChart(screen.screen2.activity);
        chart.setEnableScaleLeftPrice(false);
        chart.setShowCrossHairLineOnNullData(true);
        chart.getLayerAxis().setReserveYSpaceForNoAxis(false);
        chart.getLayerAxis().setInnerBackgroundColor(0xff000000);
        // Tap switching is only wired when there is more than one page.
        if (functionCodes.length > 1)
        {
            chart.addTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent)
                {
                    KGIChart chart = (KGIChart) view;
                    // Only a finger lift while the chart reports touch mode 0 switches pages;
                    // anything else returns false so the chart still handles it.
                    if (chart.getCurrentTouchMode() == 0)
                    {
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                        {
                            // With 3 pages, tapping the left half at index 0 gives 2, and tapping
                            // the right half at index 2 gives 0.
                            if (motionEvent.getX() < view.getWidth() / 2)
                            {//left
                                if (functionCodes.length > 1)
                                {
                                    index--;
                                    if (index < 0)
                                    {
                                        index = functionCodes.length - 1;
                                    }

                                    redraw();
                                }
                            }
                            else
                            {
                                if (functionCodes.length > 1)
                                {
                                    index++;
                                    if (index >= functionCodes.length)
                                    {
                                        index = 0;
                                    }

                                    redraw();
                                }
                            }
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
        chartLayout.addView(hsv, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        chartLayout.addView(chart, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        // Height 0 plus a weight makes the container share its height among children by
        // config.weight.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        params.weight = this.config.weight;
        this.chartContainer.addView(chartLayout, params);
        this.chartLayout = chartLayout;
        this.chart = chart;
        this.scrollContent = scrollContent;
        function.attachLayout(scrollContent);
    }

    /**
     * The key is the position's date-time string, and only the first item of each run of equal
     * labels gets axis text; the rest get null. For KLINE_DAY the label is year and month, so only
     * the first day of each month carries the month number. Week and month charts group by year,
     * and other types group by date with the hour as axis text.
     */
    private ChartLabel toChartItem(StockDetailPacket.Position line)
    {
        String key = line.time.toDateTimeString();
        String axis;
        String label;
        String description;
        if (chartType == ChartSettings.KLINE_DAY)
        {
            axis = Integer.toString(line.time.date.month);
            label = line.time.date.toYearMonthString();
            description = line.time.date.toString();
        }
        else if (chartType == ChartSettings.KLINE_WEEK)
        {
            axis = Integer.toString(line.time.date.year);
            label = line.time.date.toYearString();
            description = line.time.date.toString();
        }
        else if (chartType == ChartSettings.KLINE_MONTH)
        {
            axis = Integer.toString(line.time.date.year);
            label = line.time.date.toYearString();
            description = line.time.date.toYearMonthString();
        }
        else
        {
            axis = Integer.toString(line.time.time.hour);
            label = line.time.date.toString();
            description = line.time.date.toString() + " " + line.time.time.toHourMinuteString();
        }

        if (!label.equals(lastKey))
        {
            lastKey = label;
            return new ChartLabel(key, axis, description);
        }
        else
        {
            return new ChartLabel(key, null, description);
        }
    }

    /**
     * The first comma field of the page code selects the indicator, whose helperName is resolved
     * as a class in ChartFunction2's package and built with the config's chart type and the whole
     * page code. On any failure Function_5000_Helper_Index_null is tried with the same arguments;
     * if that also fails, function keeps the object it held before.
     */
    private void loadFunction()
    {
        String[] options = functionCodes[index].split(",");
        try
        {
            ChartSettings.IndicatorInfo helper = ChartSettings.getIndicator(Integer.parseInt(options[0]));
            String className = ChartFunction2.class.getPackage().getName() + "." + helper.helperName;
            Class<?> kls = Class.forName(className);
            Class<?>[] paramTypes = new Class<?>[] {ScreenFunction.class, int.class, String.class};
            Constructor<?> constructor = kls.getConstructor(paramTypes);
            function = (ChartFunction2) constructor.newInstance(screen, config.chartType, functionCodes[index]);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            try
            {
                String className = ChartFunction2.class.getPackage().getName() + ".Function_5000_Helper_Index_null";
                Class<?> kls = Class.forName(className);
                Class<?>[] paramTypes = new Class<?>[] {ScreenFunction.class, int.class, String.class};
                Constructor<?> constructor = kls.getConstructor(paramTypes);
                function = (ChartFunction2) constructor.newInstance(screen, config.chartType, functionCodes[index]);
            }
            catch (Exception e2)
            {
            }
        }
    }

    /**
     * Scroll start, visible count, touch position and items are read before clearChart and
     * restored after the new helper is attached, so switching pages keeps what the user sees.
     */
    final void redraw()
    {
        int startPos = chart.getStartPos();
        int showCount = chart.getShowCount();
        int touchPos = chart.getTouchPos();
        List<ChartLabel> items = chart.getChartItemList();

        // Both axes are reset to null before the new helper attaches.
        chart.getLayerAxis().setAxis(true, null, false);
        chart.getLayerAxis().setAxis(false, null, false);

        chart.clearChart();
        loadFunction();
        function.attachLayout(scrollContent);
        function.attachChart(chart);

        // When the chart holds no item list, the new helper gets no onDataChanged call.
        if (items != null)
        {
            chart.setChartItem(items);
            function.onDataChanged(chart, items, chartData);
        }

        chart.setVisibleRange(startPos, showCount);
        chart.setTouchPos(touchPos);

        if (listener != null)
        {
            listener.onSwitched(this);
        }
    }

    /**
     * Resetting lastKey here makes label grouping start fresh for this load. One label is built
     * per position, in list order. The view is then set to start -1 with 40 items and touch
     * position -1.
     */
    public void setData(int chartType, StockDetailPacket.Detail symbolData)
    {
        chart.clearChart();
        this.chartType = chartType;
        this.chartData = symbolData;
        lastKey = "X";

        List<ChartLabel> items = new ArrayList<>();
        for (int i = 0, n = symbolData.positions.size(); i < n; i++)
        {
            ChartLabel chartItem = toChartItem(symbolData.positions.get(i));
            items.add(chartItem);
        }
        chart.setChartItem(items);

        function.attachChart(chart);
        function.onDataChanged(chart, items, this.chartData);

        chart.setVisibleRange(-1, 40);
        chart.setTouchPos(-1);
    }

    public void updateItem(StockDetailPacket.Position data, boolean isTradedTime)
    {
        if (chartData == null)
        {
            return;
        }
        // These states are read before the item is added, because adding it changes where the
        // chart stands relative to its end.
        boolean isEnd = chart.isAtEnd();
        boolean isTouchEnd = chart.isTouchAtEnd();
        boolean isStart = chart.isAtStart();
        // Only traded-time positions become chart items, but the helper is called for every
        // position.
        if (isTradedTime)
        {
            chart.addChartItem(toChartItem(data));
        }

        function.onItemChanged(chart, data.time.toDateTimeString(), data, isTradedTime, chartData);

        if (isEnd)
        {
            chart.showLatest();
        }
        // With no touch position nothing is selected. A touch on the last item moves to the last
        // index of chartData.positions, and a view that was at its start has its touch reset.
        if (chart.getTouchPos() < 0)
        {
            chart.selectItem(-1);
        }
        else
        {
            if (isTouchEnd)
            {
                chart.selectItem(chartData.positions.size() - 1);
            }
            else
            {
                if (isStart)
                {
                    chart.resetTouchPos();
                }
            }
        }
    }

    /**
     * Also lets the current helper restart through onStart.
     */
    public void clear()
    {
        this.chartData = null;
        lastKey = "X";
        chart.clearChart();
        if (function != null) function.onStart();
    }

    public static final class ChartConfig
    {
        public int chartType;
        public int weight;
        public String functionCodes;

        public ChartConfig(Context context, int chartType, int weight)
        {
            this.chartType = chartType;
            this.weight = weight;
            String codes = ChartSettings.loadChartParams(context, chartType);
            // For any type but 1 each comma becomes a page separator, so every comma field is its
            // own page; type 1 keeps commas, so one page passes several comma fields to its
            // helper.
            if (chartType != 1)
            {
                codes = codes.replaceAll(",", ";");
            }
            this.functionCodes = codes;
        }
    }

    public interface OnPageChangeListener
    {
        void onSwitched(ChartPager pager);
    }
}
