/*
 * Clears the filter from the dialog: the active and backup filters reset to EMPTY, the switch goes
 * off and the orders reload.
 */
package com.teltanor.etrade.th.screen.function;

import android.app.AlertDialog;
import android.view.View;

import com.teltanor.etrade.th.common.ProductPair;
import com.teltanor.etrade.th.common.SessionState;

final class ClearFilterClickListener implements View.OnClickListener {
    ClearFilterClickListener(AccountOrderScreen screen, AlertDialog dialog) {
        this.screen = screen;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        dialog.dismiss();
        // Resetting the backup too means the dialog reopens blank, unlike turning the switch off.
        SessionState.getInstance().quoteType = ProductPair.EMPTY;
        SessionState.getInstance().quoteTypeBackup = ProductPair.EMPTY;
        screen.filterButton.setOn(false);
        screen.reloadOrders();
    }

    final AccountOrderScreen screen;

    final AlertDialog dialog;
}
