/*
 * Draws a horizontal bar that compares observedValue with referenceValue as the ratio observed /
 * reference. Below 1, the ratio fills part of the bar from the left, a dashed outline around the
 * whole bar marks the reference, and two labels show the percentage and "100%". At 1 or more, the
 * whole bar is filled, the dashed outline covers the reference's share of the width, and one
 * centred label shows the percentage. The public values are read on each draw, and the view does
 * not redraw by itself when they change.
 */
package com.teltanor.component.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.teltanor.component.ChartLocales;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public class KGIRelativeBar extends View {


    public double observedValue;
    public double referenceValue;

    private int observeColorStart = 0xFF22538B;
    private int observeColorEnd = 0xFF3C73AC;
    private int backgroundColorStart = 0xFF696969;
    private int backgroundColorEnd = 0xFFA2A2A2;
    private int textColorLeft = Color.WHITE;
    private int textColorRight = Color.BLACK;
    private Paint backgroundPaint;
    private Paint observePaint;
    private Paint borderPaint;
    private Paint refPaint;
    private Paint textPaint;
    private RectF observeRect = new RectF();
    private float dashLength;
    private int textHeight;
    private float textBaseline;
    private boolean useGradient = true;
    /**
     * Two decimals with HALF_UP rounding, set in both constructors, using the separators from
     * ChartLocales; a ratio of 0.5 is shown as "50.00%".
     */
    private DecimalFormat percentFormat = new DecimalFormat("0.00", ChartLocales.DECIMAL_SYMBOLS);

    /**
     * Adds the width of each character reported by getTextWidths and rounds the total up to a
     * whole pixel.
     */
    private static float measureText(String text, Paint paint) {
        final float[] widths = new float[text.length()];
        final int cnt = paint.getTextWidths(text, widths);
        float size = 0.0f;
        for (int i = 0; i < cnt; ++i) {
            size += widths[i];
        }
        return (float) Math.ceil(size);
    }

    public KGIRelativeBar(Context context) {

        super(context);

        percentFormat.setRoundingMode(RoundingMode.HALF_UP);
        init();
    }

    public KGIRelativeBar(Context context, AttributeSet attrs) {

        super(context, attrs);

        percentFormat.setRoundingMode(RoundingMode.HALF_UP);
        init();
    }

    private int dipToPx(int dip) {
        return (int) TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, dip, getContext().getResources().getDisplayMetrics());
    }

    private void init() {
        // dashLength must be set before getRefValuePaint builds the dash pattern, and textPaint
        // must exist before setTextSizeInDip runs.
        dashLength = dipToPx(2);
        backgroundPaint = getBackgroundPaint();
        observePaint = getObserveValuePaint();
        borderPaint = getObserveBorderPaint();
        refPaint = getRefValuePaint();
        textPaint = getPaintText();
        setTextSizeInDip(12);
    }

    private Paint getBackgroundPaint() {

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        paint.setColor(backgroundColorStart);
        paint.setAntiAlias(true);
        return paint;
    }

    private Paint getObserveBorderPaint() {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dipToPx(1));
        paint.setColor(0xFF626262);
        paint.setAntiAlias(true);
        return paint;
    }

    private Paint getObserveValuePaint() {

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        paint.setColor(observeColorStart);
        paint.setAntiAlias(true);
        return paint;
    }

    private Paint getPaintText() {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        return paint;
    }

    private Paint getRefValuePaint() {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(dipToPx(2));
        // Dashes and gaps are each 2 dp long, with the pattern offset by 1 px.
        paint.setPathEffect(new DashPathEffect(new float[]{dashLength,dashLength, dashLength,dashLength}, 1));
        return paint;
    }

    @Override
    public void onDraw(Canvas canvas) {

        int width = getWidth();
        int height = getHeight();

        // draw relative bar background
        if (useGradient) {
            backgroundPaint.setShader(new LinearGradient(0, 0, 0, height,
                    backgroundColorStart, backgroundColorEnd, Shader.TileMode.MIRROR));
            canvas.drawRect(0, 0, width, height, backgroundPaint);
        }
        else {

            // no use gradient
            canvas.drawColor(backgroundColorStart);
        }

        // A zero reference gives ratio 0, which takes the partial-bar branch.
        float relativeValue = referenceValue == 0 ? 0 : (float) (observedValue / referenceValue);
        if (relativeValue < 1) {

            // values above 0.4 are stretched over the whole bar
            float barRatio = relativeValue;
            // For example, ratio 0.3 fills 30% of the width, and ratio 0.7 gives (0.7 - 0.4) / 0.6
            // = 0.5, half the width.
            if (relativeValue > 0.4) {
                barRatio = (relativeValue - 0.4f) / 0.6f;
            }
            float barWidth = barRatio * width;

            // draw observe value
            observeRect.set(0, 0, barWidth, height);
            if (useGradient) {
                observePaint.setShader(new LinearGradient(0, 0, 0, height,
                        observeColorStart, observeColorEnd, Shader.TileMode.MIRROR));
            }
            canvas.drawRect(observeRect, observePaint);
            // The same rect is filled and then outlined, and is reused below for the reference
            // outline.
            canvas.drawRect(observeRect, borderPaint);

            // draw reference value
            observeRect.set(0, 0, width, height);
            canvas.drawRect(observeRect, refPaint);

            // draw observe percent
            String obsPercent = percentFormat.format((float) (relativeValue * 100)) + "%";
            float xLeft = barWidth / 2;
            // The right label is centred half its measured width in from the right edge, so it
            // ends flush with the edge.
            float xRight = width - measureText("100%", textPaint) / 2;
            // Puts the text's vertical centre on the bar's middle; height / 2 is integer division.
            float y = (float) (height / 2) - textBaseline;

            // Stops the percentage from being clipped at the left edge when the filled part is
            // narrower than the text.
            if (xLeft < measureText(obsPercent, textPaint) / 2) {
                xLeft = measureText(obsPercent, textPaint) / 2;
            }

            textPaint.setColor(textColorLeft);
            canvas.drawText(obsPercent, xLeft, y, textPaint);
            textPaint.setColor(textColorRight);
            canvas.drawText("100%", xRight, y, textPaint);

        }
        else {

            // draw observe value (100%)
            observeRect.set(0, 0, width, height);
            if (useGradient) {
                observePaint.setShader(new LinearGradient(0, 0, 0, height,
                        observeColorStart, observeColorEnd, Shader.TileMode.MIRROR));
            }
            canvas.drawRect(observeRect, observePaint);
            canvas.drawRect(observeRect, borderPaint);

            // draw reference value
            float refRatio = observedValue == 0 ? 1 : (float) (referenceValue / observedValue);
            observeRect.set(0, 0, width * refRatio, height);
            canvas.drawRect(observeRect, refPaint);

            // draw observe percent
            String obsPercent = percentFormat.format((float) (relativeValue * 100)) + "%";

            textPaint.setColor(textColorLeft);
            canvas.drawText(obsPercent, width / 2, (float) (height / 2) - textBaseline, textPaint);

        }
    }

    /**
     * Recomputes the metrics onDraw uses to centre text vertically, then invalidates so the new
     * size is drawn.
     */
    public void setTextSizeInDip(int textSize) {

        textPaint.setTextSize(dipToPx(textSize));

        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        textHeight = (int) Math.ceil(fontMetrics.bottom - fontMetrics.top);
        textBaseline = (fontMetrics.ascent + fontMetrics.descent) / 2f;
        invalidate();
    }
}
