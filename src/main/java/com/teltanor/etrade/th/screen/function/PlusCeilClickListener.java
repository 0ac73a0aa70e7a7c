package com.teltanor.etrade.th.screen.function;

import android.view.View;
import android.widget.EditText;

/**
 * Raises the ceiling field by one lot size, capped at the comma-stripped volume field, whose
 * invalid value caps at 0.
 */
final class PlusCeilClickListener implements View.OnClickListener {
    final EditText targetEdit;
    final ConditionOrderFunction owner;

    PlusCeilClickListener(ConditionOrderFunction conditionOrderFunction, EditText editText) {
        this.owner = conditionOrderFunction;
        this.targetEdit = editText;
    }

    @Override
    public final void onClick(View v) {
        if (this.owner.selectedQuote == null) {
            return;
        }
        int num;
        int max;
        try {
            num = Integer.parseInt(this.targetEdit.getText().toString());
        } catch (Exception e) {
            num = 0;
        }
        num += this.owner.selectedQuote.lotSize;
        try {
            max = Integer.parseInt(this.owner.volumeEdit.getText().toString().replaceAll(",", ""));
        } catch (Exception e2) {
            max = 0;
        }
        if (num > max) {
            num = max;
        }
        // A result below one lot is cleared rather than shown.
        if (num < this.owner.selectedQuote.lotSize) {
            num = 0;
        }
        if (num > 0) {
            this.targetEdit.setText(Integer.toString(num));
        } else {
            this.targetEdit.setText("");
        }
    }
}
