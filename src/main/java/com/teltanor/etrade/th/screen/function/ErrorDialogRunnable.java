/*
 * Shows an error dialog with the given message on the UI thread. Closing it reports the update
 * check finished with false, the same value a cancelled update dialog reports.
 */
package com.teltanor.etrade.th.screen.function;

import com.teltanor.etrade.th.common.Dialogs;
import com.teltanor.etrade.th.developer.SecretTapListener;

final class ErrorDialogRunnable implements Runnable {
	final UpdateFunction updateFunction;
	final String errorMessage;

	ErrorDialogRunnable(UpdateFunction updateFunction, String errorMessage) {
		this.updateFunction = updateFunction;
		this.errorMessage = errorMessage;
	}

	@Override
	public void run() {
		Dialogs.DialogHandle handle = Dialogs.showErrorDialog(updateFunction.screen2.activity, null, errorMessage, new Runnable() {
			@Override
			public void run() {
				updateFunction.screen2.functionEvents.finishUpdateCheck(false);
			}
		});
		// The message body is made clickable and gets a SecretTapListener, matching the content
		// views of both update dialogs.
		handle.contentView.setClickable(true);
		handle.contentView.setOnTouchListener(new SecretTapListener(updateFunction.screen2.activity));
	}
}
