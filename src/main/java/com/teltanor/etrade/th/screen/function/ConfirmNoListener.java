/*
 * Dialog button handler that resumes a waiting confirm flow: on any click it calls the stored
 * listener's onConfirm, whatever button index was pressed.
 */
package com.teltanor.etrade.th.screen.function;

import android.content.DialogInterface;

final class ConfirmNoListener implements DialogInterface.OnClickListener {
    final ConditionOrderFunction function;
    final ConditionOrderFunction.ConfirmListener listener;

    ConfirmNoListener(ConditionOrderFunction function, ConditionOrderFunction.ConfirmListener listener) {
        this.function = function;
        this.listener = listener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.listener.onConfirm();
    }
}
