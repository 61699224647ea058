/*
 * Inflates a fixed placeholder layout for empty rows; bind and unbind do nothing, since the view
 * shows no data from the item.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.presenter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.leanback.widget.Presenter
import com.brivofen.android.ottplayer.R

class EmptyRowPresenter : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {

        val inflater = parent?.context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // A null parent means the root view's XML layout params are not applied.
        val view = inflater.inflate(R.layout.empty_row_channels_menu, null)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder?) {
    }
}
