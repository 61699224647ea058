/*
 * Binds a Leanback header row to an icon, a name and a top offset, and marks it when its category
 * matches the selection. The drawing and the selection check are inherited from
 * IconHeaderItemPresenter.
 */
package com.brivofen.android.ottplayer.leanback.categories.header

import androidx.leanback.widget.PageRow
import androidx.leanback.widget.Presenter

import com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment.IconHeaderItemPresenter
import com.brivofen.android.ottplayer.utils.CategoriesUtil

class IconHeaderPresenter(hasParentFocus: Boolean, selectedCategory: String) : IconHeaderItemPresenter(hasParentFocus = hasParentFocus, selectedCategory = selectedCategory) {

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any?) {
        val headerItem = (item as PageRow).headerItem
        // Headers that are not a CategoriesItem return early, so the view holder keeps whatever it
        // showed before.
        if (headerItem !is CategoriesItem) {
            return
        }

        val iconId = CategoriesUtil.getCatDrawable(headerItem.category)
        val name = headerItem.name

        updateUI(viewHolder, iconId, name, headerItem.topOffset)
        indicateSelection(headerItem.category.toString(), viewHolder)

    }
}
