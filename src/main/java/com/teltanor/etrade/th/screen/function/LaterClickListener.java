/*
 * Handles the "later" button of the optional-update dialog. It reports the check finished with
 * true, the same value SkipUpdateRunnable reports when no newer version exists.
 */
package com.teltanor.etrade.th.screen.function;

import android.content.DialogInterface;

final class LaterClickListener implements DialogInterface.OnClickListener {
	final UpdateFunction updateFunction;

	LaterClickListener(UpdateFunction updateFunction) {
		this.updateFunction = updateFunction;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		updateFunction.screen2.functionEvents.finishUpdateCheck(true);
	}
}
