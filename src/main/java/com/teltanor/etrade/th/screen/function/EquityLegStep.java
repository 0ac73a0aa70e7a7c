package com.teltanor.etrade.th.screen.function;

import com.teltanor.etrade.th.common.TaskChain;

/**
 * Equity counterpart of the leg step: confirms the draft's condition (one leg, or a range of two),
 * so the draft must hold at least one leg.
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
        return ConditionOrderFunction.submitConditionLeg(this.function, this.draft.condition.legs, new ConditionOrderFunction.ConfirmListener() {
            @Override
            public final void onConfirm() {
                EquityLegStep.this.owner.runNext();
            }
        });
    }
}
