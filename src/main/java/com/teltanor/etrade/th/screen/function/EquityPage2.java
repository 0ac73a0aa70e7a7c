/*
 * Shows equity trades for an account whose status is 'S' as an expandable list with a footer of
 * total fees and net paid or received amount. update() bumps a sequence number, sends one quote
 * request, parses the reply on a WorkerPool thread and, on the UI thread, builds the adapter and
 * footer only if no newer update() has run. Rows and footer derive signed amounts from volume,
 * high and low in hundredths, choosing the sign by the market code. The click listener keeps one
 * row expanded at a time through the shared EquityPositionItem flags, which getView() reads back
 * on recycled rows.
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
import com.teltanor.etrade.th.records.DetailMessage;
import com.teltanor.etrade.th.records.KmmRequest.ResponseListener;
import com.teltanor.etrade.th.records.QuoteCodec;
import com.teltanor.etrade.th.records.QuoteCodec.Response;
import com.teltanor.etrade.th.records.QuoteCodec.Snapshot;
import com.teltanor.transport.Packet;

import java.util.ArrayList;
import java.util.List;

public final class EquityPage2 extends FunctionPanel {
    /**
     * Carries this panel's only request; reset by refresh() and so by reload().
     */
    private QuoteCodec positionRepo =
        new QuoteCodec(screen.screen2.activity, screen.screen2.screenType);

    private View rootView;
    private FrameLayout contentLayout;
    
    ListView listView;
    TextView settlementFeeView;
    TextView netPaidView;

    /**
     * Null until a reply for the current update() is applied.
     */
    EquityPositionAdapter adapter;

    /**
     * The one expanded row, or null; cleared by update() and by collapsing it.
     */
    EquityPositionItem selectedItem = null;

    /**
     * Incremented by every update() call, including ones that hide the panel, and compared in the
     * reply handler so only the newest request touches the views.
     */
    private int requestSeq = 0;

    public EquityPage2(ScreenFunction screen2) {
        super(screen2);

        // Inflated against the content frame for its layout params, added at MATCH_PARENT (-1)
        // size, and hidden until update() sees an 'S' account.
        contentLayout = (FrameLayout) screen.notifyScreenChanged().findViewById(R.id.layout_content);
        rootView = LayoutInflater.from(/*context*/screen.screen2.activity).inflate(
            R.layout.function_3001_equity, contentLayout, /*attach*/false);
        rootView.setVisibility(View.GONE);
        contentLayout.addView(rootView, -1, -1);

        listView = (ListView) rootView.findViewById(R.id.list);
        settlementFeeView = (TextView) rootView.findViewById(R.id.tv_settlement_fee);
        netPaidView = (TextView) rootView.findViewById(R.id.tv_net_paid_received);

        // Toggles the clicked row through its holder; opening a row clears the previous
        // selection's flag and hides its details directly only when that row is a visible child,
        // otherwise getView() applies the cleared flag when it returns to screen.
        listView.setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
                @Override
                public final void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    final EquityPositionItem item =
                        (EquityPositionItem) listView.getItemAtPosition(pos);
                    if (item.expanded) {
                        item.expanded = false;
                        ((EquityViewHolder) view.getTag()).moreLayout.setVisibility(
                            View.GONE); // unexpand
                        
                        selectedItem = null;
                        return;
                    }

                    item.expanded = true;
                    ((EquityViewHolder) view.getTag()).moreLayout.setVisibility(
                        View.VISIBLE); // expand

                    if (selectedItem != null) {
                        selectedItem.expanded = false;

                        // Items don't override equals, so indexOf finds this exact object; its
                        // position minus the first visible position gives the child index, e.g. 7
                        // - 5 = child 2.
                        final int unexpandedPos = adapter.items.indexOf(selectedItem);
                        if (unexpandedPos >= 0 &&
                            unexpandedPos >= listView.getFirstVisiblePosition() &&
                            unexpandedPos < (listView.getFirstVisiblePosition() + listView.getChildCount())) {
                            final View unexpandedView =
                                listView.getChildAt(unexpandedPos - listView.getFirstVisiblePosition());
                            ((EquityViewHolder) unexpandedView.getTag()).moreLayout.setVisibility(
                                View.GONE); // unexpand
                        }
                    }

                    selectedItem = item;
                }
            });
    }
    
    @Override
    public final void refresh() {
        // Resets only the request object; list and footer are left as they are until the next
        // update().
        positionRepo.reset();
    }

    @Override
    public final void update(DetailMessage.Entry entry) {
        // The sequence moves before the status check, so even an update() for another account type
        // makes any reply still in flight stale.
        final int seq = ++requestSeq;
        if (entry.account.status != 'S') {
            rootView.setVisibility(View.GONE);
            return;
        }

        rootView.setVisibility(View.VISIBLE);
        // The list and footer are emptied at once, so nothing from the previous account shows
        // while the reply is pending.
        listView.setAdapter(null);
        settlementFeeView.setText("");
        netPaidView.setText("");
        adapter = null;
        selectedItem = null;

        positionRepo.send(QuoteCodec.writeQuote(/*account*/entry.account),
            new ResponseListener() {
                @Override
                public final void onResult(final Packet packet) {
                    // Parsing runs on WorkerPool, and the result is handed back to the UI thread,
                    // where the sequence check and all view changes happen.
                    WorkerPool.execute(new Runnable() {
                        @Override
                        public final void run() {
                            final Response response =
                                QuoteCodec.readResponse(/*payload*/packet.payload);
                            screen.screen2.activity.runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    if (seq != requestSeq) {
                                        return;
                                    }
                                    adapter = new EquityPositionAdapter(response.quotes);
                                    listView.setAdapter(adapter);

                                    // Fees total high plus low per trade in hundredths. Net paid
                                    // counts market 'S', 'Z' and 'P' as received volume minus fees
                                    // and every other code as paid volume plus fees, negated.
                                    // Example: volume 100000, high 250, low 18 gives 997.32 for
                                    // 'S' and -1002.68 for 'B'.
                                    double totalCost = 0d;
                                    double totalPaid = 0d;
                                    for (int n = 0, count = response.quotes.size(); n < count; ++n) {
                                        final Snapshot item = response.quotes.get(n);
                                        final double cost = (item.high / 100d) + (item.low / 100d);
                                        totalCost += cost;

                                        if (item.market == 'S' || item.market == 'Z'
                                            || item.market == 'P') {
                                            final double paid = ((item.volume - item.high - item.low) / 100d);
                                            totalPaid += paid;
                                        } else {
                                            final double paid = -((item.volume + item.high + item.low) / 100d);
                                            totalPaid += paid;
                                        }
                                    }

                                    settlementFeeView.setText(
                                        AppConfig.grouped2DecimalsAlt2.format(totalCost));
                                    netPaidView.setText(
                                        AppConfig.grouped2DecimalsAlt2.format(totalPaid));
                                    // A negative net total takes negativeAmountColor, and zero or positive
                                    // takes positiveAmountColor.
                                    if (totalPaid < 0d) {
                                        netPaidView.setTextColor(/*color*/AppConfig.negativeAmountColor);
                                    } else {
                                        netPaidView.setTextColor(/*color*/AppConfig.positiveAmountColor);
                                    }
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
     * Row model: the click listener sets expanded, and getView() reads it to restore the detail
     * panel on recycled rows.
     */
    final class EquityPositionItem {
        public boolean expanded;
        public Snapshot trade;

        public EquityPositionItem(Snapshot trade) {
            expanded = false;
            this.trade = trade;
        }
    }

    /**
     * Holds a row's child views, stored as that row's tag.
     */
    final class EquityViewHolder {
        public TextView symbolView;
        public TextView sideView;
        public TextView volView;
        public TextView buySellAmtView;
        public TextView priceView;
        public TextView amountView;
        public TextView totalFeeView;
        public TextView vatView;
        public LinearLayout moreLayout;
    }

    /**
     * One item per snapshot in reply order; item ids are positions.
     */
    final class EquityPositionAdapter extends BaseAdapter {
        List<EquityPositionItem> items = new ArrayList<EquityPositionItem>();

        public EquityPositionAdapter(List<Snapshot> response) {
            for (int n = 0, count = response.size(); n < count; ++n) {
                items.add(new EquityPositionItem(response.get(n)));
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
         * Reuses convertView and its tagged holder or inflates a new row; every field is rewritten
         * on each call because a recycled row still shows old data.
         */
        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            final View view;
            if (convertView == null) {
                view = LayoutInflater.from(/*context*/screen.screen2.activity).inflate(
                    R.layout.function_3001_equity_item, parent, /*attach*/false);
                final EquityViewHolder holder = new EquityViewHolder();
                holder.symbolView = (TextView) view.findViewById(R.id.tv_symbol);
                holder.sideView = (TextView) view.findViewById(R.id.tv_side);
                holder.volView = (TextView) view.findViewById(R.id.tv_vol);
                holder.buySellAmtView = (TextView) view.findViewById(R.id.tv_buysell_amt);
                holder.priceView = (TextView) view.findViewById(R.id.tv_price);
                holder.amountView = (TextView) view.findViewById(R.id.tv_amount);
                holder.totalFeeView = (TextView) view.findViewById(R.id.tv_total_fee);
                holder.vatView = (TextView) view.findViewById(R.id.tv_vat);
                holder.moreLayout = (LinearLayout) view.findViewById(R.id.layout_more);
                
                view.setTag(holder);
            } else {
                view = convertView;
            }

            final EquityViewHolder holder = (EquityViewHolder) view.getTag();
            final EquityPositionItem positionItem =
                (EquityPositionItem) getItem(position);
            final Snapshot item = positionItem.trade;

            // Flag '1' appends -U and '2' appends -R to the code; any other flag shows the code
            // alone.
            if (item.flag == '1') {
                holder.symbolView.setText(item.code + "-U");
            } else if (item.flag == '2') {
                holder.symbolView.setText(item.code + "-R");
            } else {
                holder.symbolView.setText(item.code);
            }

            // Side letters: 'B' shows B, 'S' and 'P' show S, 'Z' shows H, 'R' shows C, each in its
            // own color; any other code shows nothing.
            if (item.market == 'B') {
                holder.sideView.setText("B");
                holder.sideView.setTextColor(/*color*/AppConfig.orderBuyColor);
            } else if (item.market == 'S' || item.market == 'P') {
                holder.sideView.setText("S");
                holder.sideView.setTextColor(/*color*/AppConfig.orderSellColor);
            } else if (item.market == 'Z') {
                holder.sideView.setText("H");
                holder.sideView.setTextColor(/*color*/AppConfig.orderShortColor);
            } else if (item.market == 'R') {
                holder.sideView.setText("C");
                holder.sideView.setTextColor(/*color*/AppConfig.orderCoverColor);
            } else {
                holder.sideView.setText("");
                holder.sideView.setTextColor(/*color*/AppConfig.orderNoSideColor);
            }

            holder.volView.setText(AppConfig.groupedNoDecimal.format(item.open));
            // Same split as the footer's net total: 'S', 'Z' and 'P' show volume minus fees in the
            // positive color, while others, 'R' included, show volume plus fees with a literal
            // minus sign prepended in the negative color, so the formatted number itself stays
            // positive.
            if (item.market == 'S' || item.market == 'Z' || item.market == 'P') {
                final double buySell = ((item.volume - item.high - item.low) / 100d);
                holder.buySellAmtView.setTextColor(/*color*/AppConfig.positiveAmountColor);
                holder.buySellAmtView.setText(AppConfig.grouped2DecimalsAlt2.format(buySell));
            } else {
                final double buySell = ((item.volume + item.high + item.low) / 100d);
                holder.buySellAmtView.setTextColor(/*color*/AppConfig.negativeAmountColor);
                holder.buySellAmtView.setText("-" + AppConfig.grouped2DecimalsAlt2.format(buySell));
            }

            // Price, amount, fee and VAT are all stored in hundredths and divided by 100, so close
            // 1525 becomes 15.25.
            holder.priceView.setText(AppConfig.format2Decimals.format(item.close / 100d));
            holder.amountView.setText(AppConfig.grouped2DecimalsAlt2.format(item.volume / 100d));
            holder.totalFeeView.setText(AppConfig.grouped2DecimalsAlt2.format(item.high / 100d));
            holder.vatView.setText(AppConfig.grouped2DecimalsAlt2.format(item.low / 100d));

            // Restores the detail panel from the item's flag, since a recycled row may have been
            // expanded for another item.
            if (positionItem.expanded) {
                holder.moreLayout.setVisibility(View.VISIBLE);
            } else {
                holder.moreLayout.setVisibility(View.GONE);
            }

            return view;
        }
    }
}
