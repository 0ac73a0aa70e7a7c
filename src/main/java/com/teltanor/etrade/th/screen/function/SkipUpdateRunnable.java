/*
 * Posted when the installed version is not older than the server's. It reports the update check
 * finished with true.
 */
package com.teltanor.etrade.th.screen.function;

final class SkipUpdateRunnable implements Runnable {
	final UpdateFunction updateFunction;

	SkipUpdateRunnable(UpdateFunction updateFunction) {
		this.updateFunction = updateFunction;
	}

	@Override
	public void run() {
		updateFunction.screen2.functionEvents.finishUpdateCheck(true);
	}
}
