/*
 * Dialog button handler that hands a click on to the stored confirm listener; the dialog and
 * button index are not examined, so every click continues the flow.
 */
package com.teltanor.etrade.th.screen.function;

import android.content.DialogInterface;

final class ConfirmYesListener implements DialogInterface.OnClickListener {
    final ConditionOrderFunction function;
    final ConditionOrderFunction.ConfirmListener listener;

    ConfirmYesListener(ConditionOrderFunction function, ConditionOrderFunction.ConfirmListener listener) {
        this.function = function;
        this.listener = listener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.listener.onConfirm();
    }
}
