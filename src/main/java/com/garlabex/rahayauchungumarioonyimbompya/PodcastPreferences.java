package com.garlabex.rahayauchungumarioonyimbompya;

import android.content.Context;

/**
 * The podcast settings kept in the app's preferences.
 */
final class PodcastPreferences
{
    private static final String PREFERENCES = "podcast_preferences";

    private static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences()
    {
    }

    /**
     * @return The stored player type, STREAM when none or an unknown one is stored.
     */
    static PlayerType getPlayerType(Context context)
    {
        String name = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name());
        try
        {
            // valueOf throws on a name that matches no constant, and such a stored value falls
            // back to STREAM.
            return PlayerType.valueOf(name);
        }
        catch (IllegalArgumentException e)
        {
            return PlayerType.STREAM;
        }
    }
}
