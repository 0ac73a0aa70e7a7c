package com.teltanor.etrade.th.records;

import android.app.Activity;

/**
 * Alternate variant of the report message with a different function code
 * ({@code 0xA000000E}). Uses the same request/response layout as
 * {@link ReportMessage}.
 */
public final class ReportMessageAlt extends ReportMessage {

    public ReportMessageAlt(Activity activity, int timeoutSeconds) {
        super(activity, timeoutSeconds);
    }

    /** Request function code: {@code 0xA000000E}. */
    @Override
    public final int getFunctionCode() {
        // Sums to -1610612722, which is 0xA000000E: four above the parent's 0xA000000A. Encoding
        // and decoding are inherited unchanged.
        return -1610612750 + 28;
    }
}
