/*
 * Handles taps on a group's symbol list in SelectableTab, where the header row returns to the root
 * group list. When Selection.max is 2, a symbol tap opens the detail level. It shows a loading row
 * titled with the symbol name, installs DetailItemClickListener, and sends an order list request
 * whose reply DetailLoadListener turns into rows. Otherwise every symbol in the group becomes a
 * NamedRef with its own FilterPageLoader. The resulting PagedList, opened at the tapped symbol,
 * goes to the Selection's listener, filter and callback.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.View;
import android.widget.AdapterView;

import com.teltanor.etrade.th.common.FilterPageLoader;
import com.teltanor.etrade.th.common.PagedList;
import com.teltanor.etrade.th.model.NamedRef;
import com.teltanor.etrade.th.records.OrderListMessage;
import com.teltanor.etrade.th.records.SymbolTableMessage;

import java.util.ArrayList;
import java.util.List;

final class SubItemClickListener implements AdapterView.OnItemClickListener {

    final SelectableTab tab;
    final SymbolTableMessage.SymbolGroup group;

    SubItemClickListener(final SelectableTab containingTab, final SymbolTableMessage.SymbolGroup symbolCount) {
        tab = containingTab;
        group = symbolCount;
    }

    @Override
    public final void onItemClick(AdapterView<?> list, View view, int position, long id) {
        if (position == 0) {
            tab.loadRootList();
        } else {

            if (tab.criteria.max == 2) {
                SelectableTab.ListItem item = (SelectableTab.ListItem) tab.listView.getItemAtPosition(position);

                SymbolTableMessage.Symbol symbol = (SymbolTableMessage.Symbol) item.value;

                // The reset and adapter swap come before the request is sent, in the same order
                // used on every level change.
                tab.requestHelper.reset();

                tab.resetSelection();

                tab.listView.setAdapter(tab.new DetailAdapter(symbol.name, null));

                tab.listView.setOnItemClickListener(new DetailItemClickListener(tab, group));

                // The request carries the symbol's group kind and code.
                tab.requestHelper.send(OrderListMessage.encode(symbol.group.kind, symbol.code), new DetailLoadListener(tab, symbol));
            } else {
                SelectableTab.ListItem item = (SelectableTab.ListItem) tab.listView.getItemAtPosition(position);
                List<NamedRef> values = new ArrayList<NamedRef>();

                int pageIndex = 0;
                int count = tab.listView.getCount();

                // All rows below the header are included, since this level has no check state.
                // Example: symbols A, B, C with B tapped give three NamedRefs and pageIndex 1.
                for (int i = 1; i < count; i++) {
                    SelectableTab.ListItem t2 = (SelectableTab.ListItem) tab.listView.getItemAtPosition(i);

                    SymbolTableMessage.Symbol symbol = (SymbolTableMessage.Symbol) t2.value;

                    FilterPageLoader loader = new FilterPageLoader(tab.screen.screen2.activity, tab.screen.screen2.screenType, symbol);

                    values.add(new NamedRef(symbol.name, loader, (byte) 0));

                    if (item == t2) {
                        pageIndex = values.size() - 1;
                    }
                }

                PagedList<NamedRef> page = new PagedList<NamedRef>(values, pageIndex);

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
}
