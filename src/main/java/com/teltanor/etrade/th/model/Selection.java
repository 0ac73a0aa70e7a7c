/*
 * Tracks a bounded selection seeded from the session's page index.
 */
package com.teltanor.etrade.th.model;

import com.teltanor.etrade.th.common.PagedList;
import com.teltanor.etrade.th.common.SessionState;

public final class Selection {

	public int min;
	public int max;
	public int current;

	public ResultListener listener;
	public Callback callback;
	public ScreenState filter;
	
	public int[] values = null;
	public boolean enabled = true;

	public Selection(int min, int max) {
		this.min = min;
		this.max = max;
		// Starts from the shared session page index, whatever the bounds.
		this.current = SessionState.getInstance().pageIndex;
	}
	
	/**
	 * Uses max 1, then keeps current only if it is listed in values; e.g. page index 3 with values
	 * {1, 2} falls back to 1. Null or empty values leave it unchanged.
	 */
	public Selection(int min, int[] values) {
		this(min, 1);
		this.values = values;
		
		if((this.values != null) && (this.values.length > 0)) {
			boolean found = false;
			
			for(int i = 0; i < this.values.length; i++) {
				if(this.values[i] == this.current) {
					found = true;
					break;
				}
			}
			
			if(!found) {
				this.current = this.values[0];
			}
		}
	}

	public interface Callback {
		void run();
	}

	public interface ResultListener {
		void onResult(PagedList<?> rowList);
	}
	
}
