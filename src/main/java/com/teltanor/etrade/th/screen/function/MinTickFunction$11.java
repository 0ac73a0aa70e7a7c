/*
 * Loads the full trade history of the second comparison symbol and installs it as series "c4" on
 * the main chart and as a new bar series "d1" on the difference chart. The packet is parsed on a
 * WorkerPool thread and applied on the UI thread. It is applied only if the screen still shows the
 * stock the request was made for and the header is for the requested symbol. The header becomes
 * secondData, and its records list is the one the streaming listener later appends to and checks
 * tick numbers against. After the rows are placed, all three charts are set to show every item.
 */
package com.teltanor.etrade.th.screen.function;

import com.teltanor.component.chart.AxisConfig;
import com.teltanor.component.chart.ChartData;
import com.teltanor.component.chart.ChartLabel;
import com.teltanor.component.chart.ChartSeries;
import com.teltanor.component.chart.GradientBarRenderer;
import com.teltanor.component.chart.ValueTransform;
import com.teltanor.core.task.WorkerPool;
import com.teltanor.etrade.th.common.PriceFormatter;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.TradeDetailResponse;
import com.teltanor.transport.Packet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class MinTickFunction$11 implements KmmRequest.ResponseListener {
   final MinTickFunction function;
   /**
    * The symbol whose trade detail was asked for; the parsed header's version and account must
    * equal its type and text.
    */
   final Symbol key;
   /**
    * The stock on screen when the request was sent, compared with currentStock so that responses
    * arriving after the user switches stock are dropped.
    */
   final Symbol requested;

   MinTickFunction$11(MinTickFunction function, Symbol requested, Symbol key) {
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
            MinTickFunction$11.this.function.screen2.activity.runOnUiThread(new Runnable() {
               @Override
               public final void run() {
                  if(MinTickFunction$11.this.requested.equals(MinTickFunction$11.this.function.currentStock)) {
                     if(header.version == MinTickFunction$11.this.key.type && header.account.equals(MinTickFunction$11.this.key.text)) {
                        MinTickFunction$11.this.function.secondData = header;
                        ChartSeries mainSeries = MinTickFunction$11.this.function.mainChart.getSeries("c4");
                        // The mirrored scale is applied only when the second symbol differs from
                        // the reference. Its factor is the reference price divided by the second
                        // price, both decoded from the header counts with their own pageSize.
                        if(mainSeries != null && !MinTickFunction$11.this.function.referenceStock.account.equals(MinTickFunction$11.this.function.secondData.account)) {
                           double referencePrice = PriceFormatter.decodePrice(MinTickFunction$11.this.function.referenceStock.count, MinTickFunction$11.this.function.referenceStock.pageSize);
                           double secondPrice = PriceFormatter.decodePrice(MinTickFunction$11.this.function.secondData.count, MinTickFunction$11.this.function.secondData.pageSize);
                           mainSeries.transform = new ValueTransform.MirroredTransform(referencePrice / secondPrice, referencePrice);
                        }

                        // Adds a line at the position of value 0.0 on the difference chart's left
                        // axis, which serves as the baseline for the bars.
                        MinTickFunction$11.this.function.diffChart.addAxisLine(new AxisConfig(MinTickFunction$11.this.function.diffChart.getLayerAxis().getLeftAxis().positionOf(0.0D), -1, -9803158, 0.0D, MinTickFunction$11.this.function.diffChart.getLayerAxis().getLeftAxis(), -9803158));
                        List<ChartLabel> itemList = MinTickFunction$11.this.function.diffChart.getChartItemList();
                        // One placeholder with null values is created for each existing
                        // difference-chart item, so the new series lines up with the chart's keys
                        // before any value is known.
                        List<ChartData> seriesData = new ArrayList<>();

                        for(int i = 0; i < itemList.size(); ++i) {
                           seriesData.add(new ChartData(itemList.get(i).key, null));
                        }

                        // The bars are drawn on the left axis by a GradientBarRenderer using the
                        // screen's up and down colours.
                        ChartSeries diffSeries = new ChartSeries("d1", seriesData, MinTickFunction$11.this.function.diffChart.getLayerAxis().getLeftAxis(), new GradientBarRenderer(MinTickFunction$11.this.function.upColor, MinTickFunction$11.this.function.downColor, (byte)0));
                        MinTickFunction$11.this.function.diffChart.addSeries(diffSeries, true);
                        Iterator rowIterator = header.records.iterator();

                        while(rowIterator.hasNext()) {
                           TradeDetailResponse.TradeRow row = (TradeDetailResponse.TradeRow)rowIterator.next();
                           String rowKey = row.timeOfDay.toHourMinuteString();
                           MinTickFunction.access$2400(MinTickFunction$11.this.function, row.timeOfDay);
                           // Slots are created on demand. A row whose key is already in entries
                           // reuses that slot, and a later row with the same key replaces the
                           // earlier c4Row.
                           MinTickFunction.Entry entry = (MinTickFunction.Entry)MinTickFunction$11.this.function.entries.get(rowKey);
                           if(entry == null) {
                              entry = MinTickFunction$11.this.function.new Entry(row.timeOfDay);
                              MinTickFunction$11.this.function.entries.put(rowKey, entry);
                           }

                           entry.c4Row = row;
                           double[] values = new double[]{PriceFormatter.decodePrice(row.quantity, MinTickFunction$11.this.function.secondData.pageSize)};
                           MinTickFunction$11.this.function.mainChart.setItemValues(rowKey, null, "c4", values, false);
                           // After the loop the anchor key holds the key of the last row in the
                           // header; if the header has no rows, it is left unchanged.
                           MinTickFunction$11.this.function.secondAnchorKey = rowKey;
                        }

                        MinTickFunction.access$4400(MinTickFunction$11.this.function);
                        // Each chart's range runs from -1 to the size of the difference chart's
                        // item list.
                        MinTickFunction$11.this.function.mainChart.setDisplayRange(-1, itemList.size());
                        MinTickFunction$11.this.function.volumeChart.setDisplayRange(-1, itemList.size());
                        MinTickFunction$11.this.function.diffChart.setDisplayRange(-1, itemList.size());
                        MinTickFunction.access$1500(MinTickFunction$11.this.function, MinTickFunction$11.this.function.diffChart.getTouchPos());
                     }
                  }
               }
            });
         }
      });
   }
}
