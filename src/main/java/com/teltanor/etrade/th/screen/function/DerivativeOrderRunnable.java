/*
 * Wraps derivative order submission so it can go wherever a Runnable is expected; run passes the
 * stored function and draft to submitDerivativeOrder.
 */
package com.teltanor.etrade.th.screen.function;

final class DerivativeOrderRunnable implements Runnable {
    final ConditionOrderFunction function;
    final ConditionOrderFunction.DerivativeOrderDraft draft;

    DerivativeOrderRunnable(ConditionOrderFunction function, ConditionOrderFunction.DerivativeOrderDraft draft) {
        this.function = function;
        this.draft = draft;
    }

    @Override
    public final void run() {
        ConditionOrderFunction.submitDerivativeOrder(this.function, this.draft);
    }
}
