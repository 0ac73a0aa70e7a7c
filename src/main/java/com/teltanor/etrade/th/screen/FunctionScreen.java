/*
 * Base for a screen made of several function parts. A subclass builds the view and the part list,
 * and this class forwards its lifecycle and state calls to each part in list order. It passes the
 * parts' events on to the host callback, and runs background tasks on one lazily started worker
 * thread fed by a queue. In the shown subclasses the part list exists only after createRootView
 * has run createView, so that must come first. destroy ends the worker and drops queued tasks.
 */
package com.teltanor.etrade.th.screen;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.teltanor.etrade.th.FunctionCallback;
import com.teltanor.etrade.th.ScreenCallback;
import com.teltanor.etrade.th.ScreenEvent;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.ScreenRegistry2.Screen;
import com.teltanor.etrade.th.model.ScreenState;
import com.teltanor.etrade.th.screen.function.ScreenFunction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public abstract class FunctionScreen {
    protected abstract View createView();
    protected abstract List<ScreenFunction> getFunctions();

    public  View                   rootView      = null;
    public  ViewGroup              container;
    public  Activity               activity      = null;
    public  Context                context       = null;
    public  Screen                 dataStore     = null;
    public  int                    screenType    = 0;

    ScreenCallback                     host;
    public  ScreenCallback         navigator;
    /**
     * A part with no entry, or with an empty list, counts as ungrouped in canLink. In dispatch,
     * such a part's events go to all parts.
     */
    Map<ScreenFunction, List<ScreenFunction>>  functionGroups = new HashMap<ScreenFunction, List<ScreenFunction>>();

    private Thread                     workerThread  = null;
    LinkedBlockingQueue<Runnable>      taskQueue     = null;

    public  boolean                    visible       = false;
    public  boolean                    shown         = false;


    // constructor
    public FunctionScreen(FunctionScreen screen, ViewGroup container) {
        // Copies activity, host, data store and type from an existing screen, but places the new
        // one in a different container.
        this(screen.activity, screen.host, screen.dataStore, screen.screenType, container);
    }

    public FunctionScreen(
            Activity activity, ScreenCallback host, Screen dataStore, int screenType, ViewGroup container) {
        this.activity = (activity);
        this.host = (host);
        this.navigator = host;
        this.context = activity;
        this.dataStore = (dataStore);
        this.screenType = screenType;
        this.container = container;
    }

    public void onConfigurationChanged(Configuration configuration) {
        for (ScreenFunction function:this.getFunctions())
            function.onStart();
    }

    private void startWorker() {
        // A new queue and thread are made only when no live worker exists, so repeated calls reuse
        // the running one.
        if (this.workerThread==null || !this.workerThread.isAlive()) {
            this.taskQueue = new LinkedBlockingQueue<Runnable>();
            this.workerThread = new Thread() {
                @Override
                public final void run() {
                    Runnable r;

                    // The field is reread on each pass, so after stopWorker sets it to null the
                    // thread ends once the current poll returns.
                    while (FunctionScreen.this.taskQueue != null) {
                        try {
                            // The 60 second timeout lets the loop recheck the queue field even
                            // when no task arrives; a null result just loops again.
                            r = FunctionScreen.this.taskQueue.poll(60L, TimeUnit.SECONDS);
                            if (r!=null) {
                                try {
                                    r.run();
                                } catch (RuntimeException e) {
                                    // A RuntimeException from a task is printed and the worker
                                    // goes on with later tasks. Other throwables end the thread.
                                    e.printStackTrace();
                                }
                            }
                        } catch (InterruptedException ex) {
                            // An interrupt, as sent by stopWorker, exits the loop.
                            break;
                        }
                    }
                }
            };
            this.workerThread.start();
        }
    }

    private void stopWorker() {
        if (this.workerThread!=null && this.workerThread.isAlive())
            this.workerThread.interrupt();
        // Queued tasks are discarded, and the next runOnWorkerThread starts a fresh worker and
        // queue.
        this.workerThread = null;

        if (this.taskQueue != null)
            this.taskQueue.clear();
        this.taskQueue = null;
    }

    private void destroyFunctions() {
        for (ScreenFunction f:this.getFunctions()) {
            f.getFlags();
        }
    }

    public final void runOnWorkerThread(Runnable r) {
        // A task posted from the worker itself runs at once instead of waiting in the queue behind
        // the task that posted it.
        if (Thread.currentThread()==this.workerThread)
            r.run();

        else {
            try {
                this.startWorker();
                // put does not wait on this unbounded queue; if it is interrupted, the task is not
                // queued.
                this.taskQueue.put(r);
            } catch (InterruptedException ex) {
            }
        }
    }

    public void onStart() {
        for (ScreenFunction f:this.getFunctions())
            f.onPause();
    }

    public void setFocus(boolean visible, boolean hasSelect) {
        // visible is stored either way; the host refreshes only when hasSelect is true.
        this.visible = visible;
        if (hasSelect)
            this.host.refresh();
    }

    public int getLayoutWidth() {
        return AppConfig.noSelection;
    }

    public final boolean canLink(ScreenFunction f1, ScreenFunction f2) {
        if (f2 == null)
            return false;
        // root View
        f1 = f1.createRootView();
        f2 = f2.createRootView();

        List<ScreenFunction> list1 = this.functionGroups.get(f1);
        List<ScreenFunction> list2 = this.functionGroups.get(f2);

        // Both parts were first replaced by the result of their createRootView. They link when
        // neither has a group, or when both have entries and the first's group holds the second.
        // For example, A with [B] and B with [A] gives true, but A with [B] and B ungrouped gives
        // false.
        if ((list1==null || list1.isEmpty()) && (list2==null || list2.isEmpty()))
            return true;
        else if (list1!=null && list2!=null && list1.contains(f2))
            return true;
        else
            return false;
    }

    public int getFlags() {
        return -1;
    }

    public void onPause() {
        for (ScreenFunction f:this.getFunctions())
            f.allFunctionsReady();
    }

    public final boolean allFunctionsReady() {
        for (ScreenFunction f:this.getFunctions()) {
            // Stops at the first part whose getOrientation is false; an empty list gives true.
            if (!f.getOrientation())
                return false;
        }
        return true;
    }

    public int getOrientation() {
        return AppConfig.isLoading ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    public int getBackgroundMode() {
        return 0;
    }

    public final void notifyScreenChanged() {
        this.host.closeScreen(this);
    }

    public final void createRootView() {
        this.rootView = this.createView();
    }


    public final void runOnUiThread(Runnable action) {
        this.activity.runOnUiThread(action);
    }

    public final void destroy() {
        // destroyFunctions only calls getFlags on each part; the worker is then interrupted and
        // its queue cleared.
        this.destroyFunctions();
        this.stopWorker();
    }

    public final void onShow() {
        for (ScreenFunction f:this.getFunctions())
            f.onShow();
        this.shown = true;
    }

    public final void onHide() {
        for (ScreenFunction f:this.getFunctions())
            f.onHide();
        this.shown = false;
    }

    public void hideKeyboard() {
        // Before createRootView there is no root view and no window token, so nothing is done.
        if (this.rootView != null) {
            InputMethodManager imm = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Handed to the parts; each method forwards to the host, passing this screen where the host
     * call takes one.
     */
    public FunctionCallback functionEvents = new FunctionCallback() {
        @Override
        public final void dispatch(ScreenState state) {
            FunctionScreen.this.host.showItem(state);
        }

        @Override
        public final void dispatch(ScreenEvent.ScreenEventType action, Object arg) {
            FunctionScreen.this.host.dispatchAction(action, arg);
        }

        @Override
        public final void setFunctionLoading(boolean loading) {
            FunctionScreen.this.host.setLoading(loading);
        }

        @Override
        public final boolean handleBack() {
            for (ScreenFunction f:FunctionScreen.this.getFunctions()) {
                // Back counts as handled as soon as one part's getBackgroundMode is true; the
                // later parts are not asked.
                if (f.getBackgroundMode())
                    return true;
            }
            return false;
        }

        @Override
        public final boolean dispatch(ScreenFunction function, ScreenEvent.ScreenEventType action, Object arg, boolean dispatch) {
            List<ScreenFunction> functions = FunctionScreen.this.getFunctions();
            List<ScreenFunction> groups;
            boolean result;
            boolean handled;

            // With no part list yet, the event goes straight to the host when dispatch is set.
            if (functions == null) {
                if (dispatch)
                    FunctionScreen.this.host.dispatchScreenAction(FunctionScreen.this, action, arg);
                return true;

            } else {
                // A null source reaches every part and never the host.
                if (function == null) {
                    // propagate to all
                    for (ScreenFunction f:functions)
                        f.propagateEvent(function, action, arg);

                } else {
                    // find chain
                    groups = FunctionScreen.this.functionGroups.get(function);
                    // A source with a group reaches only its group; otherwise it reaches all
                    // parts. The source itself is skipped in both cases.
                    if (groups != null)
                        functions = groups;

                    result = false;
                    handled = false;
                    for (ScreenFunction f:functions) {
                        if (function == f)
                            continue;

                        result = f.propagateEvent(function, action, arg);
                        // handled stays true once any part returns true, and the remaining parts
                        // are still asked. The host gets the event only if no part handled it and
                        // dispatch is true.
                        if (result || handled)
                            handled = true;
                    }

                    // dispatch to host
                    if (!handled && dispatch)
                        FunctionScreen.this.host.dispatchScreenAction(FunctionScreen.this, action, arg);
                }
                // Both branches return true, whatever the parts returned.
                return true;
            }
        }

        @Override
        public final void setFunctionEnabled(boolean hasSelect) {
            FunctionScreen.this.host.setScreenVisible(FunctionScreen.this, hasSelect);
        }
    };
}
