/*
 * Watches the iceberg volume text: any positive value forces the third radio on and locks the
 * first two, while blank, zero, negative or non-numeric text unlocks them; a literal zero is also
 * erased.
 */
package com.teltanor.etrade.th.screen.function;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.RadioButton;

final class IcebergTextWatcher implements TextWatcher
{
    /** The owning order entry screen. */
    final OrderEntryFunction screen;
    
    final RadioButton firstRadio;
    final RadioButton secondRadio;
    final RadioButton thirdRadio;
    final EditText input;
    
    IcebergTextWatcher(OrderEntryFunction screen,
                       RadioButton radio0,
                       RadioButton radio1,
                       RadioButton radio2,
                       EditText input)
    {
        this.screen = screen;
        this.firstRadio = radio0;
        this.secondRadio = radio1;
        this.thirdRadio = radio2;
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

        // Unparsable text leaves -1, so it counts like empty and re-enables the first two radios
        // without re-checking either.
        if (intVal <= 0)
        {
            this.firstRadio.setEnabled(true);
            this.secondRadio.setEnabled(true);
        }
        else
        {
            // The third radio is checked before the other two are unchecked and disabled, so one
            // radio stays checked once the first two are locked.
            this.thirdRadio.setChecked(true);
            this.firstRadio.setChecked(false);
            this.secondRadio.setChecked(false);
            this.firstRadio.setEnabled(false);
            this.secondRadio.setEnabled(false);
        }
        
        if (intVal == 0)
        {
            // setText fires this watcher again with empty text, which parses to nothing, leaves -1
            // and ends without another clear.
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
