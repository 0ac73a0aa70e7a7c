/*
 * Offers a two-level choice on one ListView built from the account filter options held in
 * SessionState. loadItems lists the options. A tap either returns all of them at once as
 * NamedRefs, backed by a SourcePageLoader or, for code 1, a QuotePageLoader, or, when params.max
 * is 2, opens a detail level. That level lists an option's children directly; for code 1 it shows
 * a loading row, sends an OptionRequest for the account, and lets RecordsResponseListener fill in
 * the records. Checked or tapped detail rows go through submit to params.listener, params.filter
 * and params.callback, and selectedCount from the checkboxes enables the OK button.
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
import com.teltanor.etrade.th.common.PageSource;
import com.teltanor.etrade.th.common.PagedList;
import com.teltanor.etrade.th.common.QuotePageLoader;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.common.SourcePageLoader;
import com.teltanor.etrade.th.model.NamedRef;
import com.teltanor.etrade.th.model.Selection;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.OptionRequest;
import com.teltanor.etrade.th.records.OptionRequest.Option;
import com.teltanor.etrade.th.records.OptionRequest.OptionList;
import com.teltanor.transport.Packet;

import java.util.ArrayList;
import java.util.List;

public final class SelectableListFunction extends SearchTab {
    
    ListView     list;
    /**
     * Count of checked detail rows, used only to enable OK. It is zeroed on every list load and
     * kept by the DetailAdapter checkbox handlers.
     */
    int          selectedCount = 0;
    /**
     * Caller's options: max == 2 opens a detail level on tap, enabled shows the detail checkboxes,
     * and listener, filter and callback take the result.
     */
    Selection    params;
    private ImageButton okButton;
    
    public SelectableListFunction(final ScreenFunction root, final Selection params) {
        super(root);
        this.params = params;

        // Both views are found in the view that screen.notifyScreenChanged() returns.
        this.list = (ListView) screen.notifyScreenChanged().findViewById(R.id.list);
        
        this.okButton = (ImageButton) screen.notifyScreenChanged().findViewById(R.id.btn_ok);
        this.okButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // OK passes no clicked row, so the page starts at its first entry.
                submit(null);
            }
        });
    }

    /**
     * A row's object (a String header, an Option, a record, or null while loading) paired with its
     * check state, which must live here because row views are recycled.
     */
    final class SelectItem {
        public Object value;
        public boolean selected = false;

        public SelectItem(final Object value) {
            this.value = value;
        }
    }

    /**
     * Built as a field initializer, which runs after super(root). This single request is reused
     * for each code 1 fetch and reset by loadItems and stop.
     */
    OptionRequest searchCall = new OptionRequest(screen.screen.activity, screen.screen.screenType);
    
    final void updateConfirmButton() {
        this.okButton.setEnabled(selectedCount > 0);
    }
    
    /**
     * Gathers the checked rows after the header, in order, into a PagedList. If clicked is among
     * them, the page opens at its index: rows 1 and 3 checked with row 1 tapped give initialPos 0.
     * Otherwise initialPos stays 0.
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
        
        // The listener and the filter event are each optional and may both fire; then the callback
        // runs, or the screen is refreshed when none is set.
        if (params.listener != null) {
            params.listener.onResult(page);
        }
        
        if (params.filter != null) {
            // The page travels on the filter event, set just before dispatch.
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
     * First level: the options of SessionState's accountFilter in their stored order. A null
     * filter leaves the list empty.
     */
    final class InitialAdapter extends BaseAdapter {
        
        private List<SelectItem> items = new ArrayList<SelectableListFunction.SelectItem>();

        public InitialAdapter() {

            final OptionList root = SessionState.getInstance().accountFilter;
            if (root == null) {
                return;
            }
            
            final List<Option> options = root.options;

            for (int i=0; i<options.size(); ++i) {
                items.add(new SelectItem(options.get(i)));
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

            // Rows are inflated only when no view is recycled; visibilities set below stay valid
            // because params does not change.
            if (convertView == null) {
                convertView = LayoutInflater.from(screen.screen.activity).inflate(R.layout.function_search_listitem, parent, false);
            }
            
            final SelectItem item = items.get(position);
            final Option option = (Option) item.value;
            
            final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.cb);
            final TextView text     = (TextView) convertView.findViewById(R.id.text1);
            final ImageView sign    = (ImageView) convertView.findViewById(R.id.sign);
            
            // The first level has no checkboxes, and a tap on the row acts instead.
            checkBox.setVisibility(View.GONE);
            
            // The sign shows only when max is 2, the case where a tap leads to a detail level.
            if (SelectableListFunction.this.params.max != 2) {
                sign.setVisibility(View.GONE);
            }
            
            text.setText(option.label);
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
     * Detail level of one Option: row 0 holds its label as a String header, and the remaining rows
     * depend on the option's code.
     */
    final class DetailAdapter extends BaseAdapter {
        
        private List<SelectItem> items = new ArrayList<SelectableListFunction.SelectItem>();

        public DetailAdapter(final Option option, final List<Symbol> records) {
            
            items.add(new SelectItem(option.label));
            
            // Only code 1 options get their rows from the server: a null list means still loading,
            // and an empty list leaves just the header.
            if (option.code == 1) {
                
                // A null entry shows a progress row until the records arrive
                if (records == null) {
                    items.add(new SelectItem(null));
                    return;
                }
                
                for (int i=0; i<records.size(); ++i) {
                    items.add(new SelectItem(records.get(i)));
                }
                return;
            }
            
            // Options of any other code list their own children at once, with no request.
            for (int i=0,len=option.children.size(); i<len; ++i) {
                items.add(new SelectItem(option.children.get(i)));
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
            // The loading row is a new ProgressBar each time and is never inflated as a normal
            // row.
            if (item.value == null) {
                return new ProgressBar(screen.screen.activity);
            }

            // A ProgressBar handed back for reuse lacks the row's child views, so a full row is
            // inflated instead.
            if (convertView == null || convertView instanceof ProgressBar) {
                convertView = LayoutInflater.from(screen.screen.activity).inflate(R.layout.function_search_listitem, parent, false);
            }
            
            final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.cb);
            final TextView text = (TextView) convertView.findViewById(R.id.text1);
            final ImageView sign = (ImageView) convertView.findViewById(R.id.sign);
            
            // Header and record rows set colour, background and sign on every call, because either
            // kind of view may be recycled as the other.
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
            
            // When enabled is false the checkboxes stay hidden, and a row is chosen only by
            // tapping it.
            if (!SelectableListFunction.this.params.enabled) {
                checkBox.setVisibility(View.GONE);
            }
            
            // The mark is read from the SelectItem, so the right state shows on recycled views.
            checkBox.setChecked(item.selected);

            checkBox.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View view) {
                    final boolean checked = checkBox.isChecked();
                    // Ticking the header sets every row to its state, then redraws the list so the
                    // checkboxes follow.
                    if (position == 0) {
                        selectedCount = 0;
                        for (int i=0; i<items.size(); ++i) {
                            (items.get(i)).selected = checked;
                        }
                        notifyDataSetChanged();
                        if (checked) {
                            // All rows but the header count: header plus 4 children gives 5 - 1 =
                            // 4; header plus the loading row gives 0, keeping OK disabled.
                            selectedCount = items.get(items.size() - 1).value == null ? 0 : items.size() - 1;
                        }
                    } else {
                        // Single rows adjust the count by one; it is not recounted from the items.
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
        // Stopping resets the request, so no fetch stays pending for this function.
        searchCall.reset();
    }
    
    @Override
    public final boolean canGoBack() {
        final Adapter adapter = list.getAdapter();
        if (adapter instanceof InitialAdapter) {
            return false;
        } else {
            // Tapping row 0 in code goes through DetailRowClickListener back to the first level
            // and reports back as handled; on the first level it returns false.
            list.performItemClick(null, 0, 0);
            return true;
        }
    }
    
    final void resetSelection() {
        this.okButton.setEnabled(false);
        this.selectedCount = 0;
    }

    final void loadItems() {
        // The records request of a detail list left here is cancelled, so that its reply can't
        // replace this list.
        searchCall.reset();
        resetSelection();
        list.setAdapter(new InitialAdapter());
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                
                // With max 2, a tap opens the option's detail level instead of returning a result.
                if (SelectableListFunction.this.params.max == 2) {
                    final SelectItem item = (SelectItem) SelectableListFunction.this.list.getItemAtPosition(position);
                    final Option option = (Option) item.value;

                    resetSelection();
                    // Code 1 options show the header and a loading row here; others show their
                    // children straight away.
                    SelectableListFunction.this.list.setAdapter(new DetailAdapter(option, null));
                    SelectableListFunction.this.list.setOnItemClickListener(new DetailRowClickListener(SelectableListFunction.this));
                    
                    if (option.code == 1) {
                        // The records request uses the session's account number;
                        // RecordsResponseListener keeps the option so the header label is kept
                        // when the reply is shown.
                        SelectableListFunction.this.searchCall.send(OptionRequest.build(SessionState.getInstance().accountNo,
                                (byte) 1), new RecordsResponseListener(SelectableListFunction.this, option));
                    }
                    
                    return;
                }
                
                // Without a detail level, the tap returns every option as a NamedRef, and the page
                // starts at the tapped one: tapping the second of three gives initialPos 1.
                final SelectItem initItem = (SelectItem) SelectableListFunction.this.list.getItemAtPosition(position);
                
                final List<NamedRef> refs = new ArrayList<NamedRef>();
                
                int initialPos = 0;
                
                for (int i=0,count=list.getCount(); i<count; ++i) {
                    final SelectItem item = (SelectItem) list.getItemAtPosition(i);
                    final Option option = (Option) item.value;
                    // Code 1 options page through a QuotePageLoader; all others through a
                    // SourcePageLoader over the option itself.
                    final PageSource pageSource = option.code != 1 ? new SourcePageLoader(option) : 
                            new QuotePageLoader(screen.screen.activity, screen.screen.screenType);
                    // The ref's last argument is 0 for code 1 options and 1 for the rest.
                    refs.add(new NamedRef(option.label, pageSource, option.code == 1 ? (byte) 0 : (byte) 1));
                    if (initItem == item) {
                        initialPos = refs.size() - 1;
                    }
                }
                
                final PagedList page = new PagedList(refs, initialPos);
                
                if (SelectableListFunction.this.params.listener != null) {
                    SelectableListFunction.this.params.listener.onResult(page);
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
     * Handles taps on detail rows; it is static and works through owner.
     */
    static final class DetailRowClickListener implements AdapterView.OnItemClickListener {

        DetailRowClickListener(final SelectableListFunction owner) {
            this.owner = owner;
        }

        @Override
        public final void onItemClick(AdapterView<?> adapterview, View view, int position, long id1)
        {
            if(position == 0)
            {
                // The header leads back to the first level, and canGoBack relies on this case.
                owner.loadItems();
                return;
            }
            final SelectItem item =
                    (SelectItem)owner.list.getItemAtPosition(position);
            if(item.value == null)
            {
                // Taps on the loading row do nothing.
                return;
            }
            if(!owner.params.enabled)
            {
                item.selected = true;
            }
            // The tapped row is marked so that submit includes it and opens the page at it,
            // whether or not it was ticked.
            item.selected = true;
            owner.submit(item);
        }

        final SelectableListFunction owner;
    }

    /**
     * Receives the records reply for one code 1 option; it parses on a WorkerPool task and updates
     * the list through the activity's runOnUiThread.
     */
    static final class RecordsResponseListener implements KmmRequest.ResponseListener {

        RecordsResponseListener(final SelectableListFunction owner,
                final Option option) {
            this.owner = owner;
            this.option = option;
        }

        @Override
        public final void onFinish() {
        }

        @Override
        public final void onResult(final Packet record) {
            WorkerPool.execute(new Runnable() {

                @Override
                public void run() {

                    final OptionList optionList = OptionRequest.parse(record.payload);
                    // The records are the children of the first option in the reply; a reply with
                    // no options gives an empty list, so the detail level shows only its header.
                    final List<Symbol> records =
                            optionList.options.isEmpty() ? new ArrayList<Symbol>()
                                    : optionList.options.get(0).children;

                    owner.screen.screen.activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Going back to the first level, the way to any other option, cancels
                            // the request; a reply already on its way then finds the first level
                            // showing and is dropped.
                            if (!(owner.list.getOnItemClickListener() instanceof DetailRowClickListener)) {
                                return;
                            }
                            // A fresh DetailAdapter starts unchecked, matching selectedCount,
                            // which was zeroed when the level opened; the detail click listener
                            // stays as it is.
                            owner.list.setAdapter(owner.new DetailAdapter(option, records));
                        }
                    });
                }
            });
        }

        final SelectableListFunction owner;
        final Option                option;

    }
}
