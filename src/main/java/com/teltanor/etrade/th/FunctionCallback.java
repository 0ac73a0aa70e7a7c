package com.teltanor.etrade.th;

import com.teltanor.etrade.th.model.ScreenState;
import com.teltanor.etrade.th.screen.function.ScreenFunction;

/**
 * Callback through which a function inside a screen dispatches actions and reports loading,
 * readiness and enabled state.
 */
public interface FunctionCallback {

    void showFunctionItem(ScreenState item);
    void dispatchFunctionAction(ScreenEvent.ScreenEventType action, Object payload);

    void setFunctionLoading(boolean isLoading);
    boolean isFunctionReady();
    boolean dispatchFunctionScreen(ScreenFunction screen, ScreenEvent.ScreenEventType action, Object payload, boolean isChild);

    void setFunctionEnabled(boolean isEnabled);
}
