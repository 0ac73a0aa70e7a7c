/*
 * Floats a small button panel over the bottom-right corner of the main chart's inner axis area, in
 * a separate window added through WindowManager. A touch-down on any listed chart shows the panel
 * with an in animation and starts a five-second auto-hide timer, and each button press restarts
 * that timer; a pinned panel ignores the timer. The buttons pan, zoom or move the crosshair on
 * charts.get(0), and mode decides whether zoom acts on the chart or on its left or right axis
 * scale. The window is 0×0 while hidden and WRAP_CONTENT while shown, and animationState with
 * needsLayout holds back repositioning until an animation has ended.
 */
package com.teltanor.component.chart;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.teltanor.component.AppResources;

import java.util.List;

public final class ChartActionPanel {

    /**
     * Values for mode; MODE_CHART is the default.
     */
    public static byte MODE_CHART = 0;
    public static byte MODE_LEFT_AXIS = 1;
    public static byte MODE_RIGHT_AXIS = 2;

    private KGIChart mainChart;
    private List<KGIChart> charts;
    public byte mode = MODE_CHART;
    
    FrameLayout container;
    View panelView;
    Context context;
    WindowManager.LayoutParams layoutParams;
    WindowManager windowManager;
    /**
     * Set when the inner chart area changes during an animation, so updatePosition runs once that
     * animation ends; updatePosition clears it.
     */
    boolean needsLayout = true;
    /**
     * 1 while the in animation runs, -1 while the out animation runs, 0 otherwise.
     */
    int animationState = 0;
    
    /**
     * Bound to the Looper of the constructing thread, so the auto-hide task and the posted window
     * resizes run on that thread.
     */
    Handler handler = new Handler();
    /**
     * Posted by resetAutoHideTimer; plays the out animation, then shrinks the window.
     */
    private Runnable autoHideTask = new Runnable() {
        @Override
        public void run() {
            // a pinned panel stays visible
            if(((String) pinButton.getTag()).equals("1")){
                return;
            }

            Animation animation = AnimationUtils.loadAnimation(context, AppResources.anim.chart_action_button_out);
            animation.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    animationState = -1;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animationState = 0;
                    // Hidden only when the out animation has finished, so the animation stays
                    // visible.
                    container.setVisibility(View.INVISIBLE);
                    
                    // Posted to run after this callback returns; shrinks the window to 0×0 and
                    // applies any move that was held back during the animation.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            layoutParams.height = 0;
                            layoutParams.width = 0;
                            // Skipped once detach has removed the window, since updateViewLayout
                            // needs an attached view.
                            if (container.getParent() != null) {
                                windowManager.updateViewLayout(container, layoutParams);
                            }

                            if (needsLayout) {
                                updatePosition();
                            }
                        }
                    });
                }
            });
            panelView.startAnimation(animation);
        }
    };

    private ImageButton pinButton;
    private ImageButton crosshairButton;
    @SuppressWarnings("unused")
    private ImageButton settingButton;
    @SuppressWarnings("unused")
    private ImageButton drawButton;
    private ImageButton leftButton;
    private ImageButton rightButton;
    private ImageButton zoomInButton;
    private ImageButton zoomOutButton;

    /**
     * Toggles the pinned state: tag "1" becomes "0" with the pin2 icon, anything else becomes "1"
     * with the pin icon.
     */
    private OnClickListener pinClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            resetAutoHideTimer();

            ImageButton button = (ImageButton) v;
            String value;

            if (((String) button.getTag()).equals("1")) {
                button.setImageResource(AppResources.ChartIcons.pin2);
                value = "0";
            } else {
                button.setImageResource(AppResources.ChartIcons.pin);
                value = "1";
            }

            button.setTag(value);
        }
    };

    private OnClickListener crosshairClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            resetAutoHideTimer();
            KGIChart main = charts.get(0);
            // A negative touch position is the no-crosshair case, judging by the left and right
            // buttons' test.
            main.setTouchPos(-1);
        }
    };

    /**
     * With a crosshair (touch position >= 0) steps it one item back; otherwise pans the chart with
     * pan(1). The right button mirrors this with moveTouchPos(1) or pan(-1).
     */
    private OnClickListener leftClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            resetAutoHideTimer();
            KGIChart main = charts.get(0);
            if (main.getTouchPos() >= 0) {
                main.moveTouchPos(-1);
            } else {
                main.pan(1);
            }
        }
    };

    private OnClickListener rightClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            resetAutoHideTimer();
            KGIChart main = charts.get(0);
            if (main.getTouchPos() >= 0) {
                main.moveTouchPos(1);
            } else {
                main.pan(-1);
            }
        }
    };

    /**
     * In an axis mode calls zoomOut on that axis scale and redraws the chart; in chart mode calls
     * zoom(-1), the same call a pinch makes when the fingers spread.
     */
    private OnClickListener zoomInClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            resetAutoHideTimer();

            if (mode == MODE_LEFT_AXIS) {
                KGIChart main = charts.get(0);
                main.getLayerAxis().getLeftAxis().zoomOut();
                main.redrawAll();
            } else if (mode == MODE_RIGHT_AXIS) {
                KGIChart main = charts.get(0);
                main.getLayerAxis().getRightAxis().zoomOut();
                main.redrawAll();
            } else {
                KGIChart main = charts.get(0);
                main.zoom(-1);
            }
        }
    };

    /**
     * Mirror of the zoom-in button: zoomIn on the chosen axis scale, or zoom(1), as a closing
     * pinch does.
     */
    private OnClickListener zoomOutClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            resetAutoHideTimer();

            if (mode == MODE_LEFT_AXIS) {
                KGIChart main = charts.get(0);
                main.getLayerAxis().getLeftAxis().zoomIn();
                main.redrawAll();
            } else if (mode == MODE_RIGHT_AXIS) {
                KGIChart main = charts.get(0);
                main.getLayerAxis().getRightAxis().zoomIn();
                main.redrawAll();
            } else {
                KGIChart main = charts.get(0);
                main.zoom(1);
            }
        }
    };

    /**
     * Added to every chart; on ACTION_DOWN repositions the panel, plays the in animation if it is
     * hidden, and in every case restarts the timer. Returns false, so the event is not claimed
     * here.
     */
    private OnTouchListener showOnTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                updatePosition();

                if (container.getVisibility() != View.VISIBLE) {
                	container.setVisibility(View.VISIBLE);
                	
                    // The window grows back to WRAP_CONTENT on the next handler turn, after
                    // visibility has been set.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            layoutParams.height = LayoutParams.WRAP_CONTENT;
                            layoutParams.width = LayoutParams.WRAP_CONTENT;
                            if (container.getParent() != null) {
                                windowManager.updateViewLayout(container, layoutParams);
                            }
                        }
                    });

                    Animation animation = AnimationUtils.loadAnimation(context, AppResources.anim.chart_action_button_in);
                    animation.setAnimationListener(new AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            animationState = 1;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            animationState = 0;

                            if (needsLayout) {
                                updatePosition();
                            }
                        }
                    });
                    panelView.startAnimation(animation);
                }

                resetAutoHideTimer();
            }

            return false;
        }
    };

    /**
     * Position follows mainchart while the buttons act on charts.get(0), so the list must not be
     * empty before a button is pressed.
     */
    public ChartActionPanel(Context context, List<KGIChart> charts, KGIChart mainchart) {
        this.context = context;
        this.charts = charts;
        this.mainChart = mainchart;

        // Repositions at once when no animation is running, otherwise defers through needsLayout
        // so the window does not move mid-animation.
        mainchart.getLayerAxis().setOnInnerRectChangedListener(new AxisChartView.InnerRectListener() {
            @Override
            public void onInnerRectChanged() {
                if (animationState == 0) {
                    updatePosition();
                } else {
                    needsLayout = true;
                }
            }
        });

        for (KGIChart chart : charts) {
            chart.addTouchListener(showOnTouchListener);
        }

        if (panelView == null) {
            View panel = LayoutInflater.from(context).inflate(AppResources.layout.chart_action_button, null, false);
         
            pinButton = (ImageButton) panel.findViewById(AppResources.id.ib_pin);
            crosshairButton = (ImageButton) panel.findViewById(AppResources.id.ib_crosshairline); 
            leftButton = (ImageButton) panel.findViewById(AppResources.id.ib_left);
            rightButton = (ImageButton) panel.findViewById(AppResources.id.ib_right); 
            zoomInButton = (ImageButton) panel.findViewById(AppResources.id.ib_zoom_in);
            zoomOutButton = (ImageButton) panel.findViewById(AppResources.id.ib_zoom_out);
            settingButton = (ImageButton) panel.findViewById(AppResources.id.ib_setting);
            drawButton = (ImageButton) panel.findViewById(AppResources.id.ib_draw);

            pinButton.setOnClickListener(pinClickListener);
            crosshairButton.setOnClickListener(crosshairClickListener);
            leftButton.setOnClickListener(leftClickListener);
            rightButton.setOnClickListener(rightClickListener);
            zoomInButton.setOnClickListener(zoomInClickListener);
            zoomOutButton.setOnClickListener(zoomOutClickListener);

            panelView = panel;
            
    		// Window starts at 0×0 at the top-left, translucent at half alpha, and not focusable,
    		// so key input stays with the window beneath.
    		layoutParams = new WindowManager.LayoutParams();

    		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
    		layoutParams.x = 0;
    		layoutParams.y = 0;
    		layoutParams.height = 0;
    		layoutParams.width = 0;
    		layoutParams.format = PixelFormat.TRANSLUCENT;

    		layoutParams.alpha = 0.5f;
    		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
    		layoutParams.windowAnimations = 0;
          
            container = new FrameLayout(this.context);
            windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
            // The window stays added until detach removes it.
            windowManager.addView(container, layoutParams);

            container.addView(panelView);
            // Starts hidden; the first touch-down on a chart shows it.
            container.setVisibility(View.INVISIBLE);
        }
    }
    
	/**
	 * Aligns the panel's bottom-right corner with the inner area's bottom-right corner. measure(0,
	 * 0) is UNSPECIFIED on both axes, which gives the panel's natural size. Returns early if the
	 * window is detached or there is no inner area, leaving needsLayout set.
	 */
	public final void updatePosition(){
		if(container.getParent() == null) return;
		Rect rect = mainChart.getLayerAxis().getInnerArea();	
		if(rect == null) return;
		
		int[] pos = new int[2];
		mainChart.getLocationInWindow(pos);
		panelView.measure(0, 0);

		// Example: chart at window (0, 200), inner right 700, bottom 400, panel 180×60, gives x =
		// 520 and y = 540.
		layoutParams.x = pos[0] + rect.right - panelView.getMeasuredWidth();
		layoutParams.y = pos[1] + rect.bottom - panelView.getMeasuredHeight();

		if (container.getParent() != null) {
			windowManager.updateViewLayout(container, layoutParams);
		}
		
		needsLayout = false;
	 }

    /**
     * Cancels the timer and hides at once with no animation, whether pinned or not, then shrinks
     * the window on the next handler turn.
     */
    public void hide() {
        handler.removeCallbacks(autoHideTask);
        if (container.getVisibility() == View.VISIBLE) {
            container.setVisibility(View.INVISIBLE);
            
            handler.post(new Runnable() {
                @Override
                public void run() {
                    layoutParams.height = 0;
                    layoutParams.width = 0;
                    if (container.getParent() != null) {
                        windowManager.updateViewLayout(container, layoutParams);
                    }

                    if (needsLayout) {
                        updatePosition();
                    }
                }
            });
        }
    }

    /**
     * Removes the window and takes the show listener off every chart, so later touches no longer
     * show the panel.
     */
    public void detach() {
        windowManager.removeView(container);
        for (KGIChart chart : charts) {
            chart.touchListeners.remove(showOnTouchListener);
        }
    }
    
    /**
     * Drops any pending hide first, so the panel hides 5000 ms after the last call.
     */
    public void resetAutoHideTimer() {
        handler.removeCallbacks(autoHideTask);
        handler.postDelayed(autoHideTask, 5000);
    }
}
