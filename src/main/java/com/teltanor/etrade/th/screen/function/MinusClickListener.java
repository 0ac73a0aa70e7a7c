/*
 * Click handler that steps a quantity field down by the selected quote's lot size, and does
 * nothing while no quote is selected.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.View;
import android.widget.EditText;

/**
 * Lowers the field by one lot size; an unparsable or empty field counts as 0.
 */
final class MinusClickListener implements View.OnClickListener {
    final ConditionOrderFunction owner;
    final EditText targetEdit;

    MinusClickListener(ConditionOrderFunction conditionOrderFunction, EditText editText) {
        this.owner = conditionOrderFunction;
        this.targetEdit = editText;
    }

    @Override
    public final void onClick(View v) {
        // Without a selected quote there is no lot size to step by, so the field is left as it is.
        if (this.owner.selectedQuote == null) {
            return;
        }
        int num;
        try {
            num = Integer.parseInt(this.targetEdit.getText().toString());
        } catch (Exception e) {
            num = 0;
        }
        // With lot 100, a field of 250 becomes 150, while 100 or an empty field gives 0 or less
        // and the field is cleared.
        num -= this.owner.selectedQuote.lotSize;
        if (num > 0) {
            this.targetEdit.setText(Integer.toString(num));
        } else {
            this.targetEdit.setText("");
        }
    }
}
