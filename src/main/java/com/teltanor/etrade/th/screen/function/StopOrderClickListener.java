/*
 * Validates the stop-order dialog before accepting it. The iceberg volume is checked against the
 * lot size, the order volume and a minimum of 10. If the stop section is visible, a stop symbol
 * and price are then required, and the price must lie within the last quote's floor and ceiling
 * unless a code-table entry exempts it. Any failure shows a message and returns with the dialog
 * still open.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.Dialogs;
import com.teltanor.etrade.th.common.PriceFormatter;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.records.CodeTablePacket;

import java.util.Iterator;

final class StopOrderClickListener implements View.OnClickListener {
    final ConditionOrderFunction function;
    final EditText icebergEdit;
    final TextView stopLabel;
    final ConditionOrderFunction.StopCondition stopCondition;
    final EditText stopPriceEdit;

    StopOrderClickListener(ConditionOrderFunction function, EditText icebergEdit, TextView stopLabel, ConditionOrderFunction.StopCondition stopCondition, EditText stopPriceEdit) {
        this.function = function;
        this.icebergEdit = icebergEdit;
        this.stopLabel = stopLabel;
        this.stopCondition = stopCondition;
        this.stopPriceEdit = stopPriceEdit;
    }

    @Override
    public final void onClick(View view) {
        ConditionOrderFunction function = this.function;
        EditText icebergEdit = this.icebergEdit;
        TextView stopLabel = this.stopLabel;
        ConditionOrderFunction.StopCondition stopCondition = this.stopCondition;
        EditText stopPriceEdit = this.stopPriceEdit;

        int iceberg;
        try {
            // An empty or non-numeric iceberg field becomes -1. That value passes the lot-size and
            // minimum checks, and also the volume check whenever the order volume is 0 or more, so
            // -1 is what gets stored.
            iceberg = Integer.parseInt(icebergEdit.getText().toString());
        } catch (Exception e) {
            iceberg = -1;
        }

        int orderVolume;
        try {
            // Thousands separators are stripped first, so "1,000" parses to 1000; an unparseable
            // volume counts as 0.
            orderVolume = Integer.parseInt(function.volumeEdit.getText().toString().replaceAll(",", ""));
        } catch (Exception e) {
            orderVolume = 0;
        }

        // Checks run in this order, and each one clears and refocuses the field. With lot size
        // 100, iceberg 50 fails here; iceberg 200 with volume 150 fails the next check.
        if (iceberg >= 0 && iceberg < function.selectedQuote.lotSize) {
            Dialogs.showMessage(function.screen2.activity, R.string.error_iceberg3);
            icebergEdit.setText("");
            icebergEdit.requestFocus();
        } else if (iceberg > orderVolume) {
            Dialogs.showMessage(function.screen2.activity, R.string.error_iceberg);
            icebergEdit.setText("");
            icebergEdit.requestFocus();
        } else if (iceberg >= 0 && iceberg < 10) {
            Dialogs.showMessage(function.screen2.activity, R.string.error_iceberg2);
            icebergEdit.setText("");
            icebergEdit.requestFocus();
        } else {
            function.icebergVolume = iceberg;
            // 0 is View.VISIBLE: the stop condition is validated only while its section is shown,
            // and otherwise it is cleared to null below.
            if (stopLabel.getVisibility() == 0) {
                if (stopCondition.symbol == null) {
                    Dialogs.showMessage(function.screen2.activity, R.string.error_empty_stop_symbol);
                    return;
                }

                if (stopCondition.priceText.equals("")) {
                    Dialogs.showMessage(function.screen2.activity, R.string.error_empty_stop_price);
                    stopPriceEdit.requestFocus();
                    return;
                }

                // Without a last quote the range check is skipped and the stop condition is
                // accepted as entered.
                if (function.lastQuote != null) {
                    // a matching code table entry skips the floor/ceiling check below
                    boolean exempt = false;
                    Iterator<CodeTablePacket.Code> iterator = SessionState.getInstance().codeTable.codes.iterator();

                    // The scan never breaks, so once any entry sets exempt it stays set.
                    while (iterator.hasNext()) {
                        CodeTablePacket.Code entry = iterator.next();
                        // An entry for the same type and the last quote's market code exempts with
                        // flag 0, 10 or 12. Flag 11 exempts only when the selected quote's market
                        // code is "03", "04", "05" or "06".
                        if (function.selectedSymbol.type == entry.type && function.lastQuote.marketCode.equals(entry.code)) {
                            if (entry.flag != 0 && entry.flag != 10 && entry.flag != 12) {
                                if (entry.flag == 11) {
                                    if (function.selectedQuote.marketCode.equals("03") || function.selectedQuote.marketCode.equals("04") || function.selectedQuote.marketCode.equals("05") || function.selectedQuote.marketCode.equals("06")) {
                                        exempt = true;
                                    }
                                }
                            } else {
                                exempt = true;
                            }
                        } else if (function.selectedSymbol.type == entry.type && entry.code.equals("") && (entry.flag == 0 || entry.flag == 10 || entry.flag == 12)) {
                            exempt = true;
                        }
                    }

                    try {
                        double stopPrice = Double.parseDouble(stopCondition.priceText);
                        // Limits are stored encoded and are decoded with the quote's decimals;
                        // when both floor and ceiling are 0, no range check is made.
                        if (!exempt && (function.lastQuote.ceilingPrice != 0 || function.lastQuote.floorPrice != 0)) {
                            double ceiling = PriceFormatter.decodePrice(function.lastQuote.ceilingPrice, function.lastQuote.decimals);
                            if (stopPrice < PriceFormatter.decodePrice(function.lastQuote.floorPrice, function.lastQuote.decimals) || stopPrice > ceiling) {
                                Dialogs.showErrorDialog(function.screen2.activity, null, function.screen2.activity.getString(R.string.error_price, new Object[]{PriceFormatter.formatPrice(function.lastQuote.floorPrice, function.lastQuote.decimals), PriceFormatter.formatPrice(function.lastQuote.ceilingPrice, function.lastQuote.decimals)}), null);
                                // The field is reset to the last price, or to the previous close
                                // when the last price is 0, and then selected for retyping.
                                if (function.lastQuote.lastPrice != 0) {
                                    stopPriceEdit.setText(PriceFormatter.formatPrice(function.lastQuote.lastPrice, function.lastQuote.decimals));
                                } else {
                                    stopPriceEdit.setText(PriceFormatter.formatPrice(function.lastQuote.prevClose, function.lastQuote.decimals));
                                }

                                stopPriceEdit.requestFocus();
                                stopPriceEdit.selectAll();
                                return;
                            }
                        }
                    } catch (Exception e) {
                        // A price that does not parse as a double gets the same message as an
                        // empty price.
                        Dialogs.showMessage(function.screen2.activity, R.string.error_empty_stop_price);
                        stopPriceEdit.requestFocus();
                        stopPriceEdit.selectAll();
                        return;
                    }
                }

                // Only after every check passes is the stop condition stored on the function.
                function.stopCondition = stopCondition;
            } else {
                function.stopCondition = null;
            }

            // Called only once icebergVolume and stopCondition hold the accepted values; the
            // dialog is closed afterwards.
            ConditionOrderFunction.applyStopCondition(function);
            function.dialog.dismiss();
        }
    }
}
