/*
 * Checks how ConditionAlertScreen.describeConditions renders price-alert legs, and that the
 * stop-condition operator spinner stores the chosen row as a character code.
 */
package com.teltanor.etrade.th.screen.function;

import static org.junit.Assert.assertEquals;

import com.teltanor.etrade.th.records.DetailCodec;
import com.teltanor.etrade.th.records.ListRecordCodec;

import org.junit.Test;

/** Price alerts (2088): a condition on the last price, for each operator. */
public class ConditionAlertScreenTest {
    /**
     * Operator codes 1 to 6 render as these symbols in order, so code op uses OPERATORS[op - 1].
     */
    private static final String[] OPERATORS = {">", "<", "≧", "≦", "=", "≠"};

    private static ListRecordCodec.Leg lastPrice(int operator, long price) {
        ListRecordCodec.Leg leg = new ListRecordCodec.Leg();
        leg.field1 = 7;
        leg.operator1 = (byte) operator;
        leg.value1 = price;
        return leg;
    }

    @Test
    public void eachOperatorIsShownAgainstThePrice() {
        for (int op = 1; op <= 6; op++) {
            DetailCodec.DetailRecord alert = new DetailCodec.DetailRecord();
            // With 2 decimals, the raw value 1235 prints as 12.35.
            alert.decimals = 2;
            alert.details.add(lastPrice(op, 1235));
            assertEquals("Last " + OPERATORS[op - 1] + " 12.35", ConditionAlertScreen.describeConditions(alert));
        }
    }

    @Test
    public void conditionsOfOneLegAreJoinedAndLegsNumbered() {
        DetailCodec.DetailRecord alert = new DetailCodec.DetailRecord();
        alert.decimals = 2;
        ListRecordCodec.Leg band = lastPrice(3, 1200);
        band.field2 = 7;
        band.operator2 = 4;
        band.value2 = 1300;
        alert.details.add(band);
        alert.details.add(lastPrice(5, 1250));
        // A single one-condition leg prints bare. With two legs, each line is numbered, and a
        // leg's two conditions are bracketed and joined by " & ".
        assertEquals("1. (Last ≧ 12.00) & (Last ≦ 13.00)\n2. Last = 12.50", ConditionAlertScreen.describeConditions(alert));
    }

    @Test
    public void stopConditionOperatorFollowsTheChosenRow() {
        ConditionOrderFunction.StopCondition condition = new ConditionOrderFunction.StopCondition();
        OperatorSelectedListener listener = new OperatorSelectedListener(null, condition);
        for (int row = 0; row < 6; row++) {
            listener.onItemSelected(null, null, row, row);
            // Row n stores the character '1' + n, the same 1-to-6 coding used above.
            assertEquals((char) ('1' + row), condition.operator);
        }
    }
}
