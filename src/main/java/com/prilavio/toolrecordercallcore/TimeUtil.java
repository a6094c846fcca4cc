package com.prilavio.toolrecordercallcore;

import java.util.Calendar;

public class TimeUtil {

    /**
     * Difference between the given time and now in calendar days (calendarField is
     * Calendar.DAY_OF_YEAR): 0 is today, -1 yesterday, 1 tomorrow.
     */
    public static long getDifference(long timeMillis, int calendarField) {
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(timeMillis);
        Calendar now = Calendar.getInstance();

        // The zone and daylight offsets are added so that days are counted on local midnights.
        long thenDays = (then.getTimeInMillis() + then.get(Calendar.ZONE_OFFSET) + then.get(Calendar.DST_OFFSET)) / 86400000L;
        long nowDays = (now.getTimeInMillis() + now.get(Calendar.ZONE_OFFSET) + now.get(Calendar.DST_OFFSET)) / 86400000L;
        return thenDays - nowDays;
    }
}
