/*
 * Five callbacks typed by the row item T: one item with its column index, a whole list, a clear,
 * and a pair of loading calls.
 */
package com.teltanor.component;

import java.util.List;

/**
 * Told by KGIListView what the user did with its rows: a selection, a cleared selection, a new
 * order of the rows, and the start and end of a pull to refresh.
 */
public interface DataListener<T> {

	void clear();

	void setItem(int column, T item);

	void setItems(List<T> items);

	void showLoading();

	void hideLoading();
}
