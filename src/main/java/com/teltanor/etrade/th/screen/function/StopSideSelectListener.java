/*
 * Maps the position chosen in the stop-condition spinner to a condition character on the shared
 * stop condition, positions 0 to 5 giving '1' to '6'.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.View;
import android.widget.AdapterView;

final class StopSideSelectListener implements AdapterView.OnItemSelectedListener
{
    final OrderEntryFunction screen;
    final OrderEntryFunction.StopCondition condition;
    
    StopSideSelectListener(OrderEntryFunction screen, OrderEntryFunction.StopCondition condition)
    {
        this.screen = screen;
        this.condition = condition;
    }
    
    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // The character is the position plus one as a digit, so position 3 gives '4'; any position
        // outside 1 to 5 falls to the default and gives '1'.
        switch (position)
        {
        case 1:
            this.condition.condition = '2';
            break;
        case 2:
            this.condition.condition = '3';
            break;
        case 3:
            this.condition.condition = '4';
            break;
        case 4:
            this.condition.condition = '5';
            break;
        case 5:
            this.condition.condition = '6';
            break;
        case 0:
        default:
            this.condition.condition = '1';
            break;
        }
    }

    /**
     * Nothing selected leaves the last stored condition unchanged.
     */
    @Override
    public final void onNothingSelected(AdapterView<?> parent)
    {
    }
}
