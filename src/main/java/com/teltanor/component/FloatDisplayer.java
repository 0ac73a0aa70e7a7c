/*
 * Lets the user drag this view around inside its parent by rewriting the left and top margins of
 * its FrameLayout.LayoutParams. onTouchEvent stores the raw screen position on each down and move
 * event. On a move it adds the change since the last event to the margins, clamped so the view
 * stays inside the parent. The setters place the view directly and do not clamp. Every method
 * casts the layout params, so a parent that supplies other params types raises a
 * ClassCastException.
 */
package com.teltanor.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class FloatDisplayer extends LinearLayout {
    /**
     * Raw screen coordinates of the last down or move event. Each move is measured from them, so
     * they must be refreshed after every handled event.
     */
    private   float    lastRawX,lastRawY;

    public FloatDisplayer(Context context) {
        super(context);
    }

    public FloatDisplayer(Context context,AttributeSet attrs) {
        super(context, attrs);
    }

    public final void resetLocation() {
        // Zero margins put the view at the parent's top-left corner. setLayoutParams is what
        // triggers the new layout.
        FrameLayout.LayoutParams params=(FrameLayout.LayoutParams)getLayoutParams();
        params.leftMargin=0;
        params.topMargin=0;
        setLayoutParams(params);
    }

    public final void setLocation(int x,int y) {
        FrameLayout.LayoutParams params=(FrameLayout.LayoutParams)getLayoutParams();
        params.leftMargin=x;
        params.topMargin=y;
        setLayoutParams(params);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int    action=event.getAction();
        float  curRawX=event.getRawX();
        float  curRawY=event.getRawY();

        // A down event changes nothing here but falls through to store its position, which anchors
        // the first move.
        if(action==MotionEvent.ACTION_DOWN)
            ;
        else if(action==MotionEvent.ACTION_MOVE) {
            float    offsetXSum=curRawX-lastRawX;
            float    offsetYSum=curRawY-lastRawY;
            int      floatDisplayerWidth=getWidth();
            int      floatDisplayerHeight=getHeight();
            int      parentWidth=((View)getParent()).getWidth();
            int      parentHeight=((View)getParent()).getHeight();
            FrameLayout.LayoutParams params=(FrameLayout.LayoutParams)this.getLayoutParams();

            // The compound assignment truncates the float delta into the int margin. The
            // right-edge clamp runs before the left one, so a view wider than its parent ends at
            // margin 0. Example: parent 500, view 100, margin 390 and delta +30 give 420, clamped
            // to 400.
            params.leftMargin+=offsetXSum;
            if(params.leftMargin+floatDisplayerWidth>parentWidth)
               params.leftMargin=parentWidth-floatDisplayerWidth;
            if(params.leftMargin<0)
               params.leftMargin=0;

            params.topMargin+=offsetYSum;
            if(params.topMargin+floatDisplayerHeight>parentHeight)
               params.topMargin=parentHeight-floatDisplayerHeight;
            if(params.topMargin<0)
               params.topMargin=0;

            setLayoutParams(params);
        }
        else
            return true;

        // Up and other actions have already returned, so the stored position only follows down and
        // move events.
        lastRawX=curRawX;
        lastRawY=curRawY;

        // Returning true for the down event keeps the following move events coming to this view.
        return true;
    }

    /**
     * Unlike the drag, these setters apply the value as given, with no clamping to the parent.
     */
    public void setLeftLocation(int x) {
        FrameLayout.LayoutParams params=(FrameLayout.LayoutParams)this.getLayoutParams();
        params.leftMargin=x;
       setLayoutParams(params);
    }

    public void setTopLocation(int y) {
        FrameLayout.LayoutParams params=(FrameLayout.LayoutParams)this.getLayoutParams();
        params.topMargin=y;
        setLayoutParams(params);
    }
}
