/*
 * Handles the response to a favourite-group removal request. It resets the request packet on
 * either callback and parses the reply on a worker thread. Then, on the UI thread, it either drops
 * the symbol from the cached group and notifies the listener, or reports the return code in an
 * error dialog.
 */
package com.teltanor.etrade.th.common;

import com.teltanor.component.ToastUtil;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.ItemPacket;
import com.teltanor.etrade.th.records.OptionRequest;
import com.teltanor.etrade.th.screen.function.ScreenFunction;
import com.teltanor.core.task.WorkerPool;
import com.teltanor.transport.Packet;

/** Handles the server reply to removing a symbol from a favourite group. */
public final class RemoveFavoriteListener implements KmmRequest.ResponseListener {
    final ItemPacket packet;
    final ScreenFunction function;
    final OptionRequest.Option group;
    final Symbol symbol;
    /**
     * Optional; null skips the completion callback.
     */
    final FavoriteDialogs.FavoriteDoneListener listener;

    public RemoveFavoriteListener(ItemPacket packet, ScreenFunction function, OptionRequest.Option group, Symbol symbol, FavoriteDialogs.FavoriteDoneListener listener) {
        this.packet = packet;
        this.function = function;
        this.group = group;
        this.symbol = symbol;
        this.listener = listener;
    }

    @Override
    public void onFinish() {
        packet.reset();
    }

    /**
     * The cached group changes only after a "0000" reply, so it matches what the server accepted.
     */
    @Override
    public void onResult(final Packet response) {
        packet.reset();

        WorkerPool.execute(new Runnable() {
            @Override
            public void run() {
                final ItemPacket.Item item = ItemPacket.parseItem(response.payload);
                // Toasts, dialogs and the shared group list are touched only on the UI thread.
                function.screen2.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (item.code.equals("0000")) {
                            // Removes one matching entry, as decided by Symbol's equality.
                            group.children.remove(symbol);
                            ToastUtil.makeToast(function.screen2.activity, R.string.remove_myfavorite_success_msg).show();

                            if (listener != null) {
                                listener.onDone();
                            }
                        }
                        else {
                            String emsg = function.screen2.activity.getString(R.string.remove_myfavorite_fail_msg);
                            emsg += ", ReturnCode=" + item.code;
                            Dialogs.showErrorDialog(function.screen2.activity, null, emsg, null);
                        }
                    }
                });
            }
        });
    }
}
