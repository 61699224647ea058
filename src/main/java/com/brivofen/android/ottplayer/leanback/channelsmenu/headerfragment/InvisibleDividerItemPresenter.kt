/*
 * Header presenter for divider rows. Binding, unbinding and select-level changes all do nothing,
 * so the header never shows content or reacts to selection.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment

import android.view.View
import android.view.ViewGroup
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowHeaderPresenter

/**
 * Draws a DividerRow header as an empty view that cannot take focus.
 */
class InvisibleDividerItemPresenter : RowHeaderPresenter() {

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val view = View(parent.context).apply { isFocusable = false }
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any?) {}

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) {}

    /**
     * Left empty, so selecting a row leaves this plain view unchanged.
     */
    override fun onSelectLevelChanged(holder: ViewHolder) {}
}
