/*
 * Hosts every screen of the app inside one FrameLayout and decides which screen is on top, while
 * tracking connection, initialization and login state. Startup waits in onCreate for the runtime
 * permissions, then PermissionQueue loads defaults and the external settings file, builds the
 * menus and opens the Update screen. Screens call back through screenCallback and the connection
 * reports through connectionListener; both funnel into navigateTo and showTopScreen on the UI
 * thread, and these keep screenStack (index 0 is the top) in step with the container's child
 * views. Two delayed runnables posted on screenContainer end the session: one after a failed
 * connection, one at the daily logout time. shutdown tears everything down once and is reached
 * from finish and onDestroy.
 */
package com.teltanor.etrade.th;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.teltanor.component.BackBlockingDialog;
import com.teltanor.component.DrawerMenu;
import com.teltanor.component.FloatDockLayout;
import com.teltanor.component.ToastUtil;
import com.teltanor.core.task.WorkerPool;
import com.teltanor.core.time.DateTime;
import com.teltanor.core.time.PreciseDateTime;
import com.teltanor.etrade.th.ScreenEvent.ActionRequest;
import com.teltanor.etrade.th.ScreenEvent.ScreenEventType;
import com.teltanor.etrade.th.ScreenRegistry2.ScreenInfo;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.AppPreferences;
import com.teltanor.etrade.th.common.Dialogs;
import com.teltanor.etrade.th.common.FileUtil;
import com.teltanor.etrade.th.common.IniSettings;
import com.teltanor.etrade.th.common.Logger;
import com.teltanor.etrade.th.common.Notifier;
import com.teltanor.etrade.th.common.ServerClock;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.developer.SecretTapListener;
import com.teltanor.etrade.th.developer.SettingKeys;
import com.teltanor.etrade.th.model.ScreenState;
import com.teltanor.etrade.th.screen.CollapsiblePanelScreen;
import com.teltanor.etrade.th.screen.FunctionScreen;
import com.teltanor.transport.Packet;
import com.teltanor.transport.PacketListener;
import com.teltanor.transport.Subscription;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Screens reach the activity only through screenCallback and the connection only through
 * connectionListener, so all screen-stack changes happen in this class on the UI thread.
 */
public class MainActivity extends Activity {
    /**
     * Created in onCreate with the permissions still to be granted; its onPermissionGranted runs
     * the real startup once that list is empty.
     */
    private PermissionQueue permissionQueue;
    private Activity activity = null;
    /**
     * Parent of every screen root view, the background view and the menus; its handler also
     * carries the clock tick and both timeout runnables.
     */
    FrameLayout screenContainer = null;
    private ViewGroup headerLayout = null;
    private TextView dateText = null;
    private TextView timeText = null;
    private DrawerMenu leftMenu;
    /**
     * Floating dock used when AppConfig.defaultSelection is 0; bottomMenuScreen is used instead
     * when it is 1, so at most one of the two is built.
     */
    private FloatDockLayout sideMenu;
    private FunctionScreen sideMenuScreen;
    private FunctionScreen bottomMenuScreen;
    /**
     * Kept outside screenStack so that popping or clearing the stack never touches it;
     * closePreloadScreen is its only teardown path.
     */
    private FunctionScreen preloadScreen;
    /**
     * True between onOpen or onReset and onClose or onIdle; sessionTimeoutRunnable only shows its
     * dialog while this is true.
     */
    private boolean connected = false;
    /**
     * Set once the Update screen reports success; until then navigateTo turns every request into
     * Update.
     */
    private boolean initialized = false;
    /**
     * Until this is set by the Login screen, navigateTo turns every request except OpenCommonWeb
     * into Login.
     */
    boolean loggedIn = false;
    /**
     * Server time when the Login screen reported success; onStart measures from it to decide
     * whether the daily logout time has passed.
     */
    private Calendar loginTime = null;
    /**
     * Guards the post-failure timer so that repeated connection failures do not restart it;
     * timeoutStart holds the wall-clock start that onStart uses to work out the time left.
     */
    boolean timeoutActive = false;
    Calendar timeoutStart = null;
    /**
     * Posted by showConnectionFailDialog with AppConfig.sessionTimeoutMs; when it fires the user
     * counts as logged out, so the next successful connection shows Login instead of Preload.
     */
    Runnable timeoutRunnable = new Runnable() {
        public final void run() {
            loggedIn = false;
            timeoutActive = false;
        }
    };
    /**
     * Daily auto-logout, posted by scheduleAutoLogout and run at once by onStart when the logout
     * time has already passed. It always clears loggedIn, but only asks the user to log in again
     * when a connection is up and a session was active.
     */
    private Runnable sessionTimeoutRunnable = new Runnable() {
        public final void run() {
            if(connected && loggedIn) {
                loggedIn = false;

                // The dialog's content view is centered by casting it to TextView; its confirm
                // action goes through navigateTo, which renews the session state for Login.
                TextView tv = (TextView) Dialogs.showConfirmDialog(MainActivity.this, null, getString(R.string.io_session_timeout), new Runnable() {
                    public void run() {
                        navigateTo(null, ScreenEventType.Login, null);
                    }
                }).contentView;
                tv.setGravity(Gravity.CENTER);
            } else {
                loggedIn = false;
            }
        }
    };
    /**
     * Ordered stack of open screens, index 0 being the one shown; removeScreen, clearScreenStack
     * and navigateTo keep it matched with the views in screenContainer.
     */
    private List<FunctionScreen> screenStack = new ArrayList<FunctionScreen>();
    BackBlockingDialog loadingDialog;
    Thread connectThread;
    /**
     * Owns the server connection; onPermissionGranted sets its channel, mode and listener before
     * connect can ever run, because connect is only reached after the Update screen finishes.
     */
    Subscription sessionManager = new Subscription();
    /**
     * Set by the first shutdown call; afterwards shutdown returns at once, connect and the dialogs
     * do nothing, and the clock stops rescheduling itself.
     */
    public boolean finishing = false;
    /**
     * Placeholder view shown behind the screens until the first navigation to Login removes it;
     * hideOtherScreens never hides it while it exists.
     */
    private View backgroundView = null;
    /**
     * Listeners receive pause from onPause and restart from onRestart; the list is public so other
     * code can add to it.
     */
    public List<LifecycleListener> lifecycleListeners = new ArrayList<LifecycleListener>();
    /**
     * The single callback object handed to every screen through createScreen; most methods repost
     * to the UI thread because screens may call from worker threads.
     */
    private ScreenCallback screenCallback = new ScreenCallback() {
        // Runs on the caller's thread, unlike the other methods here, so the caller must already
        // be on the UI thread.
        public final void refresh() {
            showTopScreen();
        }
        // Brings an already open screen to the top and then delivers the request either to a
        // specific function of that screen or to the whole screen. If ss.screen is set but no
        // longer in the stack, the request is dropped; if it is null, the request becomes a normal
        // navigation.
        public final void showItem(final ScreenState ss) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if(ss.screen != null) {
                        int index = screenStack.indexOf(ss.screen);

                        if(index != -1) {
                            FunctionScreen currentScreen = screenStack.remove(index);
                            screenStack.add(0, currentScreen);
                            showTopScreen();
                            if(ss.function != null)
                                ss.function.dispatchEvent(null, ss.source, ss.data);
                            else
                                currentScreen.functionEvents.dispatch(null, ss.source, ss.data, false);
                        }
                    } else {
                        navigateTo(null, ss.source, ss.data);
                    }
                }
            });
        }
        // Broadcasts an action to every stacked screen and the side dock's screen, whether shown
        // or not; the bottom menu and the preload screen are not included.
        public final void dispatchAction(ScreenEventType action, Object data) {
            for (int i = 0; i < screenStack.size(); i++) {
                screenStack.get(i).functionEvents.dispatch(null, action, data, false);
            }

            if (sideMenuScreen != null) {
                sideMenuScreen.functionEvents.dispatch(null, action, data, false);
            }
        }
        // Closing the last screen ends the activity; otherwise the next screen down becomes the
        // top.
        public final void closeScreen(final FunctionScreen screen) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Keep the top screen while it is still busy
                    if (!screenStack.isEmpty() && screen == screenStack.get(0) && !canNavigateAway()) {
                        return;
                    }

                    removeScreen(screen);

                    if (screenStack.isEmpty()) {
                        finish();
                        return;
                    }

                    showTopScreen();
                }
            });
        }
        // OpenNearScreen expects an Integer id in data: a matching open screen is raised,
        // otherwise the id is mapped to an open event and navigated to; ids without a mapping give
        // NULL and nothing happens.
        public final void dispatchScreenAction(final FunctionScreen screen, final ScreenEventType action, final Object data) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (action == ScreenEventType.OpenNearScreen) {
                        if(canNavigateAway() == false)
                            return;

                        ScreenEventType target = openNearScreen((Integer) data);

                        if (target != ScreenEventType.NULL)
                            navigateTo(screen, target, null);
                    } else {
                        navigateTo(screen, action, data);
                    }
                }
            });
        }
        // Screens of type Update, Login and Preload report their outcome here: show true means
        // success and moves startup on to the next stage, show false ends the activity. Other
        // screen types are ignored.
        public void setScreenVisible(final FunctionScreen sender, final boolean show) {
            runOnUiThread(new Runnable() {
                public void run() {
                    ScreenRegistry2.Screen screen = sender.dataStore;

                    // Update passed: the screen is removed and the first connect is started, which
                    // leads to onOpen and then Login.
                    if (screen == ScreenRegistry2.Screen.Update) {
                        removeScreen(sender);

                        if (show) {
                            initialized = true;
                            // Posting through WorkerPool and back to the UI thread delays connect
                            // until after this callback and its removeScreen have finished.
                            final Runnable connectTask = new Runnable() {
                                public void run() {
                                    connect();
                                }
                            };
                            WorkerPool.execute(new Runnable() {
                                public void run() {
                                    runOnUiThread(connectTask);
                                }
                            });
                        } else {
                            finish();
                        }
                    } else if (screen == ScreenRegistry2.Screen.Login) {
                        // Login passed: the session begins, Preload opens, and the daily logout is
                        // scheduled with its debug dialog enabled.
                        removeScreen(sender);

                        if (show) {
                            loggedIn = true;
                            loginTime = ServerClock.currentServerTime();
                            showPreload(sender);

                            scheduleAutoLogout(true);

                            // A task stored in SessionState for after login runs once and is
                            // cleared so a later login does not repeat it.
                            if (SessionState.getInstance().refreshTask != null) {
                                SessionState.getInstance().refreshTask.run();
                                SessionState.getInstance().refreshTask = null;
                            }
                        } else {
                            finish();
                        }
                    } else if (screen == ScreenRegistry2.Screen.Preload) {
                        // Preload passed: every action in AppConfig.orderHistory is opened in
                        // order; onPermissionGranted seeds that list with AppConfig.openRequest.
                        if (show) {
                            int num = AppConfig.orderHistory.size();

                            for (int i = 0; i < num; i++) {
                                ActionRequest request = AppConfig.orderHistory.get(i);

                                navigateTo(sender, request.action, request.payload);
                            }

                            // Each navigateTo put its screen at index 0, so the stack holds the
                            // history in reverse. The loop reverses it: with [Z, Y, X] and j = 2,
                            // i = 0 moves X to the front giving [X, Z, Y], and i = 1 moves Y to
                            // index 1 giving [X, Y, Z], so the first history entry ends on top.
                            if (num > 1) {
                                for (int i = 0, j = screenStack.size() - 1; i < j; i++) {
                                    FunctionScreen tmp = screenStack.remove(j);

                                    screenStack.add(i, tmp);
                                }

                                hideOtherScreens(null);
                                showTopScreen();
                            }

                            // A notification that arrived before login stored its navigation here
                            // through handleIntent; it runs once, after the history screens exist,
                            // so it ends up on top.
                            if(SessionState.getInstance().retryTask != null) {
                                SessionState.getInstance().retryTask.run();
                                SessionState.getInstance().retryTask = null;
                            }
                        } else {
                            finish();
                        }
                    }
                }
            });
        }

        // Passes show straight to showExitDialog, so a true value leads to the
        // clear-stack-and-Preload branch of that dialog.
        public final void setLoading(final boolean show) {
            showExitDialog(show);
        }
        // Ends the session as the daily auto-logout does and goes back to Login; the side dock
        // (fromDock) is closed by navigateTo like every other menu.
        public final void logout(boolean fromDock) {
            runOnUiThread(new Runnable() {
                public void run() {
                    screenContainer.removeCallbacks(sessionTimeoutRunnable);
                    loggedIn = false;
                    clearScreenStack();
                    navigateTo(null, ScreenEventType.Login, null);
                }
            });
        }
    };
    /**
     * Connection events from sessionManager; every state change is reposted to the UI thread
     * before touching views or screen state.
     */
    private PacketListener connectionListener = new PacketListener() {
        public final void onOpen()
        {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }

                    // A successful connection cancels the pending post-failure logout, so a quick
                    // reconnect keeps the user logged in and goes straight to Preload.
                    screenContainer.removeCallbacks(timeoutRunnable);
                    timeoutActive = false;

                    if(loggedIn == false) {
                        showLogin();
                    }
                    else {
                        showPreload(null);
                    }

                    showRunningStatus();
                    connected = true;
                }
            });
        }

        public final void onMessage(final Packet packet)
        {
            if( AppConfig.isEnabled ) {
                PrintStream out = System.out;
                new String(packet.payload);
            }
        }

        // A closed connection discards every stacked screen and hides the menus before asking
        // whether to reconnect, so nothing stale stays visible behind the dialog.
        public final void onClose()
        {
            runOnUiThread(new Runnable() {
                public void run() {
                    clearScreenStack();
                    applyMenuMode(8);

                    if(loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }

                    showConnectionFailDialog(null);

                    showLostConnectionStatus();
                    connected = false;
                }
            });
        }

        // Shows the packet's payload text as the reason in the connection-failure dialog.
        public final void onSend(final Packet packet)
        {
            if(loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }

            runOnUiThread(new Runnable() {
                public void run() {
                    showConnectionFailDialog(new String(packet.payload));
                }
            });
        }

        // Shows a reconnecting dialog that replaces any loading dialog; back on it opens the exit
        // dialog with show set to true.
        public final void onIdle()
        {
            runOnUiThread(new Runnable() {
                public void run() {
                    if(loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }

                    loadingDialog = new BackBlockingDialog(MainActivity.this);
                    loadingDialog.setMessage(getString(R.string.reconnecting_msg));
                    loadingDialog.setIndeterminate(true);
                    loadingDialog.setCancelable(true);
                    loadingDialog.setCanceledOnTouchOutside(false);
                    loadingDialog.interceptor = new BackBlockingDialog.BackInterceptor() {
                        public boolean shouldBlockBack() {
                            showExitDialog(true);
                            return true;
                        }
                    };

                    loadingDialog.show();

                    showLostConnectionStatus();
                    connected = false;
                }
            });
        }

        // The connection came back on its own: status returns to running and, if no session is
        // active, the user is sent to Login.
        public final void onReset()
        {
            runOnUiThread(new Runnable() {
                public void run() {
                    if(loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }

                    showRunningStatus();
                    connected = true;

                    if(!loggedIn) {
                        navigateTo(null, ScreenEventType.Login, null);
                    }
                }
            });
        }
    };
    /**
     * Reposted by updateClock itself, so one call starts a tick that runs until finishing is set.
     */
    private Runnable clockTicker = new Runnable() {
        public final void run() {
            updateClock();
        }
    };

    /**
     * Looks for an open screen whose getFlags value equals the id and raises it; if none is open,
     * ids 0 to 4 map to the open events below and any other id gives NULL. A match also returns
     * NULL, which tells the caller not to navigate.
     */
    private ScreenEventType openNearScreen(int targetScreenId) {
        // Bring the screen to the top if it is already open
        boolean screenOpen = false;
        int num = screenStack.size();

        for (int i = 0; i < num; i++) {
            FunctionScreen screenObj = screenStack.get(i);

            if(screenObj.getFlags() == targetScreenId) {
                screenStack.remove(i);
                screenStack.add(0, screenObj);

                hideOtherScreens(screenObj);
                showTopScreen();
                screenOpen = true;
                break;
            }
        }

        if(screenOpen == false) {
            if (targetScreenId == 0) {
                return ScreenEventType.Open2001;
            } else if (targetScreenId == 1) {
                return ScreenEventType.Open6001;
            } else if (targetScreenId == 2) {
                return ScreenEventType.Open1000;
            } else if (targetScreenId == 3) {
                return ScreenEventType.Open3000;
            } else if (targetScreenId == 4) {
                return ScreenEventType.OpenMoreMain;
            }
        }

        return ScreenEventType.NULL;
    }

    /**
     * Builds a screen by reflection through its (Activity, ScreenCallback, Screen, int, ViewGroup)
     * constructor and creates its root view. Any failure is printed and gives null, which
     * navigateTo treats as nothing to show.
     */
    private FunctionScreen createScreen(ScreenInfo info) {
        try {
            Constructor<?> creator = info.screenClass.getConstructor(
                    new Class[] {Activity.class, ScreenCallback.class,
                            ScreenRegistry2.Screen.class, int.class, ViewGroup.class});
            FunctionScreen screenObj = (FunctionScreen)creator.newInstance(
                    activity, screenCallback, info.screen, info.requestCode, screenContainer);
            screenObj.createRootView();
            return screenObj;
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Zero shows the drawer and dock, any other value hides them; the same value goes unchanged to
     * the bottom panel's setPanelVisibility.
     */
    private void applyMenuMode(int menuMode) {
        if(leftMenu != null) {
            if(menuMode != 0) {
                leftMenu.hide();
            }
            else {
                leftMenu.show();
            }
        }
        if(sideMenu != null) {
            if(menuMode != 0) {
                sideMenu.hide();
            }
            else {
                sideMenu.show();
            }
        }
        if(bottomMenuScreen != null) {
            CollapsiblePanelScreen panel = (CollapsiblePanelScreen) bottomMenuScreen;

            panel.setPanelVisibility(menuMode);
        }
    }

    /**
     * Does nothing once finishing is set. It drops the preload screen, starts the post-failure
     * logout timer once, and offers reconnect (yes), Preload without a connection (no, which
     * navigateTo turns into Login when logged out) or exit (cancel).
     */
    private void showConnectionFailDialog(String reason) {
        if(!finishing) {
            closePreloadScreen();

            // Only the first failure starts the timer, so a series of failed retries still ends
            // the session AppConfig.sessionTimeoutMs after the first one.
            if( !timeoutActive ) {
                screenContainer.postDelayed(timeoutRunnable, AppConfig.sessionTimeoutMs);
                timeoutActive = true;
                timeoutStart = Calendar.getInstance();
            }

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);

            dialogBuilder.setPositiveButton(R.string.yes, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    connect();
                }
            });
            dialogBuilder.setNegativeButton(R.string.no, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    clearScreenStack();
                    showPreload(null);
                }
            });
            dialogBuilder.setOnCancelListener(new OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    shutdown();
                    finish();
                }
            });
            // The extra neutral button exists only when the settings file turned
            // SettingKeys.featureB on, and it exits the app like cancel does.
            if(SettingKeys.featureB) {
                dialogBuilder.setNeutralButton("\\^o^/", new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        shutdown();
                        finish();
                    }
                });
            }

            AlertDialog dialog = dialogBuilder.create();
            // A non-null reason is appended on its own line in parentheses after the standard
            // failure message.
            View tv = Dialogs.createTextView(MainActivity.this,
                    getString(R.string.connection_fail_msg) + (reason == null ? "" : "\n(" + reason + ")")
            );
            tv.setClickable(true);
            tv.setOnTouchListener(new SecretTapListener(MainActivity.this));
            dialog.setView(tv, 0, 0, 0, 0);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * Removes every stacked screen listed among the parents of the given screen type, or every
     * screen when All is listed, but never screens of the same type as the one being opened. The
     * inner loop runs from the bottom up because removeScreen shrinks screenStack.
     */
    private void closeScreens(ScreenRegistry2.Screen screen) {
        List<ScreenRegistry2.Screen> parentScreens = ScreenRegistry2.getParents(screen);

        if (parentScreens != null) {
            int numParent = parentScreens.size();

            for (int i = 0; i < numParent; i++) {
                ScreenRegistry2.Screen parent = parentScreens.get(i);

                for (int j = screenStack.size() - 1; j >= 0; j--) {
                    FunctionScreen screenObj = screenStack.get(j);

                    if (screen != screenObj.dataStore && (parent == ScreenRegistry2.Screen.All || screenObj.dataStore == parent)) {
                        removeScreen(screenObj);
                    }
                }
            }
        }
    }

    /**
     * Central navigation: remaps the action by startup and login state, resolves it to a screen
     * type, then raises an open screen or creates a new one, closes its parent screens, hides the
     * rest, shows the top, and finally delivers the action to the target.
     */
    private void navigateTo(FunctionScreen requester, ScreenEventType action, Object data) {
        // Example: a notification handled before the Update screen finished asks for some screen,
        // and the request becomes Update; after Update but before login, anything but
        // OpenCommonWeb becomes Login.
        if (!initialized) {
            action = ScreenEventType.Update;
        } else if (action != ScreenEventType.OpenCommonWeb && !loggedIn) {
            action = ScreenEventType.Login;
        }

        // The background placeholder is only needed before the first Login, so it is removed there
        // and the field cleared for good.
        if(action == ScreenEventType.Login &&
                backgroundView != null)
        {
            ViewGroup parent = (ViewGroup) backgroundView.getParent();
            if(parent != null) {
                parent.removeView(backgroundView);
                backgroundView = null;
            }
        }

        // Actions that ScreenEvent.getAction does not map to a screen stop here, before menus are
        // reset or the stack is touched.
        ScreenRegistry2.Screen screen = ScreenEvent.getAction(action);

        if (screen == null)
            return;

        // Close floating menus
        if(leftMenu != null) {
            // Menus are collapsed before the checks below, so even a navigation that is then
            // cancelled still closes them.
            leftMenu.resetTo(0);
        }
        if(sideMenu != null) {
            sideMenu.resetTo(0);
        }

        // Cancel if already in the requested screen
        if (requester != null && requester.dataStore == screen)
            return;

        // Cancel if the current screen is busy
        if(canNavigateAway() == false)
            return;

        // Move an already open screen to the top of the stack
        boolean pullToTop = false;
        FunctionScreen targetScreen = null;

        // Only the first screen of the requested type is raised, so each type appears at most once
        // in the stack.
        for (int i = 0, size = screenStack.size(); i < size; i++) {
            FunctionScreen screenObj = screenStack.get(i);

            if (screenObj.dataStore == screen) {
                screenStack.remove(i);
                screenStack.add(0, screenObj);
                targetScreen = screenObj;
                pullToTop = true;
                break;
            }
        }

        if(pullToTop == false) {
            // Create the screen if it is not open yet
            ScreenInfo info = ScreenRegistry2.getScreenInfo(screen);

            if (info != null) {
                targetScreen = createScreen(info);

                // A failed creation leaves targetScreen null, and the rest of the method then does
                // nothing.
                if (targetScreen != null) {
                    // The preload screen is kept outside the screen stack
                    if (screen == ScreenRegistry2.Screen.Preload) {
                        closePreloadScreen();
                        preloadScreen = targetScreen;
                    } else {
                        // Place newly created screen on top.
                        screenStack.add(0, targetScreen);
                        // Root views are added to the container and tagged with their screen so
                        // hideOtherScreens can find the screen behind a view.
                        View view = targetScreen.rootView;

                        if (view != null) {
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT);
                            params.gravity = Gravity.TOP;
                            screenContainer.addView(view, params);
                            view.setTag(targetScreen);
                        }
                    }
                }
            }
        }

        if (targetScreen != null) {
            // Parent closing and hiding happen only after the target is on top, so closeScreens
            // skips it by type and hideOtherScreens skips it by view.
            closeScreens(targetScreen.dataStore);
            hideOtherScreens(targetScreen);
            showTopScreen();

            // Opening Update or Login always resets the session: the preload screen goes,
            // SessionState is renewed and the matching flags are cleared.
            if (screen == ScreenRegistry2.Screen.Update) {
                closePreloadScreen();
                SessionState.renew();
                initialized = false;
                loggedIn = false;
            } else if (screen == ScreenRegistry2.Screen.Login) {
                closePreloadScreen();
                SessionState.renew();
                loggedIn = false;
            }

            // The action and its data are delivered last, after the target is visible and on top.
            targetScreen.functionEvents.dispatch(null, action, data, false);
        }
    }

    /**
     * With visible true the screen gets full screen with menus hidden and no bottom margin;
     * otherwise the status bar follows AppConfig.isOffline and the menus follow the screen's
     * getBackgroundMode. The bottom margin equals R.dimen.icon_menu_height only while the bottom
     * menu is visible, so content is not covered by it.
     */
    private void applyWindowLayout(FunctionScreen requester, boolean visible) {
        FrameLayout.LayoutParams params;

        if (visible) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            applyMenuMode(8);
            params = (FrameLayout.LayoutParams) requester.rootView.getLayoutParams();
            params.bottomMargin = 0;
        } else {
            if( AppConfig.isOffline ) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            }
            applyMenuMode(requester.getBackgroundMode());
            params = (FrameLayout.LayoutParams) requester.rootView.getLayoutParams();
            if(bottomMenuScreen != null && bottomMenuScreen.rootView.getVisibility() == View.VISIBLE) {
                params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.icon_menu_height);
            } else {
                params.bottomMargin = 0;
            }
        }

        params.topMargin = 0;
        requester.rootView.setLayoutParams(params);
    }

    /**
     * Reposts the daily auto-logout for the next time AppConfig.marketOpenTime (H:MM) comes round
     * in server time; a missing or malformed value falls back to 7:30. With test set and
     * AppConfig.isEnabled on, a dialog shows the computed times.
     */
    private void scheduleAutoLogout(boolean test) {
        screenContainer.removeCallbacks(sessionTimeoutRunnable);

        int wh, wm;

        // The string is split on ':' and both parts parsed, so a value without a colon or with
        // non-numbers raises an exception and takes the fallback.
        try {
            String[] parts = AppConfig.marketOpenTime.split(":");
            wh = Integer.parseInt(parts[0]);
            wm = Integer.parseInt(parts[1]);
        } catch (Exception e) {
            String[] parts = "7:30".split(":");
            wh = Integer.parseInt(parts[0]);
            wm = Integer.parseInt(parts[1]);
        }
        DateTime currentServerTime = new DateTime(ServerClock.currentServerTime());
        long currentTimeMillis = currentServerTime.toCalendar().getTimeInMillis();
        DateTime logoutServerTime = new DateTime(
                currentServerTime.date.year ,
                currentServerTime.date.month,
                currentServerTime.date.day  ,
                (byte) wh,
                (byte) wm
        );
        long logoutTimeMillis = logoutServerTime.toCalendar().getTimeInMillis();

        long logoutAfterMillis = logoutTimeMillis - currentTimeMillis;
        // A logout time already passed today moves to tomorrow: at 09:00 with logout at 07:30 the
        // difference is -5,400,000 ms, and adding 86,400,000 gives 81,000,000 ms, which is 22.5
        // hours.
        if(logoutAfterMillis <= 0) {
            logoutAfterMillis += (1000 * 60 * 60 * 24);
        }

        if(test && AppConfig.isEnabled) {
            Dialogs.showConfirmDialog(this, null, String.format("CurrentTime: %s\nLogoutTime: %s\nLogoutAfter(ms): %d",
                    currentServerTime.toString(),
                    logoutServerTime.toString(),
                    logoutAfterMillis
            ), null);
        }
        screenContainer.postDelayed(sessionTimeoutRunnable, logoutAfterMillis);
    }

    /**
     * Tears down in a fixed order: timers, connection thread, screens, subscriptions, worker pool,
     * menus, notification, preload screen, session state. Both finish and onDestroy call it, and
     * the finishing flag makes every call after the first return at once.
     */
    private void shutdown() {
        if(finishing)
            return;
        finishing = true;

        if(screenContainer != null) {
            screenContainer.removeCallbacks(timeoutRunnable);
            screenContainer.removeCallbacks(sessionTimeoutRunnable);
        }
        if(connectThread != null && connectThread.isAlive()) {
            connectThread.interrupt();
        }
        clearScreenStack();
        Subscription.disconnectAll();
        WorkerPool.shutdown();
        releaseMenus();
        Notifier.cancelNotification(MainActivity.this);
        closePreloadScreen();
        SessionState.reset();
    }

    /**
     * A notification intent is acted on at once when logged in; otherwise it is kept as
     * SessionState's retryTask and replayed after Preload succeeds, with each new intent replacing
     * the one stored before.
     */
    private void handleIntent(final Intent intent) {
        if(loggedIn)
        {
            ActionRequest request = parseNotificationIntent(intent);

            if (request != null)
                navigateTo(null, request.action, request.payload);
        }
        else
        {
            SessionState.getInstance().retryTask =
                    new Runnable() {
                        public void run() {
                            ActionRequest request = parseNotificationIntent(intent);

                            if (request != null)
                                navigateTo(null, request.action, request.payload);
                        }
                    };
        }
    }

    /**
     * Asks whether to exit. On yes, show true clears the stack and opens Preload while false shuts
     * down, and both branches then call finish; no only closes the dialog.
     */
    private void showExitDialog(final boolean show) {
        if (!finishing) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
            dialogBuilder.setPositiveButton(R.string.yes, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (show) {
                        clearScreenStack();
                        showPreload(null);
                    } else {
                        shutdown();
                    }

                    finish();
                }
            });
            dialogBuilder.setNegativeButton(R.string.no, null);

            AlertDialog dialog = dialogBuilder.create();
            View tv = Dialogs.createTextView(MainActivity.this, getString(R.string.exit_msg));
            tv.setClickable(true);
            tv.setOnTouchListener(new SecretTapListener(MainActivity.this));
            dialog.setView(tv, 0, 0, 0, 0);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * Hides every visible child of the container except the background view, the side dock, the
     * bottom menu and the given screen, and pauses the screen stored in the view's tag; a null
     * argument hides all screen views.
     */
    private void hideOtherScreens(FunctionScreen requestScreen) {
        for (int i = 0, j = screenContainer.getChildCount(); i < j; i++) {
            View view = screenContainer.getChildAt(i);

            if (view.getVisibility() == View.VISIBLE) {
                if (backgroundView != view
                        && (sideMenu == null || view != sideMenu.root)
                        && (bottomMenuScreen == null || view != bottomMenuScreen.rootView)
                        && (requestScreen == null || requestScreen.rootView != view)
                        ) {
                    view.setVisibility(View.GONE);
                    FunctionScreen screenObj = (FunctionScreen) view.getTag();
                    screenObj.onPause();
                }
            }
        }
    }

    /**
     * Accepts only intents whose "BASIC" bundle says FROM_GCM and whose ID is "I" followed by the
     * current account number. ScreenID is parsed as an int and mapped to an action; any other
     * intent, a bad number or an unknown code gives null.
     */
    private static ActionRequest parseNotificationIntent(Intent intent) {
        if(intent == null) {
            return null;
        }

        ScreenEventType action = ScreenEventType.NULL;
        Bundle bundle = intent.getBundleExtra("BASIC");

        if(bundle == null) {
            return null;
        }

        boolean fromGCM = bundle.getBoolean("FROM_GCM", false);

        if(fromGCM) {
            try {
                String ID = bundle.getString("ID", null);

                if(ID == null || ID.isEmpty())
                    return null;

                if(ID.equals("I" + SessionState.getInstance().accountNo) == false)
                    return null;

                String ScreenID = bundle.getString("ScreenID", "0");
                int actionCode = Integer.parseInt(ScreenID);
                action = ScreenRegistry2.findActionByCode(actionCode);

                if(action != null) {
                    // The intent's action string is copied into the bundle under "Action" so the
                    // target screen receives it together with the other extras.
                    bundle.putString("Action", intent.getAction());
                    return new ActionRequest(action, bundle);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Tears the preload screen down in the same order as removeScreen, but it is never in
     * screenStack or in the container as a screen view.
     */
    final void closePreloadScreen() {
        if (preloadScreen != null) {
            preloadScreen.onHide();
            preloadScreen.destroy();
            preloadScreen.hideKeyboard();
            preloadScreen = null;
        }
    }

    /**
     * Teardown order for one stacked screen: onHide only if it was shown, destroy, drop it from
     * the stack, remove its view, then hide the keyboard.
     */
    private void removeScreen(FunctionScreen target) {
        if (target.shown) {
            target.onHide();
        }

        target.destroy();
        screenStack.remove(target);
        if (target.rootView != null) {
            screenContainer.removeView(target.rootView);
        }
        target.hideKeyboard();
    }

    /**
     * Applies the stack to the UI: deeper screens past their allowed depth get onHide, and the top
     * screen gets orientation, visibility, window layout, menu highlight and header, with onStart
     * and onShow only when it was not yet visible or shown.
     */
    private void showTopScreen() {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(screenContainer.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);

        if (screenStack.isEmpty())
            return;

        /// Hide shown screens lying deeper than their layout index allows
        int num = screenStack.size();

        // getLayoutWidth gives the deepest stack index at which a shown screen may stay shown; a
        // negative value means no limit. Example: a value of 0 at index 2 means 0 < 2, so the
        // screen receives onHide.
        for (int i = 1; i < num; i++) {
            FunctionScreen screenObj = screenStack.get(i);

            if (screenObj.shown) {
                int showIndex = screenObj.getLayoutWidth();

                if (showIndex >= 0 && showIndex < i) {
                    screenObj.onHide();
                }
            }
        }

        FunctionScreen topScreen = screenStack.get(0);

        setRequestedOrientation(topScreen.getOrientation());

        /// Make top screen visible and execute its lifecycle event
        if (topScreen.rootView.getVisibility() != View.VISIBLE) {
            // onStart runs only when the root view goes from hidden to visible, so raising an
            // already visible screen does not start it twice.
            topScreen.rootView.setVisibility(View.VISIBLE);
            topScreen.onStart();
        }

        applyWindowLayout(topScreen, topScreen.visible);

        // Highlights the bottom menu item matching the top screen's getFlags value.
        if(bottomMenuScreen != null) {
            CollapsiblePanelScreen panel = (CollapsiblePanelScreen) bottomMenuScreen;

            panel.setItemState(topScreen.getFlags());
        }
        // Views added later draw above earlier ones in a FrameLayout, so the dock is raised again
        // to stay above newly added screen views.
        if(sideMenu != null)
            sideMenu.root.bringToFront();

        // The header with date and time is hidden while Update, Login or Preload is on top.
        ScreenRegistry2.Screen screen = topScreen.dataStore;

        if (screen != ScreenRegistry2.Screen.Update &&
                screen != ScreenRegistry2.Screen.Login &&
                screen != ScreenRegistry2.Screen.Preload) {
            headerLayout.setVisibility(View.VISIBLE);
        } else {
            headerLayout.setVisibility(View.GONE);
        }

        if (!topScreen.shown) {
            topScreen.onShow();
        }
    }

    /**
     * Replaces the ongoing status notification in AppConfig.defaultAppChannel with the
     * lost-connection text; showRunningStatus uses the same channel and subtitle with the running
     * text.
     */
    private void showLostConnectionStatus() {
        Notifier.showNotification(this,
                getResources().getString(R.string.status_running_lost_connection_msg),
                getResources().getString(R.string.status_running_submsg),
                AppConfig.defaultAppChannel );
    }

    private void showRunningStatus() {
        Notifier.showNotification(this,
                getResources().getString(R.string.status_running_msg),
                getResources().getString(R.string.status_running_submsg),
                AppConfig.defaultAppChannel );
    }

    /**
     * A null or empty AppConfig.languageCode means the device default locale; otherwise a Locale
     * is built from the code and written into the resources' configuration.
     */
    private void applyLocale() {
        Resources resources;
        Configuration config;
        Locale locale;

        if(AppConfig.languageCode == null || AppConfig.languageCode.equals(""))
        {
            resources = getResources();
            config = resources.getConfiguration();

            locale = Locale.getDefault();

            config.locale = locale;
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
        else
        {
            resources = this.getResources();
            config = resources.getConfiguration();

            locale = new Locale(AppConfig.languageCode);

            config.locale = locale;
            resources.updateConfiguration(config, this.getResources().getDisplayMetrics());
        }
    }

    /**
     * Releases the drawer or dock together with the screen shown inside it, then the bottom menu;
     * any exception is swallowed so shutdown goes on.
     */
    private void releaseMenus() {
        try{
            if(leftMenu != null) {
                leftMenu.release();
                leftMenu = null;
                sideMenuScreen.onHide();
                sideMenuScreen.destroy();
                sideMenuScreen.hideKeyboard();
                sideMenuScreen = null;
            }
            if(sideMenu != null) {
                screenContainer.removeView(sideMenu.root);
                sideMenu = null;
                sideMenuScreen.onHide();
                sideMenuScreen.destroy();
                sideMenuScreen.hideKeyboard();
                sideMenuScreen = null;
            }
            if(bottomMenuScreen != null) {
                screenContainer.removeView(bottomMenuScreen.rootView);
                bottomMenuScreen.onHide();
                bottomMenuScreen.destroy();
                bottomMenuScreen.hideKeyboard();
                bottomMenuScreen = null;
            }
        }
        catch(Exception error) {}
    }

    /**
     * Starts at most one connection thread at a time and never after shutdown.
     * sessionManager.connect runs off the UI thread; its outcome arrives through
     * connectionListener, which dismisses the loading dialog shown here.
     */
    private void connect() {
        if( !finishing &&
            ( connectThread == null || !connectThread.isAlive() ) ) {
            connectThread = new Thread() {
                public void run() {
                    try {
                        sessionManager.connect(AppConfig.serverHost, AppConfig.serverPort);
                    }
                    catch(Exception e) {
                    }
                }
            };

            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }

            loadingDialog = new BackBlockingDialog(MainActivity.this);
            loadingDialog.setMessage(getString(R.string.connecting_msg));
            loadingDialog.setIndeterminate(true);
            loadingDialog.setCancelable(true);
            loadingDialog.setCanceledOnTouchOutside(false);
            // Back on the connecting dialog opens the exit dialog with show false, whose yes
            // branch shuts down.
            loadingDialog.interceptor = new BackBlockingDialog.BackInterceptor() {
                public boolean shouldBlockBack() {
                    showExitDialog(false);
                    return true;
                }
            };

            loadingDialog.show();
            // The dialog is shown before the thread starts, so even an immediate onOpen or onClose
            // finds a dialog to dismiss.
            connectThread.start();

            // Tell the user when a non-default server is used
            if (AppConfig.serverHost.equals("ots.trading.example") == false || AppConfig.serverPort != 443) {
                // The toast appears only when the settings file changed the host or port from the
                // defaults set in onPermissionGranted.
                ToastUtil.makeToast(MainActivity.this, getResources().getString(R.string.connecting_to, AppConfig.sessionId, AppConfig.serverHost, AppConfig.serverPort)).show();
            }
        }
    }

    /**
     * The top screen blocks navigation only while it is visible and reports that not all of its
     * functions are ready; an empty stack never blocks.
     */
    private boolean canNavigateAway() {
        if(screenStack.isEmpty() == false) {
            FunctionScreen currentScreen = screenStack.get(0);

            if(currentScreen.rootView.getVisibility() == View.VISIBLE &&
                    currentScreen.allFunctionsReady() == false) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same teardown as removeScreen, applied from the top down until the stack is empty.
     */
    private void clearScreenStack() {
        while (!screenStack.isEmpty()) {
            FunctionScreen screenObj = screenStack.get(0);

            if (screenObj.shown) {
                screenObj.onHide();
            }

            screenObj.destroy();
            screenStack.remove(0);
            if (screenObj.rootView != null) {
                screenContainer.removeView(screenObj.rootView);
            }
            screenObj.hideKeyboard();
        }
    }

    /**
     * Shows server time in English format and reposts itself for the next whole second, until
     * finishing is set.
     */
    private void updateClock() {
        Calendar cal = ServerClock.currentServerTime();
        String date, time;
        date = (new SimpleDateFormat("EEE dd MMMM yyyy", Locale.US)).format(cal.getTime());
        time = (new SimpleDateFormat("HH:mm:ss", Locale.US)).format(cal.getTime());

        dateText.setText(date);
        timeText.setText(time);

        // Example: at 12:00:05.237 the remainder is 237 ms, so the next tick comes 763 ms later,
        // right at 12:00:06.000.
        if(finishing == false) {
            // Tick again at the start of the next second
            screenContainer.postDelayed(clockTicker, 1000 - cal.getTimeInMillis() % 1000);
        }
    }

    /**
     * showLogin and showPreload are thin wrappers around navigateTo; showPreload passes its screen
     * as the requester so a request from the preload screen itself is ignored.
     */
    public final void showLogin() {
        navigateTo(null, ScreenEventType.Login, null);
    }

    public final void showPreload(FunctionScreen currentScreen) {
        navigateTo(currentScreen, ScreenEventType.Preload, null);
    }

    /**
     * The argument is not used; the focused view's keyboard is hidden and focus moves to the
     * screen container.
     */
    public void clearFocus(View currentView) {
        View view = MainActivity.this.getCurrentFocus();
        if (view != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        screenContainer.requestFocusFromTouch();
    }

    /**
     * Every path out of the activity through finish runs shutdown first.
     */
    @Override
    public void finish() {
        shutdown();
        super.finish();
    }

    /**
     * The chosen app language is reapplied on every configuration change, then each stacked screen
     * and menu screen is told; the drawer and dock are reset to state 0, which onKeyDown treats as
     * closed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        applyLocale();

        super.onConfigurationChanged(newConfig);

        for (int i = 0; i < screenStack.size(); i++) {
            screenStack.get(i).onConfigurationChanged(newConfig);
        }

        if(leftMenu != null) {
            leftMenu.setState(0);
            sideMenuScreen.onConfigurationChanged(newConfig);
        }
        if(sideMenu != null) {
            sideMenu.setState(0);
            sideMenuScreen.onConfigurationChanged(newConfig);
        }
        if (bottomMenuScreen != null) {
            bottomMenuScreen.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Asks for storage permission, which is required, and phone permission, which is optional,
     * then starts up through permissionQueue either at once or from onRequestPermissionsResult.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this precedes
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        activity = this;

        List<String> permissions = new ArrayList<String>();

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // Storage was refused before and the system asks for a rationale: the app stops here,
            // offering the settings page or closing, and asks for nothing.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                Dialogs.showTitledDialog(this, "Permission", "Permission required", "Setting", new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null)));
                        finish();
                    }
                }, "Close", new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }, new OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                }).dialog.setCanceledOnTouchOutside(false);
                return;
            }
            permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
        }

        // Phone permission is asked for only if it is missing and was not refused before, so once
        // refused it is never asked again.
        if (ContextCompat.checkSelfPermission(this, "android.permission.CALL_PHONE") != 0
                && !ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.CALL_PHONE")) {
            permissions.add("android.permission.CALL_PHONE");
        }

        permissionQueue = new PermissionQueue(permissions);

        if (!permissions.isEmpty()) {
            // Request code 1 is what onRequestPermissionsResult checks for.
            ActivityCompat.requestPermissions(this, (String[]) permissions.toArray(new String[0]), 1);
            return;
        }

        // Nothing to ask for, so the list is already empty and the call goes straight to startup.
        permissionQueue.onPermissionGranted("");
    }

    /**
     * Runs shutdown as well, in case the activity is destroyed without finish being called; the
     * finishing flag makes the second call a no-op.
     */
    @Override
    protected void onDestroy() {
        shutdown();
        super.onDestroy();
    }

    /**
     * Back closes an open drawer or dock, then lets the bottom menu and the top screen handle it,
     * then pops the top screen if another remains beneath and the top is not busy. Back is always
     * consumed while a screen is open, so the last screen never closes by back.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (leftMenu != null && leftMenu.state != 0) {
                leftMenu.setState(0);
                return true;
            }
            if (sideMenu != null && sideMenu.state != 0) {
                sideMenu.setState(0);
                return true;
            }
            if (bottomMenuScreen != null && bottomMenuScreen.functionEvents.handleBack()) {
                return true;
            }
        }

        if (screenStack.size() > 0) {
            FunctionScreen topScreen = screenStack.get(0);

            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (topScreen.functionEvents.handleBack()) {
                    return true;
                }

                if (screenStack.size() > 1 && canNavigateAway()) {
                    removeScreen(screenStack.get(0));
                    showTopScreen();
                }
                return true;
            }
        }

        // The menu key opens (state 2) whichever drawer or dock is visible and is always consumed.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (leftMenu != null && leftMenu.root.getVisibility() == View.VISIBLE) {
                leftMenu.setState(2);
            }
            if (sideMenu != null && sideMenu.root.getVisibility() == View.VISIBLE) {
                sideMenu.setState(2);
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Intents arriving while the activity is running take the same path as the launch intent
     * handled at startup.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (LifecycleListener listener : lifecycleListeners) {
            listener.pause();
        }
    }

    /**
     * Each refused permission other than phone calls finish; a granted one, or phone in either
     * case, is removed from the queue, and the queue starts up once all are removed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            int length = permissions.length;

            for (int i = 0; i < length; i++) {
                // Phone permission is optional, every other one is required
                if (!permissions[i].equals("android.permission.CALL_PHONE") && grantResults[i] != 0) {
                    finish();
                    continue;
                }
                permissionQueue.onPermissionGranted(permissions[i]);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        for (LifecycleListener listener : lifecycleListeners) {
            listener.restart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (LifecycleListener listener : lifecycleListeners) {
        }
    }

    /**
     * Rechecks both timers against the clock, because posted delays count uptime, which stops
     * while the device sleeps, so a deadline may pass unnoticed while stopped.
     */
    @Override
    protected void onStart() {
        super.onStart();
        for (LifecycleListener listener : lifecycleListeners) {
        }

        if (loggedIn) {
            // Log out at once if the logout time passed while the activity was stopped
            Calendar now = ServerClock.currentServerTime();
            // The logout time is placed on the login day; if it falls before the login time, a day
            // is added below.
            Calendar login = this.loginTime;
            Calendar logout = Calendar.getInstance();
            logout.setTime(login.getTime());

            int wh, wm;

            try {
                String[] parts = AppConfig.marketOpenTime.split(":");
                wh = Integer.parseInt(parts[0]);
                wm = Integer.parseInt(parts[1]);
            } catch (Exception e) {
                String[] parts = "7:30".split(":");
                wh = Integer.parseInt(parts[0]);
                wm = Integer.parseInt(parts[1]);
            }

            logout.set(Calendar.HOUR_OF_DAY, wh);
            logout.set(Calendar.MINUTE, wm);
            logout.set(Calendar.SECOND, 0);
            logout.set(Calendar.MILLISECOND, 0);

            long elapsedMillis = now.getTimeInMillis() - login.getTimeInMillis();
            long logoutAfterMillis = logout.getTimeInMillis() - login.getTimeInMillis();

            // Example: login at 08:00 with logout at 07:30 gives -30 minutes, so the deadline
            // becomes 23.5 hours after login; 24 hours elapsed means logout now, 2 hours means a
            // fresh schedule.
            if (elapsedMillis >= (logoutAfterMillis < 0 ? logoutAfterMillis + 86400000L : logoutAfterMillis)) {
                screenContainer.removeCallbacks(this.sessionTimeoutRunnable);
                this.sessionTimeoutRunnable.run();
            } else {
                scheduleAutoLogout(false);
            }
        }

        // The post-failure timer is checked against its start time: if sessionTimeoutMs has passed
        // the user is logged out now, else it is reposted for the time left.
        if (timeoutActive) {
            Calendar now = Calendar.getInstance();
            Calendar start = this.timeoutStart;
            long elapsedMillis = now.getTimeInMillis() - start.getTimeInMillis();

            if (elapsedMillis >= AppConfig.sessionTimeoutMs) {
                screenContainer.removeCallbacks(timeoutRunnable);
                timeoutRunnable.run();
                return;
            }

            screenContainer.removeCallbacks(timeoutRunnable);
            screenContainer.postDelayed(timeoutRunnable, AppConfig.sessionTimeoutMs - elapsedMillis);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (LifecycleListener listener : lifecycleListeners) {
        }
    }

    /**
     * Subclasses override only the events they need; restart is called from onRestart and pause
     * from onPause.
     */
    public static abstract class LifecycleListener {
        public void restart() {}
        public void pause() {}
    }

    /**
     * Installed as the process default handler at startup; it keeps the handler it replaced and
     * passes every crash on to it.
     */
    final class CrashHandler implements Thread.UncaughtExceptionHandler {
        private Thread.UncaughtExceptionHandler defaultHandler;

        public CrashHandler() {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            // Only with AppConfig.isEnabled is the crash written to the log, as time, message and
            // one stack frame per line.
            if( AppConfig.isEnabled ) {
                String date = new PreciseDateTime().toString();
                String reason = throwable.getMessage();
                String stack = "";
                StackTraceElement[] element = throwable.getStackTrace();

                if(element == null) {
                    stack = "";
                }
                else {
                    StringBuilder builder = new StringBuilder();
                    for(int i = 0, j = element.length; i < j; i++) {
                        builder.append(element[i].toString());
                        builder.append("\n");
                    }
                    stack = builder.toString();
                }

                Logger.write(String.format("%s\n%s\n%s\n",
                            date,
                            reason,
                            stack
                        )
                        , Logger.levelError);
            }

            // The ongoing status notification is removed before the crash is passed on, so it does
            // not outlive the process.
            Notifier.cancelNotification(MainActivity.this);

            defaultHandler.uncaughtException(thread, throwable);
        }
    }

    /**
     * Counts down the permissions still outstanding and runs the whole app startup when the count
     * reaches zero.
     */
    final class PermissionQueue {
        private List<String> pendingPermissions = new ArrayList<String>();

        /**
         * Keeps the list it is given rather than a copy, so removals here change the list built in
         * onCreate.
         */
        public PermissionQueue(List<String> list) {
            pendingPermissions = list;
        }

        /**
         * Removing a name not in the list changes nothing, so a call with an empty list starts up
         * directly.
         */
        public final void onPermissionGranted(String permission) {
            pendingPermissions.remove(permission);
            if(pendingPermissions.isEmpty()) {
                SessionState.getInstance().activity = MainActivity.this;

                // The app service is started and both notification channels exist before any
                // status notification is posted below.
                startService(new Intent(getBaseContext(), AppService.class));

                // Notification channels exist only from Android O; the status channel is quiet and
                // low importance, the message channel high importance with lights.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    CharSequence name = "App Notification";
                    String description = "App Notification";
                    int importance = NotificationManager.IMPORTANCE_LOW;
                    NotificationChannel mChannel = new NotificationChannel(AppConfig.defaultAppChannel, name, importance);
                    mChannel.setDescription(description);
                    mChannel.enableLights(false);
                    mChannel.enableVibration(false);
                    mChannel.setSound(null, null);
                    NotificationManager notificationManager = getSystemService(NotificationManager.class);
                    notificationManager.createNotificationChannel(mChannel);

                    CharSequence name2 = "Msg Notification";
                    String description2 = "Msg Notification";
                    int importance2 = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel mChannel2 = new NotificationChannel(AppConfig.defaultMsgChannel, name2, importance2);
                    mChannel2.setDescription(description2);
                    mChannel2.enableLights(true);
                    mChannel2.enableVibration(false);
                    NotificationManager notificationManager2 = getSystemService(NotificationManager.class);
                    notificationManager2.createNotificationChannel(mChannel2);
                }
                Thread.setDefaultUncaughtExceptionHandler(new MainActivity.CrashHandler());

                // The status shows lost connection until connectionListener reports an open
                // connection.
                showLostConnectionStatus();
                connected = false;

                AppPreferences.loadLocale(MainActivity.this);
                AppPreferences.loadFingerprintEnabled(MainActivity.this);

                // Defaults, which the developer settings file may override
                AppConfig.isEnabled             = false;
                // Every configurable value is reset to its default first, so settings missing from
                // the file, or a file that fails to load, leave these values in place.
                AppConfig.noSelection           = -1;

                AppConfig.serverHost            = "ots.trading.example";
                AppConfig.serverPort            = 443;
                AppConfig.sessionId             = "";
                AppConfig.webBaseUrl            = "https://webots.trading.example/AnywhereDoor";

                AppConfig.defaultSelection      = 1;
                AppConfig.isOffline             = false;
                AppConfig.isLoading             = false;

                // The order history always starts with AppConfig.openRequest, which the Preload
                // step later opens.
                AppConfig.orderHistory.clear();
                AppConfig.orderHistory.add(AppConfig.openRequest);
                AppConfig.marketOpenTime = "7:30";

                SettingKeys.featureA = false;
                SettingKeys.featureB = false;
                SettingKeys.featureC = false;

                // Any failure loading or reading the settings file stops reading at that point and
                // keeps what was applied so far.
                try {
                    IniSettings settings = new IniSettings();

                    String settingPath = Environment.getExternalStorageDirectory().getPath() + "/" + SettingKeys.settingsFileName;

                    settings.load(settingPath);

                    // The debug flag is read on its own; everything else below applies only when
                    // enableKey in the root section is true.
                    String value    = settings.get(SettingKeys.rootSectionKey, SettingKeys.debugKey, "false");

                    if(value.equalsIgnoreCase("true")) {
                        AppConfig.isEnabled = true;
                    }
                    else {
                        AppConfig.isEnabled = false;
                    }

                    value           = settings.get(SettingKeys.rootSectionKey, SettingKeys.enableKey, "false");

                    if(value.equalsIgnoreCase("true")) {
                        SettingKeys.featureA = true;

                        try {
                            String serverEnable             = settings.get(SettingKeys.serverSectionKey, SettingKeys.enableKey, "false");
                            if(serverEnable.equalsIgnoreCase("true")) {
                                String serverList           = settings.get(SettingKeys.serverSectionKey, SettingKeys.serverKey, "");
                                String serverIndex          = settings.get(SettingKeys.serverSectionKey, SettingKeys.serverIndexKey, "-1");
                                // The server list holds ';'-separated entries of host, port and id
                                // split by commas, spaces removed, and the index picks one.
                                // Example: "h1,8443,s1; h2,443,s2" with index 1 gives host h2,
                                // port 443 and id s2; an out-of-range index or fewer than three
                                // fields keeps the defaults.
                                int i                       = Integer.parseInt(serverIndex);
                                String[] servers            = serverList.split(";");

                                if(i >= 0 && i < servers.length) {
                                    String[] serverSettings = servers[i].replaceAll(" ", "").split(",");

                                    if(serverSettings.length >= 3) {
                                        AppConfig.serverHost = serverSettings[0];
                                        AppConfig.serverPort = Integer.parseInt(serverSettings[1]);
                                        AppConfig.sessionId  = serverSettings[2];
                                    }
                                }
                            }

                            // The web base URL is replaced only when its own enable flag is true
                            // and the link is not empty.
                            String webEnable             = settings.get(SettingKeys.serverSectionKey, SettingKeys.enableWebLinkKey, "false");
                            if(webEnable.equalsIgnoreCase("true")) {
                                String webLink           = settings.get(SettingKeys.serverSectionKey, SettingKeys.webLinkKey, "");

                                if(!webLink.equals("")) {
                                    AppConfig.webBaseUrl = webLink;
                                }
                            }
                        } catch (Exception debugException) {
                        }

                        value       = settings.get(SettingKeys.rootSectionKey, SettingKeys.showOnReconnectKey, "false");
                        if(value.equalsIgnoreCase("true")) {
                            SettingKeys.featureB = true;
                        }
                        else {
                            SettingKeys.featureB = false;
                        }

                        value       = settings.get(SettingKeys.rootSectionKey, SettingKeys.showOnIconKey, "false");
                        if(value.equalsIgnoreCase("true")) {
                            SettingKeys.featureC = true;
                        }
                        else {
                            SettingKeys.featureC = false;
                        }

                        // Only the value "0" selects the floating dock; anything else keeps the
                        // bottom menu.
                        value               = settings.get(SettingKeys.rootSectionKey, SettingKeys.functionModeKey, "1");
                        if(value.equalsIgnoreCase("0")) {
                            AppConfig.defaultSelection = 0;
                        }
                        else {
                            AppConfig.defaultSelection = 1;
                        }

                        value               = settings.get(SettingKeys.rootSectionKey, SettingKeys.hideStatusBarKey, "false");
                        if(value.equalsIgnoreCase("true")) {
                            AppConfig.isOffline = true;
                        }
                        else {
                            AppConfig.isOffline = false;
                        }

                        value               = settings.get(SettingKeys.rootSectionKey, SettingKeys.enableRotateKey, "false");
                        if(value.equalsIgnoreCase("true")) {
                            AppConfig.isLoading = true;
                        }
                        else {
                            AppConfig.isLoading = false;
                        }

                        // A depth that does not parse as an int is ignored and
                        // AppConfig.noSelection keeps its default.
                        value               = settings.get(SettingKeys.rootSectionKey, SettingKeys.customizeScreenAliveDepthKey, "false");
                        if(value.equalsIgnoreCase("true")) {
                            String depthText    = settings.get(SettingKeys.rootSectionKey, SettingKeys.screenAliveDepthKey, Integer.toString(-1));
                            try {
                                int depth = Integer.parseInt(depthText);
                                AppConfig.noSelection = depth;
                            } catch(Exception err) {
                            }
                        }

                        // The logout time text is stored as read; scheduleAutoLogout and onStart
                        // fall back to 7:30 when it does not parse.
                        AppConfig.marketOpenTime = settings.get(SettingKeys.rootSectionKey, SettingKeys.logoutTimeKey, "7:30");
                    }
                    else {
                        SettingKeys.featureA = false;
                    }
                } catch (Exception e) {
                }

                // Failure to delete the downloads subfolder is ignored.
                try {
                    String path = Environment.DIRECTORY_DOWNLOADS + "/TradeNewsTH";

                    FileUtil.delete(new File(Environment.getExternalStoragePublicDirectory(path), ""));
                } catch (Exception ee) {
                }

                // The status bar is hidden before the layout is set whenever the settings file
                // asked for it; applyWindowLayout keeps this choice later.
                if( AppConfig.isOffline ) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }

                if (AppConfig.retryCount == 1) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }

                // The views must exist before the clock starts and before any menu or screen is
                // added to the container.
                setContentView(R.layout.main_activity);
                screenContainer = (FrameLayout)findViewById(R.id.layout_screen);
                headerLayout = (ViewGroup)findViewById(R.id.layout_header);
                dateText = (TextView)findViewById(R.id.tv_date);
                timeText = (TextView)findViewById(R.id.tv_time);
                updateClock();

                LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                // The background goes in first so every screen view added later draws above it.
                backgroundView = inflater.inflate(R.layout.main_background, screenContainer, false);
                screenContainer.addView(backgroundView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

                // The listener is attached here, before any navigation, so no connection event can
                // be missed once connect runs after Update.
                sessionManager.config.channel = AppConfig.channelCode;
                sessionManager.config.mode = 1;
                sessionManager.addListener(connectionListener);

                // The launch intent is handled before login, so its navigation is stored as
                // retryTask and replayed after Preload.
                handleIntent(getIntent());

                applyLocale();

                // Builds exactly one menu depending on AppConfig.defaultSelection, hosting the
                // menu screen created from the Icon or Icon2 entry and pinned to the bottom of the
                // container.
                if(AppConfig.defaultSelection == 0) {
                    // Floating side menu
                    if(sideMenu == null) {
                        ScreenInfo info = ScreenRegistry2.getScreenInfo(ScreenRegistry2.Screen.Icon);
                        if( info != null ) {
                            sideMenuScreen = createScreen(info);
                            sideMenuScreen.onShow();
                            sideMenu = new FloatDockLayout(MainActivity.this);

                            sideMenu.container.addView(sideMenuScreen.rootView);

                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.WRAP_CONTENT );
                            params.gravity = Gravity.BOTTOM;
                            screenContainer.addView(sideMenu.root, params);
                        }
                    }
                }
                else if(AppConfig.defaultSelection == 1) {
                    // Bottom Menu
                    if(bottomMenuScreen == null) {
                        ScreenInfo info = ScreenRegistry2.getScreenInfo(ScreenRegistry2.Screen.Icon2);
                        if( info != null ) {
                            bottomMenuScreen = createScreen(info);
                            bottomMenuScreen.onShow();

                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.WRAP_CONTENT );
                            params.gravity = Gravity.BOTTOM;
                            screenContainer.addView(bottomMenuScreen.rootView, params);
                        }
                    }
                }

                // Trigger to update
                navigateTo(null, ScreenEventType.Update, null);
            }
        }
    }
}
