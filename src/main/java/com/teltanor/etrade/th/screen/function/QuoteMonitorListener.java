/*
 * Applies pushed price updates to the two monitor records the owner holds, monitorQuote and
 * monitorInfo. The payload is decoded on a WorkerPool thread and applied on the UI thread. Each
 * record is updated only when its type and symbol match the decoded record's type and orderNo. A
 * flag of -1 resets base values, and any other flag carries live values.
 */
package com.teltanor.etrade.th.screen.function;

import com.teltanor.core.task.WorkerPool;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.PositionMessage2;
import com.teltanor.transport.Packet;

final class QuoteMonitorListener implements KmmRequest.ResponseListener {
    final ConditionOrderFunction owner;

    QuoteMonitorListener(ConditionOrderFunction conditionOrderFunction) {
        this.owner = conditionOrderFunction;
    }

    @Override
    public final void onFinish() {
    }

    @Override
    public final void onResult(Packet pac) {
        final Packet packet = pac;
        WorkerPool.execute(new Runnable() {
            @Override
            public final void run() {
                // Decoding runs off the UI thread, and the owner's records are only changed inside
                // the runOnUiThread block.
                final PositionMessage2.PositionRecord record = PositionMessage2.decode(packet.payload);
                QuoteMonitorListener.this.owner.screen2.activity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        // Either record may be null or hold another symbol. The two checks are
                        // independent, so one update can change both records.
                        if (QuoteMonitorListener.this.owner.monitorQuote != null && record.type == QuoteMonitorListener.this.owner.monitorQuote.type && record.orderNo.equals(QuoteMonitorListener.this.owner.monitorQuote.symbol)) {
                            // A flag of -1 replaces the base values and resets the last price to 0; any
                            // other flag only updates the last price.
                            if (record.flag == -1) {
                                QuoteMonitorListener.this.owner.monitorQuote.prevClose = record.count;
                                QuoteMonitorListener.this.owner.monitorQuote.ceilingPrice = record.volume;
                                QuoteMonitorListener.this.owner.monitorQuote.floorPrice = record.bid;
                                QuoteMonitorListener.this.owner.monitorQuote.lastPrice = 0;
                            } else {
                                QuoteMonitorListener.this.owner.monitorQuote.lastPrice = record.count;
                            }
                        }
                        // For monitorInfo, a flag of -1 copies count, volume and bid into the
                        // group, session and board numbers, and zeroes the deal price, close time
                        // and amount.
                        if (QuoteMonitorListener.this.owner.monitorInfo != null && record.type == QuoteMonitorListener.this.owner.monitorInfo.kind && record.orderNo.equals(QuoteMonitorListener.this.owner.monitorInfo.codeText)) {
                            if (record.flag == -1) {
                                QuoteMonitorListener.this.owner.monitorInfo.groupNo = record.count;
                                QuoteMonitorListener.this.owner.monitorInfo.sessionNo = record.volume;
                                QuoteMonitorListener.this.owner.monitorInfo.boardNo = record.bid;
                                QuoteMonitorListener.this.owner.monitorInfo.dealPrice = 0;
                                QuoteMonitorListener.this.owner.monitorInfo.closeTime = 0;
                                QuoteMonitorListener.this.owner.monitorInfo.amount = 0;
                                // The return only leaves this runnable; it is already the last
                                // step, so nothing else is skipped.
                                return;
                            }
                            // Any other flag sets the deal price from count, the close time from
                            // high and the amount from flags, and leaves the group, session and
                            // board numbers as they were.
                            QuoteMonitorListener.this.owner.monitorInfo.dealPrice = record.count;
                            QuoteMonitorListener.this.owner.monitorInfo.closeTime = record.high;
                            QuoteMonitorListener.this.owner.monitorInfo.amount = record.flags;
                        }
                    }
                });
            }
        });
    }
}
