/*
 * Turns the session's account-filter option list from SessionState into favourite-group pages and
 * into a pick-a-group dialog, and sends the request that appends symbols to a group. Options with
 * code 1 are handled apart: createPages makes them a quote-backed page, and the add picker leaves
 * them out. showAddToFavorite passes the chosen option to addToFavoriteGroup. That method checks
 * the row limit and duplicates, then sends an update for a copy of the group. Only on a "0000"
 * reply does it write the symbols into the cached option and call the optional listener.
 */
package com.teltanor.etrade.th.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.teltanor.component.ToastUtil;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.model.NamedRef;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.ItemPacket;
import com.teltanor.etrade.th.records.OptionRequest;
import com.teltanor.etrade.th.screen.function.ScreenFunction;
import com.teltanor.core.task.WorkerPool;
import com.teltanor.transport.Packet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Favourite-group helper dialogs.
 * <ul>
 *   <li>{@link #createPages} — builds the list of favourite groups as pages.</li>
 *   <li>{@link #showAddToFavorite} — "add symbol X to which group?" picker dialog.</li>
 *   <li>{@link #addToFavoriteGroup} — server round-trip that appends symbols to a group.</li>
 * </ul>
 */
public final class FavoriteDialogs {

    /**
     * Called on the UI thread after the server confirms a change to a group; by then the cached
     * group's children are already updated.
     */
    public interface FavoriteDoneListener {
        void onDone();
    }

    /**
     * Returns one NamedRef per option, in option order, or null when the filter list is missing or
     * empty, so callers must check for null.
     */
    public static PagedList<NamedRef> createPages(Activity activity, int domains) {
        List<NamedRef> groups = new ArrayList<NamedRef>();
        OptionRequest.OptionList list = SessionState.getInstance().accountFilter;

        if (list != null) {
            for (int i = 0; i < list.options.size(); ++i) {
                OptionRequest.Option option = list.options.get(i);
                PageSource loader = null;

                // Code 1 gets a QuotePageLoader built from the activity and domains, with flag
                // byte 0; every other code gets a SourcePageLoader over the option, with flag byte
                // 1.
                if (option.code != 1) {
                    loader = new SourcePageLoader(option);
                }
                else {
                    loader = new QuotePageLoader(activity, domains);
                }

                groups.add(new NamedRef(option.label, loader, (byte)(option.code == 1 ? 0 : 1)));
            }
        }

        if (!groups.isEmpty()) {
            return new PagedList<NamedRef>(groups, 0);
        }
        else {
            return null;
        }
    }

    /**
     * An empty result, including a null filter list, shows a not-found message instead of a
     * dialog.
     */
    public static void showAddToFavorite(final ScreenFunction function, final Symbol sym) {
        // options and list are filled in step, so the row index the dialog reports picks the
        // matching option.
        final List<OptionRequest.Option> options = new ArrayList<OptionRequest.Option>();
        final List<String> list = new ArrayList<String>();
        final OptionRequest.OptionList list2 = SessionState.getInstance().accountFilter;

        if (list2 != null) {
            for (int i = 0; i < list2.options.size(); ++i) {
                OptionRequest.Option item = list2.options.get(i);

                if (item.code != 1) {
                    options.add(item);
                    list.add(item.label);
                }
            }
        }

        if (!list.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(function.screen2.activity);
            builder.setTitle(function.screen2.activity.getString(R.string.add_stock_title, sym.text));
            builder.setItems(list.toArray(new String[0]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int index) {
                    OptionRequest.Option item = options.get(index);
                    addToFavoriteGroup(function, new Symbol[] {sym}, item, null);
                }
            });
            // The positive button has the cancel label and a null listener, so it only closes the
            // dialog; a touch outside also dismisses it.
            builder.setPositiveButton(R.string.cancel, null);

            final AlertDialog target = builder.create();
            target.setCanceledOnTouchOutside(true);
            target.show();
        }
        else {
            Dialogs.showMessage(function.screen2.activity, R.string.myfavorite_not_found2);
        }
    }

    public static void addToFavoriteGroup(final ScreenFunction function, final Symbol[] symbols, final OptionRequest.Option dest, final FavoriteDoneListener listener) {
        // Tests room for one more entry, whatever the array length. With maxRows 20 and 20
        // children, 21 > 20 shows the limit error and nothing is sent.
        if (dest.children.size() + 1 > AppConfig.maxRows) {
            Dialogs.showErrorDialog(function.screen2.activity, null, function.screen2.activity.getString(R.string.myfavorite_setting_exceed_stock_limit, AppConfig.maxRows), null);
            return;
        }

        // Only symbols[0] is checked, and contains relies on Symbol's equality; a hit shows the
        // already-exists message and sends nothing.
        for (int i = 0; i <= 0; ++i) {
            if (dest.children.contains(symbols[i])) {
                Dialogs.showMessage(function.screen2.activity, R.string.add_myfavorite_exist_msg);
                return;
            }
        }

        // The request carries a copy with the new symbols appended, so dest stays unchanged if the
        // call fails.
        OptionRequest.Option option = dest.copy();
        option.children.addAll(Arrays.asList(symbols));

        final ItemPacket packet = new ItemPacket(function.screen2.activity, function.screen2.screenType);
        packet.send(ItemPacket.buildPacket(SessionState.getInstance().accountNo, "U", new OptionRequest.Option[] {option}, ItemPacket.FLAG_DETAILS), new KmmRequest.ResponseListener() {
            @Override
            public void onFinish() {
                packet.reset();
            }

            @Override
            public void onResult(final Packet response) {
                packet.reset();

                // The payload is parsed on a worker thread. The outcome is then handled on the UI
                // thread, where the toast, the dialog and the cached group list are touched.
                WorkerPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        final ItemPacket.Item item = ItemPacket.parseItem(response.payload);
                        function.screen2.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // "0000" marks success; any other code is shown after ",
                                // ReturnCode=" in an error dialog.
                                if (item.code.equals("0000")) {
                                    dest.children.addAll(Arrays.asList(symbols));
                                    ToastUtil.makeToast(function.screen2.activity, R.string.add_myfavorite_success_msg).show();

                                    if (listener != null) {
                                        listener.onDone();
                                    }
                                }
                                else {
                                    String emsg = function.screen2.activity.getString(R.string.add_myfavorite_fail_msg);
                                    emsg += ", ReturnCode=" + item.code;
                                    Dialogs.showErrorDialog(function.screen2.activity, null, emsg, null);
                                }
                            }
                        });
                    }
                });
            }
        });
    }
}
