/*
 * Handles a flag-list response by showing or hiding the difference label and chart. When the list
 * has an entry, it then passes the first entry as a symbol to MinTickFunction.access$1800.
 * Decoding runs on a WorkerPool thread and the view changes run on the UI thread, only while the
 * screen still shows the stock the request was made for.
 */
package com.teltanor.etrade.th.screen.function;

import android.widget.TextView;

import com.teltanor.core.task.WorkerPool;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.FlagListMessage;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.transport.Packet;

final class MinTickFunction$9 implements KmmRequest.ResponseListener {
   final MinTickFunction function;
   final Symbol requested;

   MinTickFunction$9(MinTickFunction function, Symbol requested) {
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
            MinTickFunction$9.this.function.screen2.activity.runOnUiThread(new Runnable() {
               @Override
               public final void run() {
                  if(MinTickFunction$9.this.requested.equals(MinTickFunction$9.this.function.currentStock)) {
                     int icon = R.drawable.icon_up;
                     // An empty list hides both views (Android visibility 8 is GONE), resets the
                     // label icon to icon_up and makes no further call.
                     if(flagList.entries.isEmpty()) {
                        MinTickFunction$9.this.function.diffLabel.setVisibility(8);
                        MinTickFunction$9.this.function.diffChart.setVisibility(8);
                        MinTickFunction$9.this.function.diffLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_up, 0, 0, 0);
                        MinTickFunction$9.this.function.chartOverlay.refresh();
                     } else {
                        // Visibility 0 is VISIBLE. The label is shown whenever there is an entry,
                        // but the chart is shown only if diffExpanded is set; otherwise its
                        // visibility is left unchanged.
                        MinTickFunction$9.this.function.diffLabel.setVisibility(0);
                        TextView label;
                        if(MinTickFunction$9.this.function.diffExpanded) {
                           MinTickFunction$9.this.function.diffChart.setVisibility(0);
                           label = MinTickFunction$9.this.function.diffLabel;
                           // The expanded state uses icon_dn, and the collapsed state keeps
                           // icon_up.
                           icon = R.drawable.icon_dn;
                        } else {
                           label = MinTickFunction$9.this.function.diffLabel;
                        }

                        label.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
                        MinTickFunction$9.this.function.chartOverlay.refresh();
                        // Only the first entry is used, and any later entries are ignored.
                        FlagListMessage.Flag first = flagList.entries.get(0);
                        Symbol symbol = new Symbol(first.flag, first.code);
                        MinTickFunction.access$1800(MinTickFunction$9.this.function, MinTickFunction$9.this.requested, symbol);
                     }
                  }
               }
            });
         }
      });
   }
}
