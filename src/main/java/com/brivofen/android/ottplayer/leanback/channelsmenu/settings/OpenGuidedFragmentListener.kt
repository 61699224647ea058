package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.leanback.ChannelSettingsChooserFragment
import com.brivofen.android.ottplayer.leanback.Item

import org.greenrobot.eventbus.EventBus

/**
 * Stores the pick of a default audio (type 1), video (2) or subtitles (3) chooser on the server,
 * tells the player and closes the screen. Group index -1 is the default/off entry, -2 auto.
 */
class OpenGuidedFragmentListener(private val chooser: ChannelSettingsChooserFragment,
                                 private val activity: GlobalSettingsActivity) : ChannelSettingsChooserFragment.IGuidedActionsClicked {

    override fun onGuidedActionClicked(item: Item?) {
        // A null item does nothing: no save, no event and the screen stays open.
        item ?: return
        val value = when (item.groupIndex) {
            -1 -> "und"
            -2 -> "auto"
            else -> item.name
        }
        val defaults = ChannelController.getDefaultSettings()
        // Any other type changes no field, yet the defaults are still saved and the event posted.
        when (chooser.type) {
            1 -> defaults.audio = value
            2 -> defaults.video = value
            3 -> defaults.subtitles = value
        }
        // Saved and posted before finish, so the player re-applies its tracks with the new
        // defaults.
        MHApi.getInstance().saveGlobalSettings(defaults)
        EventBus.getDefault().post(DefaultSettingsChangedEvent())
        activity.finish()
    }
}
