/*
 * Runnable that forwards to submitEquityOrder with the stored function and equity draft, so the
 * submission can be passed wherever a Runnable is accepted.
 */
package com.teltanor.etrade.th.screen.function;

final class EquityOrderRunnable implements Runnable {
    final ConditionOrderFunction function;
    final ConditionOrderFunction.EquityOrderDraft draft;

    EquityOrderRunnable(ConditionOrderFunction function, ConditionOrderFunction.EquityOrderDraft draft) {
        this.function = function;
        this.draft = draft;
    }

    @Override
    public final void run() {
        ConditionOrderFunction.submitEquityOrder(this.function, this.draft);
    }
}
