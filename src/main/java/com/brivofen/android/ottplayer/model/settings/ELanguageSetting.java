package com.brivofen.android.ottplayer.model.settings;

/**
 * The language preferences the app keeps: audio, subtitles and the user interface.
 */
public enum ELanguageSetting {
    /**
     * Reordering changes ordinal() and the order of values().
     */
    AUDIO, SUBTITLES, USER_INTERFACE
}
