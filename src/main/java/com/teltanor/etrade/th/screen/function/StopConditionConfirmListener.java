/*
 * Validates and commits the stop condition from the stop dialog. A hidden condition view stores
 * null; a visible one needs a symbol and a trigger price, and with a cached quote the price must
 * parse and, unless a code-table entry exempts it, lie within the quote's floor and ceiling.
 * Success stores the condition, refreshes the balance view and dismisses the current dialog; each
 * rejection returns with the dialog open.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.records.CodeTablePacket;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.common.Dialogs;
import com.teltanor.etrade.th.common.PriceFormatter;

final class StopConditionConfirmListener implements View.OnClickListener
{
    final OrderEntryFunction screen;
    final TextView conditionView;
    final OrderEntryFunction.StopCondition condition;
    final EditText priceInput;
    
    StopConditionConfirmListener(OrderEntryFunction screen,
                                 TextView conditionView,
                                 OrderEntryFunction.StopCondition condition,
                                 EditText priceInput)
    {
        this.screen = screen;
        this.conditionView = conditionView;
        this.condition = condition;
        this.priceInput = priceInput;
    }
    
    @Override
    public final void onClick(View arg0)
    {
        // Stays null when the condition view is not visible, which removes any stop condition
        // already stored on the screen.
        OrderEntryFunction.StopCondition result = null;
        if (this.conditionView.getVisibility() == View.VISIBLE)
        {
            if (condition.stock == null)
            {
                Dialogs.showMessage(this.screen.screen2.context, R.string.error_empty_stop_symbol);
                return;
            }
            // Only an exact empty string is caught here; other text is checked by the parse below,
            // and only when a cached quote exists.
            if (condition.triggerPrice.equals(""))
            {
                Dialogs.showMessage(this.screen.screen2.context, R.string.error_empty_stop_price);
                this.priceInput.requestFocus();
                return;
            }
            
            boolean breakable = false;
            // Without a cached quote both the numeric parse and the range check are skipped, so
            // any non-empty trigger price is accepted.
            if (this.screen.cachedQuote != null)
            {
                // Symbols matching a code table entry with an accepted flag skip the price range check
                SessionState session = SessionState.getInstance();
                // The loop never breaks early, so once any entry sets breakable it stays true.
                for (CodeTablePacket.Code bc : session.codeTable.codes)
                {
                    // An entry applies when its type equals the selected stock's type and its code
                    // equals the cached quote's market code; an entry with an empty code covers
                    // every market of that type, but only through flags 0, 10 and 12.
                    if (this.screen.selectedStock.type == bc.type && this.screen.cachedQuote.marketCode.equals(bc.code))
                    {
                        if (bc.flag == 0 || bc.flag == 10 || bc.flag == 12)
                        {
                            breakable = true;
                        }
                        else if (bc.flag == 11)
                        {
                            // This test reads the current quote's market code, while the match
                            // above used the cached quote's.
                            if (this.screen.currentQuote.marketCode.equals("03") ||
                                this.screen.currentQuote.marketCode.equals("04") ||
                                this.screen.currentQuote.marketCode.equals("05") ||
                                this.screen.currentQuote.marketCode.equals("06"))
                            {
                                breakable = true;
                            }
                        }
                    }
                    else if (this.screen.selectedStock.type == bc.type && bc.code.equals(""))
                    {
                        if (bc.flag == 0 || bc.flag == 10 || bc.flag == 12)
                        {
                            breakable = true;
                        }
                    }
                }
                try
                {
                    // A trigger price that does not parse throws, and the condition is rejected
                    // with the dialog left open.
                    double priceVal = Double.parseDouble(condition.triggerPrice);
                    // The range check runs only when no entry exempts the symbol and at least one
                    // limit is nonzero; a floor and ceiling both 0 skip it.
                    if (!breakable && (this.screen.cachedQuote.ceilingPrice != 0 || this.screen.cachedQuote.floorPrice != 0))
                    {
                        double upLimit = PriceFormatter.decodePrice(this.screen.cachedQuote.ceilingPrice, this.screen.cachedQuote.decimals);
                        double downLimit = PriceFormatter.decodePrice(this.screen.cachedQuote.floorPrice, this.screen.cachedQuote.decimals);
                        
                        // Bounds are inclusive: a price equal to the floor or the ceiling passes.
                        if (priceVal < downLimit || priceVal > upLimit)
                        {
                            String errorMsg = this.screen.screen2.context.getString(R.string.error_price,
                                    PriceFormatter.formatPrice(this.screen.cachedQuote.floorPrice, this.screen.cachedQuote.decimals),
                                    PriceFormatter.formatPrice(this.screen.cachedQuote.ceilingPrice, this.screen.cachedQuote.decimals));
                            Dialogs.showErrorDialog(this.screen.screen2.context, null, errorMsg, null);
                            // The price field is reset to the last price, or to the previous close
                            // when the last price is 0, and selected so it can be retyped.
                            if (this.screen.cachedQuote.lastPrice != 0)
                            {
                                this.priceInput.setText(PriceFormatter.formatPrice(this.screen.cachedQuote.lastPrice, this.screen.cachedQuote.decimals));
                            }
                            else
                            {
                                this.priceInput.setText(PriceFormatter.formatPrice(this.screen.cachedQuote.prevClose, this.screen.cachedQuote.decimals));
                            }
                            this.priceInput.requestFocus();
                            this.priceInput.selectAll();
                            return;
                        }
                    }
                }
                catch (NumberFormatException e)
                {
                    Dialogs.showMessage(this.screen.screen2.context, R.string.error_empty_stop_price);
                    this.priceInput.requestFocus();
                    return;
                }
                catch (Exception e) { }
            }
            // Any exception other than NumberFormatException in the check is swallowed, so the
            // condition is accepted as entered.
            result = condition;
        }
        
        this.screen.stopCondition = result;
        this.screen.refreshBalanceView();
        // Dismissal goes through the screen's currentDialog field, not a dialog reference held by
        // this listener.
        this.screen.currentDialog.dismiss();
    }
}
