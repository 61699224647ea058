/*
 * Base for IntentService workers that refresh the local database in the background. Each subclass
 * supplies the actual update step and may add its own rescheduling.
 */
package com.brivofen.android.ottplayer.dbupdateservice

import android.app.IntentService
import android.content.Intent
import android.os.Process

import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper

abstract class BaseUpdateDbService(tag: String) : IntentService(tag)  {
    override fun onHandleIntent(intent: Intent?) {
        // The database update runs only when the stored "base_url" is present and non-empty. MHApi
        // is initialised with it before updateDb is called.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
        //if base url is null or empty don't call init
        SharedPreferencesHelper.getAppPrefs().getString("base_url", null)?.let { baseUrl ->
            if (baseUrl.isNotEmpty()) {
                MHApi.init(applicationContext, baseUrl)
                updateDb(intent)
            }
        }
        // Runs even when the update was skipped. The default does nothing.
        rescheduleUpdate()
    }

    protected abstract fun updateDb(intent: Intent?)

    protected open fun rescheduleUpdate() {}
}
