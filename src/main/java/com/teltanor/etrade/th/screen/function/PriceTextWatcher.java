/*
 * Copies each edit of a price field into the priceText of its StopCondition.
 */
package com.teltanor.etrade.th.screen.function;

import android.text.Editable;
import android.text.TextWatcher;

final class PriceTextWatcher implements TextWatcher {
    final ConditionOrderFunction.StopCondition condition;
    final ConditionOrderFunction owner;

    PriceTextWatcher(ConditionOrderFunction conditionOrderFunction, ConditionOrderFunction.StopCondition stopCondition) {
        this.owner = conditionOrderFunction;
        this.condition = stopCondition;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable epd) {
        // The raw text is stored unparsed, so an emptied field stores an empty string.
        this.condition.priceText = epd.toString();
    }
}
