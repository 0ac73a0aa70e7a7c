/*
 * Generic over the row type T, though no method takes or returns a T.
 */
package com.teltanor.component;

import android.view.View;

/**
 * Gives each body row of a KGIListView a sub view under its cells, shown while expanded.
 */
public interface ExpandableView<T> {

	View getView();

	/**
	 * Height of the sub view in pixels.
	 */
	int getPosition();

	boolean isExpanded();
}
