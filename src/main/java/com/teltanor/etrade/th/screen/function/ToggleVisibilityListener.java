/*
 * Flips five views between visible and invisible together on each click, using the label's current
 * state as the reference so all five move in step.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

final class ToggleVisibilityListener implements View.OnClickListener
{
    /** The owning order entry screen. */
    final OrderEntryFunction screen;
    
    final TextView label;
    final EditText input;
    final ImageButton button;
    final Spinner spinner;
    final EditText secondInput;
    
    ToggleVisibilityListener(OrderEntryFunction screen,
                             TextView label,
                             EditText input,
                             ImageButton button,
                             Spinner spinner,
                             EditText secondInput)
    {
        this.screen = screen;
        this.label = label;
        this.input = input;
        this.button = button;
        this.spinner = spinner;
        this.secondInput = secondInput;
    }
    
    @Override
    public final void onClick(View arg0)
    {
        // INVISIBLE, not GONE, keeps the hidden views' space in the layout; a label that is GONE
        // counts as not visible, so all five become VISIBLE.
        int visibility = this.label.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE;
        this.label.setVisibility(visibility);
        this.input.setVisibility(visibility);
        this.button.setVisibility(visibility);
        this.spinner.setVisibility(visibility);
        this.secondInput.setVisibility(visibility);
    }
}
