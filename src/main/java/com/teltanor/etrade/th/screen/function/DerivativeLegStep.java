package com.teltanor.etrade.th.screen.function;

import com.teltanor.etrade.th.common.TaskChain;

/**
 * Chain step that confirms a derivative draft's condition (one leg, or a range of two). On
 * confirmation it moves to the next step.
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
        return ConditionOrderFunction.submitConditionLeg(this.function, this.draft.condition.legs, new ConditionOrderFunction.ConfirmListener() {
            @Override
            public final void onConfirm() {
                DerivativeLegStep.this.owner.runNext();
            }
        });
    }
}
