/*
 * Base for panels that a ScreenFunction drives through refresh, update with the selected entry,
 * and reload.
 */
package com.teltanor.etrade.th.screen.function;

import com.teltanor.etrade.th.records.DetailMessage;

public abstract class FunctionPanel {
    ScreenFunction screen;

    public FunctionPanel(ScreenFunction screen) {
        this.screen = screen;
    }

    public abstract void refresh();
    public abstract void update(DetailMessage.Entry account);
    public abstract void reload();
}
