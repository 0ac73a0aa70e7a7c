/*
 * A chart container that stacks an axis layer, one renderer view per data series and a cross-hair
 * layer, and turns touches into panning, zooming, axis scaling and item selection. Labels form the
 * x-axis: each label's color field holds its list index, and every series keeps a data list
 * parallel to the labels. startPos and showCount describe the requested window; getChartContent
 * turns them into the effective startIndex and visibleCount that every navigation method reads.
 * Changes go through setVisibleRange or setTouchPos, which notify listeners and invalidate the
 * layers. onTouchEvent is a state machine on touchMode that first picks a gesture from early
 * movement and then applies it in small steps.
 */
package com.teltanor.component.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KGIChart extends FrameLayout {

    /**
     * Gesture state: 0 undecided, 1 vertical-drag zoom, 2 pan, 3 long-press cross-hair, 4
     * two-finger zoom, 5 left-axis scale, 6 right-axis scale, 7 two-finger left-axis scale, 8
     * after a second finger lifts, 9 cross-hair drag.
     */
    private int touchMode;
    private boolean touchEnabled;
    private boolean showCrossHairOnDown;
    private boolean showCrossHairOnNoData;
    private boolean scaleAsLeftPrice;
    private boolean scaleEnabled;
    private boolean shiftEnabled;
    private boolean inTouchEnabled;
    private boolean scale2FingerEnabled;
    private boolean scaleLeftPriceEnabled;
    private boolean scaleRightPriceEnabled;
    private boolean scaleLeftPrice2FingerEnabled;
    private boolean moveCrossHairEnabled;
    /**
     * A negative value anchors the window to the newest labels; getChartContent then uses the last
     * showCount labels.
     */
    int startPos;
    /**
     * The requested number of visible labels; when it is at least the label count, every label is
     * shown.
     */
    int showCount;
    /**
     * Selected label index; -1 means no selection, and -2 is a reset value that updateTouchPos can
     * never produce, so the next update is always treated as a change.
     */
    int touchPos;
    /**
     * The down position before the latest one, so the double-tap handler can require both taps to
     * land within 20dp of each other.
     */
    float prevDownX, prevDownY;
    float downX, downY;
    /**
     * Finger distance at the last applied two-finger step; each further 4dp change applies one
     * more step.
     */
    private float pinchSpacing;

    /**
     * Null until setChartItem runs; addChartItem and putItemValues do nothing while the map is
     * null.
     */
    private List<ChartLabel> chartItemList;
    private Map<String, ChartLabel> chartItemMap;

    /**
     * Each series' data list is indexed by label index and stays parallel to chartItemList through
     * addChartItem.
     */
    private List<ChartSeries> chartLines;
    private Map<String, ChartSeries> chartLineMap;

    /**
     * Tappable regions; on a down, the first one with a callback whose bounds contain the finger
     * captures the tap.
     */
    public List<AxisConfig> clickAreas;

    /**
     * Reference point for gesture thresholds; it moves forward each time a pan, zoom or axis step
     * is applied, so steps are measured from the last one.
     */
    private float touchX, touchY;

    public AxisChartView layerAxis;
    private CrossHairView layerCrossHairLine;

    private DrawCrossHairLineListener drawCrossHairLineListener;
    private DoubleClickListener doubleClickListener;
    private DrawItemListener drawItemListener;
    private RedrawAllListener redrawAllListener;
    private ShowChartListener showChartListener;
    private TouchPosListener touchPosListener;

    /**
     * The click area hit on the latest down; its callback runs on up only if the finger is still
     * inside and no gesture was chosen.
     */
    private AxisConfig touchedArea;
    private boolean operationEnabled;

    /**
     * External listeners that see every event first; if any consumes it, the chart's own handling
     * is skipped.
     */
    List<View.OnTouchListener> touchListeners;
    GestureDetector gestureDetector;

    /**
     * Straight-line distance between pointers 0 and 1, e.g. fingers at (0,0) and (30,40) give 50;
     * it reads index 1, so it is only called while a second pointer is down.
     */
    private float spacingBetweenFingers(MotionEvent event) {
        float x;
        float y;
        if (Build.VERSION.SDK_INT >= 5) {
            x = Math.abs(event.getX(0) - event.getX(1));
            y = Math.abs(event.getY(0) - event.getY(1));
            return (float) Math.sqrt(x * x + y * y);
        }
        return 0;
    }

    /**
     * Walks backward from endIndex past entries whose values are null; returns -1 when none are
     * found, e.g. nulls at 5 and 4 with data at 3 give 3 for endIndex 5. endIndex must be below
     * the data size.
     */
    private static int findValidIndexBefore(ChartSeries chartLine, int endIndex) {
        int ptr = endIndex;
        while (ptr >= 0 && chartLine.data.get(ptr).values == null) ptr--;
        return ptr;
    }

    /**
     * Walks forward from startIndex to the first entry with values; when none remain up to the
     * end, it falls back to the backward search, so the result can lie before startIndex or be -1.
     */
    private static int findValidIndexAfter(ChartSeries chartLine, int startIndex) {
        int size = chartLine.data.size();
        int end = size - 1;
        int ptr = startIndex;
        while (ptr <= end && chartLine.data.get(ptr).values == null) ptr++;
        if (ptr > end) return findValidIndexBefore(chartLine, startIndex);
        return ptr;
    }

    /**
     * Resets every setting to its default and rebuilds the layer stack with the axis at index 0
     * and the cross-hair above it; addChartLine relies on index 1 being just above the axis.
     */
    private void init() {
        touchEnabled = true;
        showCrossHairOnDown = false;
        startPos = -1;
        showCount = 0;
        touchPos = -2;
        scaleAsLeftPrice = false;
        scaleEnabled = true;
        shiftEnabled = true;
        inTouchEnabled = false;
        scale2FingerEnabled = true;
        scaleLeftPriceEnabled = true;
        scaleRightPriceEnabled = true;
        scaleLeftPrice2FingerEnabled = false;
        moveCrossHairEnabled = true;
        touchMode = 0;
        chartItemList = null;
        chartItemMap = null;
        chartLines = new ArrayList<ChartSeries>();
        chartLineMap = new HashMap<String, ChartSeries>();
        clickAreas = new ArrayList<AxisConfig>();
        touchListeners = new ArrayList<View.OnTouchListener>();
        // onTouchEvent stores downX/downY before passing the event here, so prevDown holds the
        // first tap and down the second; taps further apart than 20dp on either axis are ignored.
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (Math.abs(prevDownX - downX) < dpToPx(20) &&
                        Math.abs(prevDownY - downY) < dpToPx(20)) {
                    if (doubleClickListener != null) {
                        doubleClickListener.onDoubleClick();
                    }
                }
                return false;
            }
        });
        removeAllViews();
        addLayerAxis();
        addLayerCrossHairLine();
        // Installs the long-click listener that switches to cross-hair mode 3.
        setEnableOperation(true);
    }

    public KGIChart(Context context) {
        super(context);
        init();
    }

    public KGIChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Reuses an existing axis view, so clearChart re-adds the same instance.
     */
    private void addLayerAxis() {
        if (layerAxis == null) {
            layerAxis = new AxisChartView(getContext(), this);
        }

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(layerAxis, layoutParams);
    }

    private void addLayerCrossHairLine() {
        if (layerCrossHairLine == null) {
            layerCrossHairLine = new CrossHairView(getContext(), this);
        }

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(layerCrossHairLine, layoutParams);
    }

    /**
     *
     * @return chart content information, including those lines to draw
     */
    public ChartContent getChartContent() {
        ChartContent content = new ChartContent();
        content.chartItems = chartItemList;
        content.chartItemMap = chartItemMap;
        content.chartLines = chartLines;
        content.chartLineMap = chartLineMap;
        content.clickAreas = clickAreas;
        content.touchPos = touchPos;

        int si = 0, n = 0;
        if (chartItemList != null) {
            if (showCount < chartItemList.size()) {
                if (startPos >= 0 && startPos + showCount <=
                        chartItemList.size()) {
                    si = startPos;
                    n = showCount;
                } else {
                    si = chartItemList.size() - showCount;
                    n = showCount;
                }
            } else {
                si = 0;
                n = chartItemList.size();
            }
        }
        content.startIndex = si;
        content.visibleCount = n;
        return content;
    }

    public List<ChartLabel> getChartItemList() {
        return chartItemList;
    }

    public int getCurrentTouchMode() {
        return touchMode;
    }

    /**
     * Null when there are no labels or nothing is selected.
     */
    public String getKeyOnTouchPos() {
        if (chartItemList == null || chartItemList.isEmpty()) {
            return null;
        }

        if (touchPos < 0) {
            return null;
        }
        return chartItemList.get(touchPos).key;
    }

    public AxisChartView getLayerAxis() {
        return layerAxis;
    }

    public CrossHairView getLayerCrossHairLine() {
        return layerCrossHairLine;
    }

    public DoubleClickListener getOnDoubleClickListener() {
        return doubleClickListener;
    }

    public DrawCrossHairLineListener getOnDrawCrossHairLineListener() {
        return drawCrossHairLineListener;
    }

    public DrawItemListener getOnDrawItemListener() {
        return drawItemListener;
    }

    public RedrawAllListener getOnRedrawAllListener() {
        return redrawAllListener;
    }

    public ShowChartListener getOnShowChartListener() {
        return showChartListener;
    }

    public TouchPosListener getOnTouchPosListener() {
        return touchPosListener;
    }

    public int getShowCount() {
        return showCount;
    }

    public int getStartPos() {
        return startPos;
    }

    public int getTouchPos() {
        return touchPos;
    }

    /**
     * Setting -2 first makes updateTouchPos treat the call as a change even when i equals the
     * current selection, so the listener fires and the cross-hair is redrawn.
     */
    public final void selectItem(int i) {
        touchPos = -2;
        setTouchPos(i);
    }

    /**
     * The listener receives the raw arguments, so a -1 start from showLatest reaches it unchanged.
     */
    public final void setVisibleRange(int i, int n) {
        startPos = i;
        showCount = n;
        getChartContent();
        // Margins depend on the visible values, so they are recomputed before the redraw.
        getLayerAxis().updateSpaces();

        if (showChartListener != null) {
            showChartListener.onShowChart(this, i, n);
        }
        redrawAll();
    }

    /**
     * Clamps m to between -1 and the last visible index, e.g. a window of 70..99 turns 120 into
     * 99; there is no lower clamp to startIndex. Does nothing if the result equals the current
     * selection, and only calls the listener when b is true.
     */
    public final void updateTouchPos(int m, boolean b) {
        ChartContent getChartContent  = getChartContent();

        // Clamp the position to the visible range
        if (m < -1) m = -1;
        else if (m > getChartContent.startIndex + getChartContent.visibleCount - 1) {
            m = getChartContent.startIndex + getChartContent.visibleCount - 1;
        }

        if (touchPos == m) {
            return;
        }

        touchPos = m;

        if (b && touchPosListener != null) {
            touchPosListener.onTouchPos(this, getChartContent, m);
        }

        // re-draw cross line
        if (KGIChart.this.layerCrossHairLine != null) {
            // Raising the cross-hair keeps it above series views added later with top set.
            KGIChart.this.layerCrossHairLine.bringToFront();
            KGIChart.this.layerCrossHairLine.setVisibility(VISIBLE);
            KGIChart.this.layerCrossHairLine.invalidate();
        }
    }

    public final void addTouchListener(View.OnTouchListener onTouchListener) {
        touchListeners.add(onTouchListener);
    }

    /**
     * A true top puts the renderer above every child, and the cross-hair is raised again
     * afterwards; otherwise it goes at index 1, just above the axis layer. The data list is not
     * filled here; putItemValues indexes it by label index, so it needs one entry per label.
     */
    public final void addChartLine(ChartSeries chartLine, boolean top) {
        if (chartLineMap == null) {
            return;
        }

        chartLines.add(chartLine);
        chartLineMap.put(chartLine.name, chartLine);

        ExtremeLabelView chartLineView = new ExtremeLabelView(getContext(), this, chartLine);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        if (top) {
            addView(chartLineView, layoutParams);
        }
        else {
            addView(chartLineView, 1, layoutParams);
        }
        chartLine.renderer = chartLineView;
        layerCrossHairLine.bringToFront();
    }

    /**
     * The new label's index is the list size before the add. Each series gets a null-valued
     * placeholder at that index so all data lists stay parallel to the labels.
     */
    public final void addChartItem(ChartLabel item) {
        if (chartItemMap == null) {
            return;
        }
        chartItemList.add(item);
        item.color = chartItemList.size() - 1;
        chartItemMap.put(item.key, item);
        for (int count = 0; count < chartLines.size(); count++) {
            chartLines.get(count).data.add(new ChartData(item.key, null));
        }
    }

    public final void addClickArea(AxisConfig area) {
        clickAreas.add(area);
        // Dropping the cache makes the axis layer redraw and pick up the new area.
        layerAxis.destroyDrawingCache();
        layerAxis.invalidate();
    }

    public final boolean putItemValues(String label, String info, String seriesName, double[]
            values, boolean isScale) {
        return putItemValues(label, info, seriesName, values, isScale, true);
    }

    /** The values as the series' axis places them: through its transform, if it has one. */
    private static double[] rangeValues(ChartSeries series, double[] values) {
        if (series.transform == null) {
            return values;
        }
        double[] convertedValues = new double[values.length];
        for (int vi = 0, n = values.length; vi < n; vi++) {
            convertedValues[vi] = series.transform.transform(values[vi]);
        }
        return convertedValues;
    }

    /**
     * For a known label, stores values in the series at the label's index and returns false. For
     * an unknown label, it adds the label only when isScale is set, stores the values and returns
     * true. In both cases the axis range is widened only when updateNeeded is set and the label
     * lies in the visible window, e.g. with a window of 70..99 an update at 85 can widen it but
     * one at 40 cannot.
     */
    public final boolean putItemValues(String label, String info, String seriesName, double[]
            values, boolean isScale, boolean updateNeeded) {

        // No items have been set yet
        if (chartItemMap == null) {
            return false;
        }

        ChartLabel item = chartItemMap.get(label);
        if (item != null) {

            // chartLine not exist
            ChartSeries chartSeries = getChartLine(seriesName);
            if (chartSeries == null) {
                return false;
            }

            chartSeries.data.get(item.color).values = values;
            chartSeries.renderer.invalidate();

            if (updateNeeded) {
                ChartContent data = getChartContent();

                if (item.color >= data.startIndex && item.color < data
                        .startIndex + data.visibleCount) {
                    // expandRange reports whether the range grew; only then do the margins change
                    // and a full redraw follow.
                    boolean resetSpaceNeeded = chartSeries.axis.expandRange(rangeValues(chartSeries, values));
                    if (resetSpaceNeeded) {
                        layerAxis.setLeftSpace(layerAxis.computeLeftSpace());
                        layerAxis.setRightSpace(layerAxis.computeRightSpace());
                        redrawAll();
                    }
                }
            }
            return false;
        }

        if (!isScale) {
            return false;
        }

        // isScale is needed
        // create then update map of Key & ChartItems
        item = new ChartLabel(label, info);
        // Appending can shift a window anchored at the newest labels, so the visibility check
        // below sees the window after the add.
        addChartItem(item);

        ChartSeries chartLine = getChartLine(seriesName);
        // An unknown series name still leaves the new label added.
        if (chartLine != null) {
            chartLine.data.get(item.color).values = values;
            chartLine.renderer.invalidate();

            if (updateNeeded) {
                ChartContent data = getChartContent();
                if (item.color >= data.startIndex && item.color < data
                        .startIndex + data.visibleCount) {
                    if (chartLine.axis.expandRange(rangeValues(chartLine, values))) {
                        layerAxis.setLeftSpace(layerAxis.computeLeftSpace());
                        layerAxis.setRightSpace(layerAxis.computeRightSpace());
                        redrawAll();
                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns -1 for an unknown label or when no labels are set.
     */
    public final int getChartItemIndex(String label) {
        if (chartItemMap == null) {
            return -1;
        }

        ChartLabel item = chartItemMap.get(label);
        if (item != null) {
            return item.color;
        }
        return -1;
    }

    public final ChartLabel getChartItem(int i) {
        if (chartItemList == null) {
            return null;
        }
        // List.get throws for an index outside the list.
        return chartItemList.get(i);
    }

    public final ChartSeries getChartLine(String key) {
        if (chartLineMap == null) {
            return null;
        }
        return chartLineMap.get(key);
    }

    /**
     * Result is truncated, e.g. 20dp at density 2 gives 40px.
     */
    public final int dpToPx(int n) {
        return (int) TypedValue.applyDimension(TypedValue
                .COMPLEX_UNIT_DIP, n, getContext().getResources().getDisplayMetrics());
    }

    /**
     * Selects the first visible label through selectItem, so the listener fires even if it was
     * already selected.
     */
    public final void resetTouchPos() {
        ChartContent content;

        content = getChartContent();
        selectItem(content.startIndex);
    }

    /**
     * Removing every view also detaches the series renderers; showCount is kept. Until
     * setChartItem is called again, label-related methods return early or null.
     */
    public final void clearChart() {
        removeAllViews();
        startPos = -1;
        touchPos = -2;

        chartLines.clear();
        chartLineMap.clear();
        chartItemList = null;
        chartItemMap = null;
        clickAreas.clear();

        addLayerAxis();
        addLayerCrossHairLine();
    }

    /**
     * True when the window's last label is the newest one, or when there are no labels.
     */
    public final boolean isAtEnd() {
        ChartContent data = getChartContent();
        return data.chartItems.isEmpty() || data.startIndex + data.visibleCount >= data.chartItems
                .size();
    }

    /**
     * Despite the name, tests the selection: true only when a label is selected and it is the
     * first visible one.
     */
    public final boolean isAtStart() {
        ChartContent data = getChartContent();
        return data.touchPos >= 0 && data.touchPos == data.startIndex;
    }

    /**
     * No selection counts as being at the end.
     */
    public final boolean isTouchAtEnd() {
        if (touchPos < 0) {
            return true;
        }
        return touchPos >= chartItemList.size() - 1;
    }

    /**
     * Converts a horizontal drag into label steps at one label per 13dp, rounded up: at density 2
     * a 60px drag is 60/26, about 2.3, so 3 steps. Targets outside the window pan it one label per
     * step. Targets inside snap to the nearest label with data in the drag direction on the first
     * series, unless showCrossHairOnNoData is set.
     */
    public final void moveTouchPos(float f) {
        ChartContent data  = getChartContent();

        int distance = (int) Math.ceil(Math.abs(f) / dpToPx(13));

        int toIndex = 0;
        if (f > 0) { // to right
            // With no selection touchPos is -1, so stepping right starts from before the first
            // label.
            toIndex = data.touchPos + distance;
        } else { // to left
            toIndex = data.touchPos - distance;
        }

        if (toIndex < 0) toIndex = 0;
        else if (toIndex > data.chartItems.size() - 1) {
            toIndex = data.chartItems.size() - 1;
        }

        if (toIndex == data.touchPos) {
            return;
        }

        if (toIndex < data.startIndex) {
            for (int i = 0, n = data.startIndex - toIndex; i < n; i++) {
                // Each pan(1) call moves exactly one label, because |f|/10 truncates to 0 and the
                // step stays 1; pan also clears the selection before setTouchPos below restores
                // it.
                pan(1);
            }
        } else if (toIndex > data.startIndex + data.visibleCount - 1) {
            for (int i = 0, n = toIndex - (data.startIndex + data.visibleCount - 1); i < n; i++) {
                pan(-1);
            }
        } else {
            if (f > 0) {
                // find next valid value going to right
                if (!showCrossHairOnNoData) {
                    if (!data.chartLines.isEmpty()) {
                        toIndex = findValidIndexAfter(data.chartLines.get(0), toIndex);
                    } else {
                        toIndex = -1;
                    }
                }
            } else {
                // find previous valid value going to left
                if (!showCrossHairOnNoData) {
                    if (!data.chartLines.isEmpty()) {
                        toIndex = findValidIndexBefore(data.chartLines.get(0), toIndex);
                    } else {
                        toIndex = -1;
                    }
                }
            }
        }

        setTouchPos(toIndex);
    }

    /**
     * Positive f moves the window toward older labels. Drags under 10px move one label; otherwise
     * the step is ceil((|f|/10 truncated) * visibleCount / 40). For example, f = -85 with 60
     * visible gives r = 8 and a step of 12, clamped so the window ends at the newest label.
     */
    public final void pan(float f) {
        ChartContent data = getChartContent();
        if (data.visibleCount <= 0) {
            return;
        }
        int pan = 1;
        int r = (int) (Math.abs(f) / 10f);
        int space = 4;
        if (r > 0) {
            pan = (int) Math.ceil((r * data.visibleCount) / (double) (space * 10));
        }
        int startIndex = data.startIndex;
        if (f > 0) {
            startIndex -= pan;
            if (startIndex < 0) startIndex = 0;
        } else {
            startIndex += pan;
            if (startIndex + data.visibleCount > data.chartItems.size()) {
                startIndex = data.chartItems.size() - data.visibleCount;
            }
        }
        // Panning clears the selection, and the explicit start stops the window from following new
        // labels.
        setTouchPos(-1);
        setVisibleRange(startIndex, data.visibleCount);
    }

    public final void showLatest() {
        // A start of -1 re-anchors the window to the newest labels, so labels added later stay
        // visible.
        setVisibleRange(-1, showCount);
    }



    public final String getChartItemKey(int i) {
        // A negative index returns the newest label's key.
        if (i < 0) return chartItemList.get(chartItemList.size() - 1).key;
        return chartItemList.get(i).key;
    }

    public final void refreshLayout() {
        getLayerAxis().updateSpaces();
        redrawAll();
    }

    /**
     * Drops the drawing caches of the axis and of each series renderer before invalidating, so
     * each layer redraws its content instead of reusing a cached image; the cross-hair is
     * invalidated last.
     */
    public final void redrawAll() {
        ChartContent data = getChartContent();

        if (redrawAllListener != null) {
            redrawAllListener.onRedrawAll(this);
        }

        layerAxis.destroyDrawingCache();
        for (int i = 0; i < chartLines.size(); ++i) {
            chartLines.get(i).renderer.destroyDrawingCache();
        }

        // Refresh the content of chart
        layerAxis.invalidate();

        for (int i = 0; i < chartLines.size(); ++i) {
            chartLines.get(i).renderer.invalidate();
        }

        layerCrossHairLine.invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!touchEnabled) {
            return false;
        }

        boolean consumed = false;
        for (View.OnTouchListener l : touchListeners) {
            // The non-short-circuit |= runs every listener even after one has consumed the event.
            consumed |= l.onTouch(this, ev);
        }

        if (consumed) {
            return true;
        }

        // The base view's handling detects the long press that fires the listener installed by
        // setEnableOperation.
        consumed = super.onTouchEvent(ev);

        int action = ev.getAction();
        int masked = action & MotionEvent.ACTION_MASK;
        float x = ev.getX();
        float y = ev.getY();

        // Positions are recorded before the detector sees the down, so onDoubleTap compares this
        // tap with the previous one.
        if (masked == MotionEvent.ACTION_DOWN) {
            prevDownX = downX;
            prevDownY = downY;
            downX = x;
            downY = y;
        }
        gestureDetector.onTouchEvent(ev);
        if (masked == MotionEvent.ACTION_DOWN) {
            touchedArea = null;
            for (int n = clickAreas.size(), i = 0; i < n; i++) {
                AxisConfig axis = clickAreas.get(i);
                if (axis.callback != null && axis.bounds.contains((int) x, (int) y)) {
                    touchedArea = axis;
                    break;
                }
            }
            // Captures the down for the click area without starting a gesture; later moves still
            // flow into gesture detection, which can change touchMode and cancel the tap.
            if (touchedArea != null) {
                touchX = x;
                touchY = y;
                touchMode = 0;
                return true;
            }
        } else if (masked == MotionEvent.ACTION_UP) {
            if (touchedArea != null) {
                if (touchMode == 0) {
                    if (touchedArea.bounds.contains((int) x, (int) y)) {
                        if (touchedArea.callback != null) {
                            touchedArea.callback.execute();
                            touchedArea = null;
                            return true;
                        }
                    }
                }
            }
        }

        // With operations off, only listeners, click areas and double taps work.
        if (!operationEnabled) {
            return consumed;
        }

        // keep the parent from intercepting the touch events
        getParent().requestDisallowInterceptTouchEvent(true);

        if (masked == MotionEvent.ACTION_DOWN) {
            touchX = x;
            touchY = y;
            touchMode = 0;
        } else if (masked == MotionEvent.ACTION_POINTER_DOWN) {
            // A second finger either zooms the chart or scales the left price axis
            if (scale2FingerEnabled) {
                touchMode = 4;
            } else if (scaleLeftPrice2FingerEnabled) {
                AxisScale axis = layerAxis.getLeftAxis();
                if (axis != null) {
                    touchMode = 7;
                    axis.focus = axis.pixelToValue((touchY + y) / 2);
                } else {
                    return true;
                }
            } else {
                return true;
            }
            // Baseline distance for the first pinch step.
            pinchSpacing = spacingBetweenFingers(ev);

            return true;
        } else if (masked == MotionEvent.ACTION_POINTER_UP) {
            // Mode 8 matches none of the handlers below, so the rest of the gesture is inert until
            // the final up resets the mode.
            touchMode = 8;
            return true;
        } else if (masked == MotionEvent.ACTION_MOVE) {
            // The mode of the touch event is not determined yet
            if (touchMode == 0) {
                if (moveCrossHairEnabled) {
                    if (touchPos >= 0) {
                        // Moving the finger on the chart this block is used drag the vertical line
                        if (Math.abs(x - touchX) >= dpToPx(26)) {
                            touchMode = 9;
                            touchX = x;
                        } else {
                            // At least 26dp vertically while the finger started left of the plot
                            // area; the axis focus is the value at the starting y.
                            if (scaleLeftPriceEnabled && layerAxis.getLeftAxis() != null && touchX < layerAxis.getInnerArea().left && Math.abs(y - touchY) >= dpToPx(26)) {
                                touchMode = 5;
                                layerAxis.getLeftAxis().focus = layerAxis.getLeftAxis().pixelToValue(
                                        touchY);
                            } else if (scaleRightPriceEnabled && layerAxis.getRightAxis() != null && touchX > layerAxis.getInnerArea().right && Math.abs(y - touchY) >= dpToPx(26)) {
                                touchMode = 6;
                                layerAxis.getRightAxis().focus = layerAxis
                                        .getRightAxis().pixelToValue(touchY);
                            } else if (shiftEnabled && Math.abs(x - touchX) >= dpToPx(26)) {
                                touchMode = 2;
                                touchX = x;
                            } else if (scaleEnabled && Math.abs(y - touchY) >= dpToPx(26) && Math
                                    .abs(y - touchY) / Math.abs(x - touchX) >= 1.5) {
                                if (scaleAsLeftPrice && layerAxis.getLeftAxis() != null) {
                                    touchMode = 5;
                                    layerAxis.getLeftAxis().focus = layerAxis
                                            .getLeftAxis().pixelToValue(touchY);
                                } else {
                                    touchMode = 1;
                                }
                                touchY = y;
                            }
                        }
                    } else {
                        // Same decision order as above, without the cross-hair drag, because
                        // nothing is selected.
                        if (scaleLeftPriceEnabled && layerAxis.getLeftAxis() != null && touchX < layerAxis.getInnerArea().left && Math.abs(y - touchY) >= dpToPx(26)) {
                            touchMode = 5;
                            layerAxis.getLeftAxis().focus = layerAxis.getLeftAxis().pixelToValue(
                                    touchY);
                        } else if (scaleRightPriceEnabled && layerAxis.getRightAxis() != null && touchX > layerAxis.getInnerArea().right && Math.abs(y - touchY) >= dpToPx(26)) {
                            touchMode = 6;
                            layerAxis.getRightAxis().focus = layerAxis.getRightAxis().pixelToValue(
                                    touchY);
                        } else if (shiftEnabled && Math.abs(x - touchX) >= dpToPx(26)) {
                            touchMode = 2;
                            touchX = x;
                        } else if (scaleEnabled && Math.abs(y - touchY) >= dpToPx(26) && Math.abs
                                (y - touchY) / Math.abs(x - touchX) >= 1.5) {
                            if (scaleAsLeftPrice && layerAxis.getLeftAxis() != null) {
                                touchMode = 5;
                                layerAxis.getLeftAxis().focus = layerAxis.getLeftAxis().pixelToValue(
                                        touchY);
                            } else {
                                touchMode = 1;
                            }
                            touchY = y;
                        }
                    }
                } else {
                    // Same decision order as above when cross-hair dragging is disabled.
                    if (scaleLeftPriceEnabled && layerAxis.getLeftAxis() != null && touchX < layerAxis.getInnerArea().left && Math.abs(y - touchY) >= dpToPx(26)) {
                        touchMode = 5;
                        layerAxis.getLeftAxis().focus = layerAxis.getLeftAxis().pixelToValue(
                                touchY);
                    } else if (scaleRightPriceEnabled && layerAxis.getRightAxis() != null && touchX > layerAxis.getInnerArea().right && Math.abs(y - touchY) >= dpToPx(26)) {
                        touchMode = 6;
                        layerAxis.getRightAxis().focus = layerAxis.getRightAxis().pixelToValue(
                                touchY);
                    } else if (shiftEnabled && Math.abs(x - touchX) >= dpToPx(26)) {
                        touchMode = 2;
                        touchX = x;
                    } else if (scaleEnabled && Math.abs(y - touchY) >= dpToPx(26) && Math.abs(y
                            - touchY) / Math.abs(x - touchX) >= 1.5) {
                        if (scaleAsLeftPrice && layerAxis.getLeftAxis() != null) {
                            touchMode = 5;
                            layerAxis.getLeftAxis().focus = layerAxis.getLeftAxis().pixelToValue(
                                    touchY);
                        } else {
                            touchMode = 1;
                        }
                        touchY = y;
                    }
                }
            }
        }

        // Selects the label under x on a tap with no gesture, during a long-press cross-hair, or
        // on every undecided event when showCrossHairOnDown is set. Columns are inner width /
        // visibleCount wide: with left 100, right 700 and 30 visible each is 20px, so x = 355
        // gives floor(255/20) = 12, i.e. startIndex + 12. Left of the plot gives -1, right of it
        // gives the last visible label.
        if ((showCrossHairOnDown && touchMode == 0) || (masked == MotionEvent.ACTION_UP &&
                touchMode == 0) || touchMode == 3) {
            // We are setting a current value on showing cross line event
            // Drawing a cross line need this
            ChartContent data = getChartContent();
            if (data.visibleCount > 0) {
                Rect area = layerAxis.getInnerArea();
                if (area != null) {
                    int m = -1;
                    if (x < area.left) {
                        m = -1;
                    } else if (x > area.right) {
                        m = data.startIndex + data.visibleCount - 1;
                    }
                    else {
                        m = (int)Math.floor((x - area.left) / ((float)(area.right - area.left) / data.visibleCount));
                        if (m < 0) m = -1;
                        else m = m + data.startIndex;
                        if (m >= data.startIndex + data.visibleCount) m = data.startIndex + data.visibleCount - 1;
                    }
                    if (m != data.touchPos) {
                        // Unless showCrossHairOnNoData is set, snaps back to the nearest earlier
                        // label with data on the first series, or -1 when there are no series.
                        if (!showCrossHairOnNoData) {
                            if (!data.chartLines.isEmpty()) {
                                m = findValidIndexBefore(data.chartLines.get(0), m);
                            } else {
                                m = -1;
                            }
                        }
                        setTouchPos(m);
                    }
                }
            }
        } else if (touchMode == 1) {
            // Zooming event
            float f = y - touchY;
            if (f != 0 && Math.abs(f) >= dpToPx(4)) {
                touchY = y;
                zoom(f);
            }
        } else if (touchMode == 2) {
            // Panning event
            float f = x - touchX;
            if (f != 0 && Math.abs(f) >= dpToPx(4)) {
                touchX = x;
                pan(f);
            }
        } else if (touchMode == 4) {
            // Spreading the fingers passes -1, which shrinks the window; pinching passes 1, which
            // widens it.
            float f = spacingBetweenFingers(ev);
            if (Math.abs(f - pinchSpacing) >= dpToPx(4)) {
                zoom(f > pinchSpacing ? -1 : 1);
                pinchSpacing = f;
            }
        } else if (touchMode == 5) {
            // Dragging up zooms the left axis in and dragging down zooms it out, one step per 4dp.
            float f = y - touchY;
            if (f != 0 && Math.abs(f) >= dpToPx(4)) {
                touchY = y;
                if (layerAxis.getLeftAxis() != null) {
                    if (f < 0) {
                        layerAxis.getLeftAxis().zoomIn();
                    } else {
                        layerAxis.getLeftAxis().zoomOut();
                    }
                    redrawAll();
                }
            }
        } else if (touchMode == 6) {
            float f = y - touchY;
            if (f != 0 && Math.abs(f) >= dpToPx(4)) {
                touchY = y;
                if (layerAxis.getRightAxis() != null) {
                    if (f < 0) {
                        layerAxis.getRightAxis().zoomIn();
                    } else {
                        layerAxis.getRightAxis().zoomOut();
                    }
                    redrawAll();
                }
            }
        } else if (touchMode == 7) {
            // Spreading the fingers zooms the left axis in; each 4dp change in spacing is one
            // step.
            float f = spacingBetweenFingers(ev);
            if (Math.abs(f - pinchSpacing) >= dpToPx(4)) {
                if (f > pinchSpacing) {
                    layerAxis.getLeftAxis().zoomIn();
                } else {
                    layerAxis.getLeftAxis().zoomOut();
                }
                pinchSpacing = f;
                redrawAll();
            }
        } else if (touchMode == 9) {
            // Steps of 6dp; moveTouchPos converts the distance into label steps.
            float f = x - touchX;
            if (f != 0 && Math.abs(f) >= dpToPx(6)) {
                touchX = x;
                moveTouchPos(f);
            }
        }

        if (masked == MotionEvent.ACTION_UP) {
            // Resets to undecided so the next gesture is chosen afresh; this also clears modes 3
            // and 8.
            touchMode = 0;
        }
        return true;
    }

    /**
     * Keeps the caller's list itself and rewrites every label's color to its position; with
     * duplicate keys the map holds the later label. Series data lists and the window are not
     * adjusted here.
     */
    public void setChartItem(List<ChartLabel> chartItemList) {
        this.chartItemList = chartItemList;

        chartItemMap = new HashMap<String, ChartLabel>();
        ChartLabel item;
        for (int i = 0, n = chartItemList.size(); i < n; i++) {
            item = chartItemList.get(i);
            item.color = i;
            chartItemMap.put(item.key, item);
        }
    }

    public void setEnableInTouch(boolean enable) {
        inTouchEnabled = enable;
    }

    public void setEnableMoveCrossHairLine(boolean enable) {
        moveCrossHairEnabled = enable;
    }

    public void setEnableOnTouchEvent(boolean enable) {
        touchEnabled = enable;
    }

    /**
     * The long click enters mode 3 only when in-touch selection is enabled and no gesture was
     * chosen yet. Returning true consumes the long click; disabling removes the listener.
     */
    public void setEnableOperation(boolean enable) {
        operationEnabled = enable;
        if (enable) {
            setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (inTouchEnabled) {
                        if (touchMode == 0) {
                            touchMode = 3;
                        }
                    }
                    return true;
                }
            });
        } else {
            setOnLongClickListener(null);
        }
    }

    /**
     * Also turns off left-axis scaling for vertical drags; setEnableScale_AsScaleLeftPrice turns
     * it on, so whichever is called last decides.
     */
    public void setEnableScale(boolean enable) {
        scaleEnabled = enable;
        scaleAsLeftPrice = false;
    }

    public void setEnableScale2Finger(boolean enable) {
        scale2FingerEnabled = enable;
    }

    public void setEnableScaleLeftPrice(boolean enable) {
        scaleLeftPriceEnabled = enable;
    }

    public void setEnableScaleLeftPrice2Finger(boolean enable) {
        scaleLeftPrice2FingerEnabled = enable;
    }

    public void setEnableScaleRightPrice(boolean enable) {
        scaleRightPriceEnabled = enable;
    }

    /**
     * With this set, a mostly vertical drag scales the left axis (mode 5) instead of zooming,
     * provided a left axis exists.
     */
    public void setEnableScale_AsScaleLeftPrice(boolean enable) {
        scaleEnabled = enable;
        scaleAsLeftPrice = true;
    }

    public void setEnableShift(boolean enable) {
        shiftEnabled = enable;
    }

    public void setOnDoubleClickListener(DoubleClickListener doubleClickListener) {
        this.doubleClickListener = doubleClickListener;
    }

    public void setOnDrawCrossHairLineListener(DrawCrossHairLineListener drawCrossHairLineListener) {
        this.drawCrossHairLineListener = drawCrossHairLineListener;
    }

    public void setOnDrawItemListener(DrawItemListener drawItemListener) {
        this.drawItemListener = drawItemListener;
    }

    public void setOnRedrawAllListener(RedrawAllListener redrawAllListener) {
        this.redrawAllListener = redrawAllListener;
    }


    public void setOnShowChartListener(ShowChartListener showChartListener) {
        this.showChartListener = showChartListener;
    }

    public void setOnTouchPosListener(TouchPosListener onTouchPosListener) {
        this.touchPosListener = onTouchPosListener;
    }

    public void setShowCrossHairLineOnDown(boolean b) {
        showCrossHairOnDown = b;
    }

    public void setShowCrossHairLineOnNullData(boolean b) {
        showCrossHairOnNoData = b;
    }

    /**
     * Notifies the touch-position listener when the clamped position changes.
     */
    public void setTouchPos(int m) {
        updateTouchPos(m, true);
    }

    /**
     * Positive f widens the window by about 10%, rounded up so it grows by at least one label;
     * otherwise it shrinks by 10% rounded down, to no fewer than one. The start shifts so the
     * focus label (the selection, else the last visible) keeps its relative place. For example, a
     * window of 70..99 with no selection has focus 99 and ratio 1; shrinking gives 27 labels,
     * offset 3, so the new window is 73..99.
     */
    public final void zoom(float f) {
        ChartContent data = getChartContent();
        if (data.visibleCount <= 0) {
            return;
        }

        int newSize = 0;
        int focusIndex = data.touchPos;
        if (focusIndex < 0)
            focusIndex = data.startIndex + data.visibleCount - 1;
        float focusRatio;
        if (data.visibleCount == 1)
            focusRatio = 1.0f;
        else
            focusRatio = (float) (focusIndex - data.startIndex) / (data.visibleCount - 1);
        int offset = 0;
        if (f > 0) {
            newSize = (int) Math.ceil(data.visibleCount * 1.1);
            offset = newSize - data.visibleCount;
            offset = (int) Math.floor(offset * focusRatio);
            offset = -offset;
        } else {
            newSize = (int) Math.floor(data.visibleCount * 0.9);
            if (newSize <= 0) newSize = 1;
            offset = data.visibleCount - newSize;
            offset = (int) Math.floor(offset * focusRatio);
        }
        int ts = data.chartItems.size();
        int si = 0;
        // Growing past the label count shows the whole list from 0; otherwise the start is clamped
        // so the window stays inside the list.
        if (newSize > ts) {
            newSize = ts;
            si = 0;
        } else {
            si = data.startIndex + offset;
            if (si < 0) si = 0;
            else if (si + newSize > ts) si = ts - newSize;
        }
        setVisibleRange(si, newSize);
    }


    /**
     * A per-call snapshot of the effective window and selection; its collections are the chart's
     * live ones, so changes to them show through.
     */
    public static final class ChartContent {
        public Map<String, ChartLabel> chartItemMap;
        public Map<String, ChartSeries> chartLineMap;
        public List<ChartLabel> chartItems;
        public List<ChartSeries> chartLines;
        public List<AxisConfig> clickAreas;
        /**
         * The start index of data displayed in a chart
         */
        public int startIndex;
        /**
         * The number of data displayed in a chart
         */
        public int visibleCount;
        /**
         * The index of item when user press on given screen
         */
        public int touchPos;
    }

    /**
     * Callback type stored and returned by the chart's getter; it receives the chart, a content
     * snapshot, a label index, a screen x, a canvas and a rect.
     */
    public interface DrawCrossHairLineListener {
        void onDrawCrossHairLine(KGIChart chart, ChartContent content,
                                 int chartItemIndex, float screenX, Canvas canvas, Rect crossLine);
    }

    /**
     * Called only when the two taps of a double tap are within 20dp of each other on both axes.
     */
    public interface DoubleClickListener {
        void onDoubleClick();
    }

    public interface DrawItemListener {
        boolean onDrawItem();
    }

    /**
     * Called at the start of redrawAll, before the layers are invalidated.
     */
    public interface RedrawAllListener {
        void onRedrawAll(KGIChart chart);
    }

    /**
     * Receives the arguments of setVisibleRange as given, so startPos may be -1.
     */
    public interface ShowChartListener {
        void onShowChart(KGIChart chart, int startPos, int showCount);
    }


    /**
     * Called from updateTouchPos with the clamped position, only when it changed and notification
     * was requested.
     */
    public interface TouchPosListener {
        void onTouchPos(KGIChart chart, ChartContent content, int position);
    }

}
