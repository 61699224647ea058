/*
 * Refreshes the recommended-EPG table on a repeating schedule. onHandleWork sets up MHApi from the
 * saved base URL and blocks its worker thread until the most-watched-shows request calls back.
 * That callback replaces the recommended entries and records the time. Each onDestroy schedules
 * the next run about five hours out, through JobScheduler on API 26 and up or an exact alarm below
 * that. Every job call shares JOB_ID, so a new schedule replaces the pending one.
 */
package com.brivofen.android.ottplayer.dbupdateservice

import android.annotation.TargetApi
import android.app.AlarmManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.app.job.JobWorkItem
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.JobIntentService

import com.brivofen.android.ottplayer.analytics.AnalyticsManager
import com.brivofen.android.ottplayer.backend.rest.model.EPGResponseNew
import com.brivofen.android.ottplayer.backend.service.ARestService
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.base.BaseApplication
import com.brivofen.android.ottplayer.databasemodule.DBManager
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper

import java.util.Calendar
import java.util.Random
import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock

import retrofit2.Call

class UpdateRecommendedDBService : JobIntentService() {

    /**
     * Bridges the asynchronous request to the blocking onHandleWork: success and failure both set
     * done under the lock and signal, and await returns only after one of them has run.
     */
    class MostWatchedShowsCallback : ARestService.WrapperCallback<EPGResponseNew> {

        private val lock = ReentrantLock()
        private val condition = lock.newCondition()
        private var done = false

        override fun success(epgResponseNew: EPGResponseNew?) {
            // A null response or null epgs list skips the database write and the timestamp but
            // still releases the waiter.
            epgResponseNew?.epgs?.run {
                AnalyticsManager.trackDebugEvent("update_db_load_day_epg_success", hashMapOf("count" to size.toString()))
                val context = BaseApplication.getAppContext()
                DBManager.getInstance(context).replaceRecommendedEpgs(mapEpgModel(this))
                // The timestamp is device wall-clock milliseconds, not the server seconds used by
                // the EPG update service.
                SharedPreferencesHelper.getUpdateRecommendedDBServiceSharedPreferences(context).edit().putLong("last_recommended_update_timestamp", System.currentTimeMillis()).apply()
            }
            lock.withLock {
                done = true
                condition.signal()
            }
        }

        override fun failure(call: Call<EPGResponseNew>?, t: Throwable?) {
            val map = hashMapOf<String, String>()
            if (t != null) {
                map["error_message"] = t.message ?: ""
                map["error_stacktrace"] = t.stackTrace.toString()
            }
            AnalyticsManager.trackDebugEvent("update_db_load_day_epg_fail", map)
            lock.withLock {
                done = true
                condition.signal()
            }
        }

        fun await() {
            lock.withLock {
                // Waits with no timeout; done keeps a signal that came before await from being lost.
                while (!done) condition.await()
            }
        }
    }

    /**
     * The next run is planned each time the service is destroyed, including runs that skipped the
     * update for lack of a base URL.
     */
    override fun onDestroy() {
        super.onDestroy()
        schedule(this)
    }

    override fun onHandleWork(intent: Intent) {

        // Without a stored, non-empty base URL, the work does nothing.
        SharedPreferencesHelper.getAppPrefs().getString("base_url", null)?.let { baseUrl ->
            if (baseUrl.isNotEmpty()) {
                MHApi.init(applicationContext, baseUrl)
                updateDb()
            }
        }

    }

    private fun updateDb() {
        AnalyticsManager.trackDebugEvent("getMostWatchedShows")
        val mostWatchedShowsCallback = MostWatchedShowsCallback()
        MHApi.getInstance().getMostWatchedShows(mostWatchedShowsCallback, false)
        // Blocks onHandleWork's background thread so the work is not treated as finished before
        // the callback has written the data.
        mostWatchedShowsCallback.await()
    }

    companion object {

        /**
         * The same id is used for enqueueWork, JobInfo and cancel, so they all target one job.
         */
        private const val JOB_ID = 0

        @JvmStatic
        fun start(context: Context) {
            // On API 26 and up, a pending scheduled job with the same id is cancelled first, so
            // the immediate run takes its place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                cancelPendingJob(context)
            }
            JobIntentService.enqueueWork(context, UpdateRecommendedDBService::class.java, JOB_ID, Intent())
        }

        @JvmStatic
        fun schedule(context: Context) {
            // For example, at 14:37 the target becomes 19:00 to 19:59 depending on the random
            // minute, so the delay ranges from about 4h23m to 5h22m.
            val c = Calendar.getInstance()
            val currentTimeMillis = c.timeInMillis
            c.add(Calendar.HOUR_OF_DAY, 5)
            val minutes = Random().nextInt(60)
            c.set(Calendar.MINUTE, minutes)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                cancelPendingJob(context)
                scheduleApi26(context, c.timeInMillis - currentTimeMillis)
            } else {
                scheduleApi19(context, c.timeInMillis)
            }
        }

        @TargetApi(Build.VERSION_CODES.O)
        private fun scheduleApi26(context: Context, delay: Long) {
            val componentName = ComponentName(context, UpdateRecommendedDBService::class.java)
            // Equal minimum latency and override deadline pin the job to the computed delay.
            val builder = JobInfo.Builder(JOB_ID, componentName).setMinimumLatency(delay).setOverrideDeadline(delay)
            (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).enqueue(builder.build(), JobWorkItem(Intent()))
        }

        @TargetApi(Build.VERSION_CODES.KITKAT)
        private fun scheduleApi19(context: Context, triggerAtMillis: Long) {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each new alarm
            // replaces the earlier one; RTC does not wake a sleeping device.
            val pendingIntent = PendingIntent.getService(context, 0, Intent(context, UpdateRecommendedDBService::class.java), PendingIntent.FLAG_UPDATE_CURRENT)
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).setExact(AlarmManager.RTC, triggerAtMillis, pendingIntent)
        }

        @TargetApi(Build.VERSION_CODES.O)
        private fun cancelPendingJob(context: Context) {
            (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).cancel(JOB_ID)
        }

    }

}
