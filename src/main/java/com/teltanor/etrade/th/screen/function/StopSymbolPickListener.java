/*
 * Opens a stock pick dialog and, when a symbol is chosen, records it in search history, sets it on
 * the shared stop condition, shows its text in the name field, clears the code field and has the
 * screen fetch it through fetchStop.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.View;
import android.widget.EditText;

import com.teltanor.etrade.th.common.SearchHistory;
import com.teltanor.etrade.th.component.StockPickDialog;
import com.teltanor.etrade.th.model.Symbol;

final class StopSymbolPickListener implements View.OnClickListener
{
    final OrderEntryFunction screen;
    final OrderEntryFunction.StopCondition condition;
    final EditText nameInput;
    final EditText codeInput;
    
    StopSymbolPickListener(OrderEntryFunction screen, OrderEntryFunction.StopCondition condition, EditText nameInput, EditText codeInput)
    {
        this.screen = screen;
        this.condition = condition;
        this.nameInput = nameInput;
        this.codeInput = codeInput;
    }
    
    @Override
    public final void onClick(View v)
    {
        StockPickDialog dialog = new StockPickDialog(this.screen);
        dialog.listener = new StockPickDialog.PickListener()
        {
            @Override
            public final void onPick(Symbol stock)
            {
                SearchHistory.addSearchRecord(screen.screen2.context, stock);
                // The condition's stock is set here, so the confirm step's empty-symbol check
                // passes once a symbol is picked.
                condition.stock = stock;
                nameInput.setText(stock.text);
                codeInput.setText("");
                screen.fetchStop(stock);
            }
        };
        dialog.show();
    }
}
