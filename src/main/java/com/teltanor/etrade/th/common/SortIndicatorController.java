/*
 * Turns a row of header TextViews into sort buttons. A click on a new header clears the arrow from
 * the previous one and selects the new one as ▼, while repeat clicks on the same header cycle its
 * state, prefixing ▼, ▲ or nothing. selectedIndex and sortState are shared by every header's click
 * handler, and the listener receives both after each click. sortState uses 0 for none, 2 for ▼ and
 * 1 for ▲.
 */
package com.teltanor.etrade.th.common;

import android.view.View;
import android.widget.TextView;

import java.util.List;

public final class SortIndicatorController {
    int sortState = 0;

    public interface SortChangeListener {
        public void onSortChanged(int sortIndex, int sortState);
    }

    /**
     * Set to -1 while no header is selected.
     */
    int selectedIndex = -1;

    private List<TextView> headerViews;
    SortChangeListener listener;

    public SortIndicatorController(List<TextView> views, SortChangeListener sortChangeListener) {
        headerViews = views;

        listener = sortChangeListener;

        int count = views.size();
        for (int i = 0; i < count; i++) {
            final int index = i;
            TextView view = views.get(i);
            // Null entries get no click handler but keep their position, so indexes still match
            // the list.
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView header;
                        String text;

                        header = ((TextView) v);
                        if (selectedIndex != index) {
                            clearSortIndicator();
                            selectedIndex = index;
                            sortState = 2;
                            text = header.getText().toString();
                            // The new header's text is prefixed without stripping, relying on
                            // clearSortIndicator having removed the arrows when that header was
                            // last deselected.
                            text = "▼" + text;
                        } else {
                            // cycle: none -> descending -> ascending -> none
                            if (sortState == 0) {
                                sortState = 2;
                            } else if (sortState == 2) {
                                sortState = 1;
                            } else {
                                sortState = 0;
                            }

                            text = header.getText().toString();
                            text = text.replaceAll("▲", "");
                            text = text.replaceAll("▼", "");
                            if (sortState == 2) {
                                text = "▼" + text;
                            } else if (sortState == 1) {
                                text = "▲" + text;
                            }

                        }

                        header.setText(text);
                        listener.onSortChanged(selectedIndex, sortState);
                    }
                });
            }
        }
    }

    /**
     * Strips both arrows from the selected header and resets to no selection; calling it when
     * nothing is selected does nothing.
     */
    public final void clearSortIndicator() {
        if (selectedIndex != -1) {
            TextView header;
            String text;

            header = headerViews.get(selectedIndex);
            text = header.getText().toString();
            text = text.replaceAll("▲", "");
            text = text.replaceAll("▼", "");
            header.setText(text);

            selectedIndex = -1;
            sortState = 0;
        }
    }


}
