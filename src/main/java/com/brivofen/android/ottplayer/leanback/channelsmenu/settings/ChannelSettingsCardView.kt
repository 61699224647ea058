/*
 * Renders one leanback card in the channel settings grid: a logo, a name, and a slot that shows
 * either a channel number or a hide/lock state icon. setChannelVisibility and
 * setChannelLockedState both write the shared isEnabledCard flag and repaint the slot background,
 * and onFocusChanged repaints it again through updateCardBackgroundColor. The slot colour
 * therefore follows whichever of those setters ran last, combined with current focus. Focus
 * changes are also forwarded to the ViewFocusAnimator in focusListener, while setSelected colours
 * the outer layout separately from the focus colours.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.leanback.widget.BaseCardView

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.Images
import com.brivofen.android.ottplayer.helper.ThumbnailLoadingHelper

class ChannelSettingsCardView(context: Context) : BaseCardView(context) {
    /**
     * Picks the "enabled" colour pair in updateCardBackgroundColor. It is true for a hidden
     * channel or a locked one, whichever setter ran last.
     */
    var isEnabledCard: Boolean = false
    /**
     * Receives each focus change after the background has been repainted, and is built with this
     * card as its target view.
     */
    val focusListener = ViewFocusAnimator(this)
    init {
        setCardType(CARD_TYPE_MAIN_ONLY)
        // Focusable in both modes so the card can take focus and reach onFocusChanged. The layout
        // is inflated into the card itself, which is why the setters can find their views with
        // findViewById.
        isFocusable = true
        isFocusableInTouchMode = true
        val inflater = LayoutInflater.from(getContext())
        inflater.inflate(R.layout.channel_settings_card_view, this)
    }
    fun setChannelLogo(images: Images?) {
        ThumbnailLoadingHelper.loadCenterLogo(findViewById<ImageView>(R.id.mainImageChannelSettings), images)
    }
    fun setChannelName(name: String?) {
        findViewById<TextView>(R.id.channelSettingsName).text = name
    }
    fun setChannelNumber(number: String?) {
        // Shows the number text and hides the state icon, the reverse of setChannelImage, so the
        // slot holds only one of the two at a time.
        findViewById<TextView>(R.id.channelSettingsNumber).visibility = VISIBLE
        findViewById<TextView>(R.id.channelSettingsNumber).text = number
        findViewById<ImageView>(R.id.channelSettingsImage).visibility = GONE

    }
    fun setChannelVisibility(isVisible: Boolean) {
        // Inverted: a hidden channel (isVisible false) gets isEnabledCard true and the
        // hide_channel_on icon.
        isEnabledCard = !isVisible
        setChannelImage(if (isVisible) {
            R.drawable.hide_channel_off
        } else {
            R.drawable.hide_channel_on
        })
        // Passes the current focus so that a state change made while focused keeps the selected
        // colour variant.
        updateCardBackgroundColor(isFocused)
    }
    fun setChannelLockedState(isLocked: Boolean) {
        isEnabledCard = isLocked
        setChannelImage(if (isLocked) {
            R.drawable.lock_icon_on
        } else {
            R.drawable.lock_icon_off
        })
        updateCardBackgroundColor(isFocused)
    }
    private fun setChannelImage(imageId: Int) {
        findViewById<TextView>(R.id.channelSettingsNumber).visibility = GONE
        findViewById<ImageView>(R.id.channelSettingsImage).visibility = VISIBLE
        findViewById<ImageView>(R.id.channelSettingsImage).setImageDrawable(ContextCompat.getDrawable(context, imageId))
    }
    private fun updateCardBackgroundColor(isFocused: Boolean) {
        // Example: a locked card without focus resolves to
        // not_selected_card_color_settings_enabled. The icon and the number text get the same
        // drawable, so whichever of them is visible shows it.
        val backgroundColor = when {
            isEnabledCard && isFocused -> R.color.selected_card_color_settings_enabled
            isEnabledCard && !isFocused -> R.color.not_selected_card_color_settings_enabled
            !isEnabledCard && isFocused -> R.color.selected_card_color_settings
            else -> R.color.not_selected_card_color_settings
        }
        findViewById<ImageView>(R.id.channelSettingsImage).background = ContextCompat.getDrawable(context, backgroundColor)
        findViewById<TextView>(R.id.channelSettingsNumber).background = ContextCompat.getDrawable(context, backgroundColor)
    }
    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        // Runs after super so the base focus handling finishes before the repaint and the
        // animation.
        handleFocusChange(gainFocus)
    }
    private fun handleFocusChange(gainFocus: Boolean) {
        updateCardBackgroundColor(gainFocus)
        focusListener.onFocusChange(this, gainFocus)
    }
    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        // Selection colours the outer LinearLayout, independent of the focus-based colours on the
        // icon/number slot.
        val backgroundColor = if (selected) R.color.channel_settings_card_background_selected else R.color.channel_settings_card_background
        findViewById<LinearLayout>(R.id.mainChannelBackground).setBackgroundColor(ContextCompat.getColor(context, backgroundColor))
    }
    private fun changeBorders(isSelected: Boolean) {
        val visibility = if (isSelected) View.VISIBLE else View.GONE
        findViewById<View>(R.id.leftBorderSettingsCard).visibility = visibility
        findViewById<View>(R.id.rightBorderSettingsCard).visibility = visibility
        findViewById<View>(R.id.topBorderSettingsCard).visibility = visibility
    }

}
