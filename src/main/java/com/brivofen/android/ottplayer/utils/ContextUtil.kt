package com.brivofen.android.ottplayer.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.brivofen.android.ottplayer.MainActivity

/**
 * Asks MainActivity to open the screen named by one of its ACTION_* values; the flags bring the
 * running MainActivity to the front, where onNewIntent opens the screen.
 */
fun openMenu(context: Context, action: String) {
    // CLEAR_TOP with SINGLE_TOP reuses the running MainActivity and finishes the activities above
    // it.
    context.startActivity(Intent(context, MainActivity::class.java).setAction(action)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
}

/**
 * Asks MainActivity to play a channel from the given EPG start (seconds), or live when no start is
 * given. The flags close the menus above MainActivity.
 */
fun playEpg(context: Context?, channelId: String?, start: Long? = null) {
    context ?: return
    val intent = Intent(context, MainActivity::class.java)
            .setType(MainActivity.PLAY_CHANNEL_INTENT_TYPE)
            .putExtra(MainActivity.SELECTED_CHANNEL_KEY, channelId)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    // The start extra is put only when given; its absence means live.
    start?.let { intent.putExtra(MainActivity.SELECTED_EPG_START_KEY, it) }
    context.startActivity(intent)
}

/**
 * False when there is no context or it is an activity that is finishing or destroyed.
 */
fun isAvailable(context: Context?): Boolean =
        context != null && (context !is Activity || !(context.isFinishing || context.isDestroyed))
