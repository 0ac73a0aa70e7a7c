/*
 * Steps the iceberg volume input down by one lot of the screen's current quote on each click, and
 * clears the field once the result would be zero or below.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.View;
import android.widget.EditText;

/** A step-decrement button listener for a volume input.
 */
final class DecrementIcebergListener implements View.OnClickListener
{
    /** The owning order entry screen. */
    final OrderEntryFunction screen;
    
    final EditText input;
    
    DecrementIcebergListener(OrderEntryFunction screen, EditText input)
    {
        this.screen = screen;
        this.input = input;
    }
    
    @Override
    public final void onClick(View v)
    {
        if (this.screen.currentQuote == null) return;
        
        // Blank or non-numeric text falls back to 0, so with a lot size of 100 an empty field
        // gives -100 and stays empty.
        int prevValue = 0;
        
        try
        {
            prevValue = Integer.parseInt(this.input.getText().toString());
        }
        catch (Exception e) { }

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
