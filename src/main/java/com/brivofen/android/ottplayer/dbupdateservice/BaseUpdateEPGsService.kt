package com.brivofen.android.ottplayer.dbupdateservice

import android.content.Context

/**
 * Base of the EPG update services: marks an update as running until it finishes or fails.
 */
abstract class BaseUpdateEPGsService(tag: String) : BaseUpdateDbService(tag) {
    companion object {
        /**
         * Volatile so a thread that calls isEpgUpdateServiceInProgress sees a set or clear at
         * once.
         */
        @Volatile
        internal var inProgress = false

        /** Config flag: refresh the EPG on playback once the hourly check allows it, even if it has not run out. */
        fun shouldUpdateOnAppEnter(context: Context) = Constants.UPDATE_EPG_ON_APP_ENTER
    }
}

fun isEpgUpdateServiceInProgress() = BaseUpdateEPGsService.inProgress
