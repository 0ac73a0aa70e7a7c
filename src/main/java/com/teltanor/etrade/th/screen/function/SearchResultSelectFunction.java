/*
 * Lets the user pick entries on one ListView at two levels. The first level lists symbols from the
 * session's order filter; when params.max is 2, a second level lists records fetched for the
 * chosen symbol. loadItems shows the first level. A tap there either returns a PagedList of filter
 * page loaders at once, or, for max 2, swaps in a DetailAdapter with a loading row, sends an
 * OrderListMessage, and lets OrdersResponseListener replace that adapter with the decoded records.
 * Detail rows are checked or tapped, and submit hands them to params.listener, to params.filter as
 * a dispatched event, and then to params.callback or a screen refresh. selectedCount, kept by the
 * detail checkboxes, decides whether the OK button is enabled.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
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
import com.teltanor.etrade.th.common.FilterPageLoader;
import com.teltanor.etrade.th.common.PageSource;
import com.teltanor.etrade.th.common.PagedList;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.model.NamedRef;
import com.teltanor.etrade.th.model.Selection;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.OrderListMessage;
import com.teltanor.etrade.th.records.OrderListMessage.OrderList;
import com.teltanor.etrade.th.records.SymbolTableMessage;
import com.teltanor.etrade.th.records.SymbolTableMessage.SymbolGroup;
import com.teltanor.etrade.th.records.SymbolTableMessage.SymbolTable;
import com.teltanor.transport.Packet;

import java.util.ArrayList;
import java.util.List;

public final class SearchResultSelectFunction extends SearchTab {
    
    ListView     list;
    /**
     * Number of checked detail rows. It is reset to 0 whenever a list is loaded and moved by the
     * DetailAdapter checkboxes, and it only drives the OK button; submit reads the rows' own
     * selected flags instead.
     */
    int          selectedCount = 0;
    /**
     * Options from the caller: min becomes the request's screen id, max == 2 turns on the detail
     * level, enabled shows the detail checkboxes, and listener, filter and callback receive the
     * result.
     */
    Selection    params;
    private ImageButton okButton;
    
    public SearchResultSelectFunction(final ScreenFunction root, final Selection params) {
        super(root);
        this.params = params;

        // searchCall is already built here, because Java runs field initializers after super(root)
        // and before the rest of the constructor body.
        this.searchCall.screenId = params.min;
        // The list and the OK button are both looked up in the view that
        // screen.notifyScreenChanged() returns.
        this.list = (ListView) screen.notifyScreenChanged().findViewById(R.id.list);
        
        this.okButton = (ImageButton) screen.notifyScreenChanged().findViewById(R.id.btn_ok);
        this.okButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // OK submits with no clicked row, so the resulting page opens at its first entry.
                submit(null);
            }
        });
    }

    /**
     * One list row: value is a String header, a first-level symbol, a detail record, or null for
     * the loading row; selected is its check state, kept here because row views are recycled.
     */
    final class SelectItem {
        public Object value;
        public boolean selected = false;

        public SelectItem(final Object value) {
            this.value = value;
        }
    }

    /**
     * One request object serves every detail fetch; loadItems, the detail tap and stop all reset
     * it.
     */
    OrderListMessage searchCall = new OrderListMessage(screen.screen.activity, screen.screen.screenType);
    
    final void updateConfirmButton() {
        this.okButton.setEnabled(selectedCount > 0);
    }
    
    /**
     * Collects every checked row of the current list in row order and delivers them as one
     * PagedList. clicked sets the start position: with rows 2 and 4 checked and row 3 tapped (and
     * so marked), records are [2, 3, 4] and initialPos is 1. With clicked null or unchecked,
     * initialPos stays 0.
     */
    final void submit(SelectItem clicked) {
        final List<Symbol> records = new ArrayList<Symbol>();
        int initialPos = 0;
        
        // Row 0 is the header, so collection starts at 1
        for (int i=1,count=list.getCount(); i<count; ++i) {
            final SelectItem item = (SelectItem) list.getItemAtPosition(i);
            if (item.selected) {
                records.add((Symbol) item.value);
                if (clicked == item) {
                    initialPos = records.size() - 1;
                }
            }
        }
        
        final PagedList page = new PagedList(records, initialPos);
        
        // The listener and the filter event may both fire; after them comes the callback, or a
        // screen refresh when there is no callback.
        if (params.listener != null) {
            params.listener.onResult(page);
        }
        
        if (params.filter != null) {
            // The page is stored on the filter event itself before that event is dispatched.
            params.filter.data = page;
            screen.screen.functionEvents.dispatch(params.filter);
        }
        
        if (params.callback != null) {
            params.callback.run();
        } else {
            screen.screen.notifyScreenChanged();
        }
    }
    
    /**
     * First level: every symbol of each group in SessionState's orderFilter whose kind is 2,
     * flattened in group order; groups of other kinds add nothing.
     */
    final class InitialAdapter extends BaseAdapter {
        
        private List<SelectItem> items = new ArrayList<SearchResultSelectFunction.SelectItem>();

        public InitialAdapter() {

            final SymbolTable root = SessionState.getInstance().orderFilter;
            final int count = root.groups.size();

            for (int i=0; i<count; ++i) {
                final SymbolGroup group = root.groups.get(i);
                if (group.kind != 2) {
                    continue;
                }
                final int sym_count = group.items.size();
                for (int j=0; j<sym_count; ++j) {
                    items.add(new SelectItem(group.items.get(j)));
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
        public final View getView(int position, View convertView, final ViewGroup parent) {

            // Only a missing view is inflated; a recycled one keeps the visibility set earlier,
            // which stays consistent because params is fixed for this function.
            if (convertView == null) {
                convertView = LayoutInflater.from(screen.screen.activity).inflate(R.layout.function_search_listitem, parent, false);
            }
            
            final SelectItem item = items.get(position);
            
            final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.cb);
            final TextView text     = (TextView) convertView.findViewById(R.id.text1);
            final ImageView sign    = (ImageView) convertView.findViewById(R.id.sign);
            
            // First-level rows never show a checkbox, so they are chosen by tapping the row.
            checkBox.setVisibility(View.GONE);
            
            // The sign stays visible only when max is 2, the case where a tap opens a detail
            // level.
            if (SearchResultSelectFunction.this.params.max != 2) {
                sign.setVisibility(View.GONE);
            }
            
            // First-level values are SymbolTableMessage.Symbol, shown by name, unlike the model
            // Symbol records of the detail level.
            text.setText(((SymbolTableMessage.Symbol) item.value).name);
            sign.setImageResource(R.drawable.list_sign1);
            checkBox.setChecked(item.selected);

            checkBox.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    item.selected = checkBox.isChecked();
                }
            });

            return convertView;
        }
    }
    
    /**
     * Detail level: row 0 is a header holding the symbol name as a String, followed by one row per
     * record, or by a single null row while the records load.
     */
    final class DetailAdapter extends BaseAdapter {
        
        private List<SelectItem> items = new ArrayList<SearchResultSelectFunction.SelectItem>();

        public DetailAdapter(final String name, final List<Symbol> records) {
            
            items.add(new SelectItem(name));
            
            if (records == null) {
                // A null entry shows a progress row until the records arrive
                items.add(new SelectItem(null));
                return;
            }
            
            for (int i=0,len=records.size(); i<len; ++i) {
                items.add(new SelectItem(records.get(i)));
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
        public final View getView(final int position, View convertView, final ViewGroup parent) {
            
            final SelectItem item = items.get(position);
            // The loading row always gets a fresh ProgressBar instead of reusing convertView.
            if (item.value == null) {
                return new ProgressBar(screen.screen.activity);
            }

            // A recycled ProgressBar has none of the row's child views, so a full row is inflated
            // in its place.
            if (convertView == null || convertView instanceof ProgressBar) {
                convertView = LayoutInflater.from(screen.screen.activity).inflate(R.layout.function_search_listitem, parent, false);
            }
            
            final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.cb);
            final TextView text = (TextView) convertView.findViewById(R.id.text1);
            final ImageView sign = (ImageView) convertView.findViewById(R.id.sign);
            
            // Row 0 is drawn as a shaded header with the second sign; record rows get a
            // transparent background and no sign, reset explicitly because views are recycled.
            if (position == 0) {
                text.setText((String) item.value);
                text.setTextColor(0xff1b1b1b);
                convertView.setBackgroundColor(0xffc1ddea);
                sign.setImageResource(R.drawable.list_sign2);
                sign.setVisibility(View.VISIBLE);
            } else {
                text.setText(((Symbol) item.value).text);
                text.setTextColor(0xff1b1b1b);
                convertView.setBackgroundColor(0x00000000);
                sign.setImageResource(R.drawable.list_sign1);
                sign.setVisibility(View.GONE);
            }
            
            // With enabled false the checkboxes are hidden, and a detail row can only be chosen by
            // tapping it.
            if (!SearchResultSelectFunction.this.params.enabled) {
                checkBox.setVisibility(View.GONE);
            }
            
            // The mark comes from the SelectItem, so a recycled view shows this row's state and
            // not the previous row's.
            checkBox.setChecked(item.selected);

            checkBox.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View view) {
                    final boolean checked = checkBox.isChecked();
                    // The header's checkbox selects or clears all: every row except the null
                    // loading row takes its state, and the list is redrawn to show it.
                    if (position == 0) {
                        selectedCount = 0;
                        for (int i=0; i<items.size(); ++i) {
                            (items.get(i)).selected = checked && (items.get(i)).value != null;
                        }
                        notifyDataSetChanged();
                        if (checked) {
                            // The count is every row but the header: a header plus 5 records gives
                            // 6 - 1 = 5. A header plus the loading row gives 0, so OK stays
                            // disabled.
                            selectedCount = items.get(items.size() - 1).value == null ? 0 : items.size() - 1;
                        }
                    } else {
                        // A single row moves the count by one; the count is never recomputed from
                        // the items.
                        item.selected = checked;
                        if (checked) {
                            selectedCount += 1;
                        } else {
                            selectedCount -= 1;
                        }
                    }
                    updateConfirmButton();
                }
            });

            return convertView;
        }
    }
    
    @Override
    public final void start() {
        
        loadItems();
    }
    
    @Override
    public final void stop() {
        // Resetting the request on stop keeps a pending detail fetch from being carried past this
        // function.
        searchCall.reset();
    }
    
    @Override
    public final boolean canGoBack() {
        final Adapter adapter = list.getAdapter();
        if (adapter instanceof InitialAdapter) {
            return false;
        } else {
            // A simulated tap on row 0 reaches DetailRowClickListener's header case, which reloads
            // the first level. Back therefore steps up one level and returns true; on the first
            // level it returns false.
            list.performItemClick(null, 0, 0);
            return true;
        }
    }
    
    final void resetSelection() {
        this.okButton.setEnabled(false);
        this.selectedCount = 0;
    }

    /**
     * Shows the first level and installs its tap handling; it is also the way back from a detail
     * level. The request and the selection are reset first so nothing from a detail level carries
     * over.
     */
    final void loadItems() {
        this.searchCall.reset();
        resetSelection();
        list.setAdapter(new InitialAdapter());
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                
                // With max 2, a tap opens that symbol's detail level instead of returning a
                // result.
                if (SearchResultSelectFunction.this.params.max == 2) {
                    final SelectItem item = (SelectItem) SearchResultSelectFunction.this.list.getItemAtPosition(position);
                    final SymbolTableMessage.Symbol symbol = (SymbolTableMessage.Symbol) item.value;
                    
                    searchCall.reset();
                    resetSelection();
                    // Until the reply arrives the list shows the header and a loading row, and the
                    // detail click listener replaces this one.
                    SearchResultSelectFunction.this.list.setAdapter(new DetailAdapter(symbol.name, null));
                    SearchResultSelectFunction.this.list.setOnItemClickListener(new DetailRowClickListener(SearchResultSelectFunction.this));
                    // The request is built from the symbol's group kind and its code.
                    searchCall.send(OrderListMessage.encode(symbol.group.kind, symbol.code),
                            new OrdersResponseListener(SearchResultSelectFunction.this, symbol));
                    
                    return;
                }
                
                // Without a detail level, a tap returns all first-level symbols at once, each as a
                // NamedRef over a FilterPageLoader, starting at the tapped row: tapping the third
                // of five rows gives five refs and initialPos 2.
                final SelectItem initItem = (SelectItem) SearchResultSelectFunction.this.list.getItemAtPosition(position);
                
                final List<NamedRef> refs = new ArrayList<NamedRef>();
                
                int initialPos = 0;
                
                for (int i=0,count=list.getCount(); i<count; ++i) {
                    final SelectItem item = (SelectItem) list.getItemAtPosition(i);
                    final SymbolTableMessage.Symbol option = (SymbolTableMessage.Symbol) item.value;
                    final PageSource pageSource = new FilterPageLoader(screen.screen.activity, screen.screen.screenType, option);
                    refs.add(new NamedRef(option.name, pageSource, (byte) 0));
                    if (initItem == item) {
                        initialPos = refs.size() - 1;
                    }
                }
                
                final PagedList page = new PagedList(refs, initialPos);
                
                if (SearchResultSelectFunction.this.params.listener != null) {
                    SearchResultSelectFunction.this.params.listener.onResult(page);
                }
                
                if (params.filter != null) {
                    params.filter.data = page;
                    screen.screen.functionEvents.dispatch(params.filter);
                }
                
                if (params.callback != null) {
                    params.callback.run();
                } else {
                    screen.screen.notifyScreenChanged();
                }
            }
        });
    }

    /**
     * Handles taps on detail rows. It is static and reaches the function only through owner.
     */
    static final class DetailRowClickListener implements AdapterView.OnItemClickListener {

        DetailRowClickListener(final SearchResultSelectFunction owner) {
            this.owner = owner;
        }

        @Override
        public final void onItemClick(AdapterView<?> adapterview, View view, int position, long id1)
        {
            if(position == 0)
            {
                // The header row leads back to the first level; canGoBack uses this path through
                // performItemClick.
                owner.loadItems();
                return;
            }
            final SelectItem item =
                    (SelectItem)owner.list.getItemAtPosition(position);
            if(item.value == null)
            {
                // The loading row has nothing to choose, so taps on it are ignored.
                return;
            }
            if(!owner.params.enabled)
            {
                item.selected = true;
            }
            // The tapped row is marked so that submit includes it and starts the page there, even
            // if its checkbox was never ticked.
            item.selected = true;
            owner.submit(item);
        }

        final SearchResultSelectFunction owner;
    }

    /**
     * Receives the orders reply for one symbol. Decoding runs as a WorkerPool task, and the list
     * is updated through runOnUiThread.
     */
    static final class OrdersResponseListener implements KmmRequest.ResponseListener {

        OrdersResponseListener(
                final SearchResultSelectFunction owner,
                final SymbolTableMessage.Symbol symbol) {
            this.owner = owner;
            this.symbol = symbol;
        }

        @Override
        public final void onFinish() {
        }

        @Override
        public final void onResult(final Packet record) {
            WorkerPool.execute(new Runnable() {

                @Override
                public void run() {
                    final OrderList orderList = OrderListMessage.decode(record.payload);
                    owner.screen.screen.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // The new DetailAdapter starts with every row unchecked, matching
                            // selectedCount, which was reset at the tap. Only the adapter changes,
                            // so the DetailRowClickListener set at the tap stays in place.
                            final List<Symbol> records = orderList.orders;
                            final SearchResultSelectFunction.DetailAdapter adapter = owner.new DetailAdapter(symbol.name, records);
                            owner.list.setAdapter(adapter);
                        }
                    });
                }
            });
        }

        final SymbolTableMessage.Symbol symbol;
        final SearchResultSelectFunction owner;
    }
}
