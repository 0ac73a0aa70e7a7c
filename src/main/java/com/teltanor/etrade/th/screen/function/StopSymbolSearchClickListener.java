/*
 * Lets the user pick a symbol for a stop condition. Each click opens a search dialog with a
 * Selection whose listener is a SearchResultHandler. When a result comes back, its current item is
 * stored as the condition's symbol, shown in the symbol field, the value field is emptied, and the
 * owning function is told through onSymbolPicked.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.View;
import android.widget.EditText;

import com.teltanor.etrade.th.common.PagedList;
import com.teltanor.etrade.th.common.SearchDialogController;
import com.teltanor.etrade.th.model.Selection;
import com.teltanor.etrade.th.model.Symbol;

/**
 * Opens a symbol search dialog and applies the current result item to the stop condition.
 */
final class StopSymbolSearchClickListener implements View.OnClickListener {
    /**
     * The stop condition whose symbol is replaced when a search result is applied.
     */
    final ConditionOrderFunction.StopCondition condition;
    final EditText symbolEdit;
    final EditText valueEdit;
    final ConditionOrderFunction owner;

    /**
     * An inner class, so it reaches the condition, both fields and the owner of the listener that
     * opened the dialog.
     */
    class SearchResultHandler implements Selection.ResultListener {
        SearchResultHandler() {
        }

        @Override
        public final void onResult(PagedList datas) {
            // Only the current item of the result list is applied.
            datas.current(new PagedList.ItemCallback() {
                @Override
                public final void onItem(Object item) {
                    // The cast expects the result list's items to be Symbol objects.
                    Symbol symbol = (Symbol) item;
                    StopSymbolSearchClickListener.this.condition.symbol = symbol;
                    StopSymbolSearchClickListener.this.symbolEdit.setText(symbol.text);
                    // Clearing the value keeps a price from the previous symbol from carrying
                    // over.
                    StopSymbolSearchClickListener.this.valueEdit.setText("");
                    // The owner is told last, after the condition and both fields already hold the
                    // new symbol.
                    StopSymbolSearchClickListener.this.owner.onSymbolPicked(symbol);
                }
            });
        }
    }

    StopSymbolSearchClickListener(ConditionOrderFunction conditionOrderFunction, ConditionOrderFunction.StopCondition stopCondition, EditText editText, EditText editText2) {
        this.owner = conditionOrderFunction;
        this.condition = stopCondition;
        this.symbolEdit = editText;
        this.valueEdit = editText2;
    }

    @Override
    public final void onClick(View v) {
        // The selection is built from the owner's screen2 screenType and the value 2.
        Selection selection = new Selection(this.owner.screen2.screenType, 2);
        // The selection is created disabled before its listener is attached and the dialog is
        // shown.
        selection.enabled = false;
        selection.listener = new SearchResultHandler();
        // A new dialog controller is made on every click, so each search starts from a fresh
        // selection.
        new SearchDialogController(this.owner.screen2, selection).show();
    }
}
