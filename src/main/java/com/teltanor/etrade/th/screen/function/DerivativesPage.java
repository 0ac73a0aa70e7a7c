/*
 * Shows derivative positions for an account whose status is 'F' as an expandable list with volume
 * and amount totals, inside a panel that starts hidden in the screen's content frame. update()
 * clears the panel, sends a quote request through positionRepo, parses the reply on a WorkerPool
 * thread and builds the list on the UI thread. Quotes flagged 'C' then trigger a second request
 * through settlementRepo, whose reply fills the details of each matching row and redraws. The
 * click listener, the adapter rows and setSettlement() share the DerivativePositionItem objects,
 * whose expanded flag and details outlive row recycling. refresh() and reload() only reset the two
 * request objects.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.teltanor.core.task.WorkerPool;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.data.FixedRecord;
import com.teltanor.etrade.th.records.DetailMessage;
import com.teltanor.etrade.th.records.GroupedRecordCodec;
import com.teltanor.etrade.th.records.GroupedRecordCodec.Index;
import com.teltanor.etrade.th.records.GroupedRecordCodec.Key;
import com.teltanor.etrade.th.records.GroupedRecordCodec.Pair;
import com.teltanor.etrade.th.records.KmmRequest.ResponseListener;
import com.teltanor.etrade.th.records.QuoteCodec;
import com.teltanor.etrade.th.records.QuoteCodec.Quote;
import com.teltanor.etrade.th.records.QuoteCodec.Response;
import com.teltanor.transport.Packet;

import java.util.ArrayList;
import java.util.List;

public final class DerivativesPage extends FunctionPanel {
    /**
     * Carries the first request in update(); its reply is the position list that every row and
     * both totals are built from.
     */
    private QuoteCodec positionRepo =
        new QuoteCodec(screen.screen2.activity, screen.screen2.screenType);
    /**
     * Carries the follow-up request for positions flagged 'C'; its reply holds detail entries
     * keyed by account id and name.
     */
    GroupedRecordCodec settlementRepo =
        new GroupedRecordCodec(screen.screen2.activity, screen.screen2.screenType);

    private View rootView;
    private FrameLayout contentLayout;
    
    ListView listView;
    TextView totalVolView;
    TextView totalAmountView;

    /**
     * Null until a reply for the current update() is applied; update() clears it, so a settlement
     * reply handled meanwhile returns early.
     */
    DerivativePositionAdapter adapter;

    /**
     * The one expanded row, or null; the click listener keeps at most one item expanded by
     * collapsing this one whenever another opens.
     */
    DerivativePositionItem selectedItem = null;

    // Incremented on each update() for an 'F' account; replies carrying an older value are dropped.
    private int updateGeneration = 0;

    public DerivativesPage(ScreenFunction screen2) {
        super(screen2);

        // The panel is inflated against the content frame so its layout params resolve, then
        // attached by the explicit addView with -1, -1 (MATCH_PARENT for width and height), and
        // stays GONE until update() sees an 'F' account.
        contentLayout = (FrameLayout) screen.notifyScreenChanged().findViewById(R.id.layout_content);
        rootView = LayoutInflater.from(/*context*/screen.screen2.activity).inflate(
            R.layout.function_3001_derivatives, contentLayout, /*attach*/false);
        rootView.setVisibility(View.GONE);
        contentLayout.addView(rootView, -1, -1);

        listView = (ListView) rootView.findViewById(R.id.list);
        totalVolView = (TextView) rootView.findViewById(R.id.tv_total_vol);
        totalAmountView = (TextView) rootView.findViewById(R.id.tv_total_amount);

        // The clicked row's own holder is changed directly, so expanding or collapsing shows at
        // once without notifyDataSetChanged(); an expanded row collapses and clears the selection,
        // any other row opens.
        listView.setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
                @Override
                public final void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    final DerivativePositionItem item =
                        (DerivativePositionItem) listView.getItemAtPosition(pos);
                    if (item.expanded) {
                        item.expanded = false;
                        ((DerivativeViewHolder) view.getTag()).moreLayout.setVisibility(
                            View.GONE); // unexpand
                        
                        selectedItem = null;
                        return;
                    }

                    item.expanded = true;
                    ((DerivativeViewHolder) view.getTag()).moreLayout.setVisibility(
                        View.VISIBLE); // expand

                    // The previous selection's flag is always cleared, but its view is hidden only
                    // when its row is on screen; an off-screen row reads the cleared flag in
                    // getView() when it scrolls back. Example: first visible position 10 with 6
                    // children covers 10 to 15, so a previous selection at 12 is child 2.
                    if (selectedItem != null) {
                        selectedItem.expanded = false;

                        // Items don't override equals, so indexOf finds this exact object.
                        final int unexpandedPos = adapter.items.indexOf(selectedItem);
                        if (unexpandedPos >= 0 &&
                            unexpandedPos >= listView.getFirstVisiblePosition() &&
                            unexpandedPos < (listView.getFirstVisiblePosition() + listView.getChildCount())) {
                            final View unexpandedView =
                                listView.getChildAt(unexpandedPos - listView.getFirstVisiblePosition());
                            ((DerivativeViewHolder) unexpandedView.getTag()).moreLayout.setVisibility(
                                View.GONE); // unexpand
                        }
                    }

                    selectedItem = item;
                }
            });
    }
    
    /**
     * Only resets the request objects; the list and totals stay as they are until the next
     * update().
     */
    @Override
    public final void refresh() {
        positionRepo.reset();
        settlementRepo.reset();
    }

    @Override
    public final void update(DetailMessage.Entry entry) {
        // Any other status only hides the panel; content, adapter and the generation counter are
        // left unchanged.
        if (entry.account.status != 'F') {
            rootView.setVisibility(View.GONE);
            return;
        }

        rootView.setVisibility(View.VISIBLE);
        // The list and totals are emptied before the request, so nothing from the previous account
        // shows while the reply is pending.
        listView.setAdapter(null);
        totalVolView.setText("");
        totalAmountView.setText("");
        adapter = null;
        selectedItem = null;
        // The captured value travels into the callbacks and is compared with the field once the
        // reply reaches the UI thread.
        final int generation = ++updateGeneration;

        positionRepo.send(QuoteCodec.writeQuote(/*account*/entry.account),
            new ResponseListener() {
                @Override
                public final void onResult(final Packet packet) {
                    // Parsing the payload runs on WorkerPool; every view and field change is
                    // posted back with runOnUiThread.
                    WorkerPool.execute(new Runnable() {
                        @Override
                        public final void run() {
                            final Response response =
                                QuoteCodec.readResponse(/*payload*/packet.payload);
                            screen.screen2.activity.runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    // A reply for an earlier update() is dropped.
                                    if (generation != updateGeneration) {
                                        return;
                                    }

                                    // Only quotes flagged 'C' need details; each is keyed by
                                    // account id and name, the same pair setSettlement() matches
                                    // on. No second request is sent when none are flagged.
                                    final List<Pair> detailKeys = new ArrayList<Pair>();
                                    for (final Quote quote : response.snapshots) {
                                        if (quote.flag == 'C') {
                                            detailKeys.add(new Pair(
                                                /*accountId*/quote.accountId,
                                                quote.name));
                                        }
                                    }

                                    if (!detailKeys.isEmpty()) {
                                        // The settlement request goes out before the adapter below
                                        // is built; its reply is applied in a UI-thread runnable
                                        // that does nothing while adapter is null.
                                        settlementRepo.send(
                                            /*content*/GroupedRecordCodec.writeItems(/*keys*/detailKeys),
                                            new ResponseListener() {
                                                @Override
                                                public final void onResult(final Packet payload) {
                                                    // Unlike the first reply, this one is parsed on
                                                    // whatever thread delivers onResult, not on
                                                    // WorkerPool.
                                                    final Index index =
                                                        GroupedRecordCodec.readGroups(payload.payload);
                                                    screen.screen2.activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public final void run() {
                                                            if (adapter == null) {
                                                                return;
                                                            }
                                                    
                                                            // Each key's entry list replaces the details of the
                                                            // first row with the same account id and name; one
                                                            // notifyDataSetChanged() then redraws every row.
                                                            for (final Key key : index.keys) {
                                                                adapter.setSettlement(
                                                                    /*accountId*/key.accountId,
                                                                    /*name*/key.code,
                                                                    /*entries*/index.index.get(key));
                                                            }

                                                            adapter.notifyDataSetChanged();
                                                        }
                                                    });
                                                }

                                                @Override
                                                public final void onFinish() {
                                                    // nothing to do
                                                }
                                            });
                                    }

                                    // Each snapshot gets a fresh item, so expansion state from an
                                    // earlier update() is not carried over.
                                    adapter = new DerivativePositionAdapter(response.snapshots);
                                    listView.setAdapter(adapter);

                                    // Amount sums high/100 plus low/100 per quote and is shown
                                    // negated in the negative color; volume sums price. Example:
                                    // high 1250 and low 88 add 12.5 + 0.88 = 13.38, shown as
                                    // -13.38.
                                    double totalAmount = 0d;
                                    long totalQty = 0;
                                    for (int n = 0, count = response.snapshots.size(); n < count; ++n) {
                                        final Quote item = response.snapshots.get(n);
                                        final double amount = (item.high / 100d) + (item.low / 100d);
                                        totalAmount += amount;
                                        // The long cast drops any fractional part of price before
                                        // it is added.
                                        totalQty += (long) item.price;
                                    }

                                    totalVolView.setText(AppConfig.groupedNoDecimal.format(totalQty));
                                    totalAmountView.setText(AppConfig.grouped2DecimalsAlt2.format(-totalAmount));
                                    totalAmountView.setTextColor(/*color*/AppConfig.negativeAmountColor);
                                }
                            });
                        }
                    });
                }

                @Override
                public final void onFinish() {
                    // nothing to do
                }
            });
    }

    @Override
    public final void reload() {
        refresh();
    }

    /**
     * Row model shared by the adapter, the click listener and setSettlement(): expanded outlives
     * view recycling, and details stays null until a settlement reply names this position.
     */
    final class DerivativePositionItem {
        public boolean expanded = false;
        public Quote position;
        public List<GroupedRecordCodec.Item> details;

        public DerivativePositionItem(Quote position) {
            this.position = position;
        }
    }

    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById.
     */
    final class DerivativeViewHolder {
        public TextView symbolView;
        public TextView sideView;
        public TextView posView;
        public TextView volView;
        public TextView amountView;
        public LinearLayout moreLayout;
        public TextView costLabelView;
        public TextView costLabel2View;
        public TextView costView;
        public TextView cost2View;
        public TextView feeView;
        public TextView vatView;
    }

    /**
     * One item per snapshot in reply order; getItemId() is just the position.
     */
    final class DerivativePositionAdapter extends BaseAdapter {
        List<DerivativePositionItem> items = new ArrayList<DerivativePositionItem>();

        public DerivativePositionAdapter(List<Quote> response) {
            for (int n = 0, count = response.size(); n < count; ++n) {
                items.add(new DerivativePositionItem(response.get(n)));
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

        /**
         * Reuses convertView with its cached holder or inflates and tags a new row; every field is
         * then set on each call, since a recycled row still shows its previous item.
         */
        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            final View view;
            if (convertView == null) {
                view = LayoutInflater.from(/*context*/screen.screen2.activity).inflate(
                    R.layout.function_3001_derivatives_item, parent, /*attach*/false);
                final DerivativeViewHolder holder = new DerivativeViewHolder();
                holder.symbolView = (TextView) view.findViewById(R.id.tv_symbol);
                holder.sideView = (TextView) view.findViewById(R.id.tv_side);
                holder.posView = (TextView) view.findViewById(R.id.tv_pos);
                holder.volView = (TextView) view.findViewById(R.id.tv_vol);
                holder.amountView = (TextView) view.findViewById(R.id.tv_amount);
                holder.costLabelView = (TextView) view.findViewById(R.id.tv_cost_label);
                holder.costLabel2View = (TextView) view.findViewById(R.id.tv_cost_label2);
                holder.costView = (TextView) view.findViewById(R.id.tv_cost);
                holder.cost2View = (TextView) view.findViewById(R.id.tv_cost2);
                holder.feeView = (TextView) view.findViewById(R.id.tv_fee);
                holder.vatView = (TextView) view.findViewById(R.id.tv_vat);
                holder.moreLayout = (LinearLayout) view.findViewById(R.id.layout_more);
                
                view.setTag(holder);
            } else {
                view = convertView;
            }

            final DerivativeViewHolder holder = (DerivativeViewHolder) view.getTag();
            final DerivativePositionItem positionItem =
                (DerivativePositionItem) getItem(position);
            final Quote item = positionItem.position;

            holder.symbolView.setText(item.code);
            // Market 'B' shows Long in the buy color, 'S' Short in the sell color, any other code
            // a blank in the no-side color.
            if (item.market == 'B') {
                holder.sideView.setText("Long");
                holder.sideView.setTextColor(/*color*/AppConfig.orderBuyColor);
            } else if (item.market == 'S') {
                holder.sideView.setText("Short");
                holder.sideView.setTextColor(/*color*/AppConfig.orderSellColor);
            } else {
                holder.sideView.setText("");
                holder.sideView.setTextColor(/*color*/AppConfig.orderNoSideColor);
            }
            holder.posView.setText("" + item.category);
            holder.volView.setText(AppConfig.groupedNoDecimal.format(item.price));
            // The negated sum of high and low in hundredths, the same per-row value the footer
            // total adds up before negating.
            holder.amountView.setText(
                AppConfig.grouped2DecimalsAlt2.format((-item.high / 100d) - (item.low / 100d))
            );
            holder.amountView.setTextColor(/*color*/AppConfig.negativeAmountColor);

            // Flag 'C' rows show up to two labelled detail entries from the settlement reply, each
            // count divided by 100; with no details yet or an empty list the four cost fields stay
            // blank, and entries past the second are not shown.
            if (item.flag == 'C') {
                holder.costLabelView.setText("");
                holder.costLabel2View.setText("");
                holder.costView.setText("");
                holder.cost2View.setText("");

                if (positionItem.details != null) {
                    final int count = positionItem.details.size();
                    if (count > 0) {
                        holder.costLabelView.setText(positionItem.details.get(0).memo);
                        holder.costView.setText(
                            AppConfig.format2Decimals.format(positionItem.details.get(0).count / 100d));
                        if (count >= 2) {
                            holder.costLabel2View.setText(positionItem.details.get(1).memo);
                            holder.cost2View.setText(
                                AppConfig.format2Decimals.format(positionItem.details.get(1).count / 100d));
                        }
                    }
                }
            } else {
                // Other rows show one fixed label and volume scaled down by a million, so 2500000
                // becomes 2.5 before formatting.
                holder.costLabelView.setText(/*resId*/R.string.deal_summary_derivatives_field6);
                holder.costLabel2View.setText("");
                holder.costView.setText(
                    AppConfig.groupedMin2Max6Alt.format(item.volume / 1000000d));
                holder.cost2View.setText("");
            }

            // Fee and VAT show high and low as hundredths, so 1250 becomes 12.5 before formatting.
            holder.feeView.setText(
                AppConfig.grouped2DecimalsAlt2.format(item.high / 100d));
            holder.vatView.setText(
                AppConfig.grouped2DecimalsAlt2.format(item.low / 100d));

            // Visibility follows the item's flag so a recycled row does not keep another item's
            // expanded state.
            if (positionItem.expanded) {
                holder.moreLayout.setVisibility(View.VISIBLE);
            } else {
                holder.moreLayout.setVisibility(View.GONE);
            }

            return view;
        }

        /**
         * Linear search for the first row whose position has an equal account id and name; only
         * that row's details are replaced, and a key with no matching row changes nothing. The
         * caller must call notifyDataSetChanged() for the change to show.
         */
        public final void setSettlement(FixedRecord accountId, String name,
            List<GroupedRecordCodec.Item> entries) {
            for (int n = 0, count = items.size(); n < count; ++n) {
                final DerivativePositionItem item = items.get(n);
                if (item.position.accountId.equals(accountId) &&
                    item.position.name.equals(name)) {
                    item.details = entries;
                    return;
                }
            }
        }
    }
}
