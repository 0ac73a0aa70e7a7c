package com.teltanor.etrade.th.screen.function;

import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.OptionRequest;
import com.teltanor.etrade.th.records.OptionRequest.Option;
import com.teltanor.etrade.th.records.OptionRequest.OptionList;
import com.teltanor.transport.Packet;
import com.teltanor.core.task.WorkerPool;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles the records reply for a code 1 option and replaces the progress list with the records.
 */
final class SelectableListFunction$4 implements KmmRequest.ResponseListener {

    SelectableListFunction$4(final SelectableListFunction owner,
            final Option option) {
        this.owner = owner;
        this.option = option;
    }

    @Override
    public final void onFinish() {
    }

    @Override
    public final void onResult(final Packet record) {
        // Parsing runs off the UI thread; only the adapter swap is posted back to it.
        WorkerPool.execute(new Runnable() {

            @Override
            public void run() {

                final OptionList optionList = OptionRequest.parse(record.payload);
                // Records come from the first option's children; an empty reply gives an empty
                // list so the detail list shows just the header.
                final List<Symbol> records =
                        optionList.options.isEmpty() ? new ArrayList<Symbol>()
                                : optionList.options.get(0).children;

                owner.screen.screen.activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The adapter is set regardless of which list is showing when the reply
                        // arrives.
                        owner.list.setAdapter(owner.new DetailAdapter(option, records));
                    }
                });
            }
        });
    }

    final SelectableListFunction owner;
    final Option                option;

}
