package com.teltanor.etrade.th.screen.function;

import android.view.View;
import android.widget.EditText;

/**
 * Raises the field by one lot size, capped at the volume field.
 */
final class PlusClickListener implements View.OnClickListener {
    final ConditionOrderFunction owner;
    final EditText targetEdit;

    PlusClickListener(ConditionOrderFunction conditionOrderFunction, EditText editText) {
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
            // Commas are stripped so a grouped volume such as "1,000" parses as 1000; an
            // unparsable volume gives a cap of 0.
            max = Integer.parseInt(this.owner.volumeEdit.getText().toString().replaceAll(",", ""));
        } catch (Exception e2) {
            max = 0;
        }
        if (num > max) {
            num = max;
        }
        // After capping, anything under one lot becomes 0 and clears the field, e.g. lot 100
        // with volume 50 gives an empty field.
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
