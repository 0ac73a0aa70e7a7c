/*
 * Draws a frame over the layer chart that marks which items the content chart shows, with drag
 * icons on both sides, and lets the user move or resize that window by touch. onDraw reads
 * startIndex and visibleCount from the content chart. It takes the frame's left and right edges
 * from the x of the first matching item and the y of the last matching item in the layer chart's
 * item list, so both charts must hold items at the same indices. onTouchEvent picks a drag mode on
 * ACTION_DOWN by testing the last drawn frame. It turns finger movement into whole items using the
 * width of the layer chart's first item, then calls setVisibleRange on the content chart. A
 * "shown/total" label appears for 2000 ms whenever the visible count changes. The icons are
 * created in onAttachedToWindow and recycled in onDetachedFromWindow.
 */
package com.teltanor.component.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.teltanor.component.AppResources;

/**
 * Indicator for {@link KGIChart}
 */
public class KGIChartShowIndicator extends View {

    public KGIChart contentChart;
    public KGIChart layerChart;

    private int stateIdle = 0;
    private int stateDragCenter = 1;
    private int stateDragLeft = 2;
    private int stateDragRight = 3;
    /**
     * One of the four state values; set on ACTION_DOWN by where the touch lands and reset to idle
     * on ACTION_UP or ACTION_CANCEL.
     */
    private int state = stateIdle;
    /**
     * Finger position the next drag offset is measured from; it moves only after a change of at
     * least one item is applied, so slow movement still adds up.
     */
    float touchX, touchY;

    /**
     * Frame from the last onDraw; onTouchEvent hit-tests against it, and it is emptied when there
     * is nothing to show.
     */
    private Rect indicatorRect = new Rect();
    /**
     * Covers the whole icon, since both icons are scaled to iconSize when attached.
     */
    private Rect iconSrcRect = new Rect();
    private Rect iconDstRect = new Rect();

    private int iconSize;

    private Paint borderPaint = null;
    private Paint textPaint = null;
    private int textHeight = 0;
    /**
     * Subtracting this from a y coordinate centres the text vertically on that y.
     */
    private float textBaseline = 0;

    private Bitmap leftIcon = null;
    private Bitmap rightIcon = null;

    /**
     * Visible count seen by the last onDraw; a different count restarts the label timer.
     */
    private int visibleCount = 0;
    private boolean visible = false;
    /**
     * Posted by onDraw with a 2000 ms delay; it hides the count label and redraws.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            visible = false;
            invalidate();
        }
    };

    public KGIChartShowIndicator(Context context) {
        super(context);
        init();
    }

    public KGIChartShowIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private int dipToPx(int dip) {
        return (int) TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, dip, getContext().getResources().getDisplayMetrics());
    }

    private void init() {
        initTextPaint();
        initBorderPaint();
        iconSize = dipToPx(15);
        iconSrcRect.set(0, 0, iconSize, iconSize);
    }

    private void initTextPaint() {
        textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.YELLOW);
        textPaint.setStrokeWidth(0);
        textPaint.setTextSize(dipToPx(10));
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);

        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        textHeight = (int) Math.ceil(fontMetrics.bottom - fontMetrics.top);
        textBaseline = (fontMetrics.ascent + fontMetrics.descent) / 2f;
    }

    private void initBorderPaint() {
        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(0xFFFFFF55);
        borderPaint.setStrokeWidth(dipToPx(1));
    }

    public final void hide() {
        // Zeroing the count makes the next onDraw with any visible items show the label again.
        visibleCount = 0;
        visible = false;
        removeCallbacks(hideRunnable);
        invalidate();
    }

    @Override
    public void onAttachedToWindow() {
        // load bitmap
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), AppResources.ChartIcons.icon_chart_left);
        // The decoded resource is only needed for the scaled copy, so it is recycled right after.
        leftIcon = Bitmap.createScaledBitmap(bmp, iconSize, iconSize, false);
        bmp.recycle();
        bmp = BitmapFactory.decodeResource(getResources(), AppResources.ChartIcons.icon_chart_right);
        rightIcon = Bitmap.createScaledBitmap(bmp, iconSize, iconSize, false);
        bmp.recycle();
    }

    @Override
    public void onDetachedFromWindow() {
        // Any exception, such as one from an icon that was never loaded, is swallowed here.
        try {
            // release bitmap
            leftIcon.recycle();
            rightIcon.recycle();
        } catch (Exception e) {
        }
    }

    @Override
    public void onDraw(Canvas canvas) {

        if (contentChart == null || layerChart == null) {
            indicatorRect.set(0, 0, 0, 0);
            return;
        }

        KGIChart.ChartContent chartContent = contentChart.getChartContent();
        int rangeBegin = chartContent.startIndex;
        int rangeEnd = chartContent.startIndex + chartContent.visibleCount - 1;
        // True when the content chart shows no items; the emptied frame then matches no touch. For
        // example, startIndex 10 with visibleCount 20 covers items 10 to 29.
        if (rangeBegin > rangeEnd) {
            indicatorRect.set(0, 0, 0, 0);
            return;
        }

        int countVisible = rangeEnd - rangeBegin + 1;
        // A pending hide is removed before a new one is posted, so the label stays a full 2000 ms
        // after the latest change.
        if (countVisible != visibleCount) {
            removeCallbacks(hideRunnable);
            visible = true;
            postDelayed(hideRunnable, 2000);
            visibleCount = countVisible;
        }

        // Top and bottom come from the layer axis inner area; left and right come from an item's x
        // and y, used here as its pixel edges.
        indicatorRect.set(layerChart.getLayerAxis().getInnerArea());
        indicatorRect.left = (int) (layerChart.getChartItemList().get(rangeBegin).x);
        indicatorRect.right = (int) (layerChart.getChartItemList().get(rangeEnd).y);

        // draw border
        canvas.drawRect(indicatorRect, borderPaint);

        // draw left/right icon
        iconDstRect.set(indicatorRect.left - iconSize - 1,
                        indicatorRect.bottom - iconSize,
                        indicatorRect.left - 1,
                        indicatorRect.bottom);
        // The icons sit 1 px outside the frame, aligned with its bottom edge.
        canvas.drawBitmap(leftIcon, iconSrcRect, iconDstRect, null);
        iconDstRect.set(indicatorRect.right + 1,
                        indicatorRect.bottom - iconSize,
                        indicatorRect.right + iconSize + 1,
                        indicatorRect.bottom);
        canvas.drawBitmap(rightIcon, iconSrcRect, iconDstRect, null);

        // draw text
        if (visible) {
            // Shows the content chart's visible count over its total item count, centred and drawn
            // just above the frame's bottom edge.
            canvas.drawText(chartContent.visibleCount + "/" + chartContent.chartItems.size(),
                    indicatorRect.centerX(),
                    indicatorRect.bottom - (textHeight / 2) - textBaseline - dipToPx(1),
                    textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Returning false means the view takes no part in the gesture while there is nothing to
        // drag.
        if (contentChart == null
                || layerChart == null
                || layerChart.getChartItemList() == null
                || layerChart.getChartItemList().isEmpty()) {
            return false;
        }

        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();

        if (action == MotionEvent.ACTION_DOWN) {

            // The order of the tests matters. Inside the frame starts a move; otherwise a band two
            // icons wide left of the frame drags the start, and one right of it drags the end.
            if (indicatorRect.contains((int) x, (int) y)) {
                touchX = x;
                touchY = y;
                state = stateDragCenter;
                return true;
            }

            if (x >= indicatorRect.left - iconSize * 2 && x < indicatorRect.left) {
                touchX = x;
                touchY = y;
                state = stateDragLeft;
                return true;
            }

            if (x > indicatorRect.right && x <= indicatorRect.right + iconSize * 2) {
                touchX = x;
                touchY = y;
                state = stateDragRight;
                return true;
            }

        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {

            state = stateIdle;
            return true;
        }

        if (action == MotionEvent.ACTION_MOVE) {

            if (state == stateDragCenter) {

                // Truncates toward zero: with 8 px items a 20 px move gives 2 items, and a 7 px
                // move gives 0 and waits for more.
                int offsetX = (int) ((x - touchX) / (layerChart.getChartItemList().get(0).y - layerChart.getChartItemList().get(0).x));
                if (offsetX == 0) {
                    return true;
                }

                KGIChart chart = contentChart;
                KGIChart.ChartContent chartContent = chart.getChartContent();
                if (chartContent.visibleCount > 0) {
                    // Shifts the window at its current size, clamped so it starts at 0 or later
                    // and ends by the last item.
                    int chartStartIndex = chartContent.startIndex + offsetX;
                    if (chartStartIndex < 0) {
                        chartStartIndex = 0;
                    }
                    if ((chartStartIndex + chartContent.visibleCount) > chartContent.chartItems.size()) {
                        chartStartIndex = chartContent.chartItems.size() - chartContent.visibleCount;
                    }

                    // A touch position of 0 or more is pulled into the new window so it stays on a
                    // visible item.
                    if (chart.touchPos >= 0) {
                        if (chart.touchPos < chartStartIndex) {
                            chart.setTouchPos(chartStartIndex);
                        } else if (chart.touchPos > chartStartIndex + chartContent.visibleCount - 1) {
                            chart.setTouchPos(chartStartIndex + chartContent.visibleCount - 1);
                        }
                    }
                    chart.setVisibleRange(chartStartIndex, chartContent.visibleCount);
                }

            } else if (state == stateDragLeft) {

                int offsetX = (int) ((x - touchX) / (layerChart.getChartItemList().get(0).y - layerChart.getChartItemList().get(0).x));
                if (offsetX == 0) {
                    return true;
                }

                KGIChart chart = contentChart;
                KGIChart.ChartContent chartContent = chart.getChartContent();
                if (chartContent.visibleCount > 0) {

                    // The end stays fixed and only the start moves: start 10 with 20 visible (end
                    // 29) and offset -3 gives start 7 and count 23.
                    int chartStartIndex = chartContent.startIndex + offsetX;

                    if (chartStartIndex < 0) {
                        chartStartIndex = 0;
                    }
                    // A start past the current last visible item falls back to the old start,
                    // which leaves the range as it was.
                    if (chartStartIndex > (chartContent.startIndex + chartContent.visibleCount - 1)) {
                        chartStartIndex = chartContent.startIndex;
                    }

                    chart.setVisibleRange(chartStartIndex,
                            chartContent.startIndex + chartContent.visibleCount - chartStartIndex);

                }
            } else if (state == stateDragRight) {

                int offsetX = (int) ((x - touchX) / (layerChart.getChartItemList().get(0).y - layerChart.getChartItemList().get(0).x));
                if (offsetX == 0) {
                    return true;
                }

                KGIChart chart = contentChart;
                KGIChart.ChartContent chartContent = chart.getChartContent();
                if (chartContent.visibleCount > 0) {

                    // The start stays fixed and only the count changes, kept between 1 and the
                    // number of items from the start to the end of the list.
                    int chartCount = chartContent.visibleCount + offsetX;

                    if (chartCount <= 0) {
                        chartCount = 1;
                    } else if ((chartCount) > (chartContent.chartItems.size() - chartContent.startIndex)) {
                        chartCount = chartContent.chartItems.size() - chartContent.startIndex;
                    }

                    chart.setVisibleRange(chartContent.startIndex, chartCount);

                }
            } else {
                return true;
            }

            touchX = x;
            touchY = y;
            return true;

        }

        // Reached for a down outside every zone and for other actions; the gesture is still
        // consumed, and later moves do nothing while state stays idle.
        return true;
    }

}
