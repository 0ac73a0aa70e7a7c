/*
 * Applies one streamed trade update to the second comparison series, which is drawn as series "c4"
 * on the main chart and also drives series "d1" on the difference chart. The packet is decoded on
 * a background task from screen2. Every change to shared MinTickFunction state (secondData,
 * entries, secondAnchorKey and the charts) is then made inside a runOnUiThread block. This keeps
 * those changes in order with the other listeners that touch the same fields. Updates that arrive
 * before secondData is loaded, or that belong to another symbol, are dropped. A tick number of -1
 * rebuilds the series from scratch, and any other tick is merged into the row for its time key.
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

/**
 * Response listener that keeps the enclosing MinTickFunction and reads and writes its fields only
 * from the UI thread.
 */
final class MinTickFunction$10 implements KmmRequest.ResponseListener {
   final MinTickFunction function;

   MinTickFunction$10(MinTickFunction function) {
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
            // Decoding runs off the UI thread, and only the decoded record crosses over; it is
            // final so the inner runnable can capture it.
            final OrderMessage.OrderRecord record = OrderMessage.decode(packet.payload);
            MinTickFunction$10.this.function.screen2.activity.runOnUiThread(new Runnable() {
               @Override
               public final void run() {
                  if(MinTickFunction$10.this.function.secondData != null) {
                     // Both the symbol type and the code must match the loaded header, so a late
                     // update for a symbol that has been swapped out leaves the current series
                     // untouched.
                     if(MinTickFunction$10.this.function.secondData.version == record.symbolType && MinTickFunction$10.this.function.secondData.account.equals(record.code)) {
                        // A tick number of -1 signals a reset of the second series
                        if(record.tickNumber == -1) {
                           // The reset reuses tradePrice, price and lotSize as the new header count,
                           // part and flag; count feeds the reference-price ratio below.
                           MinTickFunction$10.this.function.secondData.count = record.tradePrice;
                           MinTickFunction$10.this.function.secondData.part = record.price;
                           MinTickFunction$10.this.function.secondData.flag = record.lotSize;
                           // Clearing records empties the list that the stale-tick check reads, so
                           // the first tick after a reset is not compared against any earlier tick
                           // number.
                           MinTickFunction$10.this.function.secondData.records.clear();
                           MinTickFunction$10.this.function.secondAnchorKey = null;
                           // Every entry loses its c4Row and its price, so the next tick in any
                           // time slot starts a fresh row instead of merging into data from before
                           // the reset.
                           Iterator entryIterator = MinTickFunction$10.this.function.entries.values().iterator();

                           while(entryIterator.hasNext()) {
                              MinTickFunction.Entry entry = (MinTickFunction.Entry)entryIterator.next();
                              entry.c4Row = null;
                              entry.price = 0.0D;
                           }

                           ChartSeries mainSeries = MinTickFunction$10.this.function.mainChart.getSeries("c4");
                           int size;
                           if(mainSeries != null) {
                              size = mainSeries.data.size();

                              // Values are set to null rather than removing the items, so the main
                              // chart keeps its item keys and positions while the second line is
                              // blanked.
                              for(int i = 0; i < size; ++i) {
                                 mainSeries.data.get(i).values = null;
                              }

                              // When the second symbol differs from the reference, its prices are
                              // mapped onto the reference scale using the two header counts. For
                              // example, a reference count that decodes to 50.0 and a second count
                              // that decodes to 25.0 give a factor of 2.0 around 50.0. The
                              // transform is rebuilt here because the reset has just replaced
                              // secondData.count.
                              if(!MinTickFunction$10.this.function.referenceStock.account.equals(MinTickFunction$10.this.function.secondData.account)) {
                                 double referencePrice = PriceFormatter.decodePrice(MinTickFunction$10.this.function.referenceStock.count, MinTickFunction$10.this.function.referenceStock.pageSize);
                                 double secondPrice = PriceFormatter.decodePrice(MinTickFunction$10.this.function.secondData.count, MinTickFunction$10.this.function.secondData.pageSize);
                                 mainSeries.transform = new ValueTransform.MirroredTransform(referencePrice / secondPrice, referencePrice);
                              }
                           }

                           // The difference bars are blanked the same way, since their values came
                           // from the second series before the reset.
                           ChartSeries diffSeries = MinTickFunction$10.this.function.diffChart.getSeries("d1");
                           if(diffSeries != null) {
                              size = diffSeries.data.size();

                              for(int i = 0; i < size; ++i) {
                                 diffSeries.data.get(i).values = null;
                              }
                           }

                           MinTickFunction$10.this.function.mainChart.redraw();
                           MinTickFunction$10.this.function.diffChart.redraw();
                        } else {
                           // With no earlier rows there is nothing to compare against, so any tick
                           // number is accepted.
                           if(!MinTickFunction$10.this.function.secondData.records.isEmpty()) {
                              TradeDetailResponse.TradeRow lastRow = MinTickFunction$10.this.function.secondData.records.get(MinTickFunction$10.this.function.secondData.records.size() - 1);
                              // Side holds the last tick number seen, so updates that do not move
                              // past it are treated as duplicates or out of order and ignored.
                              if(record.tickNumber <= lastRow.side) {
                                 return;
                              }
                           }

                           // Records with a non-zero flagB are ignored before any row changes, so
                           // they also do not advance the last tick number.
                           if(record.flagB != 0) {
                              return;
                           }

                           TimeOfDay time = new TimeOfDay(record.hour, record.minute, record.second);
                           // The string from toHourMinuteString selects both the chart item and
                           // the entries slot, and ticks that produce the same key string are
                           // merged into one row.
                           String key = time.toHourMinuteString();
                           MinTickFunction.access$2400(MinTickFunction$10.this.function, time);
                           MinTickFunction.Entry entry = (MinTickFunction.Entry)MinTickFunction$10.this.function.entries.get(key);
                           // Merging keeps duration as the highest trade price, price as the
                           // lowest and quantity as the latest, and adds the volume into amount.
                           // For example, a row at 100/100/100 with amount 5 that receives a tick
                           // at 103 with volume 2 becomes 103/100/103 with amount 7.
                           if(entry != null && entry.c4Row != null) {
                              entry.c4Row.duration = Math.max(entry.c4Row.duration, record.tradePrice);
                              entry.c4Row.price = Math.min(entry.c4Row.price, record.tradePrice);
                              entry.c4Row.quantity = record.tradePrice;
                              entry.c4Row.amount += record.volume;
                              entry.c4Row.side = record.tickNumber;
                              entry.c4Row.cumulative = MinTickFunction$10.this.function.runningVolume;
                           } else {
                              // A new row starts with every price field set to the tick's trade
                              // price and amount set to the tick's volume.
                              TradeDetailResponse.TradeRow row = new TradeDetailResponse.TradeRow();
                              row.timeOfDay = time;
                              row.slotIndex = record.tradePrice;
                              row.duration = record.tradePrice;
                              row.price = record.tradePrice;
                              row.quantity = record.tradePrice;
                              row.amount = record.volume;
                              row.side = record.tickNumber;
                              row.cumulative = MinTickFunction$10.this.function.runningVolume;
                              // The slot may already exist for other series without a c4Row, and
                              // in that case it is reused rather than replaced.
                              if(entry == null) {
                                 entry = MinTickFunction$10.this.function.new Entry(time);
                              }

                              entry.c4Row = row;
                              MinTickFunction$10.this.function.entries.put(key, entry);
                              // Rows are appended in arrival order, so the last element is the
                              // newest one, which is the row the stale-tick check reads.
                              MinTickFunction$10.this.function.secondData.records.add(row);
                           }

                           // Only the latest price, held in quantity, is plotted, decoded with the
                           // header's pageSize.
                           double price = PriceFormatter.decodePrice(entry.c4Row.quantity, MinTickFunction$10.this.function.secondData.pageSize);
                           MinTickFunction$10.this.function.mainChart.setItemValues(key, null, "c4", new double[]{price}, false);
                           // The anchor key follows the time key of the most recent accepted tick
                           // for the second series.
                           MinTickFunction$10.this.function.secondAnchorKey = key;
                           MinTickFunction.access$4400(MinTickFunction$10.this.function);
                        }

                        // This runs after both a reset and an accepted tick, passing the
                        // difference chart's current touch position; the early returns for stale
                        // or flagged ticks skip it.
                        MinTickFunction.access$1500(MinTickFunction$10.this.function, MinTickFunction$10.this.function.diffChart.getTouchPos());
                     }
                  }
               }
            });
         }
      });
   }
}
