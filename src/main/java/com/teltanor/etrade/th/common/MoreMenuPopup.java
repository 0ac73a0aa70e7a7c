/*
 * Builds a ListPopupWindow anchored to a view and fills it with nine icon-and-label rows through
 * DropdownAdapter. A row tap becomes a ScreenEvent dispatched through the ScreenFunction. Each row
 * carries an int value separate from its position; the click handler reads that value back from
 * the adapter and maps it to one event type. The popup is returned so the caller can keep or
 * dismiss it.
 */
package com.teltanor.etrade.th.common;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListPopupWindow;

import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent;
import com.teltanor.etrade.th.screen.function.ScreenFunction;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the "More" navigation popup listing the app's sub-screen
 * destinations and dispatches the matching ScreenEvent when one is chosen.
 */
public final class MoreMenuPopup {

    /**
     * Needs function.screen2.activity to be live, since it supplies the popup's context, resources
     * and strings.
     */
    public static ListPopupWindow showMoreMenu(final ScreenFunction function, View anchor) {
        final ListPopupWindow popup = new ListPopupWindow(function.screen2.activity);
        popup.setBackgroundDrawable(function.screen2.activity.getResources().getDrawable(R.drawable.frame_background2));

        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismisses before dispatching, so the popup is closed whichever screen the event
                // opens.
                popup.dismiss();

                // Dispatch keys on item.value, not on position: the third row, at position 2, has
                // value 3 and opens Open1001. A value outside 0 to 8 does nothing beyond closing
                // the popup.
                DropdownAdapter.DropdownItem item = (DropdownAdapter.DropdownItem)parent.getItemAtPosition(position);
                if (item.value == 0) {
                    function.dispatchEvent(function, ScreenEvent.ScreenEventType.OpenMoreMain, null);
                }
                else if (item.value == 1) {
                    function.dispatchEvent(function, ScreenEvent.ScreenEventType.Open8000, null);
                }
                else if (item.value == 2) {
                    function.dispatchEvent(function, ScreenEvent.ScreenEventType.Open0001, null);
                }
                else if (item.value == 3) {
                    function.dispatchEvent(function, ScreenEvent.ScreenEventType.Open1001, null);
                }
                else if (item.value == 4) {
                    function.dispatchEvent(function, ScreenEvent.ScreenEventType.Open8001, null);
                }
                else if (item.value == 5) {
                    function.dispatchEvent(function, ScreenEvent.ScreenEventType.Open8002, null);
                }
                else if (item.value == 6) {
                    function.dispatchEvent(function, ScreenEvent.ScreenEventType.Open2088, null);
                }
                else if (item.value == 7) {
                    function.dispatchEvent(function, ScreenEvent.ScreenEventType.Open8003, null);
                }
                else if (item.value == 8) {
                    function.dispatchEvent(function, ScreenEvent.ScreenEventType.Open5101, null);
                }
            }
        });

        // Rows appear in the order they are added, and their values run 0, 4, 3, 6, 8, 7, 1, 5, 2.
        // Moving a row needs no change in the click handler, but changing a row's value sends it
        // to a different branch.
        List<DropdownAdapter.DropdownItem> options = new ArrayList<DropdownAdapter.DropdownItem>();
        options.add(new DropdownAdapter.DropdownItem(0, function.screen2.activity.getString(R.string.more_main_page), R.drawable.ic_main));
        options.add(new DropdownAdapter.DropdownItem(4, function.screen2.activity.getString(R.string.more_messagebox), R.drawable.ic_message_box));
        options.add(new DropdownAdapter.DropdownItem(3, function.screen2.activity.getString(R.string.more_monitor), R.drawable.ic_auto_trade));
        options.add(new DropdownAdapter.DropdownItem(6, function.screen2.activity.getString(R.string.more_alert), R.drawable.ic_alert));
        options.add(new DropdownAdapter.DropdownItem(8, function.screen2.activity.getString(R.string.more_dw_strategy), R.drawable.ic_dw_strategy));
        options.add(new DropdownAdapter.DropdownItem(7, function.screen2.activity.getString(R.string.more_block_trade_calculator), R.drawable.ic_block_trade_cal));
        options.add(new DropdownAdapter.DropdownItem(1, function.screen2.activity.getString(R.string.more_e_service), R.drawable.ic_eservices));
        options.add(new DropdownAdapter.DropdownItem(5, function.screen2.activity.getString(R.string.more_help_info), R.drawable.ic_fee_rate));
        options.add(new DropdownAdapter.DropdownItem(2, function.screen2.activity.getString(R.string.more_setting), R.drawable.ic_setting));

        DropdownAdapter adapter = new DropdownAdapter(function.screen2.activity, options);
        popup.setAdapter(adapter);
        popup.setAnchorView(anchor);
        // 200 dp converted to pixels for the current screen density.
        popup.setWidth(DensityUtil.dpToPx(function.screen2.activity, 200));
        popup.show();
        // getListView returns null until the popup has been shown, so the white 1-pixel dividers
        // are set after show().
        popup.getListView().setDivider(new ColorDrawable(0xFFFFFFFF));
        popup.getListView().setDividerHeight(1);

        return popup;
    }
}
