/*
 * Extends the icon header presenter so that clicking a bound header posts a HeaderItemClickedEvent
 * on the default EventBus. The event carries that header's imageId.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment

import androidx.leanback.widget.PageRow
import androidx.leanback.widget.Presenter

import org.greenrobot.eventbus.EventBus

class ClickableIconHeaderPresenter(showIcons: Boolean = true) : IconHeaderItemPresenter(showIcons) {

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any?) {
       super.onBindViewHolder(viewHolder, item)
        // The item must be a PageRow whose header is a CategoriesHeaderItem, or these casts throw.
        val row = item as PageRow
        val headerItem = row.headerItem as CategoriesHeaderItem

        // The listener is replaced on every bind, so a recycled view posts the id of the item it
        // currently shows.
        setOnClickListener(viewHolder) {
            HeaderItemClickedEvent(headerItem.imageId).let {
                EventBus.getDefault().post(it)
            }
        }
    }
}
