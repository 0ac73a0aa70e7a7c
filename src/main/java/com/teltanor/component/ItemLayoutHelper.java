/*
 * Callback contract over row type T with no code of its own, so the implementer decides every
 * size, view and cell text.
 */
package com.teltanor.component;

import android.view.View;

/**
 * Builds and fills the cells of a KGIListView: the header cells, the cells of one row, their
 * widths and heights, the text of a cell and the order of two rows by a column.
 */
public interface ItemLayoutHelper<T> {

	/**
	 * Height of a body row in pixels; a negative value is a minimum height.
	 */
	int getColumnCount();

	/**
	 * Height of the header row in pixels; a negative value is a minimum height.
	 */
	int getRowCount();

	/**
	 * Width of each column: a positive value is a weight, a negative one a width in pixels.
	 */
	int[] getOffsets();

	View[] getChildren();

	View[] getChildrenAt(int count);

	/**
	 * Number of cells in a row.
	 */
	int getCount();

	/**
	 * Compares two rows by the given column, as a Comparator does.
	 */
	int indexOf(T left, T right, int column);

	/**
	 * Receives the cell view, its row and column indexes and the row item, so one implementation
	 * can fill any cell.
	 */
	void layoutItem(View cell, int row, int column, T item);
}
