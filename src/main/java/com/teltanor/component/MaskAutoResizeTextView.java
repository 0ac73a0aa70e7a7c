/*
 * Draws a translucent overlay on an auto-resizing text view while its text is changing. When
 * autoMask is on, each change to a new non-empty text masks the view and restarts a 300 ms timer
 * that unmasks it. Clearing the text unmasks at once. autoMask comes from the Mask styled
 * attribute or from setAutoMask. onDraw paints the overlay on top of the normal drawing whenever
 * masked is set, and setMask drives it directly as well.
 */
package com.teltanor.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

public class MaskAutoResizeTextView extends AutoResizeTextView2 implements Maskable {
    /**
     * Static, so a single light grey paint at alpha 0x33 serves every instance.
     */
    private static Paint    overlayPaint=new Paint();
    private   boolean    masked=false;
    private   boolean    autoMask=false;

    public MaskAutoResizeTextView(Context context) {
        super(context);
        // The watcher is attached in the constructor body because field initialisers such as
        // textWatcher have not run until super returns.
        attachTextWatcher();
    }

    public MaskAutoResizeTextView(Context context,AttributeSet attrs) {
        super(context,attrs);

        TypedArray a=getContext().obtainStyledAttributes(attrs,AppResources.Styleable.Mask);

        autoMask=a.getBoolean(AppResources.Styleable.Mask_autoMask,false);
        a.recycle();
        attachTextWatcher();
    }

    private TextWatcher    textWatcher=new TextWatcher() {
              // Holds the previous text, so setting unchanged content does not mask. It is updated
              // on every change, even with autoMask off.
              String    lastText="";

              @Override
              public final void afterTextChanged(Editable s) {
                  String    text=s.toString();

                  if(MaskAutoResizeTextView.this.autoMask) {
                        if(text.isEmpty()) {
                            // Empty text cancels any pending unmask and clears the mask
                            // immediately.
                            removeCallbacks(unmaskRunnable);
                            MaskAutoResizeTextView.this.setMask(false);
                        }
                        else if(!lastText.equals(text)) {
                           MaskAutoResizeTextView.this.setMask(true);
                           // Cancelling the pending unmask before posting a new one extends the
                           // mask: changes at 0 and 200 ms unmask at 500 ms.
                           removeCallbacks(unmaskRunnable);
                           MaskAutoResizeTextView.this.postDelayed(unmaskRunnable,300);
                        }
                  }

                 lastText=text;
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
                 MaskAutoResizeTextView.this.setMask(false);
              }
    };

    private void attachTextWatcher() {
        addTextChangedListener(textWatcher);
    }

    static{
        overlayPaint.setColor(0x33CCCCCC);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(masked)
           canvas.drawRect(0,0,getWidth(),getHeight(),overlayPaint);
    }

    public void setAutoMask(boolean autoMask) {
        this.autoMask=autoMask;

        // Turning autoMask off also clears any mask currently shown.
        if(!autoMask)
           setMask(false);
    }

    @Override
    public void setMask(boolean val) {
        // Invalidates only when the state really changes, so setting the same state twice causes
        // no redraw.
        if(masked!=val) {
           masked=val;
           invalidate();
       }
    }
}
