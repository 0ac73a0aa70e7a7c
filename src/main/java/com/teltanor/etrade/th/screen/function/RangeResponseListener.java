/*
 * Applies one range response to the industry chart. It decodes a position record and finds the
 * summary stored under the record's type and order number. It updates that summary's count or
 * rate, recomputes its percentage bar and refreshes the chart. Records with no matching summary
 * are ignored.
 */
package com.teltanor.etrade.th.screen.function;

import com.teltanor.component.chart.PercentZoomableAxis;
import com.teltanor.etrade.th.common.PriceFormatter;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.KmmRequest.ResponseListener;
import com.teltanor.etrade.th.records.PositionMessage2;
import com.teltanor.etrade.th.records.PositionMessage2.PositionRecord;
import com.teltanor.etrade.th.records.SummaryRecords.SummaryRecord;
import com.teltanor.transport.Packet;

/**
 * 類股圖表 listener
 */
final class RangeResponseListener implements ResponseListener {

    final IndustryChartPanel panel;

    RangeResponseListener(IndustryChartPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onResult(final Packet packet) {
        panel.screen.screen2.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final PositionRecord record = PositionMessage2.decode(packet.payload);

                panel.screen.screen2.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // The key is built like the one in IndustryResponseListener, so type and
                        // orderNo must equal the summary's kind and symbol for a match.
                        SummaryRecord summary = panel.itemByKey.get(new Symbol(record.type, record.orderNo));
                        if (summary != null) {
                            // A flag of -1 replaces count and zeroes rate, so the bar drops to 0
                            // percent. Otherwise record.count becomes the new rate: with count
                            // 1000 and record.count 1020, delta decodes 20 at the summary's level.
                            if (record.flag == -1) {
                                summary.count = record.count;
                                summary.rate = 0;
                            } else {
                                summary.rate = record.count;
                            }

                            double percent;
                            if (summary.rate == 0) {
                                percent = 0;
                            } else {
                                double delta = PriceFormatter.decodePrice(summary.rate - summary.count, summary.level);
                                double previous = PriceFormatter.decodePrice(summary.count, summary.level);

                                percent = (delta / previous) * 100;
                            }

                            // Passes a null label and false, unlike the first call, which passes
                            // the symbol as label and true.
                            panel.chart.putItemValues(record.orderNo, null, "Change", new double[]{percent}, false);

                            PercentZoomableAxis axis = (PercentZoomableAxis) panel.chart.getLayerAxis().getRightAxis();
                            axis.span = Double.NEGATIVE_INFINITY;

                            panel.chart.refreshLayout();
                        }
                    }
                });
            }
        });
    }

}
