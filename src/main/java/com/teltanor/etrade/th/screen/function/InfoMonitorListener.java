/*
 * Takes an order or quote response for the monitored symbol, parses it on a WorkerPool thread and
 * fills the monitor form on the UI thread. The first parsed entry is applied only if it matches
 * the owner's monitorSymbol by type and symbol text. A matching entry is stored as monitorQuote
 * and fills the symbol, date, ceiling and floor fields. The value field may also be prefilled from
 * that entry, and the submit button state is refreshed last, once every field is set.
 */
package com.teltanor.etrade.th.screen.function;

import com.teltanor.core.time.CalendarDate;
import com.teltanor.core.task.WorkerPool;
import com.teltanor.etrade.th.common.PriceFormatter;
import com.teltanor.etrade.th.common.ServerClock;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.OrderRecordCodec;
import com.teltanor.transport.Packet;

final class InfoMonitorListener implements KmmRequest.ResponseListener {
    final ConditionOrderFunction owner;

    InfoMonitorListener(ConditionOrderFunction conditionOrderFunction) {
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
                // This runs on the worker thread, and the list is final so the UI-thread runnable
                // can read it.
                final OrderRecordCodec.OrderList quote = OrderRecordCodec.parseOrders(packet.payload);
                InfoMonitorListener.this.owner.screen2.activity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        if (!quote.orders.isEmpty()) {
                            OrderRecordCodec.OrderEntry entry = quote.orders.get(0);
                            // An empty list, a null monitorSymbol or an entry for a different type
                            // or symbol leaves every field and monitorQuote untouched.
                            if (InfoMonitorListener.this.owner.monitorSymbol != null && entry.type == InfoMonitorListener.this.owner.monitorSymbol.type && entry.symbol.equals(InfoMonitorListener.this.owner.monitorSymbol.text)) {
                                InfoMonitorListener.this.owner.monitorQuote = entry;
                                InfoMonitorListener.this.owner.monitorSymbolEdit.setText(entry.symbol);
                                // The monitor date comes from the server clock, not the device
                                // clock, and is kept on the owner as well as shown in slash form.
                                InfoMonitorListener.this.owner.monitorDate = new CalendarDate(ServerClock.currentServerTime());
                                InfoMonitorListener.this.owner.monitorDateEdit.setText(InfoMonitorListener.this.owner.monitorDate.toSlashString());
                                // Ceiling and floor are formatted with the entry's own decimal
                                // count.
                                InfoMonitorListener.this.owner.valueCeilEdit.setText(PriceFormatter.formatPrice(entry.ceilingPrice, entry.decimals));
                                InfoMonitorListener.this.owner.valueFloorEdit.setText(PriceFormatter.formatPrice(entry.floorPrice, entry.decimals));
                                // The value field is prefilled only for the first monitor type
                                // with the first or second trigger, using the last price when non-zero and
                                // the previous close otherwise.
                                if (InfoMonitorListener.this.owner.monitorTypeSpinner.getSelectedItemPosition() == 0 && (InfoMonitorListener.this.owner.triggerSpinner.getSelectedItemPosition() == 0 || InfoMonitorListener.this.owner.triggerSpinner.getSelectedItemPosition() == 1)) {
                                    // This reads monitorQuote, which was set to this entry above;
                                    // for example, lastPrice 0 with prevClose 1250 formats 1250
                                    // using the entry's decimals.
                                    InfoMonitorListener.this.owner.valueEdit.setText(PriceFormatter.formatPrice(InfoMonitorListener.this.owner.monitorQuote.lastPrice != 0 ? InfoMonitorListener.this.owner.monitorQuote.lastPrice : InfoMonitorListener.this.owner.monitorQuote.prevClose, InfoMonitorListener.this.owner.monitorQuote.decimals));
                                }
                                // Runs only after monitorQuote and all the fields hold the new
                                // entry.
                                InfoMonitorListener.this.owner.updateSubmitButton();
                            }
                        }
                    }
                });
            }
        });
    }
}
