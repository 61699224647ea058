/*
 * Sends debug messages to Android's log under one fixed tag.
 */
package com.brivofen.android.ottplayer.utils

import android.util.Log

object LogUtils {
    private const val TAG = "OttPlayer"

    @JvmStatic
    fun LOGD(message: String) {
        Log.d(TAG, message)
    }
}
