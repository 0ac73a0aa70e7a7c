/*
 * Copies the stop dialog's price text into the shared stop condition after every edit, so the
 * condition holds the raw typed string that the confirm listener later checks.
 */
package com.teltanor.etrade.th.screen.function;

import android.text.Editable;
import android.text.TextWatcher;

final class StopPriceWatcher implements TextWatcher
{
    final OrderEntryFunction screen;
    final OrderEntryFunction.StopCondition condition;
    
    StopPriceWatcher(OrderEntryFunction screen, OrderEntryFunction.StopCondition condition)
    {
        this.screen = screen;
        this.condition = condition;
    }
    
    @Override
    public final void afterTextChanged(Editable s)
    {
        // Stored unparsed; an emptied field becomes "", which the confirm step rejects.
        this.condition.triggerPrice = s.toString();
    }
    
    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
        // Don't care
    }
    
    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // Don't care
    }
}
