/*
 * Draws one marker per page, circle or bar, in a row of equal slots indicatorSize pixels wide,
 * with the marker at pagePosition in selectedColor and the rest in normalColor. Each setter stores
 * its value and invalidates so the row is redrawn.
 */
package com.teltanor.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class PageIndicator extends View {

  private Paint paint;
  /**
   * pagePosition -1 highlights no marker; indicatorSize holds pixels.
   */
  private int pageCount = 0, pagePosition = -1, indicatorSize;
  private int selectedColor = 0xFF367FEA, normalColor = 0xFF6A6A6A;
  // 0: circle, 1: bar
  private byte indicatorStyle = 0;
  // 0: center, 1: left, 2: right
  private byte align = 0;

  public PageIndicator(Context context) {
    super(context);
    initPaint();
  }

  public PageIndicator(Context context, AttributeSet attrs) {
    super(context, attrs);
    initPaint();
  }

  // indicatorSize取DP以符合整體介面,Dp一種是Dpi的1/160
  private int dpToPx(int dp) {
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources()
        .getDisplayMetrics());
  }

  private void initPaint() {
    indicatorSize = dpToPx(20);
    Paint p = new Paint();
    p.setStyle(Paint.Style.FILL);
    p.setStrokeWidth(0);
    p.setAntiAlias(true);
    paint = p;
  }

  public int getPageCount() {
    return pageCount;
  }

  @Override
  public void onDraw(Canvas canvas) {
    int w = getWidth(), h = getHeight(), centerX = w / 2, centerY = h / 2;
    int totalWidth = pageCount * indicatorSize;
    // Example: width 300, 5 pages of 40 px, totalWidth 200: centred puts slot centres at 70 to
    // 230, left at 20 to 180, right at 120 to 280. Other align values mean centred.
    if (align == 1) {
      centerX = totalWidth / 2;
    } else if (align == 2) {
      centerX = w - totalWidth / 2;
    }
    for (int i = 0; i < pageCount; i++) {
      int x = centerX - totalWidth / 2 + i * indicatorSize + indicatorSize / 2;
      if (i == pagePosition) {
        paint.setColor(selectedColor);
      } else {
        paint.setColor(normalColor);
      }
      // Bars are half a slot wide over the middle half of the height; circles have a radius of a
      // quarter slot. Style values other than 1 draw circles.
      if (indicatorStyle == 1) {
        canvas.drawRect(x - indicatorSize / 4, h / 4, x + indicatorSize / 4, h * 3 / 4, paint);
      } else // circle
      {
        canvas.drawCircle(x, centerY, indicatorSize / 4, paint);
      }
    }
  }

  public void setAlign(byte align) {
    this.align = align;
    invalidate();
  }

  /**
   * Takes dp and stores the converted pixels.
   */
  public void setIndicatorSize(int indicatorSize) {
    this.indicatorSize = dpToPx(indicatorSize);
    invalidate();
  }

  public void setIndicatorStyle(byte style) {
    this.indicatorStyle = style;
    invalidate();
  }

  public void setPageCount(int count) {
    pageCount = count;
    invalidate();
  }

  public void setPagePosition(int pos) {
    pagePosition = pos;
    invalidate();
  }
}
