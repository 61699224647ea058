/*
 * Shows a leanback guided-step list for choosing one audio, video-resolution or subtitle track and
 * reports the choice back. The caller supplies the tracks as a parcelable Item list under the
 * "list" argument, sets type, and registers a listener with setiGuidedActionsClicked before the
 * fragment is shown. onCreate reads the list, the library then builds one checkable action per
 * item in list order, onCreateView sets the header title and icon for type, and onResume moves
 * focus to the checked item. A click maps the focused position back to its Item, notifies the
 * listener and pops the back stack.
 */
package com.brivofen.android.ottplayer.leanback

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction

import com.google.android.exoplayer2.C

import com.brivofen.android.ottplayer.msatpro.R

class ChannelSettingsChooserFragment : GuidedStepSupportFragment() {
    private var list: ArrayList<Item>? = ArrayList()
    /**
     * Index of the last checked item found by onCreateActions, or NO_ITEM_SELECTED when none is
     * checked.
     */
    private var selectedIndex = 0
    // C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_VIDEO (resolution) or C.TRACK_TYPE_TEXT (subtitles)
    var type = 0
    private var iGuidedActionsClicked: IGuidedActionsClicked? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before super.onCreate, because GuidedStepSupportFragment calls onCreateActions
        // from there and that method reads list.
        list = arguments?.getParcelableArrayList("list")
        super.onCreate(savedInstanceState)
    }

    override fun onCreateGuidanceStylist(): GuidanceStylist {
        return object : GuidanceStylist() {
            override fun onProvideLayoutId() = R.layout.view_guidance_stylist_player_track_select
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
            ?: return null
        val tvTitle = view.findViewById<TextView>(R.id.subtitle_title)
        val ivPicture = view.findViewById<ImageView>(R.id.subtitle_image)
        // Any type other than the three track types, including the default 0, falls back to the
        // audio title and icon.
        val titleResource: Int
        val iconResource: Drawable?
        when (type) {
            C.TRACK_TYPE_VIDEO -> {
                titleResource = R.string.choose_resolution
                iconResource = activity?.getDrawable(R.drawable.ic_display_big)
            }
            C.TRACK_TYPE_TEXT -> {
                titleResource = R.string.choose_subtitles
                iconResource = activity?.getDrawable(R.drawable.ic_sub_big)
            }
            C.TRACK_TYPE_AUDIO -> {
                titleResource = R.string.choose_audio
                iconResource = activity?.getDrawable(R.drawable.ic_audio_big)
            }
            else -> {
                titleResource = R.string.choose_audio
                iconResource = activity?.getDrawable(R.drawable.ic_audio_big)
            }
        }

        ivPicture.setImageDrawable(iconResource)
        tvTitle.setText(titleResource)

        return view
    }

    override fun onResume() {
        super.onResume()
        // With no checked item, focus starts on the first action; e.g. items off, English
        // (checked), German give selectedIndex 1, so the English row gets focus.
        setSelectedActionPosition(if (selectedIndex == NO_ITEM_SELECTED) 0 else selectedIndex)
    }

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        // Reset each time the actions are rebuilt; if several items are checked, the last one
        // wins.
        selectedIndex = NO_ITEM_SELECTED
        if (list != null) {
            for (i in list!!.indices) {
                if (list!![i].isChecked) {
                    selectedIndex = i
                }
                val name: String = when (type) {
                    C.TRACK_TYPE_VIDEO -> {
                        // The auto entry keeps its text; other resolution names go through
                        // DemoUtil.getHeightStringFromResolution with the localized auto label.
                        if (list!![i].name != resources.getString(R.string.track_selection_auto)) DemoUtil.getHeightStringFromResolution(list!![i].name, resources.getString(R.string.auto), true) else list!![i].name
                    }
                    C.TRACK_TYPE_TEXT, C.TRACK_TYPE_AUDIO -> {
                        // The off and default entries are shown as is; other audio and subtitle
                        // names are formatted as languages, and a name with no language (empty)
                        // is shown as is.
                        if (list!![i].name != resources.getString(R.string.track_selection_off) && list!![i].name != resources.getString(R.string.track_selection_default)) LanguageFormatterUtil.formatLanguage(list!![i].name) ?: list!![i].name else list!![i].name
                    }
                    else -> {
                        // Any other type formats every name as a language, keeping the raw name
                        // when formatting yields null.
                        LanguageFormatterUtil.formatLanguage(list!![i].name) ?: list!![i].name
                    }
                }
                // One action per item, in list order, so action positions equal list indices.
                addCheckedAction(actions, name, list!![i].isChecked)
            }
        }
    }

    override fun onGuidedActionClicked(action: GuidedAction?) {
        if (iGuidedActionsClicked != null && list != null) {
            // Relies on that one-to-one ordering: the focused action position is used directly as
            // the list index.
            val item = list!![selectedActionPosition]
            iGuidedActionsClicked!!.onGuidedActionClicked(item)
        }
        // The chooser closes on any click, even when no listener or list is present.
        fragmentManager?.popBackStack()
    }

    interface IGuidedActionsClicked {
        fun onGuidedActionClicked(item: Item?)
    }

    override fun onProvideTheme(): Int {
        return R.style.Theme_Leanback_GuidedStep_Custom
    }

    private fun addCheckedAction(actions: MutableList<GuidedAction>, title: String, checked: Boolean) {
        val action: GuidedAction = GuidedAction.Builder(activity)
                .title(title)
                .checkSetId(10)
                .checked(checked).build()
        actions.add(action)
    }

    fun setiGuidedActionsClicked(iGuidedActionsClicked: IGuidedActionsClicked) {
        this.iGuidedActionsClicked = iGuidedActionsClicked
    }

    companion object {
        /**
         * Sentinel for selectedIndex; it is never a valid list position.
         */
        val NO_ITEM_SELECTED = -1
    }
}
