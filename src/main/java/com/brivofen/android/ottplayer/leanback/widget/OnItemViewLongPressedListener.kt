/*
 * Receives a long press on a leanback row item, with the item, its row and both view holders.
 */
package com.brivofen.android.ottplayer.leanback.widget

import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter

interface OnItemViewLongPressedListener {
    fun onItemLongPressed(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?): Boolean
}
