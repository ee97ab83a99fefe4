package com.garlabex.rahayauchungumarioonyimbompya;

/**
 * State of a playlist manager's last LOAD, EXPAND or SAVE request. The managers store it by
 * name in their preferences (key STATUS) and send it by name in their broadcasts (extra STATUS),
 * so the constant names must not change.
 */
enum LoadStatus
{
    /** Nothing has been requested yet */
    UNKNOWN,
    /** The playlist file is being read */
    LOADING,
    /** The playlist file was older than the allowed age and was not read */
    STALE,
    /** The playlist file was read and is recent enough */
    FRESH,
    /** There is no playlist file */
    NOT_FOUND,
    /** The playlist file could not be read */
    ERROR_LOADING,
    /** The playlist is being written to its file */
    SAVING,
    /** The playlist could not be written */
    ERROR_SAVING,
    /** The playlist was written */
    SAVED,
    /** The playlist is being expanded from the track resources */
    EXPANDING,
    /** A load was cancelled */
    CANCELLED_LOADING,
    /** An expansion was cancelled */
    CANCELLED_EXPANDING,
    /** The playlist was expanded */
    EXPANDED,
    /** The playlist could not be expanded */
    ERROR_EXPANDING
}
