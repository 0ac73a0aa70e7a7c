package com.teltanor.etrade.th.screen.function;

import android.view.View;
import android.widget.EditText;

/**
 * Lowers the floor field by one lot size; an empty or invalid value counts as 0 and non-positive
 * results clear it.
 */
final class MinusFloorClickListener implements View.OnClickListener {
    final EditText targetEdit;
    final ConditionOrderFunction owner;

    MinusFloorClickListener(ConditionOrderFunction conditionOrderFunction, EditText editText) {
        this.owner = conditionOrderFunction;
        this.targetEdit = editText;
    }

    @Override
    public final void onClick(View v) {
        if (this.owner.selectedQuote == null) {
            return;
        }
        int num;
        try {
            num = Integer.parseInt(this.targetEdit.getText().toString());
        } catch (Exception e) {
            num = 0;
        }
        num -= this.owner.selectedQuote.lotSize;
        if (num > 0) {
            this.targetEdit.setText(Integer.toString(num));
        } else {
            this.targetEdit.setText("");
        }
    }
}
