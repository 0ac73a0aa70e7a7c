/*
 * Builds a fee summary panel inside the screen's content frame that is hidden until update
 * receives the EMPTY account entry. That entry sends every session account to the server through
 * the QuoteCodec. The reply is parsed on a WorkerPool thread, and the rows and totals are then
 * built on the UI thread. Quotes and snapshots are summed per account into Totals. Accounts are
 * listed under the equity or the derivatives section, each with its own net total. refresh and
 * reload only reset the codec.
 */
package com.teltanor.etrade.th.screen.function;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.data.FixedRecord;
import com.teltanor.etrade.th.records.DetailMessage;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.QuoteCodec;
import com.teltanor.transport.Packet;
import com.teltanor.core.task.WorkerPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FeeSummaryPage extends FunctionPanel {
    private View summaryView;
    LinearLayout equityLayout;
    LinearLayout derivativesLayout;
    TextView equityTotal;
    TextView derivativesTotal;
    private FrameLayout contentFrame;
    /**
     * Sends the account request; refresh and reload reset it.
     */
    private QuoteCodec codec;

    /**
     * The inflated layout starts hidden and is added to layout_content filling the frame.
     */
    public FeeSummaryPage(ScreenFunction screenFunction) {
        super(screenFunction);
        codec = new QuoteCodec(screenFunction.screen2.activity, screenFunction.screen2.screenType);
        contentFrame = (FrameLayout) screenFunction.notifyScreenChanged().findViewById(R.id.layout_content);
        summaryView = LayoutInflater.from(screenFunction.screen2.activity).inflate(R.layout.function_3001_summary, contentFrame, false);
        equityLayout = (LinearLayout) summaryView.findViewById(R.id.layout_equity);
        derivativesLayout = (LinearLayout) summaryView.findViewById(R.id.layout_derivatives);
        equityTotal = (TextView) summaryView.findViewById(R.id.tv_equity_total);
        derivativesTotal = (TextView) summaryView.findViewById(R.id.tv_derivatives_total);
        summaryView.setVisibility(View.GONE);
        contentFrame.addView(summaryView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    }

    @Override public void refresh() {
        codec.reset();
    }

    @Override public void update(DetailMessage.Entry entry) {
        // The account is compared with ==, so only the FixedRecord.EMPTY object itself shows the
        // summary; any other entry hides it.
        if (entry.account == FixedRecord.EMPTY) {
            summaryView.setVisibility(View.VISIBLE);
            // Old rows and totals are removed before the request, so nothing from the previous
            // result stays visible while waiting.
            equityLayout.removeAllViews();
            derivativesLayout.removeAllViews();
            equityTotal.setText("");
            derivativesTotal.setText("");
            // Every session account goes into the request in list order, duplicates included.
            List<FixedRecord> itemAccounts = new ArrayList<>();
            List<DetailMessage.Entry> items = SessionState.getInstance().items;
            for (int i = 0; i < items.size(); i++) {
                DetailMessage.Entry e = items.get(i);
                itemAccounts.add(e.account);
            }
            FixedRecord[] accounts = itemAccounts.toArray(new FixedRecord[0]);
            byte[] txnSnap = QuoteCodec.writeQuotes(accounts);
            codec.send(txnSnap, new KmmRequest.ResponseListener() {
                @Override public void onFinish() {
                }

                @Override public void onResult(final Packet packet) {
                    // Parsing runs on a WorkerPool thread, and view work is posted back with
                    // runOnUiThread because Android views may only be changed on the UI thread.
                    WorkerPool.execute(new Runnable() {
                        @Override public void run() {
                            QuoteCodec.Response response = QuoteCodec.readResponse(packet.payload);
                            screen.screen2.activity.runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    // Session accounts are read again at result time. Each gets
                                    // zeroed Totals and goes to the equity list when isSuccess is
                                    // true, otherwise to the derivatives list. An account listed
                                    // twice gets a row per occurrence, sharing the Totals put
                                    // last.
                                    List<FixedRecord> equitySet = new ArrayList<>();
                                    List<FixedRecord> derivativesSet = new ArrayList<>();
                                    Map<FixedRecord, Totals> summary = new HashMap<>();
                                    List<DetailMessage.Entry> items = SessionState.getInstance().items;
                                    for (int i = 0; i < items.size(); i++) {
                                        DetailMessage.Entry e = items.get(i);
                                        summary.put(e.account, new Totals());
                                        if (e.account.isSuccess()) {
                                            equitySet.add(e.account);
                                        } else {
                                            derivativesSet.add(e.account);
                                        }
                                    }
                                    double netTotal = 0;
                                    // Each quote adds (high + low) / 100.0 to its account's equity
                                    // sum, and an account missing from the session list gets new
                                    // Totals and joins the equity list. For markets 'S', 'Z' and
                                    // 'P', volume 100000, high 150 and low 10 add (100000 - 150 -
                                    // 10) / 100.0 = 998.40. Any other market subtracts (100000 +
                                    // 150 + 10) / 100.0 = 1001.60. Only this signed value goes
                                    // into netTotal.
                                    for (int i = 0, n = response.quotes.size(); i < n; i++) {
                                        QuoteCodec.Snapshot s = response.quotes.get(i);
                                        Totals buf = summary.get(s.accountId);
                                        if (buf == null) {
                                            buf = new Totals();
                                            equitySet.add(s.accountId);
                                            summary.put(s.accountId, buf);
                                        }
                                        buf.equity += (s.high + s.low) / 100.0;
                                        if (s.market == 'S' || s.market == 'Z' || s.market == 'P') {
                                            double value = (s.volume - s.high - s.low) / 100.0;
                                            buf.derivatives += value;
                                            netTotal += value;
                                        } else {
                                            double value = (s.volume + s.high + s.low) / 100.0;
                                            buf.derivatives -= value;
                                            netTotal -= value;
                                        }
                                    }
                                    // One row per equity-list account; a sum that is exactly zero
                                    // shows "-", and any other value is shown with grouping and
                                    // two decimals.
                                    for (int i = 0, n = equitySet.size(); i < n; i++) {
                                        FixedRecord accountId = equitySet.get(i);
                                        Totals buf = summary.get(accountId);
                                        View row = LayoutInflater.from(screen.screen2.activity).inflate(R.layout.function_3001_summary_item, equityLayout, false);
                                        TextView txtAccount = (TextView) row.findViewById(R.id.tv_account);
                                        TextView txtEquityTotal = (TextView) row.findViewById(R.id.tv_fee_vat);
                                        TextView txtNetPayRec = (TextView) row.findViewById(R.id.tv_net_paid_received);
                                        txtAccount.setText(accountId.toString());
                                        txtEquityTotal.setText(buf.equity == 0 ? "-" : AppConfig.grouped2DecimalsAlt2.format(buf.equity));
                                        if (buf.derivatives == 0) {
                                            txtNetPayRec.setText("-");
                                        } else {
                                            txtNetPayRec.setText(AppConfig.grouped2DecimalsAlt2.format(buf.derivatives));
                                            // Sign picks the colour: negativeAmountColor below zero,
                                            // positiveAmountColor above, and the default colour stays when
                                            // zero.
                                            txtNetPayRec.setTextColor(buf.derivatives < 0 ? AppConfig.negativeAmountColor : AppConfig.positiveAmountColor);
                                        }

                                        equityLayout.addView(row);
                                    }

                                    // The equity total is set even when zero, in white; otherwise
                                    // it is coloured by sign.
                                    equityTotal.setText(AppConfig.grouped2DecimalsAlt2.format(netTotal));
                                    if (netTotal == 0) {
                                        equityTotal.setTextColor(Color.WHITE);
                                    } else {
                                        equityTotal.setTextColor(netTotal < 0 ? AppConfig.negativeAmountColor : AppConfig.positiveAmountColor);
                                    }

                                    // A derivatives deal pays only its fees and VAT, so each
                                    // one counts as an outflow of that amount in the net column
                                    // and the derivatives total, as the derivatives page shows it.
                                    double derivativesNet = 0;
                                    // Each snapshot moves (high + low) / 100.0 from the
                                    // derivatives sum to the equity sum of its account. High 250
                                    // and low 25 add 2.75 to equity and take 2.75 from both the
                                    // account's derivatives sum and derivativesNet. Accounts not
                                    // yet in summary get new Totals and join the derivatives list.
                                    for (int i = 0, n = response.snapshots.size(); i < n; i++) {
                                        QuoteCodec.Quote s = response.snapshots.get(i);
                                        Totals buf = summary.get(s.accountId);
                                        if (buf == null) {
                                            buf = new Totals();
                                            derivativesSet.add(s.accountId);
                                            summary.put(s.accountId, buf);
                                        }
                                        double value = (s.high + s.low) / 100.0;
                                        buf.equity += value;
                                        buf.derivatives -= value;
                                        derivativesNet -= value;
                                    }
                                    // Rows follow the same "-" and sign-colour rules as the equity
                                    // rows, but are added under derivativesLayout.
                                    for (int i = 0, n = derivativesSet.size(); i < n; i++) {
                                        FixedRecord accountId = derivativesSet.get(i);
                                        Totals buf = summary.get(accountId);
                                        View row = LayoutInflater.from(screen.screen2.activity).inflate(R.layout.function_3001_summary_item, equityLayout, false);
                                        TextView txtAccount = (TextView) row.findViewById(R.id.tv_account);
                                        TextView txtEquityTotal = (TextView) row.findViewById(R.id.tv_fee_vat);
                                        TextView txtNetPayRec = (TextView) row.findViewById(R.id.tv_net_paid_received);
                                        txtAccount.setText(accountId.toString());
                                        txtEquityTotal.setText(buf.equity == 0 ? "-" : AppConfig.grouped2DecimalsAlt2.format(buf.equity));
                                        if (buf.derivatives == 0) {
                                            txtNetPayRec.setText("-");
                                        } else {
                                            txtNetPayRec.setText(AppConfig.grouped2DecimalsAlt2.format(buf.derivatives));
                                            txtNetPayRec.setTextColor(buf.derivatives < 0 ? AppConfig.negativeAmountColor : AppConfig.positiveAmountColor);
                                        }

                                        derivativesLayout.addView(row);
                                    }

                                    // As the equity total: shown even when zero, in white.
                                    derivativesTotal.setText(AppConfig.grouped2DecimalsAlt2.format(derivativesNet));
                                    if (derivativesNet == 0) {
                                        derivativesTotal.setTextColor(Color.WHITE);
                                    } else {
                                        derivativesTotal.setTextColor(derivativesNet < 0 ? AppConfig.negativeAmountColor : AppConfig.positiveAmountColor);
                                    }
                                }
                            });

                        }
                    });
                }
            });
        } else {
            // Any entry other than the EMPTY account hides the summary without clearing it.
            summaryView.setVisibility(View.GONE);
        }
    }

    /**
     * Like refresh, only resets the codec; rows are rebuilt on the next update with the EMPTY
     * account.
     */
    @Override public void reload() {
        codec.reset();
    }

    /**
     * Per-account sums, created fresh for each response and starting at zero: equity collects the
     * (high + low) parts, derivatives the signed net values.
     */
    private final class Totals {
        public double equity = 0;
        public double derivatives = 0;
    }
}
