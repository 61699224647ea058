package com.brivofen.android.ottplayer.leanback.categories.header

import androidx.leanback.widget.HeaderItem
import com.brivofen.android.ottplayer.backend.rest.model.Subcategory

/**
 * Header item of one server category: its id, position and subcategories; topOffset is the
 * header's top padding in pixels.
 */
class CategoriesItem(
    id: Long,
    name: String?,
    val category: Int,
    val position: Int,
    val subcategories: List<Subcategory>?,
    val topOffset: Int = 0
) : HeaderItem(id, name)
