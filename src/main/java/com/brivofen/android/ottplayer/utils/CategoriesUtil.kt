package com.brivofen.android.ottplayer.utils

import com.brivofen.android.ottplayer.R

/**
 * Icons of the menu and EPG categories by category id; null means no icon.
 */
object CategoriesUtil {

    /**
     * Same table by number: 6 and "6" give the same icon.
     */
    fun getCatDrawable(category: Int): Int? = getChannelsCategoriesDrawable(category.toString())

    /**
     * Ids are matched as exact strings, so "06" gets no icon; unlisted ids give null.
     */
    fun getChannelsCategoriesDrawable(id: String): Int? = when (id) {
        "1" -> R.drawable.cat_icon_1
        "2" -> R.drawable.cat_icon_2
        "3" -> R.drawable.cat_icon_3
        "4" -> R.drawable.cat_icon_4
        "6" -> R.drawable.cat_icon_6
        "17" -> R.drawable.cat_icon_17
        "18" -> R.drawable.cat_icon_18
        "21" -> R.drawable.cat_icon_21
        "7777777" -> R.drawable.cat_icon_7777777
        else -> null
    }
}
