/*
 * Checks the header-sort cycle of KGIListView with a one-column list of Integers. Each tap on the
 * header goes to descending, then ascending, then back to the given order, prefixing the header
 * text with ▼ or ▲ and passing the new order to the DataListener. The builder from numbers
 * supplies the header view and compares items with compareTo.
 */
package com.teltanor.component;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KGIListViewTest {

    /** One column of numbers, compared by value. */
    private static ItemLayoutHelper<Integer> numbers(final List<View> header) {
        return new ItemLayoutHelper<Integer>() {
            public int getColumnCount() { return 40; }
            public int getRowCount() { return 30; }
            public int[] getOffsets() { return new int[] {1}; }
            public View[] getChildren() { return header.toArray(new View[0]); }
            public View[] getChildrenAt(int count) {
                View[] views = new View[count];
                for (int i = 0; i < count; i++) views[i] = new TextView(RuntimeEnvironment.getApplication());
                return views;
            }
            public int getCount() { return 1; }
            // This gives natural Integer order; the test expects the first tap to show the reverse
            // of it.
            public int indexOf(Integer left, Integer right, int column) { return left.compareTo(right); }
            public void layoutItem(View cell, int row, int column, Integer item) { ((TextView) cell).setText("" + item); }
        };
    }

    @Test
    public void headerTapsSortDescendingThenAscendingThenRestore() {
        KGIListView<Integer> list = new KGIListView<Integer>(RuntimeEnvironment.getApplication());
        TextView header = new TextView(RuntimeEnvironment.getApplication());
        header.setText("Price");
        // Each setItems call is copied, so the list keeps the order as it stood at that call.
        final List<List<Integer>> told = new ArrayList<List<Integer>>();
        list.setBuilder(numbers(Arrays.<View>asList(header)));
        list.setEnableSort(true);
        list.setOnActionListener(new DataListener<Integer>() {
            public void clear() {}
            public void setItem(int column, Integer item) {}
            public void setItems(List<Integer> items) { told.add(new ArrayList<Integer>(items)); }
            public void showLoading() {}
            public void hideLoading() {}
        });
        list.refreshHeader();
        List<Integer> body = Arrays.asList(3, 1, 2);
        list.setBody(body);

        // With body 3, 1, 2 the first tap gives 3, 2, 1, the second 1, 2, 3, and the third
        // restores 3, 1, 2.
        header.performClick();
        assertEquals(Arrays.asList(3, 2, 1), list.visibleItems);
        assertEquals("▼Price", header.getText().toString());
        header.performClick();
        assertEquals(Arrays.asList(1, 2, 3), list.visibleItems);
        assertEquals("▲Price", header.getText().toString());
        header.performClick();
        assertEquals(body, list.visibleItems);
        assertEquals("Price", header.getText().toString());
        // Exactly three recorded orders show that only the taps called setItems; setBody did not.
        assertEquals(Arrays.asList(Arrays.asList(3, 2, 1), Arrays.asList(1, 2, 3), body), told);
        // The caller's list is never reordered.
        assertEquals(Arrays.asList(3, 1, 2), body);
    }
}
