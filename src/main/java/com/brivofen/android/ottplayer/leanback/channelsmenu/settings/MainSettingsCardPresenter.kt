/*
 * Leanback presenter for the main settings cards. Each card is an ImageCardView whose info-area
 * colour follows its selection state. The card image is a layer-list background with the icon of
 * the bound MainSettingsHolder put into one layer. Card width is measured when a view holder is
 * created and stored in a field, which binding then reuses for the image width.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.graphics.drawable.LayerDrawable
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat
import androidx.leanback.widget.BaseCardView
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter

import com.brivofen.android.ottplayer.R

class MainSettingsCardPresenter : Presenter() {

    /**
     * Set by onCreateViewHolder and read by onBindViewHolder. It stays 0 if the parent is null.
     */
    var width = 0

    override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
        val imageCardView = object: ImageCardView(parent?.context) {
            // Recolours before the base class handles selection, so the info area matches focus on
            // every change.
            override fun setSelected(selected: Boolean) {
                updateCardBackgroundColor(this, selected)
                super.setSelected(selected)
            }
        }
        imageCardView.setCardType(BaseCardView.CARD_TYPE_INFO_UNDER)
        // Falls back to 0 when there is no parent context.
        val height = parent?.context?.resources?.getDimensionPixelSize(R.dimen.settings_main_card_height) ?: 0
        imageCardView.setInfoVisibility(BaseCardView.CARD_REGION_VISIBLE_ALWAYS)
        imageCardView.isFocusable = true
        imageCardView.isFocusableInTouchMode = true

        updateCardBackgroundColor(imageCardView, false)
        width = parent?.context?.resources?.getDimensionPixelSize(R.dimen.settings_main_card_width) ?: 0

        // Fixes the card to the dimension-based width and height with RelativeLayout parameters.
        imageCardView.rootView.layoutParams = RelativeLayout.LayoutParams(width, height)
        return ViewHolder(imageCardView)
    }

    internal fun updateCardBackgroundColor(view: ImageCardView, selected: Boolean) {
        val color = if (selected) R.color.selected_card_color_settings else R.color.not_selected_card_color_settings
        view.setInfoAreaBackgroundColor(ContextCompat.getColor(view.context, color))
    }

    override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
        // The cast throws if the adapter holds anything other than a MainSettingsHolder.
        val model = item as MainSettingsHolder
        val cardView = viewHolder?.view as ImageCardView

        if (cardView.context != null) {
            val imageHeight = cardView.context.resources.getDimensionPixelSize(R.dimen.settings_main_card_image_height)
            // Uses the width stored at creation, so the image is as wide as the card.
            cardView.setMainImageDimensions(width, imageHeight)

            val layerDrawableBackground = ContextCompat.getDrawable(cardView.context, R.drawable.settings_image_layer_list)
            val layerListDrawable = layerDrawableBackground as LayerDrawable
            val iconDrawable = ContextCompat.getDrawable(cardView.context, model.iconId)
            // Only the icon layer is replaced, so every card shares the same background layers and
            // shows its own icon.
            layerListDrawable.setDrawableByLayerId(R.id.layer_list_settings_icon, iconDrawable)
            cardView.mainImage = layerListDrawable
            cardView.titleText = model.title
        }
    }

    /**
     * Binding holds nothing that needs to be released, so unbinding does nothing.
     */
    override fun onUnbindViewHolder(viewHolder: ViewHolder?) {}
}
