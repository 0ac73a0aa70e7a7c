/*
 * Groups resource IDs from the generated R class into lowercase holder classes named like R's own,
 * for the list, paging and edit widgets. Each field takes its R value when its holder class is
 * first initialized.
 */
package com.teltanor.component;

/**
 * The resources that the list, paging and edit widgets reach by name.
 */
public final class ComponentRes {

	public static final class dimen {
		public static final int touchinterceptor_normal_height = R.dimen.touchinterceptor_normal_height;
		public static final int touchinterceptor_expanded_height = R.dimen.touchinterceptor_expanded_height;
		public static final int touchinterceptor_scroll_speed1 = R.dimen.touchinterceptor_scroll_speed1;
		public static final int touchinterceptor_scroll_speed2 = R.dimen.touchinterceptor_scroll_speed2;
	}

	public static final class id {
		public static final int btn_next = R.id.btn_next;
		public static final int btn_prev = R.id.btn_prev;
		public static final int et_page = R.id.et_page;
	}

	public static final class layout {
		public static final int pagination = R.layout.pagination;
		public static final int pagination_input = R.layout.pagination_input;
	}

	public static final class string {
		public static final int ok = R.string.ok;
		public static final int cancel = R.string.cancel;
	}

	/**
	 * Pagination and VolEditText are attribute arrays for obtainStyledAttributes, and the
	 * _showMode and _maxLength ints index into the TypedArray it returns. VolEditText is also
	 * re-exported by AppResources.Styleable.
	 */
	public static final class styleable {
		public static final int[] Pagination = R.styleable.Pagination;
		public static final int Pagination_showMode = R.styleable.Pagination_showMode;
		public static final int[] VolEditText = R.styleable.VolEditText;
		public static final int VolEditText_maxLength = R.styleable.VolEditText_maxLength;
	}
}
