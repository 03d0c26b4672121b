/*
 * Small static helpers for string encoding and for formatting durations.
 */
package com.landato.liveplus.util;

public class StringUtils {
    public static byte[] getUTF8Bytes(String str) {
        try {
            return str.getBytes("UTF-8");
        } catch (Exception ex) {
            // Returns null instead of throwing, and this also covers a null argument because the
            // NullPointerException is caught as well.
            return null;
        }
    }

    /**
     * Splits milliseconds into days, hours, minutes, seconds and milliseconds by repeated modulo
     * and division, so 90061001 gives "1d 1h 1m 1s 1ms " with a trailing space. Zero parts are
     * skipped, so 0 or any negative value gives an empty string.
     */
    public static String getDurationMs(long ms) {
        int durationMillis = (int) (ms % 1000);
        ms /= 1000;
        int durationSeconds = (int) ((ms % 60));
        ms /= 60;
        int durationMinutes = (int) ((ms % 60));
        ms /= 60;
        int durationHours = (int) ((ms % 24));
        int durationDays = (int) ((ms / 24));

        StringBuilder duration = new StringBuilder();
        if (durationDays > 0) {
            duration.append(durationDays + "d ");
        }
        if (durationHours > 0) {
            duration.append(durationHours + "h ");
        }
        if (durationMinutes > 0) {
            duration.append(durationMinutes + "m ");
        }
        if (durationSeconds > 0) {
            duration.append(durationSeconds + "s ");
        }
        if (durationMillis > 0) {
            duration.append(durationMillis + "ms ");
        }

        return duration.toString();
    }
}
