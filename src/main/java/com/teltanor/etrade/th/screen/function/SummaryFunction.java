/*
 * Shows profit and loss across all session accounts when the selected entry's account is
 * FixedRecord.EMPTY, and hides and clears that view for any other entry. On that selection it
 * sends every session account in one batch request. The reply is parsed on a WorkerPool thread and
 * then handed to the UI thread. There, position entries and account entries are summed per account
 * into SummaryTotals, with one row per account in an equity list and a derivatives list, plus
 * grand totals. Rows expand on click, one at a time, and the parsed entries are also grouped by
 * Symbol.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltanor.core.task.WorkerPool;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.data.FixedRecord;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.PriceFormatter;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.BatchCodec;
import com.teltanor.etrade.th.records.DetailMessage;
import com.teltanor.etrade.th.records.ExtendedOrderMessage;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.transport.Packet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SummaryFunction extends AccountComponent {
    /**
     * The last parsed batch reply, set on the UI thread and cleared by resetViews.
     */
    BatchCodec.BatchResult summary;
    /**
     * Position and account entries from the last reply, grouped by a Symbol built from each
     * entry's kind and code.
     */
    Map<Symbol, List<Object>> groups;
    private BatchCodec summaryRequest;
    private ExtendedOrderMessage portfolioRequest;

    View.OnClickListener itemClickListener;
    private FrameLayout contentLayout;
    private View summaryView;
    LinearLayout equityLayout;
    LinearLayout derivativesLayout;

    TextView equityTotalUnrealized;
    TextView equityTotalRealized;
    TextView derivativesTotalUnrealized;
    TextView derivativesTotalRealized;

    public SummaryFunction(ScreenFunction screen) {
        super(screen);

        this.groups = new HashMap<>();
        // Both request objects are built from the activity and screen type of the inherited
        // account screen. They are kept for the object's lifetime and reset between uses.
        this.summaryRequest = new BatchCodec(this.account.screen2.activity, this.account.screen2.screenType);
        this.portfolioRequest = new ExtendedOrderMessage(this.account.screen2.activity, this.account.screen2.screenType);
        // Toggles a row's layout_more section. Before expanding, it collapses any expanded section
        // in both lists, so only the clicked row stays open.
        this.itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewGroup moreLayout = (ViewGroup) v.findViewById(R.id.layout_more);
                if (moreLayout.getVisibility() == View.VISIBLE) {
                    moreLayout.setVisibility(View.GONE);
                } else {
                    // collapse every other expanded item before expanding this one
                    int i = equityLayout.getChildCount();
                    for (int j = 0; j < i; j++) {
                        ViewGroup otherLayout = (ViewGroup) equityLayout.getChildAt(j).findViewById(R.id.layout_more);
                        if (otherLayout != null && otherLayout.getVisibility() == View.VISIBLE) {
                            otherLayout.setVisibility(View.GONE);
                        }
                    }
                    i = derivativesLayout.getChildCount();
                    for (int j = 0; j < i; j++) {
                        ViewGroup otherLayout = (ViewGroup) derivativesLayout.getChildAt(j).findViewById(R.id.layout_more);
                        if (otherLayout != null && otherLayout.getVisibility() == View.VISIBLE) {
                            otherLayout.setVisibility(View.GONE);
                        }
                    }

                    moreLayout.setVisibility(View.VISIBLE);
                }
            }
        };
        // The summary view is stacked into the content frame of the view returned by
        // account.notifyScreenChanged(). It starts hidden until the summary entry is selected.
        this.contentLayout = (FrameLayout) this.account.notifyScreenChanged().findViewById(R.id.layout_content);
        this.summaryView = LayoutInflater.from(this.account.screen2.activity).inflate(R.layout.function_3000_summary, contentLayout, false);
        this.equityLayout = (LinearLayout) summaryView.findViewById(R.id.layout_equity);
        this.derivativesLayout = (LinearLayout) summaryView.findViewById(R.id.layout_derivatives);
        this.equityTotalUnrealized = (TextView) summaryView.findViewById(R.id.tv_equity_total_unrealized);
        this.equityTotalRealized = (TextView) summaryView.findViewById(R.id.tv_equity_total_realized);
        this.derivativesTotalUnrealized = (TextView) summaryView.findViewById(R.id.tv_derivatives_total_unrealized);
        this.derivativesTotalRealized = (TextView) summaryView.findViewById(R.id.tv_derivatives_total_realized);
        this.summaryView.setVisibility(View.GONE);
        this.contentLayout.addView(summaryView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * Clears rows, total texts, the stored reply, the Symbol groups and both request objects, so
     * each new selection starts from an empty view.
     */
    private void resetViews() {
        this.equityLayout.removeAllViews();
        this.derivativesLayout.removeAllViews();
        this.equityTotalUnrealized.setText("");
        this.equityTotalRealized.setText("");
        this.derivativesTotalUnrealized.setText("");
        this.derivativesTotalRealized.setText("");
        this.summary = null;
        this.groups.clear();
        this.summaryRequest.reset();
        this.portfolioRequest.reset();
    }

    /**
     * Only resets the two request objects; rows, texts and stored results stay as they are.
     * release calls this as well.
     */
    @Override
    public final void start() {
        this.summaryRequest.reset();
        this.portfolioRequest.reset();
    }

    @Override
    public final void onAccountSelected(DetailMessage.Entry entry) {
        // Identity check: only an entry whose account is the FixedRecord.EMPTY instance itself
        // turns the summary on.
        if (entry.account == FixedRecord.EMPTY) {
            this.summaryView.setVisibility(View.VISIBLE);
            resetViews();

            List<FixedRecord> accounts = new ArrayList<>();

            for (DetailMessage.Entry e : SessionState.getInstance().items) {
                accounts.add(e.account);
            }

            // One request carries every account from the session's items, in session order.
            byte[] data = BatchCodec.encodeAll(accounts.toArray(new FixedRecord[0]));
            summaryRequest.send(data, new KmmRequest.ResponseListener() {
                @Override
                public void onResult(final Packet p) {
                    // Parsing runs off the UI thread. Views are only touched inside runOnUiThread,
                    // as Android requires.
                    WorkerPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            // parseBatch turns the payload into the position entries and account
                            // entries read below.
                            final BatchCodec.BatchResult result = BatchCodec.parseBatch(p.payload);

                            SummaryFunction.this.account.screen2.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    summary = result;

                                    // reorganising data
                                    final BatchCodec.BatchResult summary = SummaryFunction.this.summary;
                                    final List<FixedRecord> equities = new ArrayList<>();
                                    final List<FixedRecord> derivatives = new ArrayList<>();
                                    // Each session account first gets a zeroed total, so it gets a
                                    // row even with no entries in the reply. isSuccess decides
                                    // whether it is listed under equity or derivatives.
                                    final Map<FixedRecord, SummaryTotals> groups = new HashMap<>();
                                    for (DetailMessage.Entry entry : SessionState.getInstance().items) {
                                        final FixedRecord account = entry.account;
                                        groups.put(account, new SummaryTotals());
                                        if (account.isSuccess())
                                            equities.add(account);
                                        else
                                            derivatives.add(account);
                                    }
                                    // Grand totals: position entries feed the two equity sums, and
                                    // account entries feed the two derivatives sums.
                                    double equityTotalUnrealized = 0.0d;
                                    double equityTotalRealized = 0.0d;
                                    double derivativesTotalUnrealized = 0.0d;
                                    double derivativesTotalRealized = 0.0d;
                                    // A position entry for an account not in the session gets a
                                    // fresh total and is appended to the equity list.
                                    for (int i = 0, size = summary.entries.size(); i < size; i++) {
                                        final BatchCodec.PositionEntry entry = summary.entries.get(i);
                                        SummaryTotals totals = groups.get(entry.key);
                                        if (totals == null) {
                                            totals = new SummaryTotals();
                                            groups.put(entry.key, totals);
                                            equities.add(entry.key);
                                        }
                                        double unrealizedPl = 0d;
                                        // Unrealized P/L needs a nonzero rank. It also needs note
                                        // 02, 04 or 20 when the key's suffix is '1', or note 02
                                        // otherwise. Example: count 100, decoded price 12.5 and
                                        // value 100000 give 100 * 12.5 - 1000 = 250, negated to
                                        // -250 when sideC is 'S'.
                                        if (entry.rank != 0) {
                                            if ((entry.key.suffix == '1' && (entry.note.equals("02") || entry.note.equals("04") || entry.note.equals("20"))) ||
                                                    (entry.key.suffix != '1' && entry.note.equals("02"))) {
                                                unrealizedPl = entry.count * PriceFormatter.decodePrice(entry.rank, entry.lot) - entry.value / 100d;
                                                if (entry.sideC == 'S' && unrealizedPl != 0d) unrealizedPl = -unrealizedPl;
                                            }
                                        }
                                        totals.unrealizedPl += unrealizedPl;
                                        equityTotalUnrealized += unrealizedPl;
                                        // Realized P/L and cost come from fields scaled down by
                                        // 100: marketValue 123456 adds 1234.56.
                                        double realizedPl = entry.marketValue / 100d;
                                        totals.realizedPl += realizedPl;
                                        equityTotalRealized += realizedPl;
                                        totals.costAmount += entry.value / 100d;
                                        // Market value uses the decoded price even when no
                                        // unrealized P/L was counted for the entry.
                                        totals.marketValue += entry.count * PriceFormatter.decodePrice(entry.rank, entry.lot);
                                    }
                                    // Equity rows are built before the account entries are summed,
                                    // so they show only position-entry sums.
                                    for (int i = 0, size = equities.size(); i < size; i++) {
                                        FixedRecord account = equities.get(i);
                                        SummaryTotals totals = groups.get(account);

                                        // Each row is inflated against equityLayout to get its
                                        // layout params, then added explicitly at the end of the
                                        // loop.
                                        View view = LayoutInflater.from(SummaryFunction.this.account.screen2.activity).inflate(R.layout.function_3000_summary_item, equityLayout, false);
                                        TextView tv_account = (TextView) view.findViewById(R.id.tv_account);
                                        TextView tv_unrealized_pl = (TextView) view.findViewById(R.id.tv_unrealized_pl);
                                        TextView tv_realized_pl = (TextView) view.findViewById(R.id.tv_realized_pl);
                                        TextView tv_cost_amount = (TextView) view.findViewById(R.id.tv_cost_amount);
                                        TextView tv_market_value = (TextView) view.findViewById(R.id.tv_market_value);

                                        view.setOnClickListener(itemClickListener);
                                        tv_account.setText(account.toString());
                                        // A zero sum shows "-" in the neutral colour; negative and
                                        // positive sums get their own colours.
                                        tv_unrealized_pl.setText(totals.unrealizedPl != 0.0d ? AppConfig.grouped2DecimalsAlt2.format(totals.unrealizedPl) : "-");
                                        tv_unrealized_pl.setTextColor(totals.unrealizedPl < 0.0d
                                                ? AppConfig.colorNegative
                                                : totals.unrealizedPl > 0.0d
                                                    ? AppConfig.colorPositive
                                                    : AppConfig.colorNeutral);
                                        tv_realized_pl.setText(totals.realizedPl != 0.0d ? AppConfig.grouped2DecimalsAlt2.format(totals.realizedPl) : "-");
                                        tv_realized_pl.setTextColor(totals.realizedPl < 0.0d
                                                ? AppConfig.colorNegative
                                                : totals.realizedPl > 0.0d
                                                    ? AppConfig.colorPositive
                                                    : AppConfig.colorNeutral);
                                        tv_cost_amount.setText(totals.costAmount != 0.0d ? AppConfig.grouped2DecimalsAlt2.format(totals.costAmount) : "-");
                                        tv_market_value.setText(totals.marketValue != 0.0d ? AppConfig.grouped2DecimalsAlt2.format(totals.marketValue) : "-");
                                        equityLayout.addView(view);
                                    }
                                    SummaryFunction.this.equityTotalUnrealized.setText(equityTotalUnrealized != 0d ? AppConfig.grouped2DecimalsAlt2.format(equityTotalUnrealized) : "-");
                                    SummaryFunction.this.equityTotalUnrealized.setTextColor(equityTotalUnrealized < 0d
                                            ? AppConfig.colorNegative
                                            : equityTotalUnrealized > 0d
                                                ? AppConfig.colorPositive
                                                : AppConfig.colorNeutral);
                                    SummaryFunction.this.equityTotalRealized.setText(equityTotalRealized != 0d ? AppConfig.grouped2DecimalsAlt2.format(equityTotalRealized) : "-");
                                    SummaryFunction.this.equityTotalRealized.setTextColor(equityTotalRealized < 0d
                                            ? AppConfig.colorNegative
                                            : equityTotalRealized > 0d
                                                ? AppConfig.colorPositive
                                                : AppConfig.colorNeutral);

                                    // An account entry for an unknown account gets a fresh total
                                    // and is appended to the derivatives list. A key already seen
                                    // keeps its existing total, so these sums are added to it.
                                    final List<BatchCodec.AccountEntry> accounts = summary.accounts;
                                    for (int i = 0, size = accounts.size(); i < size; i++) {
                                        BatchCodec.AccountEntry entry = accounts.get(i);
                                        SummaryTotals totals = groups.get(entry.key);
                                        if (totals == null) {
                                            totals = new SummaryTotals();
                                            groups.put(entry.key, totals);
                                            derivatives.add(entry.key);
                                        }
                                        // Basis is limit when status is 'O', otherwise balance.
                                        // Cost is bid * amount * rank / 1000000, so bid 1000,
                                        // amount 10 and rank 100000 give 1000. A basis of 150000
                                        // then gives 1500 - 1000 = 500 unrealized, negated when
                                        // level is '1'. A zero basis or bid leaves it at 0.
                                        long basis = entry.status == 'O' ? entry.limit : entry.balance;
                                        double cost = entry.bid * entry.amount * entry.rank / 1000000.0;
                                        double unrealized = 0.0;
                                        if (basis != 0 && entry.bid != 0) {
                                            unrealized = basis / 100.0 - cost;
                                            if (entry.level == '1' && unrealized != 0.0) unrealized = -unrealized;
                                        }
                                        totals.unrealizedPl += unrealized;
                                        derivativesTotalUnrealized += unrealized;
                                        double realized = entry.ask / 100.0;
                                        totals.realizedPl += realized;
                                        totals.costAmount += cost;
                                        // Market value and option value are balance and limit
                                        // scaled down by 100. Option value is only filled here and
                                        // shown only on derivative rows.
                                        totals.marketValue += entry.balance / 100.0;
                                        totals.optionValue += entry.limit / 100.0;
                                        derivativesTotalRealized += realized;
                                    }
                                    // Derivative rows are built after both loops, so each of these
                                    // rows shows the combined sums of its account's position
                                    // entries and account entries.
                                    for (int i = 0, size = derivatives.size(); i < size; i++) {
                                        FixedRecord account = derivatives.get(i);
                                        SummaryTotals totals = groups.get(account);

                                        View view = LayoutInflater.from(SummaryFunction.this.account.screen2.activity).inflate(R.layout.function_3000_summary_item, derivativesLayout, false);
                                        TextView tv_account = (TextView) view.findViewById(R.id.tv_account);
                                        TextView tv_unrealized_pl = (TextView) view.findViewById(R.id.tv_unrealized_pl);
                                        TextView tv_realized_pl = (TextView) view.findViewById(R.id.tv_realized_pl);
                                        TextView tv_cost_amount = (TextView) view.findViewById(R.id.tv_cost_amount);
                                        TextView tv_market_value = (TextView) view.findViewById(R.id.tv_market_value);
                                        TextView tv_option_value_label = (TextView) view.findViewById(R.id.tv_option_value_label);
                                        TextView tv_option_value = (TextView) view.findViewById(R.id.tv_option_value);

                                        // The option value fields of the shared item layout are
                                        // made visible only for derivative rows.
                                        tv_option_value_label.setVisibility(View.VISIBLE);
                                        tv_option_value.setVisibility(View.VISIBLE);

                                        view.setOnClickListener(itemClickListener);
                                        tv_account.setText(account.toString());
                                        tv_unrealized_pl.setText(totals.unrealizedPl != 0.0d ? AppConfig.grouped2DecimalsAlt2.format(totals.unrealizedPl) : "-");
                                        tv_unrealized_pl.setTextColor(totals.unrealizedPl < 0.0d
                                                ? AppConfig.colorNegative
                                                : totals.unrealizedPl > 0.0d
                                                    ? AppConfig.colorPositive
                                                    : AppConfig.colorNeutral);
                                        tv_realized_pl.setText(totals.realizedPl != 0.0d ? AppConfig.grouped2DecimalsAlt2.format(totals.realizedPl) : "-");
                                        tv_realized_pl.setTextColor(totals.realizedPl < 0.0d
                                                ? AppConfig.colorNegative
                                                : totals.realizedPl > 0.0d
                                                    ? AppConfig.colorPositive
                                                    : AppConfig.colorNeutral);
                                        tv_cost_amount.setText(totals.costAmount != 0.0d ? AppConfig.grouped2DecimalsAlt2.format(totals.costAmount) : "-");
                                        tv_market_value.setText(totals.marketValue != 0.0d ? AppConfig.grouped2DecimalsAlt2.format(totals.marketValue) : "-");
                                        tv_option_value.setText(totals.optionValue != 0.0d ? AppConfig.grouped2DecimalsAlt2.format(totals.optionValue) : "-");
                                        derivativesLayout.addView(view);
                                    }
                                    SummaryFunction.this.derivativesTotalUnrealized.setText(derivativesTotalUnrealized != 0d ? AppConfig.grouped2DecimalsAlt2.format(derivativesTotalUnrealized) : "-");
                                    SummaryFunction.this.derivativesTotalUnrealized.setTextColor(derivativesTotalUnrealized < 0d
                                            ? AppConfig.colorNegative
                                            : derivativesTotalUnrealized > 0d
                                                ? AppConfig.colorPositive
                                                : AppConfig.colorNeutral);
                                    SummaryFunction.this.derivativesTotalRealized.setText(derivativesTotalRealized != 0d ? AppConfig.grouped2DecimalsAlt2.format(derivativesTotalRealized) : "-");
                                    SummaryFunction.this.derivativesTotalRealized.setTextColor(derivativesTotalRealized < 0d
                                            ? AppConfig.colorNegative
                                            : derivativesTotalRealized > 0d
                                                ? AppConfig.colorPositive
                                                : AppConfig.colorNeutral);

                                    // Rebuilds the Symbol grouping from scratch. Entries with an
                                    // equal Symbol share one list, with position entries ahead of
                                    // account entries.
                                    final List<Symbol> symbols = new ArrayList<>();
                                    SummaryFunction.this.groups.clear();
                                    for (BatchCodec.PositionEntry e : summary.entries) {
                                        Symbol symbol = new Symbol(e.kind, e.code);
                                        List<Object> list = SummaryFunction.this.groups.get(symbol);
                                        if (list == null) {
                                            list = new ArrayList<>();
                                            SummaryFunction.this.groups.put(symbol, list);
                                            symbols.add(symbol);
                                        }
                                        list.add(e);
                                    }
                                    for (BatchCodec.AccountEntry e : summary.accounts) {
                                        Symbol symbol = new Symbol(e.kind, e.code);
                                        List<Object> list = SummaryFunction.this.groups.get(symbol);
                                        if (list == null) {
                                            list = new ArrayList<>();
                                            SummaryFunction.this.groups.put(symbol, list);
                                            symbols.add(symbol);
                                        }
                                        list.add(e);
                                    }
                                }
                            });
                        }
                    });
                }
                // Nothing is done on finish; the reply is handled entirely in onResult.
                @Override
                public void onFinish() {
                }
            });
        } else {
            // Any other account hides the summary and clears what it showed.
            this.summaryView.setVisibility(View.GONE);
            resetViews();
        }
    }

    /**
     * Same as start: only the request objects are reset.
     */
    @Override
    public final void release() {
        start();
    }

    /**
     * Per-account accumulator. Every field starts at zero and is only added to while one reply is
     * processed.
     */
    final class SummaryTotals {
        public double unrealizedPl;
        public double realizedPl;
        public double costAmount;
        public double marketValue;
        public double optionValue;

        public SummaryTotals() {
            this.unrealizedPl = 0.0;
            this.realizedPl = 0.0;
            this.costAmount = 0.0;
            this.marketValue = 0.0;
            this.optionValue = 0.0;
        }
    }
}
