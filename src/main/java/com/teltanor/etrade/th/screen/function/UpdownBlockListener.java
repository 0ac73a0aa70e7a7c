/*
 * Handles the session block response: parses it on the worker pool, then on the UI thread stores
 * it as the screen's sessionData before rebuilding the chart, the order backfillEntries depends on
 * since it reads the session start from sessionData.
 */
package com.teltanor.etrade.th.screen.function;

import com.teltanor.core.task.WorkerPool;
import com.teltanor.etrade.th.records.BlockRecord;
import com.teltanor.etrade.th.records.BlockRecord.BlockData;
import com.teltanor.etrade.th.records.KmmRequest.ResponseListener;
import com.teltanor.transport.Packet;

final class UpdownBlockListener implements ResponseListener {
	final ProductUpdownScreen updown;
	
	UpdownBlockListener (ProductUpdownScreen updown) {
		this.updown = updown;		
	}	
	
	@Override
	public final void onResult(final Packet packet) {
		WorkerPool.execute(new Runnable () {
			public final void run() {
				final BlockData data = BlockRecord.parseBlocks(packet.payload);

				updown.getActivity().runOnUiThread(new Runnable () {
					
					public final void run () {
						updown.sessionData = data;
						updown.refreshChart(data);
					}
				});

			}
		});

	}
	
	@Override
	public final void onFinish() {
	}
}
