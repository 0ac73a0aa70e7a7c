/*
 * Opens a stock pick dialog and binds the picked symbol to one StopCondition. On a pick it records
 * the search in history, stores the symbol on the condition, shows its text, clears the value
 * field and then tells the owner through onSymbolPicked.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.View;
import android.widget.EditText;

import com.teltanor.etrade.th.common.SearchHistory;
import com.teltanor.etrade.th.component.StockPickDialog;
import com.teltanor.etrade.th.model.Symbol;

final class StockPickClickListener implements View.OnClickListener {
    final ConditionOrderFunction.StopCondition condition;
    final EditText symbolEdit;
    final EditText valueEdit;
    final ConditionOrderFunction owner;

    /**
     * Inner class, so it can reach this listener's condition and edit fields; a new instance is
     * attached to each dialog.
     */
    class SymbolPickHandler implements StockPickDialog.PickListener {
        SymbolPickHandler() {
        }

        @Override
        public final void onPick(Symbol item) {
            SearchHistory.addSearchRecord(StockPickClickListener.this.owner.screen2.activity, item);
            StockPickClickListener.this.condition.symbol = item;
            StockPickClickListener.this.symbolEdit.setText(item.text);
            // The value field is emptied before onSymbolPicked runs, so a value typed for the
            // previous symbol does not carry over.
            StockPickClickListener.this.valueEdit.setText("");
            StockPickClickListener.this.owner.onSymbolPicked(item);
        }
    }

    StockPickClickListener(ConditionOrderFunction conditionOrderFunction, ConditionOrderFunction.StopCondition stopCondition, EditText editText, EditText editText2) {
        this.owner = conditionOrderFunction;
        this.condition = stopCondition;
        this.symbolEdit = editText;
        this.valueEdit = editText2;
    }

    @Override
    public final void onClick(View v) {
        // A fresh dialog is built on each click, with the owner passed to its constructor.
        StockPickDialog dialog = new StockPickDialog(this.owner);
        dialog.listener = new SymbolPickHandler();
        dialog.show();
    }
}
