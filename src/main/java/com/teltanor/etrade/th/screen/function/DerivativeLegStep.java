package com.teltanor.etrade.th.screen.function;

import com.teltanor.etrade.th.common.TaskChain;

/**
 * Chain step that confirms the first leg of a derivative draft's condition. On confirmation it
 * moves to the next step.
 */
final class DerivativeLegStep extends TaskChain.ChainStep {
    final ConditionOrderFunction function;
    final ConditionOrderFunction.DerivativeOrderDraft draft;

    DerivativeLegStep(ConditionOrderFunction function, ConditionOrderFunction.DerivativeOrderDraft draft) {
        this.function = function;
        this.draft = draft;
    }

    @Override
    public final boolean execute() {
        // Only the first leg is used. An empty leg list throws here.
        ConditionOrderFunction.ConditionLeg leg = this.draft.condition.legs.get(0);
        return ConditionOrderFunction.submitConditionLeg(this.function, leg.type, leg.operator, leg.amountText, new ConditionOrderFunction.ConfirmListener() {
            @Override
            public final void onConfirm() {
                DerivativeLegStep.this.owner.runNext();
            }
        });
    }
}
