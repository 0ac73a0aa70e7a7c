package com.teltanor.etrade.th.screen.function;

import com.teltanor.etrade.th.common.TaskChain;

/**
 * Equity counterpart of the leg step. Only legs.get(0) is submitted, so the draft must hold at
 * least one leg.
 */
final class EquityLegStep extends TaskChain.ChainStep {
    final ConditionOrderFunction function;
    final ConditionOrderFunction.EquityOrderDraft draft;

    EquityLegStep(ConditionOrderFunction function, ConditionOrderFunction.EquityOrderDraft draft) {
        this.function = function;
        this.draft = draft;
    }

    @Override
    public final boolean execute() {
        // An empty leg list throws here.
        ConditionOrderFunction.ConditionLeg leg = this.draft.condition.legs.get(0);
        return ConditionOrderFunction.submitConditionLeg(this.function, leg.type, leg.operator, leg.amountText, new ConditionOrderFunction.ConfirmListener() {
            @Override
            public final void onConfirm() {
                EquityLegStep.this.owner.runNext();
            }
        });
    }
}
