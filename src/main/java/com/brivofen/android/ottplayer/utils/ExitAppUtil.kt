package com.brivofen.android.ottplayer.utils

import android.app.Activity
import android.content.Intent
import com.brivofen.android.ottplayer.base.BaseApplication

object ExitAppUtil {

    /**
     * Every BaseActivity finishes itself on "kill_app_broadcast"; the given activity is finished
     * too, in case it is not one of them.
     */
    fun exitApp(activity: Activity?) {
        // Without an activity, the application context sends the broadcast.
        val context = activity ?: BaseApplication.getAppContext()
        // setPackage keeps the broadcast inside this app.
        context.sendBroadcast(Intent("kill_app_broadcast").setPackage(context.packageName))
        activity?.finish()
    }
}
