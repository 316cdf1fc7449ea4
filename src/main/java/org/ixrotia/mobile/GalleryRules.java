/*
 * Computes midnight-aligned time windows for gallery filters and decides whether a playback
 * position is worth resuming.
 */
package org.ixrotia.mobile;

import java.util.Calendar;
import java.util.TimeZone;

final class GalleryRules {
    /**
     * Selector 0 means no filter; 2 spans yesterday to today at midnight, 3 spans six days back to
     * tomorrow, any other value spans today to tomorrow; for example 3 at 15:00 gives midnight six
     * days earlier to the next midnight.
     */
    static long[] period(int selector, long timestampMillis, TimeZone timeZone) {
        if (selector == 0) return null;
        Calendar start = Calendar.getInstance(timeZone);
        start.setTimeInMillis(timestampMillis);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        Calendar end = (Calendar) start.clone();
        if (selector == 2) start.add(Calendar.DATE, -1);
        else {
            end.add(Calendar.DATE, 1);
            if (selector == 3) start.add(Calendar.DATE, -6);
        }
        return new long[]{start.getTimeInMillis(), end.getTimeInMillis()};
    }

    static boolean resumable(long position, long duration, boolean sameItem) {
        // A duration of zero or less only needs the 5 s minimum; with duration 60000, position
        // 58000 fails because it is not before 57000.
        return sameItem && position >= 5000 && (duration <= 0 || position < duration - 3000);
    }
}
