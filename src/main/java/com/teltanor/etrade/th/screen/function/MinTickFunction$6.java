/*
 * Handles a flag-list response by taking its first entry as a reference-line symbol and then
 * calling MinTickFunction.access$1700 with the stock the request was made for. The list is decoded
 * on a WorkerPool thread and applied on the UI thread, and only while currentStock still equals
 * that stock. Which field receives the symbol depends on refLineKind.
 */
package com.teltanor.etrade.th.screen.function;

import com.teltanor.core.task.WorkerPool;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.FlagListMessage;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.transport.Packet;

final class MinTickFunction$6 implements KmmRequest.ResponseListener {
   final MinTickFunction function;
   final Symbol requested;

   MinTickFunction$6(MinTickFunction function, Symbol requested) {
      this.function = function;
      this.requested = requested;
   }

   @Override
   public final void onFinish() {
   }

   @Override
   public final void onResult(final Packet packet) {
      WorkerPool.execute(new Runnable() {
         @Override
         public final void run() {
            final FlagListMessage.FlagList flagList = FlagListMessage.decode(packet.payload);
            MinTickFunction$6.this.function.screen2.activity.runOnUiThread(new Runnable() {
               @Override
               public final void run() {
                  if(MinTickFunction$6.this.requested.equals(MinTickFunction$6.this.function.currentStock)) {
                     // An empty list leaves both reference-line fields as they were and makes no
                     // further call.
                     if(!flagList.entries.isEmpty()) {
                        FlagListMessage.Flag first = flagList.entries.get(0);
                        Symbol symbol = new Symbol(first.flag, first.code);
                        // A refLineKind of 1 fills refLineStockB, and any other value fills
                        // refLineStockC.
                        if(MinTickFunction$6.this.function.refLineKind == 1) {
                           MinTickFunction$6.this.function.refLineStockB = symbol;
                        } else {
                           MinTickFunction$6.this.function.refLineStockC = symbol;
                        }

                        MinTickFunction.access$1700(MinTickFunction$6.this.function, MinTickFunction$6.this.requested);
                     }
                  }
               }
            });
         }
      });
   }
}
