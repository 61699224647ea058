/*
 * Refreshes the local EPG table from the server: it drops expired entries, fetches the channel
 * list, and asks for EPG changes only when some channel's changets is newer than the saved update
 * stamp. The change request runs through Failsafe on a shared single-thread scheduler and retries
 * IOExceptions with backoff. Its result is written to the database, and the new stamp is saved
 * only after that write succeeds. Every path ends in postFinish or postFailure, which clear
 * inProgress and stop the service. mPostEvents, read at the start of updateDb, decides whether
 * progress and outcome are posted on the EventBus.
 */
package com.brivofen.android.ottplayer.dbupdateservice

import android.content.Intent

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.analytics.AnalyticsManager
import com.brivofen.android.ottplayer.backend.rest.model.Channel
import com.brivofen.android.ottplayer.backend.rest.model.ChannelsResponse
import com.brivofen.android.ottplayer.backend.rest.model.EPGResponseNew
import com.brivofen.android.ottplayer.backend.service.ARestService
import com.brivofen.android.ottplayer.backend.service.BadRequestException
import com.brivofen.android.ottplayer.backend.service.FailsafeWrapperCallback
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.databasemodule.DBManager
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper

import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import net.jodah.failsafe.ExecutionContext
import net.jodah.failsafe.Failsafe
import net.jodah.failsafe.RetryPolicy

import org.greenrobot.eventbus.EventBus

import retrofit2.Call

class UpdateEPGDbService: BaseUpdateEPGsService("UpdateEPGDbService") {
    /**
     * Retries only on IOException, with delays growing from 1s toward a 32s cap, and gives up once
     * 60s have passed in total, after which onFailure runs.
     */
    private val retryPolicy : RetryPolicy = RetryPolicy()
        .retryOn(IOException::class.java)
        .withBackoff(1, 32, TimeUnit.SECONDS)
        .withMaxDuration(60, TimeUnit.SECONDS)

    /**
     * Set from the intent's "PostEvents" extra on each run; when it is false, no progress, finish
     * or failure events are posted.
     */
    private var mPostEvents = false

    override fun updateDb(intent: Intent?) {
        mPostEvents = intent?.extras?.getBoolean("PostEvents", false) ?: false
        inProgress = true
        // Expired entries are removed before the change check, so even a run that finds nothing
        // new trims old data.
        DBManager.getInstance(applicationContext).deleteExpiredEpgs(ServerTimeHelper.getCurrentTimeInSecconds())
        // A value of 0 means no update has been saved yet, which always forces a fetch below.
        val lastUpdate = SharedPreferencesHelper.getAppPrefs().getLong("last_epg_update_key", 0L)
        deliverProgress(10, 200)
        getChannels { channels ->
            val channelList = channels.values.toList()
            // For example, with lastUpdate 500 and channels at 400, 520 and 510, the result is 520
            // and a fetch happens; if all channels are at or below 500, the result stays 500 and
            // the run finishes early.
            val biggestChanget = findBiggestChanget(channelList, lastUpdate)
            // No channel has changed since the last update
            if (channelList.isNotEmpty() && lastUpdate != 0L && lastUpdate == biggestChanget) {
                postFinish()
            } else {
                deliverProgress(45, 7000)
                // The request asks for changes since lastUpdate; biggestChanget is stored only
                // after a successful write, so a failed write keeps the old stamp and the same
                // changes are asked for next time.
                Failsafe.with<EPGResponseNew>(retryPolicy)
                        .with(scheduler)
                        .onSuccess { response: EPGResponseNew?, execution: ExecutionContext ->
                            if (response != null) {
                                // An empty change list counts as finished, but the stored stamp is
                                // not advanced.
                                if (response.epgs.isEmpty()) {
                                    postFinish()
                                } else {
                                    deliverProgress(45, execution.elapsedTime.toMillis())
                                    DBManager.getInstance(applicationContext).updateEPGs(mapEpgModel(response.epgs)) { success ->
                                        if (success) {
                                            SharedPreferencesHelper.getAppPrefs().edit().putLong("last_epg_update_key", biggestChanget).apply()
                                            postFinish()
                                        } else {
                                            onError(channels.keys)
                                        }
                                    }
                                }
                            } else {
                                onError(channels.keys)
                            }
                        }
                        .onFailure { e ->
                            onError(channels.keys, e)
                        }
                        .getAsync { execution ->
                            MHApi.getInstance().getEpgChanges(lastUpdate, false, object: FailsafeWrapperCallback<EPGResponseNew>(execution){
                                override fun success(epgResponseNew: EPGResponseNew?) {
                                    complete(epgResponseNew)
                                }

                                override fun failure(call: Call<EPGResponseNew>, throwable: Throwable?) {
                                    // A BadRequestException ends the run at once through
                                    // postFailure instead of being retried; any other error goes
                                    // through retry.
                                    if(throwable is BadRequestException) {
                                        postFailure(throwable)
                                    } else {
                                        retry(throwable)
                                    }
                                }
                            })
                        }
            }

        }
    }

    /**
     * Returns the largest changets among the channels, never less than lastUpdate; an empty list
     * returns lastUpdate unchanged.
     */
    private fun findBiggestChanget(channels: List<Channel>, lastUpdate: Long): Long {
        var biggest = lastUpdate
        channels.forEach {
            if (it.changets > biggest) {
                biggest = it.changets
            }
        }
        return biggest
    }


    /**
     * A failed channel request is handed on as an empty map, just like an empty response; with no
     * channels, the early-finish check in updateDb cannot pass, so EPG changes are still
     * requested.
     */
    private fun getChannels(onLoaded: (Map<String, Channel>) -> Unit) {
        MHApi.getInstance().getAvailableChannels(object : ARestService.WrapperCallback<ChannelsResponse> {
            override fun success(channelsResponse: ChannelsResponse?) {
                onLoaded(channelsResponse?.data ?: mapOf())
            }

            override fun failure(call: Call<ChannelsResponse>, t: Throwable) {
                onLoaded(mapOf())
            }
        }, false)
    }

    /**
     * The database lookup runs first, and postFailure is called only from its callback; a null
     * throwable becomes a generic load-fail exception there.
     */
    private fun onError(channelIds: Set<String>, throwable: Throwable? = null) {
        val currentTimeInSecconds = ServerTimeHelper.getCurrentTimeInSecconds()
        DBManager.getInstance(applicationContext).getFirstTimeWithoutFutureEpgs(channelIds.toList(), currentTimeInSecconds) {
            postFailure(throwable)
        }
    }

    /**
     * Called from both the no-change path and the success path; it records the finish time in
     * seconds on UpdateDbManager before stopping the service.
     */
    fun postFinish() {
        if (mPostEvents)
            EventBus.getDefault().post(DbUpdateFinishedEvent())
        UpdateDbManager.lastUpdate = ServerTimeHelper.getCurrentTimeInSecconds()
        inProgress = false
        stopSelf()
    }

    fun postFailure(throwable: Throwable?) {
        // Falls back to a localized message when no cause is known; the cause is wrapped in a new
        // Exception for analytics.
        val t = throwable ?: Exception(getString(R.string.epg_load_fail))
        if (mPostEvents)
            EventBus.getDefault().post(DbUpdateFailedEvent(t))
        AnalyticsManager.trackHandledException(Exception(t))
        inProgress = false
        stopSelf()
    }

    /**
     * The duration is in milliseconds; for example, 45 and 7000 are posted just before the change
     * request starts.
     */
    private fun deliverProgress(progress: Int, duration: Long) {
        if (mPostEvents)
            EventBus.getDefault().post(DbUpdateProgressEvent(progress, duration))
    }

    private companion object {
        /** One scheduler for the fetches and retries of every run, so no run leaves a thread behind. */
        val scheduler: ScheduledExecutorService = Executors.newScheduledThreadPool(1)
    }
}
