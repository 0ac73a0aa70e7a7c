/*
 * Task-chain step that sends a derivative draft's condition criteria through submitCondition; the
 * chain moves on only when the supplied listener fires, not when execute returns.
 */
package com.teltanor.etrade.th.screen.function;

import com.teltanor.etrade.th.common.TaskChain;

final class DerivativeConditionStep extends TaskChain.ChainStep {
    final ConditionOrderFunction function;
    final ConditionOrderFunction.DerivativeOrderDraft draft;

    DerivativeConditionStep(ConditionOrderFunction function, ConditionOrderFunction.DerivativeOrderDraft draft) {
        this.function = function;
        this.draft = draft;
    }

    @Override
    public final boolean execute() {
        return ConditionOrderFunction.submitCondition(this.function, this.draft.condition.criteria, new ConditionOrderFunction.ConfirmListener() {
            @Override
            public final void onConfirm() {
                // Advancing here, inside the confirm callback, keeps later steps from running
                // until the condition has been confirmed.
                DerivativeConditionStep.this.owner.runNext();
            }
        });
    }
}
