/*
 * Applies each minute update of the index to the chart: the packet is parsed on the screen's
 * worker thread, then on the UI thread the gap before that minute is backfilled, the minute's
 * entry is updated or created and drawn, and it becomes the current key.
 */
package com.teltanor.etrade.th.screen.function;

import com.teltanor.core.time.TimeOfDay;
import com.teltanor.etrade.th.records.BasicRecordCodec;
import com.teltanor.etrade.th.records.BasicRecordCodec.BasicRecord;
import com.teltanor.etrade.th.records.BlockRecord.BlockItem;
import com.teltanor.etrade.th.records.KmmRequest.ResponseListener;
import com.teltanor.transport.Packet;

final class UpdownQuoteListener implements ResponseListener {
	final ProductUpdownScreen updown;
	
	UpdownQuoteListener (ProductUpdownScreen updown) {
		this.updown = updown;		
	}
	
	@Override
	public final void onResult(final Packet packet) {
		
		updown.screen.screen2.runOnWorkerThread(new Runnable () {
			
			@Override
			public final void run() {
				
				final BasicRecord record = BasicRecordCodec.parse(packet.payload);

				updown.getActivity().runOnUiThread(new Runnable () {
					
					public final void run () {
						// Updates before the block response are dropped, since backfill and item
						// storage need sessionData.
						if (updown.sessionData == null) {
							return;
						}
						
						// A tick number of -1 clears all items and redraws the empty axis.
						if (record.tickNumber == -1) {
							updown.sessionData.items.clear();
							updown.refreshChart(updown.sessionData);
							return ;
						}
						
						// Entries are keyed by hour and minute only, so updates within the same
						// minute overwrite one entry.
						TimeOfDay key = new TimeOfDay(record.hour, record.minute, record.second);
						
						String hhmm = key.toHourMinuteString();
						updown.backfillEntries(key);
						
						ProductUpdownScreen.UpdownEntry entry = updown.entries.get(hhmm);
						
						if (entry != null) {
							// Up combines ceiling and up counts and down combines floor and down
							// counts: ceiling 2 plus up 150 gives 152.
							entry.data.value = record.flatCount;
							entry.data.start = record.ceilingCount + record.upCount;
							entry.data.end = record.floorCount + record.downCount;
						} else {
							BlockItem item = new BlockItem();
							item.key = key;
							item.value = record.flatCount;
							item.start = record.ceilingCount + record.upCount;
							item.end = record.floorCount + record.downCount;
							
							
							entry = updown.new UpdownEntry(item);
							updown.entries.put(hhmm, entry);
							// New items also go into sessionData.items so a later refreshChart of
							// the same data redraws them.
							updown.sessionData.items.add(item);
						}
						
						
						updown.chart.putItemValues(hhmm, null, "equal", new double[]{entry.data.value}, false);
						updown.chart.putItemValues(hhmm, null, "up", new double[]{entry.data.start, 0.0d}, false);
						updown.chart.putItemValues(hhmm, null, "down", new double[]{entry.data.end}, false);	
					
						updown.chart.refreshLayout();
						// Later backfills copy their values from this minute.
						updown.currentKey = hhmm;
					}
					
				});
			}
			
		});
		
	}
	
	@Override
	public final void onFinish() {
	}
}
