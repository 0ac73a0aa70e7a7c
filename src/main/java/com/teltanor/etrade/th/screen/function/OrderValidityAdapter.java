/*
 * Spinner adapter for order validity choices. It greys out and disables the autoMonitor entry
 * under one owner state, reading that state from the owner each time a row is drawn or checked, so
 * a change in the quote or order type takes effect without rebuilding the adapter.
 */
package com.teltanor.etrade.th.screen.function;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

final class OrderValidityAdapter extends ArrayAdapter<ConditionOrderFunction.OrderValidity> {
    final ConditionOrderFunction owner;

    OrderValidityAdapter(ConditionOrderFunction conditionOrderFunction, Context context, ConditionOrderFunction.OrderValidity[] orderValidityArr) {
        super(context, 17367048, orderValidityArr);
        this.owner = conditionOrderFunction;
    }

    @Override
    public final boolean areAllItemsEnabled() {
        // Returning false makes the list consult isEnabled for each row instead of treating every
        // row as selectable.
        return false;
    }

    @Override
    public final View getDropDownView(int position, View convertView, ViewGroup parent) {
        View rv = super.getDropDownView(position, convertView, parent);
        // Drop-down rows can be reused, so both branches set the enabled flag and background;
        // otherwise a reused row would keep the look of its previous position.
        if (isEnabled(position)) {
            rv.setEnabled(true);
            rv.setBackgroundColor(0);
        } else {
            rv.setEnabled(false);
            rv.setBackgroundColor(-3355444);
        }
        return rv;
    }

    // Auto-monitor is not selectable for a status 6 quote with the first order type
    @Override
    public final boolean isEnabled(int position) {
        // A null selectedQuote, any other status, any other order type or any other item keeps the
        // row enabled.
        return this.owner.selectedQuote == null || this.owner.selectedQuote.status != 6 || this.owner.orderTypeIndex != 0 || getItem(position) != ConditionOrderFunction.OrderValidity.autoMonitor;
    }
}
