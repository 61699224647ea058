/*
 * Lists the settings groups that can be restored as guided actions. A click opens a CustomDialog,
 * and only its positive button calls the matching ChannelController restore method with the
 * clicked action's id. Ids 1 and 2 belong only to this screen and pick the global restore and the
 * full restore.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.os.Bundle

import androidx.core.content.ContextCompat
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.dialogfragments.CustomDialog

/**
 * Restores one group of settings to its defaults after a confirmation. The action ids are the ones
 * the controller's restore methods take: 5 order, 6 visibility, 7 locks; 10 subtitles, 11 audio,
 * 12 video.
 */
class RestoreSettingsView : GuidedStepSupportFragment() {

    override fun onCreateGuidance(savedInstanceState: Bundle?) = GuidanceStylist.Guidance(
        getString(R.string.restore_default), null, null, ContextCompat.getDrawable(requireContext(), R.drawable.selector_settings_restore_default))

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        // Actions appear in the order of this list, so subtitles (10) come after audio (11) and
        // video (12) even though its id is lower.
        listOf(5L to R.string.settings_reorder, 6L to R.string.settings_visibility, 7L to R.string.settings_locked,
            11L to R.string.settings_audio, 12L to R.string.video, 10L to R.string.settings_subtitles,
            GLOBAL_ID to R.string.global_settings, ALL_ID to R.string.restore_all_settings).forEach { (id, title) ->
            actions.add(GuidedAction.Builder(activity).id(id).title(getString(title)).build())
        }
    }

    override fun onGuidedActionClicked(action: GuidedAction?) {
        // A null action, or one without an id, does nothing.
        val id = action?.id ?: return
        val dialog = CustomDialog()
        dialog.arguments = Bundle().apply { putBoolean("Restore dialog", true) }
        dialog.negativeClickListener = { it.dismiss() }
        // Nothing is restored until the user confirms. The id is taken from the click, so the
        // dialog needs no other state. For example, confirming "visibility" (id 6) calls
        // restoreChannelSettings(6).
        dialog.positiveClickListener = {
            it.dismiss()
            when (id) {
                in 5L..7L -> ChannelController.restoreChannelSettings(id)
                in 10L..12L -> ChannelController.restoreIndividualSettings(id)
                // An id outside 5..7 and 10..12, other than 1, falls through to the full restore;
                // of this screen's actions, only ALL_ID (2) gets there.
                GLOBAL_ID -> ChannelController.restoreGlobalSettings()
                else -> ChannelController.restoreAllSettings(requireContext().applicationContext)
            }
        }
        dialog.show(parentFragmentManager, "RestoreDialog")
    }

    override fun onProvideTheme(): Int {
        return R.style.Theme_Leanback_GuidedStep_Unlock
    }

    companion object {
        /**
         * Both ids lie outside the 5..7 and 10..12 ranges, so the when in onGuidedActionClicked
         * cannot send them to a group restore.
         */
        private const val GLOBAL_ID = 1L
        private const val ALL_ID = 2L
    }
}
