package com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu

/**
 * A fragment with its own back steps; onBack returns true when it handled the press.
 */
interface BackStackFragment {
    /**
     * Returning false leaves the back press to the caller.
     */
    fun onBack(): Boolean
}
