package com.garlabex.rahayauchungumarioonyimbompya;

import java.util.Locale;

/**
 * Formats play times for the time labels.
 */
final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    /**
     * @param ms A time in milliseconds.
     * @return The time as minutes and seconds, "m:ss"; 0 gives "0:00".
     */
    static String format(int ms)
    {
        // Integer division drops the part below a second: 61999 gives "1:01". Minutes are not
        // capped, so 3600000 gives "60:00".
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
