/*
 * Shows a SearchScreen inside a full-window Dialog and closes the dialog when the Selection's
 * callback runs. show() takes the screen's view, sends the screen an OpenSearch event with the
 * selection, then hands the view to the dialog. The callback set in the constructor dismisses the
 * dialog, clears it and calls getFlags on the screen.
 */
package com.teltanor.etrade.th.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.teltanor.etrade.th.ScreenEvent;
import com.teltanor.etrade.th.model.Selection;
import com.teltanor.etrade.th.screen.FunctionScreen;
import com.teltanor.etrade.th.screen.function.SearchScreen;

public final class SearchDialogController {
    SearchScreen controller;
    Dialog dialog;
    private Selection model;

    public SearchDialogController(FunctionScreen functionScreen, Selection selection)
    {
        this.controller = new SearchScreen(functionScreen, null);
        this.model = selection;
        // Overwrites any callback the selection already had.
        this.model.callback = new Selection.Callback() {
            @Override
            public final void run()
            {
                // Covers a dialog that was never shown or has already been closed.
                if ((SearchDialogController.this.dialog != null) && (SearchDialogController.this.dialog.isShowing())) {
                    SearchDialogController.this.dialog.dismiss();
                }
                SearchDialogController.this.dialog = null;
                SearchDialogController.this.controller.getFlags();
            }
        };
    }

    public final void show()
    {
        View rootView = this.controller.notifyScreenChanged();
        this.controller.consumeEvent(null, ScreenEvent.ScreenEventType.OpenSearch, this.model);
        this.controller.destroy();
        SearchDialog searchDialog = new SearchDialog(this.controller.screen2.activity, rootView);
        searchDialog.getWindow().setSoftInputMode(16);
        searchDialog.show();
        // The window is sized after show(), by which point onCreate has set the content view.
        searchDialog.getWindow().setLayout(-1, -1);
        this.dialog = searchDialog;
    }

    final class SearchDialog extends Dialog {
        View content;

        public SearchDialog(Context context, View content) {
            super(context);
            this.content = content;
        }

        @Override
        protected final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Window features must be requested before setContentView adds any content.
            requestWindowFeature(1);
            setContentView(this.content);
        }
    }
}
