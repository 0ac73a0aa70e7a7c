/*
 * Operations a screen calls on its host: dispatching actions for itself or another screen,
 * closing, showing or hiding screens, toggling loading, refreshing, showing an item and logging
 * out.
 */
package com.teltanor.etrade.th;

import com.teltanor.etrade.th.model.ScreenState;
import com.teltanor.etrade.th.screen.FunctionScreen;

public interface ScreenCallback {

    void dispatchAction(ScreenEvent.ScreenEventType action, Object payload);
    void closeScreen(FunctionScreen screen);
    void dispatchScreenAction(FunctionScreen screen, ScreenEvent.ScreenEventType action, Object payload);

    void setScreenVisible(FunctionScreen screen, boolean visible);
    void setLoading(boolean isLoading);
    void refresh();
    void showItem(ScreenState item);
    void logout(boolean confirm);
}
