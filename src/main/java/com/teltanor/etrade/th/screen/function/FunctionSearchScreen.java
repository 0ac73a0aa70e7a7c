/*
 * Implements a search tab in which the user picks symbols or orders from a single ListView that
 * switches between two adapters. loadItems shows ResultAdapter, which flattens the symbols of
 * every kind-3 group in the session's order filter. When config.max is 2, tapping a symbol sends
 * an OrderListMessage request and shows a SelectedAdapter holding a header and a progress row. A
 * worker thread decodes the reply, and back on the UI thread it replaces that adapter with the
 * header plus the orders. On that second level, checkboxes update selectedCount, which enables the
 * OK button. The OK button, and a tap on an order row, build a PagedList of checked orders and
 * deliver it to config.listener and config.filter, then to config.callback or else
 * screen.screen2.notifyScreenChanged. With any other max, tapping a row delivers every row at once
 * as NamedRef pages.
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

import com.teltanor.core.task.WorkerPool;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.PagedList;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.common.SymbolPageLoader;
import com.teltanor.etrade.th.model.NamedRef;
import com.teltanor.etrade.th.model.Selection;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.OrderListMessage;
import com.teltanor.etrade.th.records.SymbolTableMessage;
import com.teltanor.transport.Packet;

import java.util.ArrayList;
import java.util.List;

public final class FunctionSearchScreen extends SearchTab {

    /**
     * The first level of the list; rows hold SymbolTableMessage.Symbol values in the order of the
     * groups and then of each group's items.
     */
    final class ResultAdapter extends BaseAdapter {
        private List<SelectableItem> items = new ArrayList<>();

        public ResultAdapter() {
            SymbolTableMessage.SymbolTable symbolTable = SessionState.getInstance().orderFilter;
            int size = symbolTable.groups.size();
            for (int i = 0; i < size; i++) {
                SymbolTableMessage.SymbolGroup symbolGroup = symbolTable.groups.get(i);
                // Only groups of kind 3 contribute; for example, groups of kind 3 (2 items), kind
                // 1 (5 items) and kind 3 (1 item) give 3 rows.
                if (symbolGroup.kind == 3) {
                    int size2 = symbolGroup.items.size();
                    for (int j = 0; j < size2; j++) {
                        this.items.add(new SelectableItem(symbolGroup.items.get(j)));
                    }
                }
            }
        }

        @Override
        public final int getCount() {
            return this.items.size();
        }

        @Override
        public final Object getItem(int i) {
            return this.items.get(i);
        }

        @Override
        public final long getItemId(int i) {
            return i;
        }

        @Override
        public final View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = LayoutInflater.from(screen.screen2.activity).inflate(R.layout.function_search_listitem, viewGroup, false);
            }
            SelectableItem selectableItem = this.items.get(i);
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.cb);
            TextView textView = (TextView) view.findViewById(R.id.text1);
            ImageView imageView = (ImageView) view.findViewById(R.id.sign);
            // The checkbox is always hidden on this level, so the checked flag set by its listener
            // is never changed through the UI here.
            checkBox.setVisibility(8);
            // The sign image stays visible only when max is 2, the mode in which tapping a row
            // opens the order list.
            if (FunctionSearchScreen.this.config.max != 2) {
                imageView.setVisibility(8);
            }
            textView.setText(((SymbolTableMessage.Symbol) selectableItem.data).name);
            imageView.setImageResource(R.drawable.list_sign1);
            checkBox.setChecked(selectableItem.checked);
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view2) {
                    selectableItem.checked = checkBox.isChecked();
                }
            });
            return view;
        }
    }

    /**
     * Wraps one row's data with its checkbox state; the data is a table symbol, the header String,
     * an order Symbol, or null for the loading row.
     */
    final class SelectableItem {
        public Object data;
        public boolean checked = false;

        public SelectableItem(Object obj) {
            this.data = obj;
        }
    }

    final class SelectedAdapter extends BaseAdapter {
        private List<SelectableItem> items = new ArrayList();

        /**
         * Row 0 is always the name header. A null list adds a single null row, drawn as a progress
         * bar, while a non-null empty list leaves only the header.
         */
        public SelectedAdapter(String name, List<Symbol> list) {
            this.items.add(new SelectableItem(name));
            if (list != null) {
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    this.items.add(new SelectableItem(list.get(i)));
                }
                return;
            }
            this.items.add(new SelectableItem(null));
        }

        @Override
        public final int getCount() {
            return this.items.size();
        }

        @Override
        public final Object getItem(int i) {
            return this.items.get(i);
        }

        @Override
        public final long getItemId(int i) {
            return i;
        }

        @Override
        public final View getView(final int i, View view, ViewGroup viewGroup) {
            final SelectableItem selectableItem = this.items.get(i);
            if (selectableItem.data == null) {
                // The loading row is a new ProgressBar each time and is never reused from
                // convertView.
                return new ProgressBar(screen.screen2.activity);
            }
            // A recycled ProgressBar has no checkbox or text children, so it must be replaced by
            // an inflated row before the findViewById calls below.
            if (view == null || (view instanceof ProgressBar)) {
                view = LayoutInflater.from(screen.screen2.activity).inflate(R.layout.function_search_listitem, viewGroup, false);
            }
            final CheckBox checkBox = (CheckBox) view.findViewById(R.id.cb);
            TextView textView = (TextView) view.findViewById(R.id.text1);
            ImageView imageView = (ImageView) view.findViewById(R.id.sign);
            // The header row gets its own text color, background, sign image and visibility, and
            // ordinary rows reset those properties, because recycled views may carry either style.
            if (i == 0) {
                textView.setText((String) selectableItem.data);
                textView.setTextColor(-15000805);
                view.setBackgroundColor(-4071958);
                imageView.setImageResource(R.drawable.list_sign2);
                imageView.setVisibility(0);
            } else {
                textView.setText(((Symbol) selectableItem.data).text);
                textView.setTextColor(-15000805);
                view.setBackgroundColor(0);
                imageView.setImageResource(R.drawable.list_sign1);
                imageView.setVisibility(8);
            }
            if (!FunctionSearchScreen.this.config.enabled) {
                // The checkbox is hidden unless config.enabled is true, so selection is then
                // possible only by tapping a row.
                checkBox.setVisibility(8);
            }
            checkBox.setChecked(selectableItem.checked);
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view2) {
                    int newCount;
                    FunctionSearchScreen screen;
                    boolean isChecked = checkBox.isChecked();
                    if (i == 0) {
                        // the header row checks or unchecks every row
                        newCount = 0;
                        // The header's state is copied to every row, including the header itself,
                        // and the rows are redrawn to show it; for example, header plus 4 orders,
                        // all checked, gives a count of 4 because the header is excluded.
                        for (int j = 0; j < SelectedAdapter.this.items.size(); j++) {
                            ((SelectableItem) SelectedAdapter.this.items.get(j)).checked = isChecked;
                        }
                        SelectedAdapter.this.notifyDataSetChanged();
                        if (isChecked) {
                            screen = FunctionSearchScreen.this;
                            newCount = SelectedAdapter.this.items.size() - 1;
                        } else {
                            screen = FunctionSearchScreen.this;
                        }
                    } else {
                        selectableItem.checked = isChecked;
                        if (isChecked) {
                            screen = FunctionSearchScreen.this;
                            // A single row changes the running count by one instead of recounting
                            // all rows.
                            newCount = screen.selectedCount + 1;
                        } else {
                            screen = FunctionSearchScreen.this;
                            newCount = screen.selectedCount - 1;
                        }
                    }
                    screen.selectedCount = newCount;
                    // The OK button stays enabled exactly while the count is above zero.
                    if (FunctionSearchScreen.this.selectedCount > 0) {
                        FunctionSearchScreen.this.okButton.setEnabled(true);
                    } else {
                        FunctionSearchScreen.this.okButton.setEnabled(false);
                    }
                }
            });
            return view;
        }
    }

    ListView listView;
    /**
     * Number of checked rows on the second level; resetOkButton returns it to 0 whenever a level
     * is rebuilt.
     */
    int selectedCount = 0;
    /**
     * The field initializer reads screen, so screen must already be set by the superclass
     * constructor before this runs.
     */
    OrderListMessage loader = new OrderListMessage(screen.screen2.activity, screen.screen2.screenType);
    Selection config = null;
    private ImageButton okButton;

    public FunctionSearchScreen(ScreenFunction parentScreen, Selection selection) {
        super(parentScreen);
        this.config = selection;
        // config.min is copied into the loader's screenId before any request is sent.
        this.loader.screenId = this.config.min;
        // Both views are looked up in the view returned by screen.notifyScreenChanged().
        this.listView = (ListView) screen.notifyScreenChanged().findViewById(R.id.list);
        this.okButton = (ImageButton) screen.notifyScreenChanged().findViewById(R.id.btn_ok);
        this.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                int count = FunctionSearchScreen.this.listView.getCount();
                int pageIndex = 0;
                List arrayList = new ArrayList();
                // Counting starts at 1, so the header row is never part of the result.
                for (int i = 1; i < count; i++) {
                    SelectableItem selectableItem = (SelectableItem) FunctionSearchScreen.this.listView.getItemAtPosition(i);
                    if (selectableItem.checked) {
                        arrayList.add((Symbol) selectableItem.data);
                        if (null == selectableItem) {
                            pageIndex = arrayList.size() - 1;
                        }
                    }
                }
                PagedList pagedList = new PagedList(arrayList, pageIndex);
                // Delivery order is listener, then filter event, then the callback; a non-null
                // callback replaces the final notifyScreenChanged call.
                if (FunctionSearchScreen.this.config.listener != null) {
                    FunctionSearchScreen.this.config.listener.onResult(pagedList);
                }
                if (FunctionSearchScreen.this.config.filter != null) {
                    FunctionSearchScreen.this.config.filter.data = pagedList;
                    screen.screen2.functionEvents.dispatch(FunctionSearchScreen.this.config.filter);
                }
                if (FunctionSearchScreen.this.config.callback != null) {
                    FunctionSearchScreen.this.config.callback.run();
                    return;
                }
                screen.screen2.notifyScreenChanged();
            }
        });
    }

    @Override
    public final boolean canGoBack() {
        // Returns false on the first level so the back action is passed on. On the second level it
        // clicks the header row, which reloads the first level, and it reports the back action as
        // handled.
        if (this.listView.getAdapter() instanceof ResultAdapter) {
            return false;
        }
        this.listView.performItemClick(null, 0, 0L);
        return true;
    }

    @Override
    public final void stop() {
        this.loader.reset();
    }

    @Override
    public final void start() {
        // The list is rebuilt from the session's order filter each time the tab starts.
        loadItems();
    }

    final void resetOkButton() {
        this.okButton.setEnabled(false);
        this.selectedCount = 0;
    }

    final void loadItems() {
        // The loader is reset and the OK button disabled before the first-level adapter is
        // installed, so no second-level selection carries over. The OK listener's cast to Symbol
        // is reached only while it is enabled, which means only on the second level.
        this.loader.reset();
        resetOkButton();
        this.listView.setAdapter(new ResultAdapter());
        // This listener replaces any second-level listener left on the ListView.
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                if (FunctionSearchScreen.this.config.max == 2) {
                    SelectableItem selectableItem = (SelectableItem) FunctionSearchScreen.this.listView.getItemAtPosition(i);
                    final SymbolTableMessage.Symbol symbol = (SymbolTableMessage.Symbol) selectableItem.data;
                    FunctionSearchScreen.this.loader.reset();
                    FunctionSearchScreen.this.resetOkButton();
                    // Each tap builds its own placeholder instance, so the identity check in the
                    // reply handler ties each reply to the tap that sent its request.
                    final SelectedAdapter placeholder = FunctionSearchScreen.this.new SelectedAdapter(symbol.name, null);
                    FunctionSearchScreen.this.listView.setAdapter(placeholder);
                    FunctionSearchScreen.this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public final void onItemClick(AdapterView<?> adapterView2, View view2, int position, long id) {
                            int pageIndex = 0;
                            // Tapping the header returns to the first level; the loading row is
                            // ignored because its data is null.
                            if (position == 0) {
                                FunctionSearchScreen.this.loadItems();
                                return;
                            }
                            SelectableItem selectableItem2 = (SelectableItem) FunctionSearchScreen.this.listView.getItemAtPosition(position);
                            if (selectableItem2.data == null) {
                                return;
                            }
                            if (!FunctionSearchScreen.this.config.enabled) {
                                selectableItem2.checked = true;
                            }
                            // The tapped row is always marked checked, whether or not checkboxes
                            // are shown.
                            selectableItem2.checked = true;
                            List arrayList = new ArrayList();
                            int count = FunctionSearchScreen.this.listView.getCount();
                            for (int k = 1; k < count; k++) {
                                SelectableItem selectableItem3 = (SelectableItem) FunctionSearchScreen.this.listView.getItemAtPosition(k);
                                if (selectableItem3.checked) {
                                    arrayList.add((Symbol) selectableItem3.data);
                                    // pageIndex is the tapped row's position among the checked
                                    // rows; for example, with A and C checked, tapping B gives [A,
                                    // B, C] and pageIndex 1.
                                    if (selectableItem2 == selectableItem3) {
                                        pageIndex = arrayList.size() - 1;
                                    }
                                }
                            }
                            PagedList pagedList = new PagedList(arrayList, pageIndex);
                            if (FunctionSearchScreen.this.config.listener != null) {
                                FunctionSearchScreen.this.config.listener.onResult(pagedList);
                            }
                            if (FunctionSearchScreen.this.config.filter != null) {
                                FunctionSearchScreen.this.config.filter.data = pagedList;
                                screen.screen2.functionEvents.dispatch(FunctionSearchScreen.this.config.filter);
                            }
                            if (FunctionSearchScreen.this.config.callback != null) {
                                FunctionSearchScreen.this.config.callback.run();
                                return;
                            }
                            screen.screen2.notifyScreenChanged();
                        }
                    });
                    // The request is keyed by the tapped symbol's group kind and code.
                    FunctionSearchScreen.this.loader.send(OrderListMessage.encode(symbol.group.kind, symbol.code), new KmmRequest.ResponseListener() {
                        @Override
                        public final void onFinish() {
                        }

                        @Override
                        public final void onResult(final Packet packet) {
                            WorkerPool.execute(new Runnable() {
                                @Override
                                public final void run() {
                                    // The reply is decoded on a WorkerPool thread; only the
                                    // adapter swap runs on the UI thread.
                                    final OrderListMessage.OrderList decode = OrderListMessage.decode(packet.payload);
                                    screen.screen2.runOnUiThread(new Runnable() {
                                        @Override
                                        public final void run() {
                                            // The list may have left this placeholder while the
                                            // reply was decoded; then the orders are dropped.
                                            if (FunctionSearchScreen.this.listView.getAdapter() != placeholder) {
                                                return;
                                            }
                                            List list = decode.orders;
                                            SelectedAdapter selectedAdapter = FunctionSearchScreen.this.new SelectedAdapter(symbol.name, list);
                                            FunctionSearchScreen.this.listView.setAdapter(selectedAdapter);
                                        }
                                    });
                                }
                            });
                        }
                    });
                    return;
                }
                // For any max other than 2, tapping a row delivers every row and never consults
                // the checkboxes.
                SelectableItem selectableItem2 = (SelectableItem) FunctionSearchScreen.this.listView.getItemAtPosition(i);
                List arrayList = new ArrayList();
                int count = FunctionSearchScreen.this.listView.getCount();
                int pageIndex = 0;
                // Counting starts at 0 here because ResultAdapter has no header; tapping row 3 of
                // 5 gives 5 pages with pageIndex 3.
                for (int k = 0; k < count; k++) {
                    SelectableItem selectableItem3 = (SelectableItem) FunctionSearchScreen.this.listView.getItemAtPosition(k);
                    SymbolTableMessage.Symbol symbol2 = (SymbolTableMessage.Symbol) selectableItem3.data;
                    // A new SymbolPageLoader is built for every row on each tap, using the row's
                    // symbol code.
                    SymbolPageLoader symbolPageLoader = new SymbolPageLoader(screen.screen2.activity, screen.screen2.screenType, (byte) 1, symbol2.code);
                    arrayList.add(new NamedRef(symbol2.name, symbolPageLoader, (byte) 2));
                    if (selectableItem2 == selectableItem3) {
                        pageIndex = arrayList.size() - 1;
                    }
                }
                PagedList pagedList = new PagedList(arrayList, pageIndex);
                if (FunctionSearchScreen.this.config.listener != null) {
                    FunctionSearchScreen.this.config.listener.onResult(pagedList);
                }
                if (FunctionSearchScreen.this.config.filter != null) {
                    FunctionSearchScreen.this.config.filter.data = pagedList;
                    screen.screen2.functionEvents.dispatch(FunctionSearchScreen.this.config.filter);
                }
                if (FunctionSearchScreen.this.config.callback != null) {
                    FunctionSearchScreen.this.config.callback.run();
                    return;
                }
                screen.screen2.notifyScreenChanged();
            }
        });
    }
}
