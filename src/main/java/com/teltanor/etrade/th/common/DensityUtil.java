/*
 * Converts dp sizes to whole pixels from the context's display density; 3 dp at density 1.5 gives
 * 5.
 */
package com.teltanor.etrade.th.common;

import android.content.Context;

public final class DensityUtil {
    /**
     * Density-independent pixels to screen pixels, rounded to the nearest pixel.
     */
    public static int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
