package com.brivofen.android.ottplayer.utils

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings

object AndroidID {

    /**
     * The device's ANDROID_ID, or "" when it cannot be read.
     */
    @SuppressLint("HardwareIds")
    fun getAndroidID(context: Context): String =
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
}
