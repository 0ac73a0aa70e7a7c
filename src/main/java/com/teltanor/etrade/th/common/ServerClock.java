/*
 * Keeps the offset between device and server clocks in SessionState.lastUpdated and applies it to
 * give the server time.
 */
package com.teltanor.etrade.th.common;

import com.teltanor.core.time.PreciseDateTime;

import java.util.Calendar;

public final class ServerClock {
    public static Calendar currentServerTime()
    {
        Calendar calendar = Calendar.getInstance();
        // Example: a device time of 15,000 ms with an offset of 1,000 ms gives a server time of
        // 14,000 ms.
        calendar.setTimeInMillis(calendar.getTimeInMillis() - SessionState.getInstance().lastUpdated);
        return calendar;
    }

    public static void syncServerTime(PreciseDateTime serverDateTime)
    {
        Calendar now = Calendar.getInstance();
        Calendar serverTime = serverDateTime.toCalendar();
        // The offset is device time minus server time: a device at 10,000 ms and a server at 9,000
        // ms store 1,000.
        SessionState.getInstance().lastUpdated = (now.getTimeInMillis() - serverTime.getTimeInMillis());
    }
}
