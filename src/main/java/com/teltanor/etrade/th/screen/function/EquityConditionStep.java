/*
 * Equity counterpart of the derivative condition step: execute submits the draft's condition
 * criteria through submitCondition and moves the chain on only from the confirm callback.
 */
package com.teltanor.etrade.th.screen.function;

import com.teltanor.etrade.th.common.TaskChain;

final class EquityConditionStep extends TaskChain.ChainStep {
    final ConditionOrderFunction function;
    final ConditionOrderFunction.EquityOrderDraft draft;

    EquityConditionStep(ConditionOrderFunction function, ConditionOrderFunction.EquityOrderDraft draft) {
        this.function = function;
        this.draft = draft;
    }

    @Override
    public final boolean execute() {
        return ConditionOrderFunction.submitCondition(this.function, this.draft.condition.criteria, new ConditionOrderFunction.ConfirmListener() {
            @Override
            public final void onConfirm() {
                // Called once the criteria are confirmed; runNext hands control to the following
                // chain step.
                EquityConditionStep.this.owner.runNext();
            }
        });
    }
}
