/*
 * Loads the third comparison symbol's trade history into thirdData and plots each row as series
 * "c3" on the main chart. Parsing runs on a WorkerPool thread, and the result is applied on the UI
 * thread. It is applied only when currentStock is still the stock the request was made for and the
 * header's version and account match the requested symbol. The header's records list becomes the
 * list that the third series' streaming listener appends to. Once all rows are placed, the main,
 * volume and difference charts are set to show every main-chart item.
 */
package com.teltanor.etrade.th.screen.function;

import com.teltanor.component.chart.ChartSeries;
import com.teltanor.component.chart.ValueTransform;
import com.teltanor.core.task.WorkerPool;
import com.teltanor.etrade.th.common.PriceFormatter;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.TradeDetailResponse;
import com.teltanor.transport.Packet;

import java.util.Iterator;

final class MinTickFunction$8 implements KmmRequest.ResponseListener {
   final MinTickFunction function;
   /**
    * The symbol whose trade detail was requested; its type and text must equal the header's
    * version and account.
    */
   final Symbol key;
   /**
    * The stock on screen when the request was sent, used to drop responses that arrive after a
    * stock change.
    */
   final Symbol requested;

   MinTickFunction$8(MinTickFunction function, Symbol requested, Symbol key) {
      this.function = function;
      this.requested = requested;
      this.key = key;
   }

   @Override
   public final void onFinish() {
   }

   @Override
   public final void onResult(final Packet packet) {
      WorkerPool.execute(new Runnable() {
         @Override
         public final void run() {
            final TradeDetailResponse.TradeHeader header = TradeDetailResponse.parse(packet.payload);
            MinTickFunction$8.this.function.screen2.activity.runOnUiThread(new Runnable() {
               @Override
               public final void run() {
                  if(MinTickFunction$8.this.requested.equals(MinTickFunction$8.this.function.currentStock)) {
                     if(header.version == MinTickFunction$8.this.key.type && header.account.equals(MinTickFunction$8.this.key.text)) {
                        MinTickFunction$8.this.function.thirdData = header;
                        ChartSeries mainSeries = MinTickFunction$8.this.function.mainChart.getSeries("c3");
                        // The mirrored scale is applied only when the third symbol differs from
                        // the reference. Its factor is the decoded reference price divided by the
                        // decoded third price.
                        if(mainSeries != null && !MinTickFunction$8.this.function.referenceStock.account.equals(MinTickFunction$8.this.function.thirdData.account)) {
                           double referencePrice = PriceFormatter.decodePrice(MinTickFunction$8.this.function.referenceStock.count, MinTickFunction$8.this.function.referenceStock.pageSize);
                           double thirdPrice = PriceFormatter.decodePrice(MinTickFunction$8.this.function.thirdData.count, MinTickFunction$8.this.function.thirdData.pageSize);
                           mainSeries.transform = new ValueTransform.MirroredTransform(referencePrice / thirdPrice, referencePrice);
                        }

                        Iterator rowIterator = header.records.iterator();

                        while(rowIterator.hasNext()) {
                           TradeDetailResponse.TradeRow row = (TradeDetailResponse.TradeRow)rowIterator.next();
                           String rowKey = row.timeOfDay.toHourMinuteString();
                           MinTickFunction.access$1600(MinTickFunction$8.this.function, row.timeOfDay);
                           // Slots are created on demand and shared with the other series that use
                           // the same key.
                           MinTickFunction.Entry entry = (MinTickFunction.Entry)MinTickFunction$8.this.function.entries.get(rowKey);
                           if(entry == null) {
                              entry = MinTickFunction$8.this.function.new Entry(row.timeOfDay);
                              MinTickFunction$8.this.function.entries.put(rowKey, entry);
                           }

                           // A later row with the same key replaces the earlier c3Row, so the last
                           // one wins.
                           entry.c3Row = row;
                           double[] values = new double[]{PriceFormatter.decodePrice(row.quantity, MinTickFunction$8.this.function.thirdData.pageSize)};
                           MinTickFunction$8.this.function.mainChart.setItemValues(rowKey, null, "c3", values, false);
                           // After the loop the anchor key holds the last row's key; if the header
                           // has no rows, it is left unchanged.
                           MinTickFunction$8.this.function.thirdAnchorKey = rowKey;
                        }

                        // Each range runs from -1 to the main chart's item count, which is read
                        // again for each chart.
                        MinTickFunction$8.this.function.mainChart.setDisplayRange(-1, MinTickFunction$8.this.function.mainChart.getChartItemList().size());
                        MinTickFunction$8.this.function.volumeChart.setDisplayRange(-1, MinTickFunction$8.this.function.mainChart.getChartItemList().size());
                        MinTickFunction$8.this.function.diffChart.setDisplayRange(-1, MinTickFunction$8.this.function.mainChart.getChartItemList().size());
                     }
                  }
               }
            });
         }
      });
   }
}
