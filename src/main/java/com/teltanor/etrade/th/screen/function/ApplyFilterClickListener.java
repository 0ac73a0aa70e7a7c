/*
 * Applies the filter dialog's choices. The status position and the Symbol tagged on the text field
 * become a new ProductPair, stored as both the active and the backup filter; then the switch is
 * turned on and the orders reload.
 */
package com.teltanor.etrade.th.screen.function;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.teltanor.etrade.th.common.ProductPair;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.model.Symbol;

final class ApplyFilterClickListener implements View.OnClickListener {

    ApplyFilterClickListener(AccountOrderScreen screen, AlertDialog dialog,
                             Spinner statusSpinner, EditText symbolText) {
        this.screen = screen;
        this.dialog = dialog;
        this.statusSpinner = statusSpinner;
        this.symbolText = symbolText;
    }

    @Override
    public final void onClick(View v) {
        int quoteKind;
        Symbol stock;
        ProductPair filter;
        this.dialog.dismiss();

        quoteKind = this.statusSpinner.getSelectedItemPosition();
        // Only a Symbol set as the tag counts, so typed text alone adds no symbol filter.
        if (this.symbolText.getTag() != null) {
            stock = (Symbol) this.symbolText.getTag();
        } else {
            stock = null;
        }

        filter = new ProductPair(quoteKind, stock);
        SessionState.getInstance().quoteType = filter;
        // Setting the backup too lets the dialog reopen with these values after the switch is
        // turned off.
        SessionState.getInstance().quoteTypeBackup = filter;
        screen.filterButton.setOn(true);
        screen.reloadOrders();
    }

    final AccountOrderScreen screen;
    final AlertDialog dialog;
    final Spinner statusSpinner;
    final EditText symbolText;
}
