package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import androidx.leanback.widget.GuidanceStylist

import com.brivofen.android.ottplayer.R

/**
 * The title and image guidance that SettingsUnlockOptionsView fills (subtitle_title, subtitle_image).
 */
class SettingsUnlockOptionsViewGuidanceStylist : GuidanceStylist() {
    /**
     * Swaps only the layout; the guidance title and image are still filled in by GuidanceStylist.
     */
    override fun onProvideLayoutId() = R.layout.view_guidance_stylist_player_track_select
}
