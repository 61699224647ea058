/*
 * Classifies Android remote-control key codes into the actions the player reacts to: digits,
 * volume, D-pad moves, paging and play/pause. Every predicate except isPlayPauseEvent first passes
 * the code through getMappedKeyCodeForDevice, which hands it back unchanged, so a per-device
 * remapping added there would reach all of them at once. The predicates that take a nullable code
 * answer false for null, so callers can pass an optional code straight in. The object holds no
 * state, and several predicates overlap; for example, DPAD_CENTER counts as both forward and
 * enter.
 */
package com.brivofen.android.ottplayer.helper

import android.view.KeyEvent

object DPadKeyHelper {
    /**
     * Single hook for device-specific key remapping; it returns the code as is, so every mapped
     * predicate compares the raw Android code.
     */
    fun getMappedKeyCodeForDevice(code: Int): Int {
        return code
    }

    /* Kodi -----------------------------------------------------------------------------------------------------------------------------------*/
    const val CODE_KODI = 472
    /* Kodi END -------------------------------------------------------------------------------------------------------------------------------*/

    fun isNumberKeyEvent(keyCode: Int): Boolean {
        val keycode = getMappedKeyCodeForDevice(keyCode)
        // Accepts both the top-row digits and the numeric keypad digits, twenty codes in all;
        // getDigit expects a code that passed this check, e.g. KEYCODE_7 (14) minus KEYCODE_0 (7)
        // gives 7, NUMPAD_3 (147) minus NUMPAD_0 (144) gives 3.
        return keycode == KeyEvent.KEYCODE_0 ||
                keycode == KeyEvent.KEYCODE_1 ||
                keycode == KeyEvent.KEYCODE_2 ||
                keycode == KeyEvent.KEYCODE_3 ||
                keycode == KeyEvent.KEYCODE_4 ||
                keycode == KeyEvent.KEYCODE_5 ||
                keycode == KeyEvent.KEYCODE_6 ||
                keycode == KeyEvent.KEYCODE_7 ||
                keycode == KeyEvent.KEYCODE_8 ||
                keycode == KeyEvent.KEYCODE_9 ||
                keycode == KeyEvent.KEYCODE_NUMPAD_0 ||
                keycode == KeyEvent.KEYCODE_NUMPAD_1 ||
                keycode == KeyEvent.KEYCODE_NUMPAD_2 ||
                keycode == KeyEvent.KEYCODE_NUMPAD_3 ||
                keycode == KeyEvent.KEYCODE_NUMPAD_4 ||
                keycode == KeyEvent.KEYCODE_NUMPAD_5 ||
                keycode == KeyEvent.KEYCODE_NUMPAD_6 ||
                keycode == KeyEvent.KEYCODE_NUMPAD_7 ||
                keycode == KeyEvent.KEYCODE_NUMPAD_8 ||
                keycode == KeyEvent.KEYCODE_NUMPAD_9
    }

    /**
     * The digit of a number key: KEYCODE_0..9 and NUMPAD_0..9 are two runs of consecutive codes.
     */
    fun getDigit(keyCode: Int): Int =
        keyCode - if (keyCode >= KeyEvent.KEYCODE_NUMPAD_0) KeyEvent.KEYCODE_NUMPAD_0 else KeyEvent.KEYCODE_0

    fun isVolumeEvent(keyCode: Int): Boolean {
        val keycode = getMappedKeyCodeForDevice(keyCode)
        return keycode == KeyEvent.KEYCODE_VOLUME_UP || keycode == KeyEvent.KEYCODE_VOLUME_DOWN
    }

    fun isBackwardNavigationEvent(keyCode: Int): Boolean {
        return getMappedKeyCodeForDevice(keyCode) == KeyEvent.KEYCODE_DPAD_LEFT
    }

    fun isForwardNavigationEvent(keyCode: Int): Boolean {
        val keycode = getMappedKeyCodeForDevice(keyCode)
        // Both the center key and the right arrow count as moving forward, while
        // isBackwardNavigationEvent accepts only the left arrow.
        return keycode == KeyEvent.KEYCODE_DPAD_CENTER || keycode == KeyEvent.KEYCODE_DPAD_RIGHT
    }

    fun isEnterKeyEvent(keyCode: Int): Boolean {
        return getMappedKeyCodeForDevice(keyCode) == KeyEvent.KEYCODE_DPAD_CENTER
    }

    fun isUpNavigationEvent(keyCode: Int?): Boolean {
        // Channel up on a remote acts like D-pad up, as channel down does in
        // isDownNavigationEvent.
        return keyCode != null &&
                (getMappedKeyCodeForDevice(keyCode) == KeyEvent.KEYCODE_DPAD_UP || getMappedKeyCodeForDevice(keyCode) == KeyEvent.KEYCODE_CHANNEL_UP)
    }

    fun isDownNavigationEvent(keyCode: Int?): Boolean {
        return keyCode != null &&
                (getMappedKeyCodeForDevice(keyCode) == KeyEvent.KEYCODE_DPAD_DOWN || getMappedKeyCodeForDevice(keyCode) == KeyEvent.KEYCODE_CHANNEL_DOWN)
    }

    fun isLeftNavigationEvent(keyCode: Int?): Boolean {
        // A left Shift key press is treated as a left move, as right Shift is in
        // isRightNavigationEvent.
        return keyCode != null &&
                (getMappedKeyCodeForDevice(keyCode) == KeyEvent.KEYCODE_DPAD_LEFT || getMappedKeyCodeForDevice(keyCode) == KeyEvent.KEYCODE_SHIFT_LEFT)
    }

    fun isRightNavigationEvent(keyCode: Int?): Boolean {
        return keyCode != null &&
                (getMappedKeyCodeForDevice(keyCode) == KeyEvent.KEYCODE_DPAD_RIGHT || getMappedKeyCodeForDevice(keyCode) == KeyEvent.KEYCODE_SHIFT_RIGHT)
    }

    fun isPageDownNavigationEvent(keyCode: Int?): Boolean {
        // The media-next key pages down and, in isPageUpNavigationEvent, media-previous pages up.
        return keyCode != null &&
                (getMappedKeyCodeForDevice(keyCode) == KeyEvent.KEYCODE_PAGE_DOWN || getMappedKeyCodeForDevice(keyCode) == KeyEvent.KEYCODE_MEDIA_NEXT)
    }

    fun isPageUpNavigationEvent(keyCode: Int?): Boolean {
        return keyCode != null &&
                (getMappedKeyCodeForDevice(keyCode) == KeyEvent.KEYCODE_PAGE_UP || getMappedKeyCodeForDevice(keyCode) == KeyEvent.KEYCODE_MEDIA_PREVIOUS)
    }

    fun isPlayPauseEvent(keyCode: Int?): Boolean {
        // Compares the raw code without getMappedKeyCodeForDevice; the three media play/pause keys
        // and Break all count as toggling playback.
        return keyCode != null &&
                (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
                        keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE ||
                        keyCode == KeyEvent.KEYCODE_MEDIA_PLAY ||
                        keyCode == KeyEvent.KEYCODE_BREAK)
    }
}
