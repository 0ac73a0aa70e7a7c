/*
 * Keeps an order row's item in step with its checkbox: after each click, item.checked is set to
 * whatever the checkbox reports.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.View;
import android.widget.CheckBox;

/**
 * Copies the checkbox state into the row item after each click, so the item follows what the user
 * sees.
 */
final class RowCheckClickListener
    implements View.OnClickListener
{

    RowCheckClickListener(OrderTableAdapter ordertableadapter, OrderBookScreen.OrderItem orderitem, CheckBox checkbox)
    {
        outer = ordertableadapter;
        item = orderitem;
        checkBox = checkbox;
    }

    @Override
    public final void onClick(View view)
    {
        // item.checked is set from isChecked as it reads when the click is handled, not flipped
        // from its old value.
        if (checkBox.isChecked())
        {
            item.checked = true;
            return;
        } else
        {
            item.checked = false;
            return;
        }
    }

    final OrderTableAdapter outer;
    final CheckBox checkBox;
    final OrderBookScreen.OrderItem item;
}
