/*
 * Runs when the "cannot open store" error dialog closes and reports the update check finished with
 * false.
 */
package com.teltanor.etrade.th.screen.function;

final class RetryOpenStoreRunnable implements Runnable {
	final UpdateFunction updateFunction;

	RetryOpenStoreRunnable(UpdateFunction updateFunction) {
		this.updateFunction = updateFunction;
	}

	@Override
	public void run() {
		updateFunction.screen2.functionEvents.finishUpdateCheck(false);
	}
}
