/*
 * Draws SectionRow headers as a plain text title. A header with id 3338 gets the title text size
 * and white; every other id gets the info size and info_header_color.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowHeaderPresenter
import androidx.leanback.widget.SectionRow

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.views.MontserratTextView

class TitleHeaderItemPresenter : RowHeaderPresenter() {

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        // The layout inflater comes from the context's system service, and inflation happens
        // without a parent.
        val view = (parent.context.run {
            getSystemService(Context.LAYOUT_INFLATER_SERVICE)
        } as LayoutInflater).inflate(R.layout.title_header_item, null)
            .apply {
                alpha = 1.0F
            }

        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any?) {
        // The item must be a SectionRow, or this cast throws.
        val headerItem = (item as SectionRow).headerItem

        val root = viewHolder.view
        val titleTextSize: Float
        val titleTextColor: Int

        // The id is a Long, so for example 3338L gets title_header_item_text_size and any other
        // value, such as 1L, gets info_header_item_text_size.
        if (headerItem.id == 3338L) {
            titleTextSize = root.resources.getDimension(R.dimen.title_header_item_text_size)
            titleTextColor = ContextCompat.getColor(root.context, R.color.white)
        } else {
            titleTextSize = root.resources.getDimension(R.dimen.info_header_item_text_size)
            titleTextColor = ContextCompat.getColor(root.context, R.color.info_header_color)
        }
        val headerLabel = root.findViewById<MontserratTextView>(R.id.headerLabelTitleHeader)
        headerLabel.text = headerItem.name
        headerLabel.setTextColor(titleTextColor)
        // getDimension returns pixels, so the size is set in pixels.
        headerLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize)
    }
}
