/*
 * Opens a search dialog for a stop symbol and, when results arrive, takes the list's current item
 * as the chosen symbol: it sets it on the shared stop condition, shows its text in the name field,
 * clears the code field and has the screen fetch it through fetchStop. Unlike the pick listener,
 * it adds nothing to search history.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.View;
import android.widget.EditText;

import com.teltanor.etrade.th.common.PagedList;
import com.teltanor.etrade.th.common.SearchDialogController;
import com.teltanor.etrade.th.model.Selection;
import com.teltanor.etrade.th.model.Symbol;

final class StopSymbolSearchListener implements View.OnClickListener
{
    final OrderEntryFunction screen;
    final OrderEntryFunction.StopCondition condition;
    final EditText nameInput;
    final EditText codeInput;
    
    StopSymbolSearchListener(OrderEntryFunction screen, OrderEntryFunction.StopCondition condition, EditText nameInput, EditText codeInput)
    {
        this.screen = screen;
        this.condition = condition;
        this.nameInput = nameInput;
        this.codeInput = codeInput;
    }
    
    @Override
    public final void onClick(View arg0)
    {
        Selection selection = new Selection(this.screen.screen2.screenType, 2);
        selection.enabled = false;
        selection.listener = new Selection.ResultListener()
        {
            @Override
            public final void onResult(PagedList list)
            {
                // Only the list's current item is used, and the callback casts it to Symbol, so
                // the list must hold Symbol objects.
                list.current(new PagedList.ItemCallback()
                {
                    @Override
                    public final void onItem(Object object)
                    {
                        Symbol symbol = (Symbol) object;
                        condition.stock = symbol;
                        nameInput.setText(symbol.text);
                        codeInput.setText("");
                        screen.fetchStop(symbol);
                    }
                });
            }
        };
        new SearchDialogController(this.screen.screen2, selection).show();
    }
}
