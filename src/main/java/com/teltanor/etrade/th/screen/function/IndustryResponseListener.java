/*
 * Handles the industry summary response. It parses the payload on a worker thread, then on the UI
 * thread stores each summary in the panel's map and writes one percentage bar per symbol. It then
 * sends a range request for the same symbols, handled by RangeResponseListener. onFinish does
 * nothing.
 */
package com.teltanor.etrade.th.screen.function;

import java.util.ArrayList;
import java.util.List;

import com.teltanor.core.task.WorkerPool;
import com.teltanor.etrade.th.common.PriceFormatter;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.KmmRequest.ResponseListener;
import com.teltanor.etrade.th.records.PositionMessage2;
import com.teltanor.etrade.th.records.SummaryRecords;
import com.teltanor.etrade.th.records.SummaryRecords.SummaryList;
import com.teltanor.etrade.th.records.SummaryRecords.SummaryRecord;
import com.teltanor.transport.Packet;

/**
 * 類股圖表 listener
 */
final class IndustryResponseListener implements ResponseListener {

    final IndustryChartPanel panel;

    IndustryResponseListener(IndustryChartPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onResult(final Packet packet) {
        WorkerPool.execute(new Runnable() {
            public void run() {
                // Parsing runs off the UI thread; the map and chart updates are posted back to the
                // UI thread because they touch views and state read there.
                final SummaryList summaries = SummaryRecords.parseSummaries(packet.payload);

                panel.screen.screen2.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        List<Symbol> symbols = new ArrayList<Symbol>();
                        for (int i = 0; i < summaries.records.size(); i++) {
                            SummaryRecord summary = summaries.records.get(i);

                            Symbol symbol = new Symbol(summary.kind, summary.symbol);

                            symbols.add(symbol);
                            panel.itemByKey.put(symbol, summary);

                            double percent;
                            // A zero rate gives a 0 percent bar. Otherwise delta decodes rate
                            // minus count and previous decodes count, both at the record's level:
                            // decoded delta 1.5 over previous 50.0 gives 3.0 percent.
                            if (summary.rate == 0) {
                                percent = 0;
                            } else {
                                double delta = PriceFormatter.decodePrice(summary.rate - summary.count, summary.level);
                                double previous = PriceFormatter.decodePrice(summary.count, summary.level);

                                percent = (delta / previous) * 100;
                            }

                            // The symbol text is used both as the item key and as its label.
                            panel.chart.putItemValues(summary.symbol, summary.symbol, "Change", new double[]{percent}, true);
                        }

                        panel.rangeRequest = new PositionMessage2(panel.screen.screen2.activity, panel.screen.screen2.screenType);
                        // The symbols list holds one entry per summary, in response order, and
                        // becomes the range request payload.
                        panel.rangeRequest.send(PositionMessage2.encode(symbols), new RangeResponseListener(panel));

                        // Widens the visible range so every bar just added is shown.
                        panel.chart.setVisibleRange(-1, symbols.size());
                    }
                });
            }
        });
    }

}
