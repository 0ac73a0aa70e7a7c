/*
 * Draws a framed chart panel with value labels and gridlines for a left and a right axis, item
 * labels along the bottom, and horizontal marker lines with boxed labels. Callers run
 * updateSpaces() before drawing: it recomputes every axis range from the visible window of series
 * data, then sizes each side's label column from the labels those ranges produce. onDraw then
 * builds the inner frame from those spaces, gives every axis in axes that pixel span, and draws
 * ticks, item labels and markers in that order. It stores the result in innerArea and posts a
 * listener callback when the frame moves. Paints are created lazily and cached in fields, and one
 * fill paint and one text paint are shared and recoloured by every drawing step.
 */
package com.teltanor.component.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public final class AxisChartView extends View {
    /**
     * Called from a posted runnable after a draw whose inner area differs from the previous
     * draw's, so it never runs inside onDraw itself.
     */
    public interface InnerRectListener {
        void onInnerRectChanged();
    }

    /**
     * Every axis listed here gets its range in updateAxisRanges and its pixel span in onDraw;
     * setAxis keeps the left and right axes in it, and any other entries are what getRefAxis
     * returns.
     */
    public List<AxisScale> axes = new ArrayList<AxisScale>();
    private AxisScale leftAxis, rightAxis;
    /**
     * leftSpace and rightSpace are label-column widths used when that side has an axis;
     * noAxisSpace is the whole margin used when it has none.
     */
    private int leftSpace, noAxisSpace, rightSpace; // left & right space in pixels
    private int axisGap; // axis gap (in pixel)
    private int innerGap; // inner gap (in pixel)
    private Paint axisPaint;
    private Rect innerArea;
    /**
     * textHeight is the full font-metrics height, rounded up; labelHalfHeight is half of it plus
     * one and is the space kept free above the frame so a label centred on the top line is not
     * clipped.
     */
    private int textColor = 0xffffffff, textHeight, labelHalfHeight;
    /**
     * Offset that centres text vertically on a y: with ascent -9 and descent 2 it is -3.5, so
     * drawing at y - textBaseline puts the baseline 3.5px below y.
     */
    private float textBaseline;
    private Paint textPaint, innerBackgroundPaint, innerLinePaint, innerLineBlockPaint, blockPaint, emptyItemBackgroundPaint;
    private int dashLength;
    /**
     * Minimum spacing between value labels is textHeight times this ratio; with textHeight 14 the
     * default 2.5 needs 35px between accepted ticks.
     */
    private float valueGapRatio = 2.5f; // value gap vs text height ratio (larger: lower grid density)
    private KGIChart chart;
    private InnerRectListener rectListener;
    private boolean innerLineLeft, innerLineRight, innerLineLeftRightWithBlock, drawLayer = true, drawEmptyItemBackground = true,
        autoSpaceForAxisText = true;
    public boolean drawItem = true;
    private boolean reserveYSpaceForNoAxis = true, drawItemInnerLine = true;
    /**
     * Sample label whose width decides how many item columns must pass between two bottom labels.
     */
    private String refItemName = "000";
    /**
     * Reused for every gridline block so drawing does not allocate a Rect per band.
     */
    private Rect tmpRect = new Rect();

    /**
     * The text paint is created before setTextSizeInDip because that method writes its size and
     * reads its metrics; all pixel defaults go through dipToPx, so they scale with screen density.
     */
    public AxisChartView(Context context, KGIChart chart) {
        super(context);
        this.chart = chart;
        if (Build.VERSION.SDK_INT >= 11) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        textPaint = getTextPaint();
        setTextSizeInDip(10);
        // default spaces
        leftSpace = dipToPx(30);
        rightSpace = dipToPx(30);
        noAxisSpace = dipToPx(25);
        axisGap = dipToPx(2);
        innerGap = dipToPx(2);
        labelHalfHeight = (textHeight / 2) + 1;
        dashLength = dipToPx(2);
    }

    /**
     * Adds the per-character widths from getTextWidths, summing only the n entries it reports, and
     * rounds up so a label never gets a column narrower than its glyphs.
     */
    private static float measureText(String text, Paint paint) {
        float[] widths = new float[text.length()];
        int n = paint.getTextWidths(text, widths);
        float width = 0;
        for (int i = 0; i < n; i++) {
            width += widths[i];
        }

        return (float)Math.ceil(width);
    }

    /**
     * Converts using display density and truncates; 2dip at density 2.75 gives 5.5, stored as 5.
     */
    private int dipToPx(int dip) {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getContext().getResources().getDisplayMetrics());
    }

    /**
     * For each marker config, draws a full-width line at its base value and, when the config's
     * axis is the left or right axis, a box with its name in the label column on that side. Bounds
     * are written back into each config: any marker that is out of range, cannot be placed, or is
     * bound to neither side gets an empty rect.
     */
    private void drawItemMarkers(Canvas canvas, Rect inner) {
        KGIChart.ChartContent cc = chart.getChartContent();
        List<AxisConfig> configs = cc.clickAreas;

        for (int i = 0; i < configs.size(); i++) {
            AxisConfig config = configs.get(i);
            double[] range = config.axis.getVisibleRange();
            // A base value outside the axis's visible range is skipped before any pixel
            // conversion.
            if (config.baseValue < range[0] || config.baseValue > range[1]) {
                config.bounds.set(0.0f, 0.0f, 0.0f, 0.0f);
                continue;
            }

            float y = config.axis.valueToPixel(config.baseValue);
            // A negative-infinity pixel from valueToPixel is treated as not placeable.
            if (y == Float.NEGATIVE_INFINITY) {
                config.bounds.set(0.0f, 0.0f, 0.0f, 0.0f);
                continue;
            }

            canvas.drawLine(inner.left + 1, y, inner.right - 1, y, obtainFillPaint(config.textColor));

            if (config.axis == leftAxis) {
                Paint paint = textPaint;
                paint.setColor(config.index);
                float w = measureText(config.name, paint);
                float h = (float)this.textHeight;
                int padding = dipToPx(2);

                // The box's right edge sits 2px past the axis gap and it grows leftward by the
                // text width; with inner.left 50, axisGap 3 and w 30 it spans x 15 to 49, and its
                // height is the text height plus 2dip padding above and below y.
                config.bounds.set((int)(inner.left - axisGap - w - 2), (int)(y - (h / 2) - padding), inner.left - axisGap + 2, (int)(y + (h / 2) + padding));

                // Configs with visible false get a square box; visible ones get corners rounded by
                // 2dip. Either box is filled with config.color and outlined with
                // config.backgroundColor when that is non-zero.
                if (!config.visible) {
                    canvas.drawRect(config.bounds, obtainFillPaint(config.color));
                    if (config.backgroundColor != 0) {
                        Paint paint1 = obtainFillPaint(config.backgroundColor);
                        // The fill paint is a single shared instance, so the stroke style and
                        // width set here are put back to FILL and 0 right after; otherwise the
                        // next obtainFillPaint caller would get an outline paint.
                        paint1.setStyle(Paint.Style.STROKE);
                        paint1.setStrokeWidth(dipToPx(1));
                        canvas.drawRect(config.bounds, paint1);
                        paint1.setStyle(Paint.Style.FILL);
                        paint1.setStrokeWidth(0);
                    }
                } else {
                    float radius = dipToPx(2);
                    canvas.drawRoundRect(config.bounds, radius, radius, obtainFillPaint(config.color));
                    if (config.backgroundColor != 0) {
                        Paint paint1 = obtainFillPaint(config.backgroundColor);
                        paint1.setStyle(Paint.Style.STROKE);
                        paint1.setStrokeWidth(dipToPx(1));
                        canvas.drawRoundRect(config.bounds, radius, radius, paint1);
                        paint1.setStyle(Paint.Style.FILL);
                        paint1.setStrokeWidth(0);
                    }
                }

                // The text paint is centre-aligned, so x is the box centre; with the numbers above
                // the name is centred at 32 and ends at the axis gap.
                canvas.drawText(config.name, inner.left - axisGap - w / 2, y - textBaseline, paint);
            } else if (config.axis == rightAxis) {
                Paint paint = textPaint;
                paint.setColor(config.index);
                float w = measureText(config.name, paint);
                float h = (float)this.textHeight;
                int padding = dipToPx(2);

                // Mirror of the left box: it starts 2px inside the axis gap past the right frame
                // and grows rightward by the text width.
                config.bounds.set(inner.right + axisGap - 2, (int)(y - (h / 2) - padding), (int)(inner.right + axisGap + w + 2), (int)(y + (h / 2) + padding));
                if (!config.visible) {
                    canvas.drawRect(config.bounds, obtainFillPaint(config.color));
                    if (config.backgroundColor != 0) {
                        Paint paint1 = obtainFillPaint(config.backgroundColor);
                        paint1.setStyle(Paint.Style.STROKE);
                        paint1.setStrokeWidth(dipToPx(1));
                        canvas.drawRect(config.bounds, paint1);
                        paint1.setStyle(Paint.Style.FILL);
                        paint1.setStrokeWidth(0);
                    }
                } else {
                    float radius = dipToPx(2);
                    canvas.drawRoundRect(config.bounds, radius, radius, obtainFillPaint(config.color));
                    if (config.backgroundColor != 0) {
                        Paint paint1 = obtainFillPaint(config.backgroundColor);
                        paint1.setStyle(Paint.Style.STROKE);
                        paint1.setStrokeWidth(dipToPx(1));
                        canvas.drawRoundRect(config.bounds, radius, radius, paint1);
                        paint1.setStyle(Paint.Style.FILL);
                        paint1.setStrokeWidth(0);
                    }
                }
                canvas.drawText(config.name, inner.right + axisGap + w / 2, y - textBaseline, paint);
            } else {
                config.bounds.set(0.0f, 0.0f, 0.0f, 0.0f);
            }
        }
    }

    /**
     * Draws value labels, tick marks and either dashed gridlines or alternating filled bands for
     * the left and right axes. Values are walked upward in whole steps and labels are dropped when
     * they fall outside the frame or crowd the previous one.
     */
    private void drawAxisTicks(Canvas canvas, Rect inner, int viewHeight) {
        AxisScale[] axis = new AxisScale[] {leftAxis, rightAxis};
        Paint innerLinePaint = getInnerLinePaint();
        Paint paint = textPaint;
        paint.setColor(textColor);

        for (int ai = 0; ai < 2; ai++) {
            AxisScale axisScale = axis[ai];
            if (axisScale == null) {
                continue;
            }
            double[] range = axisScale.getVisibleRange();
            double min = range[0], max = range[1];
            // The range is widened by one step on each side, then the start is snapped to a
            // multiple of step. For range 12.3 to 47.8 with step 10, min becomes 2.3 and snaps to
            // 10 while max becomes 57.8, so values 10, 20, 30, 40 and 50 are tried.
            double step = axisScale.getStep(max - min);
            max += step;
            min -= step;

            double value;
            float y, lastY = 1000000;
            int count = 0;
            for (min = Math.ceil(min / step) * step, value = min; value <= max; value += step) {
                y = axisScale.valueToPixel(value);
                // do not draw lines outside visible range
                if (y == Float.NEGATIVE_INFINITY || !(y > inner.top) || !(y < inner.bottom)) {
                    continue;
                }

                // keep a minimum vertical gap between labels
                if (!((lastY - y) >= this.textHeight * this.valueGapRatio)) {
                    continue;
                }

                count++;

                String text = axisScale.formatValue(value);
                if (axisScale == leftAxis) {
                    if (innerLineLeft) {
                        if (!innerLineLeftRightWithBlock) {
                            canvas.drawLine(inner.left + 1, y, inner.right - 1, y, innerLinePaint);
                        } else if (count % 2 == 0) {
                            tmpRect.set(inner.left + 1, (int) y, inner.right - 1, (int) lastY);
                            canvas.drawRect(tmpRect, getInnerLineBlockPaint());
                        }
                    }
                    // Short 1px tick just outside the left frame line, drawn with the text paint
                    // and colour.
                    canvas.drawLine(inner.left - 1, y, inner.left - 2, y, paint);
                    float w = measureText(text, paint);
                    // x is the label centre, so the label's right edge sits at inner.left - 1 -
                    // axisGap.
                    float x = inner.left - 1 - axisGap - w / 2, ty = y - textBaseline;
                    // Labels that would run past the bottom or top of the view are pulled back so
                    // their centre lies half a text height inside that edge.
                    if (y + textHeight / 2 > viewHeight) {
                        ty = viewHeight - textHeight / 2 - textBaseline;
                    } else if (y - textHeight / 2 < 0) {
                        ty = textHeight / 2 - textBaseline;
                    }
                    canvas.drawText(text, x, ty, paint);
                } else {
                    if (innerLineRight) {
                        if (!innerLineLeftRightWithBlock) {
                            canvas.drawLine(inner.left + 1, y, inner.right - 1, y, innerLinePaint);
                        } else if (count % 2 == 0) {
                            tmpRect.set(inner.left + 1, (int) y, inner.right - 1, (int) lastY);
                            canvas.drawRect(tmpRect, getInnerLineBlockPaint());
                        }
                    }
                    canvas.drawLine(inner.right + 1, y, inner.right + 2, y, paint);
                    float w = measureText(text, paint);
                    float x = inner.right + 1 + axisGap + w / 2, ty = y - textBaseline;
                    if (y + textHeight / 2 > viewHeight) {
                        ty = viewHeight - textHeight / 2 - textBaseline;
                    } else if (y - textHeight / 2 < 0) {
                        ty = textHeight / 2 - textBaseline;
                    }
                    canvas.drawText(text, x, ty, paint);
                }

                // Only accepted ticks update lastY, so the spacing test always compares against
                // the last label actually drawn.
                lastY = y;
            }

            // An odd count leaves the space above the last tick unfilled, so it is filled up to
            // the frame top to keep bands alternating.
            if (count > 0 && (count % 2 == 1)) {
                if (axisScale == leftAxis) {
                    if (innerLineLeft && innerLineLeftRightWithBlock) {
                        tmpRect.set(inner.left + 1, inner.top + 1, inner.right - 1, (int) lastY);
                        canvas.drawRect(tmpRect, getInnerLineBlockPaint());
                    }
                } else if (axisScale == rightAxis) {
                    if (innerLineRight && innerLineLeftRightWithBlock) {
                        tmpRect.set(inner.left + 1, inner.top + 1, inner.right - 1, (int) lastY);
                        canvas.drawRect(tmpRect, getInnerLineBlockPaint());
                    }
                }
            }
        }
    }

    /**
     * Splits the frame width into visibleCount equal columns starting at cc.startIndex. Each
     * item's column left edge goes into item.x and its right edge into item.y. In full mode a
     * label, a tick and optionally a dashed vertical gridline are drawn at the column centre of
     * items that are far enough from the last labelled one. chartItems must hold at least
     * startIndex + visibleCount entries.
     */
    private void drawItemLabels(Canvas canvas, Rect inner, int viewHeight, boolean fullMode) {
        KGIChart.ChartContent cc = chart.getChartContent();
        List<ChartLabel> chartItems = cc.chartItems;

        if (chartItems == null || chartItems.isEmpty()) {
            return;
        }

        int startIndex = cc.startIndex, visibleCount = cc.visibleCount;
        // Returning here also keeps unitWidth from dividing by zero.
        if (visibleCount == 0) {
            return;
        }

        float x1 = inner.left + 1, x2, x3;
        float unitWidth = (inner.right - 1 - x1)/*chart width*/ / visibleCount;
        Paint innerLinePaint = getInnerLinePaint();
        Paint paint = textPaint;
        paint.setColor(textColor);
        final float textWidth = measureText(refItemName, paint);
        // Columns needed per label, with 1.5 times the label width as margin and the result
        // truncated; textWidth 18 and unitWidth 6 give 4.5, so a label needs at least 4 columns
        // since the last one.
        final int spanCount = (int)((textWidth / unitWidth) * 1.5d);
        // Starting far negative lets the first item with a value be labelled at once.
        int lastLabeledIndex = -100000;

        for (int i = 0; i < visibleCount; i++) {
            ChartLabel item = chartItems.get(startIndex + i);
            x2 = x1 + unitWidth;
            item.x = x1;
            item.y = x2;

            // Items whose key carries one of these prefixes get a dashed vertical line at their
            // left edge, drawn whether or not they are labelled.
            if (drawEmptyItemBackground && (item.key.startsWith("--XX") || item.key.startsWith("--XC"))) {
                canvas.drawLine((int)item.x, inner.top, (int)item.x, inner.bottom, getEmptyItemBackgroundPaint());
            }

            // When the listener reports it handled the item, the item counts as labelled, which
            // resets the spacing, but nothing more is drawn here.
            if (chart.getOnDrawItemListener() != null && chart.getOnDrawItemListener().onDrawItem()) {
                lastLabeledIndex = i;
                x1 = x2;
                continue;
            }

            if (item.value == null || (i - lastLabeledIndex) < spanCount) {
                x1 = x2;
                continue;
            }

            x3 = unitWidth / 2 + x1;
            if (fullMode && drawItemInnerLine) {
                canvas.drawLine(x3, inner.top, x3, inner.bottom - 1, innerLinePaint);
            }
            if (fullMode && drawItem) {
                canvas.drawLine(x3, inner.bottom + 1, x3, inner.bottom + 2, paint);
                // The label is centred on the column and its baseline centres the text half a text
                // height above the view bottom.
                canvas.drawText(item.value, x3, viewHeight - textHeight / 2 - textBaseline, paint);
            }

            lastLabeledIndex = i;
            x1 = x2;
        }
    }

    /**
     * Returns one shared fill paint recoloured on each call, so a caller must finish with it
     * before calling again and must undo any style changes it makes.
     */
    private Paint obtainFillPaint(int color) {
        if (blockPaint != null) {
            blockPaint.setColor(color);
            return blockPaint;
        }

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setStrokeWidth(0);
        blockPaint = paint;
        return paint;
    }

    private Paint getEmptyItemBackgroundPaint() {
        if (emptyItemBackgroundPaint != null) {
            return emptyItemBackgroundPaint;
        }

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xff673d76);
        paint.setStrokeWidth(0);
        // Dash intervals come from dashLength, which the constructor sets before any paint is
        // built; the cached paint keeps those intervals.
        paint.setPathEffect(new DashPathEffect(new float[]{dashLength, dashLength, dashLength, dashLength}, 1.0f));
        emptyItemBackgroundPaint = paint;
        return paint;
    }
    
    private Paint getInnerBackgroundPaint() {
        if (innerBackgroundPaint != null) {
            return innerBackgroundPaint;
        }

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xff111111);
        paint.setStrokeWidth(0);
        innerBackgroundPaint = paint;
        return paint;
    }

    private Paint getInnerLineBlockPaint() {
        if (innerLineBlockPaint != null) {
            return innerLineBlockPaint;
        }

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xff1b1b1b);
        paint.setStrokeWidth(0);
        paint.setPathEffect(new DashPathEffect(new float[]{dashLength, dashLength, dashLength, dashLength}, 1.0f));
        innerLineBlockPaint = paint;
        return paint;
    }

    private Paint getInnerLinePaint() {
        if (innerLinePaint != null) {
            return innerLinePaint;
        }

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xff282828);
        paint.setStrokeWidth(0);
        paint.setPathEffect(new DashPathEffect(new float[]{dashLength, dashLength, dashLength, dashLength}, 1.0f));
        innerLinePaint = paint;
        return paint;
    }

    private Paint getTextPaint() {
        if (textPaint != null) {
            return textPaint;
        }

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(textColor);
        paint.setStrokeWidth(0);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        textPaint = paint;
        return paint;
    }

    /**
     * Width for the left label column. With no left axis the no-axis margin is returned, and with
     * auto sizing off the stored leftSpace. Otherwise it is the widest of "00.00", each tick label
     * over the visible range, and each in-range left marker label plus 2dip; every label gets an
     * extra "X" of padding, and the total is rounded to the nearest pixel. It reads the axis range
     * as it stands, so ranges should be updated first.
     */
    public final int computeLeftSpace() {
        if (leftAxis == null) {
            return noAxisSpace;
        }

        if (!autoSpaceForAxisText) {
            return leftSpace;
        }

        double[] range = leftAxis.getVisibleRange();
        double min = range[0], max = range[1];
        double step = leftAxis.getStep(max - min);
        Paint paint = textPaint;
        float textWidth = measureText("00.00", paint);

        for (double value = Math.ceil(min / step) * step; value <= max; value += step) {
            float w = measureText(leftAxis.formatValue(value) + "X", paint);
            textWidth = Math.max(textWidth, w);
        }

        List<AxisConfig> configs = chart.getChartContent().clickAreas;
        for (int i = 0; i < configs.size(); i++) {
            AxisConfig config = configs.get(i);
            if (config.axis == leftAxis && (config.baseValue >= min && config.baseValue <= max)) {
                float w = measureText(config.axis.formatValue(config.baseValue) + "X", paint) + dipToPx(2);
                textWidth = Math.max(textWidth, w);
            }
        }

        return (int)(textWidth + 0.5d);
    }

    /**
     * Same sizing as computeLeftSpace, but for the right axis and the markers bound to it.
     */
    public final int computeRightSpace() {
        if (rightAxis == null) {
            return noAxisSpace;
        }

        if (!autoSpaceForAxisText) {
            return rightSpace;
        }

        double[] range = rightAxis.getVisibleRange();
        double min = range[0], max = range[1];
        double step = rightAxis.getStep(max - min);
        Paint paint = textPaint;
        float textWidth = measureText("00.00", paint);

        for (double value = Math.ceil(min / step) * step; value <= max; value += step) {
            float w = measureText(rightAxis.formatValue(value) + "X", paint);
            textWidth = Math.max(textWidth, w);
        }

        List<AxisConfig> configs = chart.getChartContent().clickAreas;
        for (int i = 0; i < configs.size(); i++) {
            AxisConfig config = configs.get(i);
            if (config.axis == rightAxis && (config.baseValue >= min && config.baseValue <= max)) {
                float w = measureText(config.axis.formatValue(config.baseValue) + "X", paint) + dipToPx(2);
                textWidth = Math.max(textWidth, w);
            }
        }

        return (int)(textWidth + 0.5d);
    }

    /**
     * Sets each axis's range to the minimum and maximum transformed value of the series bound to
     * it, over the visible window only. Null value arrays and negative-infinity entries are
     * skipped, so an axis with no usable data is given +infinity and -infinity. Every series must
     * have data for startIndex + visibleCount entries.
     */
    public final void updateAxisRanges() {
        KGIChart.ChartContent cc = chart.getChartContent();

        for(int i=0; i<axes.size(); i++) {

            AxisScale axis = axes.get(i);
            double min = Double.POSITIVE_INFINITY;
            double max = Double.NEGATIVE_INFINITY;
            for (int si = 0; si < cc.chartLines.size(); si++) {
                ChartSeries series = cc.chartLines.get(si);
                if (series.axis != axis) {
                    continue;
                }
                for (int vi = 0; vi < cc.visibleCount; vi++) {
                    ChartData data = series.data.get(cc.startIndex + vi);
                    if (data.values == null) {
                        continue;
                    }
                    for (int j = 0, vn = data.values.length; j < vn; j++) {
                        if (data.values[j] == Double.NEGATIVE_INFINITY) {
                            continue;
                        }

                        min = Math.min(min, series.transformValue(data.values[j]));
                        max = Math.max(max, series.transformValue(data.values[j]));
                    }
                }
            }

            axis.setRange(min, max);
        }
    }
    
    /**
     * Ranges must be updated before the spaces, because the space computations measure labels for
     * the current ranges; a side without an axis keeps its stored space, and onDraw uses
     * noAxisSpace for it anyway.
     */
    public final void updateSpaces() {
        updateAxisRanges();
        
        if (leftAxis != null) {
            setLeftSpace(computeLeftSpace());
        }
        if (rightAxis != null) {
            setRightSpace(computeRightSpace());
        }
    }
    
    public final Paint getAxisPaint() {
        if (axisPaint != null) {
            return axisPaint;
        }

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xff3b3b3b);
        paint.setStrokeWidth(0);
        axisPaint = paint;
        return paint;
    }

    public final Rect getInnerArea() {
        return innerArea;
    }

    public final AxisScale getLeftAxis() {
        return leftAxis;
    }

    public final int getLeftSpace() {
        return leftSpace;
    }

    /**
     * Returns a new list each call, holding the axes bound to neither side.
     */
    public final List<AxisScale> getRefAxis() {

        List<AxisScale> temp = new ArrayList<AxisScale>();

        for(int i=0; i<axes.size(); i++) {

            AxisScale axis = axes.get(i);

            if(axis != leftAxis && axis != rightAxis) {
                temp.add(axis);
            }
        }

        return temp;
    }

    public final AxisScale getRightAxis() {
        return rightAxis;
    }

    public final int getRightSpace() {
        return rightSpace;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // One is subtracted so the right and bottom coordinates are the last pixel inside the
        // view.
        int viewWidth = getWidth() - 1;
        int viewHeight = getHeight() - 1;

        Rect inner;
        if (drawLayer) {
            Paint paint = getAxisPaint();
            float bottom, top;
            // Bottom reserve: a full text line plus innerGap when item labels are shown, half a
            // label when only space for axis labels is kept, and none otherwise. The top reserve
            // is half a label or 1px.
            if (drawItem) {
                bottom = viewHeight - textHeight - innerGap;
            } else if (reserveYSpaceForNoAxis) {
                bottom = viewHeight - labelHalfHeight;
            } else {
                bottom = viewHeight;
            }
            top = reserveYSpaceForNoAxis ? labelHalfHeight : 1;

            float left, right;
            // With a 400px viewWidth, leftSpace 40, axisGap 3, no right axis and noAxisSpace 38,
            // the frame spans x 43 to 362.
            left = leftAxis == null ? noAxisSpace : leftSpace + axisGap;
            right = rightAxis == null ? viewWidth - noAxisSpace : viewWidth - rightSpace - axisGap;

            canvas.drawRect(left, top, right, bottom, getInnerBackgroundPaint());
            canvas.drawLine(left, bottom, left, top, paint);
            canvas.drawLine(right, bottom, right, top, paint);
            canvas.drawLine(left, top, right, top, paint);
            canvas.drawLine(left, bottom, right, bottom, paint);

            inner = new Rect();
            inner.left = (int)left;
            inner.right = (int)right;
            inner.top = (int)top;
            inner.bottom = (int)bottom;

            for(int i=0; i<axes.size(); i++) {
                // Axes map into the frame inset by 1px, with the bottom given first, so values
                // never land on the frame lines.
                axes.get(i).setPixelRange(inner.bottom - 1, inner.top + 1);
            }

            // Ticks and bands go first so item labels, and then marker lines and boxes, are drawn
            // over them.
            drawAxisTicks(canvas, inner, viewHeight);
            drawItemLabels(canvas, inner, viewHeight, true);
            drawItemMarkers(canvas, inner);
        } else {
            // Without the frame layer the whole view is used, no ticks are drawn, and
            // drawItemLabels still assigns column positions but draws no labels or gridlines.
            inner = new Rect(0, 0, viewWidth, viewHeight);

            for(int i=0; i<axes.size(); i++) {
                axes.get(i).setPixelRange(inner.bottom - 1, inner.top + 1);
            }

            drawItemLabels(canvas, inner, viewHeight, false);
            drawItemMarkers(canvas, inner);
        }

        // Shrinking by 1px on every side makes innerArea exclude the frame lines.
        inner.left++;
        inner.right--;
        inner.top++;
        inner.bottom--;

        // inner area changed?
        boolean changed = innerArea == null
                || inner.left != innerArea.left
                || inner.top != innerArea.top
                || inner.right != innerArea.right
                || inner.bottom != innerArea.bottom;
        innerArea = inner;
        if (rectListener != null && changed) {
            // Removing any pending notification before posting merges several quick redraws into
            // one callback that runs after drawing finishes.
            removeCallbacks(rectChangedNotifier);
            post(rectChangedNotifier);
        }
    }

    private Runnable rectChangedNotifier = new Runnable() {
        @Override
        public final void run() {
            // The listener is checked again because it may be cleared between posting and running.
            if (rectListener != null) {
                rectListener.onInnerRectChanged();
            }
        }
    };

    public final void setAutoSpaceForAxisText(boolean autoSpaceForAxisText) {
        this.autoSpaceForAxisText = autoSpaceForAxisText;

    }

    public final void setDrawEmptyItemBackground(boolean drawEmptyItemBackground) {
        this.drawEmptyItemBackground = drawEmptyItemBackground;
    }

    public final void setDrawItem(boolean drawItem) {
        this.drawItem = drawItem;
    }

    public final void setDrawItemInnerLine(boolean drawItemInnerLine) {
        this.drawItemInnerLine = drawItemInnerLine;
    }

    public final void setDrawLayer(boolean drawLayer) {
        this.drawLayer = drawLayer;
    }

    /**
     * Creates the cached background paint if needed, so this works before the first draw.
     */
    public final void setInnerBackgroundColor(int color) {
        getInnerBackgroundPaint().setColor(color);
    }

    public final void setInnerLineLeftRightWithBlock(boolean innerLineLeftRightWithBlock) {
        this.innerLineLeftRightWithBlock = innerLineLeftRightWithBlock;
    }

    public final void setLeftSpace(int leftSpace) {
        this.leftSpace = leftSpace;
    }

    public final void setOnInnerRectChangedListener(InnerRectListener listener) {
        this.rectListener = listener;
    }

    public final void setRefItemName(String refItemName) {
        this.refItemName = refItemName;
    }

    public final void setReserveYSpaceForNoAxis(boolean reserveYSpaceForNoAxis) {
        this.reserveYSpaceForNoAxis = reserveYSpaceForNoAxis;
    }

    public final void setRightAxis(AxisScale axis) {
        // The right axis is always given inner lines when set through this method.
        setAxis(false, axis, true);
    }

    public final void setRightSpace(int rightSpace) {
        this.rightSpace = rightSpace;
    }

    public final void setSpaceForNoAxisInDip(int noAxisSpaceInDip) {
        this.noAxisSpace = dipToPx(noAxisSpaceInDip);
    }

    /**
     * Recomputes textHeight, the centring offset and labelHalfHeight together; frame and spaces
     * change only at the next updateSpaces and draw.
     */
    public final void setTextSizeInDip(int textSizeInDip) {
        textPaint.setTextSize(dipToPx(textSizeInDip));
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        textHeight = (int)Math.ceil(fm.bottom - fm.top);
        textBaseline = (fm.ascent + fm.descent) / 2;
        labelHalfHeight = (textHeight / 2) + 1;
    }

    public final void setValueGapRatio(float valueGapRatio) {
        this.valueGapRatio = valueGapRatio;
    }

    /**
     * Replaces the left or right axis. Every series and marker config bound to the old axis is
     * rebound to the new one; when that side had no axis, this means every series and config with
     * a null axis is bound to the new one. The axes list drops the old axis and gains the new one,
     * and the side's inner-line flag is set.
     */
    public final void setAxis(boolean left, AxisScale axis, boolean innerLine) {

        AxisScale rawAxis;
        KGIChart.ChartContent cc = chart.getChartContent();

        if(left) {
            rawAxis = leftAxis;
        } else {
            rawAxis = rightAxis;
        }

        for(int si=0; si<cc.chartLines.size(); si++) {

            ChartSeries series = cc.chartLines.get(si);

            if(series.axis == rawAxis) {
                series.axis = axis;
            }
        }

        for(int ai=0; ai<cc.clickAreas.size(); ai++) {

            AxisConfig config = cc.clickAreas.get(ai);

            if(config.axis == rawAxis) {
                config.axis = axis;
            }
        }

        if(left) {
            leftAxis = axis;
            innerLineLeft = innerLine;
        } else {
            rightAxis = axis;
            innerLineRight = innerLine;
        }

        if(rawAxis != null) {
            axes.remove(rawAxis);
        }

        if(axis != null) {
            axes.add(axis);
        }
    }

}
