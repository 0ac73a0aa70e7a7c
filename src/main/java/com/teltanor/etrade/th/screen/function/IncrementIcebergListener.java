/*
 * Raises the iceberg volume by one lot per click, never past the order volume in the screen's
 * volume field, and clears the field when the result is under one lot.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.View;
import android.widget.EditText;

/** A step-increment button listener for a volume input, capped at the order volume.
 */
final class IncrementIcebergListener implements View.OnClickListener
{
    /** The owning order entry screen. */
    final OrderEntryFunction screen;
    
    final EditText input;
    
    IncrementIcebergListener(OrderEntryFunction screen, EditText input)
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

        int nextValue = prevValue + this.screen.currentQuote.lotSize;
        int maxVolume = 0;
        try
        {
            // Commas are removed first; a blank or unparsable order volume leaves the cap at 0, so
            // every click empties the field.
            maxVolume = Integer.parseInt(this.screen.volumeInput.getText().toString().replaceAll(",", ""));
        }
        catch (Exception e) { }
        if (nextValue > maxVolume)
        {
            nextValue = maxVolume;
        }
        // Example with lot 100: order 1,050 and input 1,000 give 1,100, capped to 1,050; an order
        // of 50 caps to 50, under one lot, so the field is emptied.
        if (nextValue < this.screen.currentQuote.lotSize)
        {
            nextValue = 0;
        }
        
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
