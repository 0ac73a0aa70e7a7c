/*
 * Opens a stock pick dialog for an AccountOrderScreen and writes the picked symbol's text into an
 * EditText. It also keeps the Symbol object itself as that field's tag, alongside the text.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.View;
import android.widget.EditText;

import com.teltanor.etrade.th.component.StockPickDialog;
import com.teltanor.etrade.th.model.Symbol;

final class SymbolSearchClickListener implements View.OnClickListener {
    SymbolSearchClickListener(AccountOrderScreen screen, EditText text) {
        this.screen = screen;
        this.text = text;
    }

    @Override
    public final void onClick(View view) {
        StockPickDialog dialog = new StockPickDialog(screen);
        dialog.listener = new StockPickDialog.PickListener() {

            @Override
            public final void onPick(Symbol symbol
            ) {
                SymbolSearchClickListener.this.text.setText(symbol.text);
                // The tag holds the Symbol object, so editing the text afterwards does not change
                // the tag.
                SymbolSearchClickListener.this.text.setTag(symbol);
            }
        };
        dialog.show();
    }

    final AccountOrderScreen screen;
    final EditText text;
}
