package com.obsator.comparators;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

/**
 * Compares Dates in time order, nulls first. With ignoreTime set, only the
 * day counts: two dates of the same day compare equal.
 */
public class DateComparator implements Comparator, Serializable {

    /** Whether the time of day is ignored */
    protected boolean ignoreTime;

    public int compare(Object o1, Object o2) {
        if (o1 == null) return o2 == null ? 0 : -1;
        if (o2 == null) return 1;
        long t1 = time((Date) o1);
        long t2 = time((Date) o2);
        return t1 < t2 ? -1 : (t1 == t2 ? 0 : 1);
    }

    private long time(Date date) {
        if (!ignoreTime) return date.getTime();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public boolean getIgnoreTime() {
        return ignoreTime;
    }

    public void setIgnoreTime(boolean ignoreTime) {
        this.ignoreTime = ignoreTime;
    }
}
