/*
 * Clears an edit field whenever the watched text parses to exactly zero.
 */
package com.teltanor.etrade.th.screen.function;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

final class ZeroClearTextWatcher implements TextWatcher {
    final EditText targetEdit;
    final ConditionOrderFunction owner;

    ZeroClearTextWatcher(ConditionOrderFunction conditionOrderFunction, EditText editText) {
        this.owner = conditionOrderFunction;
        this.targetEdit = editText;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable epd) {
        int num;
        try {
            // Empty or unparsable text maps to -1 and is left alone. For example, "0" and "000"
            // clear the target, but "10" does not. If the target is the watched field, the cleared
            // text comes back here as empty and stops at -1.
            num = Integer.parseInt(epd.toString());
        } catch (Exception e) {
            num = -1;
        }
        if (num == 0) {
            this.targetEdit.setText("");
        }
    }
}
