/*
 * Three separate lookups turn order-status bytes into text. One names a single detail status, one
 * builds a display label from a group status refined by the detail status, and one gives a short
 * code from the same pair. Any byte not listed yields the empty string rather than null, so
 * callers can display the result directly.
 */
package com.teltanor.etrade.th.common;

/**
 * Maps order-status bytes to display labels and short status codes.
 */
public final class OrderStatusText {

    /**
     * Covers 0 to 4 and 10 to 20. Both 1 and 4 read "Approve Rejected", and any other value, such
     * as 5, returns "".
     */
    public static String orderStatusName(byte value) {
        String s = "";
        if (value == 0)
            s = "Rejected";
        else if (value == 1)
            s = "Approve Rejected";
        else if (value == 2)
            s = "Reject Change";
        else if (value == 3)
            s = "Reject Cancel";
        else if (value == 4)
            s = "Approve Rejected";
        else if (value == 10)
            s = "Pending New";
        else if (value == 11)
            s = "Confirm Order";
        else if (value == 12)
            s = "Pending Cancel";
        else if (value == 13)
            s = "Confirm Cancelled";
        else if (value == 14)
            s = "Need Approve";
        else if (value == 15)
            s = "Matched";
        else if (value == 16)
            s = "Change Order";
        else if (value == 17)
            s = "Change Account";
        else if (value == 18)
            s = "Chg to Limit";
        else if (value == 19)
            s = "Cancelled";
        else if (value == 20)
            s = "Approved";

        return s;
    }

    /**
     * The group status picks the branch, and the detail status splits some of them: group 40 with
     * detail 13 gives "Partial Cancelled", and with any other detail "Matched". Groups 35 and 50
     * ignore the detail.
     */
    public static String orderStatusDetail(byte groupStatus, byte detailStatus) {
        String s = "";

        if (groupStatus == 0) {
            if (detailStatus == 14)
                s = "Wait Approve";
            else
                s = "Pending(PO)";
        }
        else if (groupStatus == 10) {
            if (detailStatus == 10)
                s = "Pending (PO)";
            else
                s = "Pending New (OF)";
        }
        else if (groupStatus == 20) {
            if (detailStatus == 1 || detailStatus == 4)
                s = "Approve Rejected";
            else
                s = "Rejected";
        }
        else if (groupStatus == 30) {
            if (detailStatus == 12)
                s = "Pending Cancel";
            else
                s = "Open";
        }
        else if (groupStatus == 35)
            s = "Partial Matched";
        else if (groupStatus == 40) {
            if (detailStatus == 13)
                s = "Partial Cancelled";
            else
                s = "Matched";
        }
        else if (groupStatus == 50)
            s = "Cancelled";

        return s;
    }

    /**
     * Uses the same group values as orderStatusDetail, but here groups 10 and 20 ignore the
     * detail. For group 50, detail 19 gives "C" and anything else "X", the same code that group 40
     * gives with detail 13.
     */
    public static String orderStatusCode(byte groupStatus, byte detailStatus) {
        String s = "";

        if (groupStatus == 0) {
            if (detailStatus == 14)
                s = "A";
            else
                s = "PO";
        }
        else if (groupStatus == 10)
            s = "PO";
        else if (groupStatus == 20)
            s = "R";
        else if (groupStatus == 30) {
            if (detailStatus == 12)
                s = "PX";
            else
                s = "O";
        }
        else if (groupStatus == 35)
            s = "PM";
        else if (groupStatus == 40) {
            if (detailStatus == 13)
                s = "X";
            else
                s = "M";
        }
        else if (groupStatus == 50) {
            if (detailStatus == 19)
                s = "C";
            else
                s = "X";
        }

        return s;
    }
}
