package com.brivofen.android.ottplayer.dbupdateservice

import android.content.Context
import android.content.Intent

/**
 * Background EPG refresh while watching: runs UpdateEPGDbService without progress events.
 */
object UpdateEPGsService {
    fun start(context: Context) {
        // Started with no extras, so this run posts no progress events.
        context.startService(Intent(context, UpdateEPGDbService::class.java))
    }
}
