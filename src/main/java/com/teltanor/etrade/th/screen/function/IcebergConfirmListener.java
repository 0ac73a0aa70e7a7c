/*
 * Checks the typed iceberg volume against the lot size and the order volume, then stores it with a
 * time-in-force code on the screen and closes the dialog. Each rejection shows a message, clears
 * and refocuses the input, and leaves the dialog open.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.Dialogs;

final class IcebergConfirmListener implements View.OnClickListener
{
    /** The owning order entry screen. */
    final OrderEntryFunction screen;
    
    final EditText input;
    final RadioButton firstRadio;
    final RadioButton secondRadio;
    
    IcebergConfirmListener(OrderEntryFunction screen,
                           EditText input,
                           RadioButton radio0,
                           RadioButton radio1)
    {
        this.screen = screen;
        this.input = input;
        this.firstRadio = radio0;
        this.secondRadio = radio1;
    }
    
    @Override
    public final void onClick(View arg0)
    {
        String value = input.getText().toString();
        // Blank or non-numeric input leaves -1, which skips the lot-size and ratio checks below.
        int intVal = -1;
        try
        {
            intVal = Integer.parseInt(value);
        }
        catch (Exception e) { }
        
        int quantity = 0;
        try
        {
            String orderString = this.screen.volumeInput.getText().toString();
            // Commas are stripped so "1,000" parses as 1000; if parsing still fails, quantity
            // stays 0.
            quantity = Integer.parseInt(orderString.replaceAll(",", ""));
        }
        catch (Exception nfe) { }
        
        // Zero lands here too, since 0 is below any positive lot size.
        if (intVal >= 0 && intVal < this.screen.currentQuote.lotSize)
        {
            Dialogs.showMessage(this.screen.screen2.context, R.string.error_iceberg3);
            input.setText("");
            input.requestFocus();
        }
        else if (intVal > quantity)
        {
            Dialogs.showMessage(this.screen.screen2.context, R.string.error_iceberg);
            input.setText("");
            input.requestFocus();
        }
        else if (intVal > 0 && quantity / intVal > 100)
        {
            // Reached when the order volume is over 100 times the iceberg volume; with integer
            // division, 10,000 over 99 gives 101 and is rejected, while 10,000 over 100 gives 100
            // and passes.
            Dialogs.showMessage(this.screen.screen2.context, R.string.error_iceberg5);
            input.setText("");
            input.requestFocus();
        }
        else
        {
            this.screen.icebergVolume = intVal;
            // Radio choice maps to a time-in-force code: first radio 3, second 4, neither 0.
            if (this.firstRadio.isChecked())
            {
                this.screen.timeInForce = 3;
            }
            else if (this.secondRadio.isChecked())
            {
                this.screen.timeInForce = 4;
            }
            else
            {
                this.screen.timeInForce = 0;
            }
            this.screen.updateIcebergOptions();
            this.screen.currentDialog.dismiss();
        }
    }
}
