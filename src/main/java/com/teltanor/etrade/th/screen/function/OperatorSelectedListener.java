/*
 * Stores the comparison operator chosen in a spinner on the StopCondition given at construction,
 * as a character code.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.View;
import android.widget.AdapterView;

final class OperatorSelectedListener implements AdapterView.OnItemSelectedListener {
    final ConditionOrderFunction owner;
    final ConditionOrderFunction.StopCondition condition;

    OperatorSelectedListener(ConditionOrderFunction conditionOrderFunction, ConditionOrderFunction.StopCondition stopCondition) {
        this.owner = conditionOrderFunction;
        this.condition = stopCondition;
    }

    // Maps the spinner position to an operator character '1'..'6'
    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        ConditionOrderFunction.StopCondition stopCondition;
        int i;
        // Positions 1 to 5 map to codes 50 to 54. Position 0 and any other position fall to the
        // default 49. For example, position 3 stores 52, the character '4'.
        switch (position) {
            case 1:
                stopCondition = this.condition;
                i = 50;
                break;
            case 2:
                stopCondition = this.condition;
                i = 51;
                break;
            case 3:
                stopCondition = this.condition;
                i = 52;
                break;
            case 4:
                stopCondition = this.condition;
                i = 53;
                break;
            case 5:
                stopCondition = this.condition;
                i = 54;
                break;
            default:
                stopCondition = this.condition;
                i = 49;
                break;
        }
        stopCondition.operator = (char) i;
    }

    /**
     * Clearing the selection keeps whatever operator was last stored.
     */
    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) {
    }
}
