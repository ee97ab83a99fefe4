package com.garlabex.rahayauchungumarioonyimbompya;

/**
 * The status of a SHOUTcast server, as its status page (/7.html) tells it: whether the stream is
 * online, its listener counts, its bitrate and the title it is playing. The one shared
 * {@link #empty()} instance stands for "no status".
 */
class ShoutcastInfo
{
    /**
     * As the only instance, it can be recognised by reference.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    final int online, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    private final String stationName;

    /**
     * The parameters follow the order of the status line, not of the fields, so parse passes
     * numbers[0] to numbers[5] straight through.
     */
    private ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners,
                          int uniqueListeners, int bitrate, String stationName)
    {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.stationName = stationName;
    }

    /**
     * @return the shared instance that means no status is known
     */
    static ShoutcastInfo empty()
    {
        return EMPTY;
    }

    /**
     * Reads a status line: current listeners, status (1 online), peak listeners, max listeners,
     * unique listeners, bitrate, song title, separated by commas (the title may hold commas).
     *
     * @param line the status page's text, markup already removed
     * @return the status, or null when the line is not a status line
     */
    static ShoutcastInfo parse(String line)
    {
        // The limit of 7 keeps commas in the title: "5,1,9,100,4,128,A, B" gives the title "A, B".
        // Fewer than 7 parts means this is not a status line.
        String[] parts = line.trim().split(",", 7);
        if (parts.length < 7)
            return null;
        int[] numbers = new int[6];
        try
        {
            // A non-integer in any of the first six fields rejects the whole line.
            for (int i = 0; i < numbers.length; i++)
                numbers[i] = Integer.parseInt(parts[i].trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
        return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], parts[6].trim());
    }

    /**
     * @return the title the stream is playing, as the status page gives it; never null
     */
    String getStationName()
    {
        return stationName;
    }
}
