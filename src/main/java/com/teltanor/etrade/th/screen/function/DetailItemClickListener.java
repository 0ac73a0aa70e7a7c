/*
 * Handles taps on the detail list that a symbol tap in SelectableTab opens. Row 0 is the header,
 * and tapping it goes back to the group's symbol list. Any other row collects every checked symbol
 * below the header into a PagedList whose index points at the tapped symbol. That page goes to the
 * Selection's listener and filter event, and then to its callback or the screen-change
 * notification.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.View;
import android.widget.AdapterView;

import com.teltanor.etrade.th.common.PagedList;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.SymbolTableMessage;

import java.util.ArrayList;
import java.util.List;

final class DetailItemClickListener implements AdapterView.OnItemClickListener {

    final SelectableTab tab;
    final SymbolTableMessage.SymbolGroup group;

    DetailItemClickListener(final SelectableTab containingTab, final SymbolTableMessage.SymbolGroup symbolCount) {
        tab = containingTab;
        group = symbolCount;
    }

    @Override
    public final void onItemClick(AdapterView<?> list, View view, int position, long id) {
        if (position == 0) {
            tab.requestHelper.reset();

            tab.resetSelection();

            // The adapter and its click listener are swapped together; otherwise this listener
            // would go on treating group rows as detail rows.
            tab.listView.setAdapter(tab.new SubItemAdapter(group));

            tab.listView.setOnItemClickListener(new SubItemClickListener(tab, group));
        } else {
            SelectableTab.ListItem item = (SelectableTab.ListItem) tab.listView.getItemAtPosition(position);

            // The single placeholder row shown while orders load holds null, so taps on it do
            // nothing.
            if (item.value == null) {
                return;
            }

            if (!tab.criteria.enabled) {
                item.checked = true;
            }
            item.checked = true;

            List<Symbol> symbols = new ArrayList<Symbol>();
            int pageIndex = 0;
            int count = tab.listView.getCount();
            // Starts at 1 to skip the header. Example: rows header, A checked, B tapped, C checked
            // give the page [A, B, C] with pageIndex 1, since the tapped row has just been
            // checked.
            for (int i = 1; i < count; i++) {
                SelectableTab.ListItem t2 = (SelectableTab.ListItem) tab.listView.getItemAtPosition(i);

                if (t2.checked) {
                    symbols.add((Symbol) t2.value);

                    if (item == t2) {
                        pageIndex = symbols.size() - 1;
                    }
                }
            }

            PagedList<Symbol> page = new PagedList<Symbol>(symbols, pageIndex);

            if (tab.criteria.listener != null) {
                tab.criteria.listener.onResult(page);
            }

            if (tab.criteria.filter != null) {
                tab.criteria.filter.data = page;

                tab.screen.screen2.functionEvents.dispatch(tab.criteria.filter);
            }

            // When a callback is set, it replaces the default screen-change notification.
            if (tab.criteria.callback != null) {
                tab.criteria.callback.run();
            } else {
                tab.screen.screen2.notifyScreenChanged();
            }
        }
    }
}
