/*
 * Allows idle limits of 0 to 480 minutes and tells whether a positive limit has elapsed.
 */
package org.ixrotia.mobile;

final class SessionTiming {
    static boolean valid(int minutes) { return minutes >= 0 && minutes <= 480; }
    static boolean expired(int minutes, long activeAt, long now) {
        return valid(minutes) && minutes > 0 && now - activeAt >= minutes * 60_000L;
    }
}
