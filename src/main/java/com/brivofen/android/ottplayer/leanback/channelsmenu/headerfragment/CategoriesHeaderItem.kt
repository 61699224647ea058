package com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment

import androidx.leanback.widget.HeaderItem

/**
 * Header item with the id that picks its icon (imageId) and a top padding in pixels.
 */
class CategoriesHeaderItem(id: Long, name: String?, val imageId: String, val topOffset: Int = 0) : HeaderItem(id, name)
