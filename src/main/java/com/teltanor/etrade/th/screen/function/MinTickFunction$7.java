/*
 * Applies one streamed trade update to the third comparison series, which is drawn as series "c3"
 * on the main chart. The record is decoded on screen2's background task and merged on the UI
 * thread. There it reads and writes thirdData, entries and thirdAnchorKey, which it shares with
 * the listener that first loads thirdData. Nothing happens until thirdData is loaded, and updates
 * for another symbol are ignored. This series has no difference chart, so a reset redraws only the
 * main chart and an update makes no follow-up call.
 */
package com.teltanor.etrade.th.screen.function;

import com.teltanor.component.chart.ChartSeries;
import com.teltanor.component.chart.ValueTransform;
import com.teltanor.core.time.TimeOfDay;
import com.teltanor.etrade.th.common.PriceFormatter;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.OrderMessage;
import com.teltanor.etrade.th.records.TradeDetailResponse;
import com.teltanor.transport.Packet;

import java.util.Iterator;

final class MinTickFunction$7 implements KmmRequest.ResponseListener {
   final MinTickFunction function;

   MinTickFunction$7(MinTickFunction function) {
      this.function = function;
   }

   @Override
   public final void onFinish() {
   }

   @Override
   public final void onResult(final Packet packet) {
      this.function.screen2.runInBackground(new Runnable() {
         @Override
         public final void run() {
            // Decoding stays off the UI thread, and the final record is captured by the runnable
            // that applies it.
            final OrderMessage.OrderRecord record = OrderMessage.decode(packet.payload);
            MinTickFunction$7.this.function.screen2.activity.runOnUiThread(new Runnable() {
               @Override
               public final void run() {
                  if(MinTickFunction$7.this.function.thirdData != null) {
                     // The update must match both the type and the code of the loaded header, so a
                     // late update for a replaced symbol changes nothing.
                     if(MinTickFunction$7.this.function.thirdData.version == record.symbolType && MinTickFunction$7.this.function.thirdData.account.equals(record.code)) {
                        // A tick number of -1 signals a reset of the third series
                        if(record.tickNumber == -1) {
                           // The reset reuses tradePrice, price and lotSize as the new header count,
                           // part and flag; count feeds the scale factor below.
                           MinTickFunction$7.this.function.thirdData.count = record.tradePrice;
                           MinTickFunction$7.this.function.thirdData.part = record.price;
                           MinTickFunction$7.this.function.thirdData.flag = record.lotSize;
                           // Clearing records means the next tick is not compared against any
                           // earlier tick number.
                           MinTickFunction$7.this.function.thirdData.records.clear();
                           MinTickFunction$7.this.function.thirdAnchorKey = null;
                           // Only c3Row is cleared in each entry, and rows belonging to other
                           // series in the same slots are kept.
                           Iterator entryIterator = MinTickFunction$7.this.function.entries.values().iterator();

                           while(entryIterator.hasNext()) {
                              MinTickFunction.Entry entry = (MinTickFunction.Entry)entryIterator.next();
                              entry.c3Row = null;
                           }

                           ChartSeries mainSeries = MinTickFunction$7.this.function.mainChart.getSeries("c3");
                           if(mainSeries != null) {
                              int size = mainSeries.data.size();

                              // Values are set to null rather than removing items, so the main
                              // chart keeps its keys while the third line is blanked.
                              for(int i = 0; i < size; ++i) {
                                 mainSeries.data.get(i).values = null;
                              }

                              // The scale is rebuilt because the reset has just replaced
                              // thirdData.count. For example, a reference that decodes to 40.0
                              // against a third price of 80.0 gives a factor of 0.5 around 40.0.
                              if(!MinTickFunction$7.this.function.referenceStock.account.equals(MinTickFunction$7.this.function.thirdData.account)) {
                                 double referencePrice = PriceFormatter.decodePrice(MinTickFunction$7.this.function.referenceStock.count, MinTickFunction$7.this.function.referenceStock.pageSize);
                                 double thirdPrice = PriceFormatter.decodePrice(MinTickFunction$7.this.function.thirdData.count, MinTickFunction$7.this.function.thirdData.pageSize);
                                 mainSeries.transform = new ValueTransform.MirroredTransform(referencePrice / thirdPrice, referencePrice);
                              }
                           }

                           MinTickFunction$7.this.function.mainChart.redraw();
                        } else {
                           // With no rows yet there is no last tick number, so any tick is
                           // accepted.
                           if(!MinTickFunction$7.this.function.thirdData.records.isEmpty()) {
                              TradeDetailResponse.TradeRow lastRow = MinTickFunction$7.this.function.thirdData.records.get(MinTickFunction$7.this.function.thirdData.records.size() - 1);
                              // Side holds the last tick number seen, so updates that do not move
                              // past it are ignored.
                              if(record.tickNumber <= lastRow.side) {
                                 return;
                              }
                           }

                           // A record with a non-zero flagB is dropped before any row changes.
                           if(record.flagB != 0) {
                              return;
                           }

                           TimeOfDay time = new TimeOfDay(record.hour, record.minute, record.second);
                           // The key string selects both the chart item and the entries slot, so
                           // ticks that produce the same key share one row.
                           String key = time.toHourMinuteString();
                           MinTickFunction.access$1600(MinTickFunction$7.this.function, time);
                           MinTickFunction.Entry entry = (MinTickFunction.Entry)MinTickFunction$7.this.function.entries.get(key);
                           // Merging keeps duration as the highest trade price, price as the
                           // lowest and quantity as the latest, and adds the volume into amount.
                           // For example, a row at 100/100/100 with amount 10 that receives a tick
                           // at 98 with volume 4 becomes 100/98/98 with amount 14.
                           if(entry != null && entry.c3Row != null) {
                              entry.c3Row.duration = Math.max(entry.c3Row.duration, record.tradePrice);
                              entry.c3Row.price = Math.min(entry.c3Row.price, record.tradePrice);
                              entry.c3Row.quantity = record.tradePrice;
                              entry.c3Row.amount += record.volume;
                              entry.c3Row.side = record.tickNumber;
                              entry.c3Row.cumulative = MinTickFunction$7.this.function.runningVolume;
                           } else {
                              TradeDetailResponse.TradeRow row = new TradeDetailResponse.TradeRow();
                              row.timeOfDay = time;
                              // A new row starts with every price field set to the tick's trade
                              // price and amount set to its volume.
                              row.slotIndex = record.tradePrice;
                              row.duration = record.tradePrice;
                              row.price = record.tradePrice;
                              row.quantity = record.tradePrice;
                              row.amount = record.volume;
                              row.side = record.tickNumber;
                              row.cumulative = MinTickFunction$7.this.function.runningVolume;
                              // An existing slot without a c3Row is reused so that rows of other
                              // series in it are kept.
                              if(entry == null) {
                                 entry = MinTickFunction$7.this.function.new Entry(time);
                              }

                              entry.c3Row = row;
                              MinTickFunction$7.this.function.entries.put(key, entry);
                              // Appending in arrival order keeps the newest row last, which is the
                              // row the stale-tick check reads.
                              MinTickFunction$7.this.function.thirdData.records.add(row);
                           }

                           // Only the latest price, held in quantity, is plotted, decoded with the
                           // header's pageSize.
                           double price = PriceFormatter.decodePrice(entry.c3Row.quantity, MinTickFunction$7.this.function.thirdData.pageSize);
                           MinTickFunction$7.this.function.mainChart.setItemValues(key, null, "c3", new double[]{price}, false);
                           MinTickFunction$7.this.function.thirdAnchorKey = key;
                        }
                     }
                  }
               }
            });
         }
      });
   }
}
