/*
 * Tracks one row's order-type spinner. It marks a choice other than the default by setting the
 * spinner's tag, and colours the chosen text red or black from that tag. The shared items list
 * counts whether a selection has already been seen; the first selection only records itself, and
 * every later one ticks the row's checkbox, tells the checkbox group and refreshes the confirm
 * button.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltanor.etrade.th.records.AccountInfoCodec;

import java.util.List;

/**
 * Selection listener for one row's spinner; it tracks whether the choice differs from the default,
 * colours the text and keeps the row's checkbox and confirm button in step.
 */
final class OrderTypeSelectListener
    implements AdapterView.OnItemSelectedListener
{

    OrderTypeSelectListener(OrderBookScreen orderbookscreen, AccountInfoCodec.Record record, Spinner spinner, List list, CheckBox checkbox, OrderBookScreen.CheckBoxGroup checkboxgroup, OrderBookScreen.ConfirmFormState confirmformstate)
    {
        screen = orderbookscreen;
        this.record = record;
        this.spinner = spinner;
        items = list;
        checkBox = checkbox;
        group = checkboxgroup;
        formState = confirmformstate;
    }

    @Override
    public final void onItemSelected(AdapterView adapterview, View view, int i, long l)
    {
        // The spinner's tag marks a selection other than the default entry
        if (record.typeCode == 2 && i != 1 ? spinner.getTag() == null : record.typeCode != 2 && i == 1 && spinner.getTag() == null)
        {
            // Example: with typeCode 2, position 0 or 2 sets the tag; with any other typeCode only
            // position 1 sets it, and only when no tag is set yet.
            spinner.setTag(Integer.valueOf(1));
        }
        // Picking the default again clears the tag, so the red colour below goes away.
        if (record.typeCode == 2 && i == 1 || record.typeCode != 2 && i == 0)
        {
            // The default position is 1 when typeCode is 2 and 0 otherwise.
            spinner.setTag(null);
        }
        // The colours are ARGB: 0xffff0000 is opaque red and 0xff000000 opaque black.
        if (spinner.getTag() != null)
        {
            ((TextView)view).setTextColor(0xffff0000);
        } else
        {
            ((TextView)view).setTextColor(0xff000000);
        }
        // The first call only adds a marker to the list and leaves the checkbox alone; every later
        // selection ticks the checkbox and notifies the group.
        if (items.isEmpty())
        {
            // Once this marker is added the list is never empty again here, so every later call
            // takes the else branch.
            items.add(new Object());
        } else
        {
            checkBox.setChecked(true);
            // The group is told after the checkbox is ticked, so it sees the box already checked.
            group.onBoxChecked(checkBox);
        }
        // Runs on every selection so the confirm button matches the new checkbox state.
        formState.updateConfirmButton();
    }

    @Override
    public final void onNothingSelected(AdapterView adapterview)
    {
    }

    final OrderBookScreen screen;
    final CheckBox checkBox;
    final OrderBookScreen.CheckBoxGroup group;
    final List items;
    final OrderBookScreen.ConfirmFormState formState;
    final AccountInfoCodec.Record record;
    final Spinner spinner;
}
