/*
 * Adds one lot of the current quote to a volume input per click, capping the result at the
 * comma-stripped value in the screen's volume field and emptying the input when the capped result
 * is below one lot.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.View;
import android.widget.EditText;

/** A step-increment button listener for a volume input, capped at the order volume.
 */
final class IncrementVolumeListener implements View.OnClickListener
{
    /** The owning order entry screen. */
    final OrderEntryFunction screen;
    
    final EditText input;
    
    IncrementVolumeListener(OrderEntryFunction screen, EditText input)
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
            // An order volume that is empty or does not parse leaves the cap at 0, which clamps
            // every step to 0 and clears the input.
            maxVolume = Integer.parseInt(this.screen.volumeInput.getText().toString().replaceAll(",", ""));
        }
        catch (Exception e) { }
        if (nextValue > maxVolume)
        {
            nextValue = maxVolume;
        }
        // Example with lot 100: input 300 and order 350 give 400, capped to 350; order 80 caps to
        // 80, under a lot, so the input is emptied.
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
