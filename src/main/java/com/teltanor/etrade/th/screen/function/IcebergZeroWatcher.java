/*
 * Clears the watched input whenever its whole text parses to zero, such as "0" or "00"; any other
 * text is left as is.
 */
package com.teltanor.etrade.th.screen.function;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

final class IcebergZeroWatcher implements TextWatcher
{
    /** The owning order entry screen. */
    final OrderEntryFunction screen;
    
    final EditText input;
    
    IcebergZeroWatcher(OrderEntryFunction screen, EditText input)
    {
        this.screen = screen;
        this.input = input;
    }
    
    @Override
    public final void afterTextChanged(Editable s)
    {
        String value = s.toString();
        int intVal = -1;
        try
        {
            intVal = Integer.parseInt(value);
        }
        catch (Exception e) { }
        
        // Clearing re-enters this watcher with empty text, which fails to parse, leaves -1, and
        // stops.
        if (intVal == 0)
        {
            this.input.setText("");
        }
    }


    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }


    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }
}
