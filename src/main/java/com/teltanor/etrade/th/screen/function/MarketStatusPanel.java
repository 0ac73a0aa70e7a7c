/*
 * Shows the trading status of the market and its sub-markets in ten fixed rows of name and value
 * text views. onRelease binds rows to entries of the session code table, fills their names and
 * initial status texts, then sends a profile request. Its response is parsed on a worker thread,
 * and on the UI thread each detail entry updates the value text of the row whose type and code
 * match it. onShow and onHide reset the pending request, if there is one.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.ScreenView;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.common.TradeStatusStrings;
import com.teltanor.etrade.th.records.CodeTablePacket.Code;
import com.teltanor.etrade.th.records.KmmRequest.ResponseListener;
import com.teltanor.etrade.th.records.ProfileCodec;
import com.teltanor.etrade.th.records.ProfileCodec.DetailEntry;
import com.teltanor.etrade.th.records.ProfileCodec.ProfileRecord;
import com.teltanor.transport.Packet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * 大盤狀態
 */
public final class MarketStatusPanel implements ScreenView {

    /**
     * Created in onRelease; null until then, so onHide checks it.
     */
    private ProfileCodec request;

    private View view;
    List<MarketStatusRow> rows = new ArrayList<MarketStatusRow>();
    ScreenFunction parent;

    /**
     * One displayed row; type and code record which code-table entry it shows, and profile details
     * are matched against them.
     */
    final class MarketStatusRow {
        public byte type;
        public String code; // null until the row is bound to a market code

        public TextView nameView;
        public TextView valueView;
    }

    public MarketStatusPanel(ScreenFunction screen, ViewGroup container) {
        this.parent = screen;
        this.view = inflateView(container);
    }

    private View inflateView(ViewGroup container) {
        final LayoutInflater inflater = LayoutInflater.from(parent.screen2.activity);
        final View view = inflater.inflate(R.layout.function_2001_p2_marketstatus, container, false);

        // Both arrays must have the same length, because the loop indexes valueIDs with
        // nameIDs.length; this gives ten rows, indexes 0 to 9.
        final int[] nameIDs = {
                R.id.tv_name1, R.id.tv_name2, R.id.tv_name3, R.id.tv_name4, R.id.tv_name5, R.id.tv_name6,
                R.id.tv_name7, R.id.tv_name8, R.id.tv_name9, R.id.tv_name10,
        };
        final int[] valueIDs = {
                R.id.tv_value1, R.id.tv_value2, R.id.tv_value3, R.id.tv_value4, R.id.tv_value5, R.id.tv_value6,
                R.id.tv_value7, R.id.tv_value8, R.id.tv_value9, R.id.tv_value10,
        };

        for (int i = 0; i < nameIDs.length; i++) {
            MarketStatusRow data = new MarketStatusRow();
            data.nameView = (TextView) view.findViewById(nameIDs[i]);
            data.valueView = (TextView) view.findViewById(valueIDs[i]);

            rows.add(data);
        }

        return view;
    }

    @Override
    public View getView() {
        return this.view;
    }

    @Override
    public void onShow() {
        // Only resets a previous request; rows are bound and data is requested in onRelease.
        onHide();
    }

    @Override
    public void onHide() {
        if (this.request != null) {
            this.request.reset();
        }
    }

    @Override
    public void onRelease() {
        // Row 0 is reserved for the code-table entry with type 0 and an empty code.
        final MarketStatusRow row0 = this.rows.get(0);
        final List<Code> codes = SessionState.getInstance().codeTable.codes;

        final int count = codes.size();
        // market code -> row index
        Map<String, Integer> indices = new HashMap<String, Integer>();
        // Only rows 1 to 6 are reachable through this map; rows 7 to 9 are never bound here, so
        // their code stays null.
        indices.put("02", 1);
        indices.put("03", 5);
        indices.put("04", 4);
        indices.put("05", 2);
        indices.put("06", 3);
        indices.put("07", 6);
        for (int i = 0; i < count; i++) {
            Code item = codes.get(i);
            // The index-set entry goes to row 0 with the configured index name; continue skips the
            // type-2 check for it.
            if (item.type == 0 && item.code.equals("")) {
                row0.type = item.type;
                row0.code = item.code;

                this.rows.get(0).nameView.setText(AppConfig.indexSet.text);
                this.rows.get(0).valueView.setText(TradeStatusStrings.getTradeStatusText(parent.screen2.activity, item.type, item.flag));
                continue;
            }

            // Other type-2 entries are placed through the map; empty and "0A" codes are skipped,
            // and codes missing from the map are ignored.
            if (item.type == 2 && item.code.equals("") == false && item.code.equals("0A") == false) {
                final Integer idx = indices.get(item.code);

                if (idx != null) {
                    MarketStatusRow row = this.rows.get(idx);
                    row.type = item.type;
                    row.code = item.code;

                    // Code "07" is shown as "AFET" instead of its code-table name.
                    if (item.code.equals("07")) {
                        row.nameView.setText("AFET");
                    } else {
                        row.nameView.setText(item.name);
                    }
                    row.valueView.setText(TradeStatusStrings.getTradeStatusText(parent.screen2.activity, item.type, item.flag));
                }
            }
        }

        this.request = new ProfileCodec(parent.screen2.activity, parent.screen2.screenType);

        this.request.send(ProfileCodec.encodeEmptyProfile(), new ResponseListener() {
            @Override
            public void onResult(final Packet packet) {
                parent.screen2.runOnWorkerThread(new Runnable() {
                    @Override
                    public void run() {
                        final ProfileRecord record = ProfileCodec.parseProfile(packet.payload);

                        parent.screen2.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                for (DetailEntry detail : record.details) {
                                    // Only details shaped like bound entries are checked: type 0
                                    // with an empty name, or type 2 with a name. For each, the
                                    // first row with equal type and code gets the new status, then
                                    // the search stops.
                                    if ((detail.kind == 0 && detail.name.equals("")) || (detail.kind == 2 && !detail.name.equals(""))) {
                                        final int count = rows.size();
                                        for (int i = 0; i < count; i++) {
                                            final MarketStatusRow row = rows.get(i);
                                            // Unbound rows have a null code and the default type
                                            // 0, so the null check keeps them from matching a
                                            // type-0 detail.
                                            if (row.type == detail.kind && row.code != null && row.code.equals(detail.name)) {
                                                row.valueView.setText(TradeStatusStrings.getTradeStatusText(parent.screen2.activity, detail.kind, detail.status));
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    }
                });
            }

            @Override
            public void onFinish() {
            }
        });
    }

}
