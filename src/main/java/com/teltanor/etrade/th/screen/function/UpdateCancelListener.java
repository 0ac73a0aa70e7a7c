/*
 * Reports the update check finished with false when an update dialog is cancelled. Outside touches
 * are off, so this is usually the back key.
 */
package com.teltanor.etrade.th.screen.function;

import android.content.DialogInterface;

final class UpdateCancelListener implements DialogInterface.OnCancelListener {
	final UpdateFunction updateFunction;

	UpdateCancelListener(UpdateFunction updateFunction) {
		this.updateFunction = updateFunction;
	}

	@Override
	public void onCancel(DialogInterface paramDialogInterface) {
		updateFunction.screen2.functionEvents.finishUpdateCheck(false);
	}
}
