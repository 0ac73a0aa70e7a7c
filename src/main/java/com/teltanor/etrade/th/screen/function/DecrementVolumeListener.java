/*
 * Lowers a volume input by one lot size of the screen's current quote on each click, and empties
 * the field instead of showing zero or a negative number.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.View;
import android.widget.EditText;

/** A step-decrement button listener for a volume input.
 */
final class DecrementVolumeListener implements View.OnClickListener
{
    /** The owning order entry screen. */
    final OrderEntryFunction screen;
    
    final EditText input;
    
    DecrementVolumeListener(OrderEntryFunction screen, EditText input)
    {
        this.screen = screen;
        this.input = input;
    }
    
    @Override
    public final void onClick(View v)
    {
        if (this.screen.currentQuote == null) return;
        
        int prevValue = 0;
        
        try
        {
            prevValue = Integer.parseInt(this.input.getText().toString());
        }
        catch (Exception e) { }

        // Example with lot size 100: "250" becomes 150, while "100" gives 0, which is not above 0,
        // so the field is cleared.
        int nextValue = prevValue - this.screen.currentQuote.lotSize;
        if (nextValue > 0)
        {
            this.input.setText(Integer.toString(nextValue));
        }
        else
        {
            this.input.setText("");
        }
    }
}
