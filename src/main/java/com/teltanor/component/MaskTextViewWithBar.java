/*
 * Draws a translucent overlay on a ProgressBarTextView while its text is changing. With autoMask
 * on, a change to new non-empty text masks the view and schedules an unmask 300 ms later, and
 * every further change restarts that delay. Clearing the text unmasks immediately. autoMask comes
 * from the Mask styled attribute or from setAutoMask. onDraw paints the overlay above the base
 * drawing whenever masked is set.
 */
package com.teltanor.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

public class MaskTextViewWithBar extends ProgressBarTextView implements Maskable {
    /**
     * Static and shared by every instance: light grey with alpha 0x33.
     */
    private static Paint    overlayPaint=new Paint();
    private   boolean    masked=false;
    private   boolean    autoMask=false;

    public MaskTextViewWithBar(Context context) {
        super(context);
        // initPaint attaches the text watcher. It runs after super returns, once the textWatcher
        // field has been initialised.
        initPaint();
    }

    public MaskTextViewWithBar(Context context,AttributeSet attrs) {
        super(context,attrs);

        TypedArray a=getContext().obtainStyledAttributes(attrs,AppResources.Styleable.Mask);

        autoMask=a.getBoolean(AppResources.Styleable.Mask_autoMask,false);
        a.recycle();
        initPaint();
    }

    private TextWatcher    textWatcher=new TextWatcher() {
              // Last seen text, so identical content does not trigger the mask. It is stored on
              // every change, even when autoMask is off.
              String    lastText="";

              @Override
              public final void afterTextChanged(Editable s) {
                  String    thisText=s.toString();

                  if(MaskTextViewWithBar.this.autoMask) {
                        if(thisText.isEmpty()) {
                            // Empty text cancels the scheduled unmask and hides the overlay
                            // straight away.
                            removeCallbacks(unmaskRunnable);
                            MaskTextViewWithBar.this.setMask(false);
                        }
                        else if(!lastText.equals(thisText)) {
                           MaskTextViewWithBar.this.setMask(true);
                           // Removing and reposting the unmask means it fires 300 ms after the
                           // latest change. Changes at 0 and 200 ms unmask at 500 ms.
                           removeCallbacks(unmaskRunnable);
                           MaskTextViewWithBar.this.postDelayed(unmaskRunnable,300);
                        }
                  }

                 lastText=thisText;
              }

              @Override
              public final void beforeTextChanged(CharSequence s,int start,int before,int after) {

              }

              @Override
              public final void onTextChanged(CharSequence s,int start,int before,int count) {
              }
    };
    private Runnable   unmaskRunnable=new Runnable() {
              @Override
              public final void run() {
                 MaskTextViewWithBar.this.setMask(false);
              }
    };

    private void initPaint() {
        addTextChangedListener(textWatcher);
    }

    static{
        overlayPaint.setColor(0x33CCCCCC);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Drawn after the base drawing, so the overlay sits on top of it.
        if(masked)
           canvas.drawRect(0,0,getWidth(),getHeight(),overlayPaint);
    }

    public void setAutoMask(boolean autoMask) {
        this.autoMask=autoMask;

        // Switching autoMask off also removes a visible mask.
        if(!autoMask)
           setMask(false);
    }

    @Override
    public void setMask(boolean val) {
        // Only a real change of state triggers a redraw.
        if(masked!=val) {
           masked=val;
           invalidate();
       }
    }
}
