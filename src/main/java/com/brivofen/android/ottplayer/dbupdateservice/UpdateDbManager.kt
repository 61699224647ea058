/*
 * Decides when to start the background services that refresh recommended content and EPG data.
 * Recommended refresh is throttled by a timestamp kept in shared preferences. EPG refresh asks the
 * database for the first time without future EPGs, then decides in a callback. That callback
 * records the start time in memory, so throttling resets when the process restarts.
 */
package com.brivofen.android.ottplayer.dbupdateservice

import android.content.Context

import com.brivofen.android.ottplayer.analytics.AnalyticsManager
import com.brivofen.android.ottplayer.databasemodule.DBManager
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper
import com.brivofen.android.ottplayer.model.ChannelItem

object UpdateDbManager {

    /**
     * 60 * 60 = 3600 seconds, one hour between EPG checks.
     */
    private const val CHECK_EPG_UPDATE_MIN_DELTA_IN_SECONDS = 60 * 60
    /**
     * 6 * 60 * 60 * 1000 = 21,600,000 ms, six hours.
     */
    private const val RECOMMENDED_UPDATE_MIN_DELTA_IN_MILLI = 6 * 60 * 60 * 1000

    /**
     * Set only after an EPG update is started. At 0, the first check is never treated as frequent.
     */
    var lastUpdate = 0L //timestamp in seconds of last started EPG update

    fun updateRecommended(context: Context) {
        val prefs = SharedPreferencesHelper.getUpdateRecommendedDBServiceSharedPreferences(context)
        val lastRecommendedUpdate = prefs.getLong("last_recommended_update_timestamp", 0L)
        val current = System.currentTimeMillis()
        // With no stored timestamp (0), the difference is the full current time, so the update
        // starts.
        if (current - lastRecommendedUpdate >= RECOMMENDED_UPDATE_MIN_DELTA_IN_MILLI) {
            AnalyticsManager.trackDebugEvent(
                    "update_manager_expired_recommended",
                    hashMapOf(
                            "current_time" to "$current",
                            "last_update_time" to "$lastRecommendedUpdate"))
            UpdateRecommendedDBService.start(context)
        }
    }

    fun checkForEpgUpdate(context: Context?, channelList: ArrayList<ChannelItem>) {
        val currentTimeInSeconds = ServerTimeHelper.getCurrentTimeInSecconds()
        // A check less than an hour after the last started update is ignored. For example, current
        // 10,000 with lastUpdate 7,000 gives 3,000 < 3,600, so the check is skipped.
        val isFrequentCall = currentTimeInSeconds - lastUpdate < CHECK_EPG_UPDATE_MIN_DELTA_IN_SECONDS
        if (context != null && !isFrequentCall) {
            DBManager.getInstance(context.applicationContext).getFirstTimeWithoutFutureEpgs(
                    channelIds = channelList.mapNotNull { c -> c.id },
                    currentTimeSeconds = currentTimeInSeconds,
                    completion = CheckForEpgUpdateCallback(currentTimeInSeconds, context))
        }
    }

    private class CheckForEpgUpdateCallback(
            private val currentTimeInSeconds: Long,
            private val context: Context): (Long?) -> Unit {
        override fun invoke(firstTimeWithoutFutureEpgInSeconds: Long?) {

            val inProgress = isEpgUpdateServiceInProgress()
            // A null first time counts as 0, which gives the lowest threshold and favours an
            // update.
            val fromOrderUpdate = currentTimeInSeconds > Constants.EPG_DURATION_MAX_IN_SECONDS + (firstTimeWithoutFutureEpgInSeconds
                    ?: 0)
            val fromConfig = BaseUpdateEPGsService.shouldUpdateOnAppEnter(context)

            // Nothing starts while an EPG update is already in progress, even when the data is
            // stale or the config asks for a refresh.
            if (!inProgress && (fromOrderUpdate || fromConfig)) {
                AnalyticsManager.trackDebugEvent(
                        "update_manager_expired_epg",
                        hashMapOf(
                                "current_time" to "$currentTimeInSeconds",
                                "first_time_without_future_epgs" to "$firstTimeWithoutFutureEpgInSeconds",
                                "refresh_config" to "$fromConfig",
                                "order_refresh" to "$fromOrderUpdate"))

                UpdateEPGsService.start(context)
                lastUpdate = currentTimeInSeconds
            }
        }

    }
}
