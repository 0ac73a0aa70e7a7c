package com.teltanor.etrade.th.screen.function;

import android.view.View;
import android.widget.AdapterView;

final class SearchResultSelectFunction$3 implements AdapterView.OnItemClickListener {

    SearchResultSelectFunction$3(final SearchResultSelectFunction owner) {
        this.owner = owner;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterview, View view, int position, long id1)
    {
        if(position == 0)
        {
            // Row 0 is the header; tapping it returns to the first level.
            owner.loadItems();
            return;
        }
        final com.teltanor.etrade.th.screen.function.SearchResultSelectFunction.SelectItem item =
                (com.teltanor.etrade.th.screen.function.SearchResultSelectFunction.SelectItem)owner.list.getItemAtPosition(position);
        // The progress row has no value and is ignored.
        if(item.value == null)
        {
            return;
        }
        if(!owner.params.enabled)
        {
            item.selected = true;
        }
        item.selected = true;
        // The tapped row is marked selected so submit includes it and starts there.
        owner.submit(item);
    }

    final SearchResultSelectFunction owner;
}
