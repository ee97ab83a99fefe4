package com.garlabex.rahayauchungumarioonyimbompya;

/**
 * How the audio is played; the PLAYER_TYPE extra carries the ordinal.
 */
enum PlayerType
{
    /**
     * Played as a stream by the audio service.
     */
    STREAM
}
