/*
 * Callbacks a screen function uses to reach its host: dispatching states or typed events, toggling
 * loading and enabled state, and handling back presses. The three start-up helpers below all
 * reduce to setFunctionEnabled.
 */
package com.teltanor.etrade.th;

import com.teltanor.etrade.th.model.ScreenState;
import com.teltanor.etrade.th.screen.function.ScreenFunction;

public interface FunctionCallback {

    void dispatch(ScreenState item);
    void dispatch(ScreenEvent.ScreenEventType action, Object payload);

    void setFunctionLoading(boolean isLoading);
    boolean handleBack();
    boolean dispatch(ScreenFunction screen, ScreenEvent.ScreenEventType action, Object payload, boolean isChild);

    void setFunctionEnabled(boolean isEnabled);

    // The start-up parts report their outcome to the screen host under their own names.
    default void finishUpdateCheck(boolean passed) { setFunctionEnabled(passed); }
    /**
     * A false outcome simply disables the functions.
     */
    default void finishLogin(boolean loggedIn) { setFunctionEnabled(loggedIn); }
    default void finishPreload(boolean loaded) { setFunctionEnabled(loaded); }
}
