/*
 * A picker with up to three list levels inside the search screen, all sharing one ListView and OK
 * button. The root list shows SessionState's orderFilter groups of kind 1, and a group tap shows
 * that group's symbols. When Selection.max is 2, a symbol tap requests its orders and shows them
 * as checkable detail rows. The group and detail adapters put a header in row 0, and tapping it
 * goes back a level. Each level change resets the request helper and the OK count, then swaps the
 * adapter and click listener together.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.PagedList;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.model.Selection;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.OrderListMessage;
import com.teltanor.etrade.th.records.SymbolTableMessage;

import java.util.ArrayList;
import java.util.List;

public final class SelectableTab extends SearchTab {

    /**
     * Number of checked detail rows; the OK button is enabled only while this is above zero.
     */
    int selectedCount = 0;
    /**
     * Sends the order list requests for the detail level; its screenId comes from Selection.min.
     */
    OrderListMessage requestHelper;
    ListView listView;
    Selection criteria;
    private ImageButton okButton;

    public SelectableTab(ScreenFunction screen, Selection criteria) {
        super(screen);

        requestHelper = new OrderListMessage(screen.screen2.activity, screen.screen2.screenType);
        this.criteria = criteria;
        this.requestHelper.screenId = this.criteria.min;

        // Both views are looked up in the view the screen's notifyScreenChanged returns, so this
        // tab does not inflate a layout of its own.
        listView = (ListView) screen.notifyScreenChanged().findViewById(R.id.list);
        okButton = (ImageButton) screen.notifyScreenChanged().findViewById(R.id.btn_ok);

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                // Collects every checked row below the header, in display order, and passes the
                // page on the same way DetailItemClickListener does.
                List<Symbol> symbols = new ArrayList<Symbol>();

                int pageIndex = 0;
                int count = listView.getCount();
                for (int i = 1; i < count; i++) {
                    ListItem item = (ListItem) listView.getItemAtPosition(i);
                    if (item.checked) {
                        symbols.add((Symbol) item.value);

                        if (null == item) {
                            pageIndex = symbols.size() - 1;
                        }
                    }
                }

                PagedList<Symbol> page = new PagedList<Symbol>(symbols, pageIndex);

                if (criteria.listener != null) {
                    criteria.listener.onResult(page);
                }

                if (criteria.filter != null) {
                    criteria.filter.data = page;

                    screen.screen2.functionEvents.dispatch(criteria.filter);
                }

                if (criteria.callback != null) {
                    criteria.callback.run();
                } else {
                    screen.screen2.notifyScreenChanged();
                }
            }
        });
    }

    @Override
    public final void start() {
        loadRootList();
    }

    @Override
    public final void stop() {
        requestHelper.reset();
    }

    @Override
    public final boolean canGoBack() {
        // On a group or detail list, a simulated tap on header row 0 runs the current listener's
        // go-back path (detail to group, group to root) and reports back as handled. The root list
        // returns false so the screen handles back itself.
        if (listView.getAdapter() instanceof RootAdapter) {
            return false;
        }
        listView.performItemClick(null, 0, 0);
        return true;
    }

    /**
     * Every level starts with nothing checked, so OK is disabled and the count is cleared.
     */
    final void resetSelection() {
        okButton.setEnabled(false);
        selectedCount = 0;
    }

    final void loadRootList() {
        requestHelper.reset();

        resetSelection();

        listView.setAdapter(new RootAdapter());

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public final void onItemClick(AdapterView<?> list, View view, int position, long id) {
                // Root rows hold SymbolGroup values and there is no header row, so any position is
                // a group.
                ListItem item = (ListItem) listView.getItemAtPosition(position);

                SymbolTableMessage.SymbolGroup group = (SymbolTableMessage.SymbolGroup) item.value;

                requestHelper.reset();

                resetSelection();

                listView.setAdapter(new SubItemAdapter(group));

                listView.setOnItemClickListener(new SubItemClickListener(SelectableTab.this, group));
            }
        });
    }

    /**
     * Rows for one symbol's orders: a header with the symbol name, then one row per order. A null
     * order list gives one null row, which stands for loading.
     */
    final class DetailAdapter extends BaseAdapter {

        private List<ListItem> items = new ArrayList<ListItem>();

        public DetailAdapter(String header, List<Symbol> orders) {
            items.add(new ListItem(header));

            if (orders != null) {
                int count = orders.size();

                for (int i = 0; i < count; i++) {
                    items.add(new ListItem(orders.get(i)));
                }
            } else {
                items.add(new ListItem(null));
            }
        }

        @Override
        public final int getCount() {
            return items.size();
        }

        @Override
        public final Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(final int position, View row, ViewGroup parent) {
            final ListItem item = items.get(position);

            // The loading row is a fresh ProgressBar and is not recycled.
            if (item.value == null) {
                ProgressBar indicator = new ProgressBar(screen.screen2.activity);
                return indicator;

            } else {
                // A recycled ProgressBar has none of the list-item views, so it is replaced with
                // an inflated row.
                if (row == null || row instanceof ProgressBar) {
                    row = LayoutInflater.from(screen.screen2.activity).inflate(R.layout.function_search_listitem, parent, false);
                }

                final CheckBox checkBox = (CheckBox) row.findViewById(R.id.cb);
                TextView text = (TextView) row.findViewById(R.id.text1);
                ImageView sign = (ImageView) row.findViewById(R.id.sign);

                if (position == 0) {
                    text.setText((String) item.value);
                    text.setTextColor(0xFF1B1B1B);

                    row.setBackgroundColor(0xFFC1DDEA);
                    sign.setImageResource(R.drawable.list_sign2);
                    sign.setVisibility(View.VISIBLE);
                } else {
                    text.setText(((Symbol) item.value).text);
                    text.setTextColor(0xFF1B1B1B);

                    row.setBackgroundColor(0x00000000);
                    sign.setImageResource(R.drawable.list_sign1);
                    sign.setVisibility(View.GONE);
                }

                if (criteria.enabled) {
                    //NOP
                } else {
                    // Checkboxes are hidden when the Selection does not allow checking.
                    checkBox.setVisibility(View.GONE);
                }

                checkBox.setChecked(item.checked);

                // A new listener is made on each bind, capturing this position and item, so
                // recycled rows act on the item they currently show.
                checkBox.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public final void onClick(View v) {
                        boolean selected = checkBox.isChecked();

                        // The header checkbox sets every row, header included, and then recounts.
                        // The count is the rows below the header, or 0 when the last row is the
                        // loading placeholder. Example: header plus 4 orders, checked, gives
                        // selectedCount 4.
                        if (position == 0) {
                            for (int i = 0; i < items.size(); i++) {
                                items.get(i).checked = selected;
                            }

                            notifyDataSetChanged();

                            if (!selected) {
                                selectedCount = 0;
                            } else {
                                selectedCount = items.get(items.size() - 1).value == null ? 0 : items.size() - 1;
                            }
                        } else {
                            item.checked = selected;

                            if (selected) {
                                selectedCount++;
                            } else {
                                selectedCount--;
                            }
                        }

                        okButton.setEnabled(selectedCount > 0);
                    }
                });

                return row;
            }
        }
    }

    /**
     * Rows of one group: a header with the group label, then one row per symbol showing its name.
     */
    final class SubItemAdapter extends BaseAdapter {

        private List<ListItem> items = new ArrayList<ListItem>();

        public SubItemAdapter(SymbolTableMessage.SymbolGroup groups) {
            items.add(new ListItem(groups.label));

            int count = groups.items.size();

            for (int i = 0; i < count; i++) {
                SymbolTableMessage.Symbol t = groups.items.get(i);
                items.add(new ListItem(t));
            }
        }

        @Override
        public final int getCount() {
            return items.size();
        }

        @Override
        public final Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(final int position, View row, ViewGroup parent) {
            if (row == null) {
                row = LayoutInflater.from(screen.screen2.activity).inflate(R.layout.function_search_listitem, parent, false);
            }
            final ListItem item = items.get(position);
            final CheckBox checkBox = (CheckBox) row.findViewById(R.id.cb);
            TextView text = (TextView) row.findViewById(R.id.text1);
            ImageView sign = (ImageView) row.findViewById(R.id.sign);

            // Checkboxes are hidden at this level, and row taps are handled by
            // SubItemClickListener.
            checkBox.setVisibility(View.GONE);

            // With max 2, sign visibility is left as the inflated or recycled row has it;
            // otherwise only the header shows the sign.
            if (criteria.max != 2) {
                if (position == 0) {
                    sign.setVisibility(View.VISIBLE);
                } else {
                    sign.setVisibility(View.GONE);
                }
            }

            if (position == 0) {
                text.setText((String) item.value);
                text.setTextColor(0xFF1B1B1B);
                row.setBackgroundColor(0xFFC1DDEA);
                sign.setImageResource(R.drawable.list_sign2);
            } else {
                text.setText(((SymbolTableMessage.Symbol) item.value).name);
                text.setTextColor(0xFF1B1B1B);
                row.setBackgroundColor(0x00000000);
                sign.setImageResource(R.drawable.list_sign1);
            }

            checkBox.setChecked(item.checked);

            checkBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public final void onClick(View v) {
                    if (position == 0) {
                        for (int i = 0; i < items.size(); i++) {
                            items.get(i).checked = checkBox.isChecked();
                        }

                        notifyDataSetChanged();
                    } else {
                        item.checked = checkBox.isChecked();
                    }
                }
            });

            return row;
        }
    }

    /**
     * Lists only the kind 1 groups of SessionState.orderFilter, with no header row and no
     * checkbox.
     */
    final class RootAdapter extends BaseAdapter {

        private List<ListItem> items = new ArrayList<ListItem>();

        public RootAdapter() {
            // orderFilter must be set before the tab starts; the table is read once, when the
            // adapter is built.
            SymbolTableMessage.SymbolTable table = SessionState.getInstance().orderFilter;

            int count = table.groups.size();

            for (int i = 0; i < count; i++) {
                SymbolTableMessage.SymbolGroup group = table.groups.get(i);
                if (group.kind == 1) {
                    items.add(new ListItem(group));
                }
            }
        }

        @Override
        public final int getCount() {
            return items.size();
        }

        @Override
        public final Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View row, ViewGroup parent) {
            if (row == null) {
                row = LayoutInflater.from(screen.screen2.activity).inflate(R.layout.function_search_listitem, parent, false);
            }
            ListItem item = items.get(position);

            CheckBox checkBox = (CheckBox) row.findViewById(R.id.cb);
            TextView text = (TextView) row.findViewById(R.id.text1);
            ImageView sign = (ImageView) row.findViewById(R.id.sign);

            checkBox.setVisibility(View.GONE);
            text.setText(((SymbolTableMessage.SymbolGroup) item.value).label);
            sign.setImageResource(R.drawable.list_sign1);

            return row;
        }
    }

    /**
     * One row's value and check state: a String for headers, a SymbolGroup, table Symbol or model
     * Symbol for other rows, or null for the loading row.
     */
    final class ListItem {

        public boolean checked = false;
        public Object value;

        public ListItem(Object group) {
            value = group;
        }
    }
}
