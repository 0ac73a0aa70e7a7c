/*
 * Lays out a row of MyToggleButton tabs and switches between them. Tapping a tab that is off turns
 * that tab on and the others off, stores its index and tells the TabListener. Programmatic
 * selection takes the same path as a tap. setSelection, and the automatic pick of the first tab
 * when it is added, post a runnable through a Handler that performs a click on the chosen child.
 */
package com.teltanor.component;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

public class KGITabHost extends LinearLayout {
    public interface   TabListener {
        void   onTabSelected(int index);
    }

    /**
     * Index of the selected tab, -1 until a tab exists. setSelection writes it before the posted
     * click runs, and the click listener writes it again.
     */
    public int                  selectedIndex=-1;
    private Handler             handler;
    private Runnable            selectRunnable3=new Runnable() {
        @Override
        public final void run() {
            // Runs through the handler after the current call has returned. The child at
            // selectedIndex must still exist by then.
            KGITabHost.this.getChildAt(KGITabHost.this.selectedIndex).performClick();
        }
    };
    private TabListener tabListener;
    private OnClickListener     tabClickListener=new OnClickListener() {
        @Override
        public final void onClick(View v) {
            // A tab that is already on is ignored, so clicking it again neither resets the others
            // nor notifies the listener.
            if(((MyToggleButton)v).on)
               return;

            // The clicked tab is found by identity while the others are turned off. If the view is
            // not a child here, the index stays 0.
            int       selectedIndex=0;
            int       tabCount=KGITabHost.this.getChildCount();

            for(int i=0;i<tabCount;++i) {
                  MyToggleButton tabButton=(MyToggleButton)KGITabHost.this.getChildAt(i);

                  if(v!=tabButton)
                     tabButton.setOnOff(false);
                  else {
                     tabButton.setOnOff(true);
                     selectedIndex=i;
                  }
            }

            KGITabHost.this.selectedIndex=selectedIndex;

            if(KGITabHost.this.tabListener!=null)
               KGITabHost.this.tabListener.onTabSelected(selectedIndex);
        }
    };

    private void scheduleSelection() {
        // Removing before posting keeps at most one selection pending, so several setSelection
        // calls in one pass lead to a single click, on the last index.
        handler.removeCallbacks(selectRunnable3);
        handler.post(selectRunnable3);
    }

    private void init() {
        handler=new Handler();
    }

    public KGITabHost(Context context) {
        super(context);
        init();
    }

    public KGITabHost(Context context,AttributeSet attrs) {
        super(context,attrs);
        init();
    }

    public final MyToggleButton addTab(String text,int width,int weight) {
        Context    context=getContext();
        Resources  res=context.getResources();
        DisplayMetrics    metrics=res.getDisplayMetrics();
        // Converts 10dp of horizontal padding to pixels for the current display.
        int        paddingHorizontal=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10,metrics);
        MyToggleButton    toggleButton=new MyToggleButton(context);

        toggleButton.setMinWidth(0);
        toggleButton.setText(text);
        toggleButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
        toggleButton.setPadding(paddingHorizontal,0,paddingHorizontal,0);
        toggleButton.setOnOffTextColor(0xFF6A6A6A);
        toggleButton.setBackgroundResources(AppResources.Drawable.tab_select2,AppResources.Drawable.tab_unselect2);
        toggleButton.setOnClickListener(tabClickListener);

        LayoutParams    toggLblayoutParams=new LayoutParams(width,LayoutParams.MATCH_PARENT);

        toggLblayoutParams.weight=weight;

        // Each tab after the first gets a 1px left margin as a separator.
        if(this.getChildCount()!=0)
           toggLblayoutParams.leftMargin=1;

        addView(toggleButton,toggLblayoutParams);

        // The first tab is selected through a post. A listener set right after addTab in the same
        // pass therefore still receives onTabSelected(0).
        if(this.getChildCount()==1) {
           selectedIndex=0;
           scheduleSelection();
        }
        return toggleButton;
    }

    public int getSelection() {
        return selectedIndex;
    }

    public void setOnTabListener(TabListener listener) {
        this.tabListener=listener;
    }

    public void setSelection(int index) {
        // Indices out of range, and the index already selected, are ignored.
        if(index<0 || index>=getChildCount())
           return;

        if(selectedIndex==index)
           return;

        selectedIndex=index;
        scheduleSelection();
    }
}
