/*
 * Click handler for the three radio buttons of the iceberg dialog: it checks only the clicked one
 * and enables the volume stepper buttons and input only while the first radio is selected.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;

final class IcebergOptionListener implements View.OnClickListener
{
    /** The owning order entry screen. */
    final OrderEntryFunction screen;
    
    final RadioButton firstRadio;
    final RadioButton secondRadio;
    final RadioButton thirdRadio;
    final ImageButton firstButton;
    final ImageButton secondButton;
    final EditText input;
    
    IcebergOptionListener(OrderEntryFunction screen,
                          RadioButton radio0,
                          RadioButton radio1,
                          RadioButton radio2,
                          ImageButton button0,
                          EditText input,
                          ImageButton button1)
    {
        this.screen = screen;
        this.firstRadio = radio0;
        this.secondRadio = radio1;
        this.thirdRadio = radio2;
        this.firstButton = button0;
        this.input = input;
        this.secondButton = button1;
    }
    
    @Override
    public final void onClick(View arg0)
    {
        // All three are cleared first so the clicked one ends up the only checked one among them;
        // the cast that follows throws if this handler is attached to a view that is not a
        // RadioButton.
        this.firstRadio.setChecked(false);
        this.secondRadio.setChecked(false);
        this.thirdRadio.setChecked(false);
        
        ((RadioButton)arg0).setChecked(true);
        if (arg0 != this.firstRadio)
        {
            this.firstButton.setEnabled(false);
            // The input is emptied as it is disabled, so no volume remains while another option is
            // chosen.
            this.input.setText("");
            this.input.setEnabled(false);
            this.secondButton.setEnabled(false);
        }
        else
        {
            // Re-enabling does not bring back the cleared text; a new value must be typed.
            this.firstButton.setEnabled(true);
            this.input.setEnabled(true);
            this.secondButton.setEnabled(true);
        }
    }
}
