/*
 * Draws a pie chart in the largest centred square of the view. A white disc is drawn first, then
 * one wedge per slice with an angle proportional to its share of the summed values. Each wedge is
 * filled with a radial gradient from white at the centre to the slice colour, and outlined in
 * black. setValue swaps in a new slice list and asks for a redraw.
 */
package com.teltanor.component.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class KGIPieChart extends View {

    /**
     * Its value sets the wedge angle and its colour the outer end of the gradient; this view does
     * not draw the label.
     */
    static public final class Slice {
        public String label;
        public double value;
        public int color;
        public Slice(String label, double value, int color) {
            this.label = label;
            this.value = value;
            this.color = color;
        }
    }

    public List<Slice> slices = new ArrayList<Slice>();
    private Paint fillPaint = getPaint();
    private Paint strokePaint = getPaintStroke();
    private RectF bounds = new RectF();

    public KGIPieChart(Context context) {
        super(context);
    }

    public KGIPieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private Paint getPaint() {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        paint.setAntiAlias(true);
        return paint;
    }

    private Paint getPaintStroke() {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        return paint;
    }

    @Override
    public void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        int size = Math.min(w, h);
        // Centres the square along the longer side, so a 300 by 200 view gets a 200 px square
        // starting at x 50.
        int x_off = (w - size) / 2;
        int y_off = (h - size) / 2;
        bounds.set(x_off, y_off, x_off + size, y_off + size);

        // draw white color background
        fillPaint.setShader(null);
        fillPaint.setColor(0xFFFFFFFF);
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.width() / 2.0f, fillPaint);

        // sum of values
        double sum = 0;
        for (int i = 0; i < slices.size(); ++i) {
            sum += slices.get(i).value;
        }

        // With no slices, or values summing to zero, only the white disc shows; this also keeps
        // the division below from running on zero.
        if (sum == 0) {
            return;
        }

        float start = 0.0f;
        // Degrees per unit: values 1, 1 and 2 sum to 4 and give 90, 90 and 180 degrees, laid out
        // one after another from angle 0.
        double k = 360.0 / sum;
        for (int i = 0; i < slices.size(); ++i) {
            Slice slice = slices.get(i);
            float sweep = (float) (k * slice.value);

            fillPaint.setShader(new RadialGradient(bounds.centerX(), bounds.centerY(), bounds.width() / 2.0f,
                    0xFFFFFFFF, slice.color, Shader.TileMode.MIRROR));
            canvas.drawArc(bounds, start, sweep, true, fillPaint);

            // The outline is skipped for an empty wedge or a full circle.
            if (sweep > 0 && sweep < 360) {
                canvas.drawArc(bounds, start, sweep, true, strokePaint);
            }

            start += sweep;
        }
    }

    public void setValue(List<Slice> slices) {

        // The given list itself is kept, so later changes to it appear on the next draw.
        this.slices = slices;
        this.invalidate();
    }
}
