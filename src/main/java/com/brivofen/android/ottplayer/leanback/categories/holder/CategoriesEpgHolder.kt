/*
 * Wraps a map from integer keys to EPG lists that the caller passes in; the map is stored by
 * reference, so puts here change the caller's map.
 */
package com.brivofen.android.ottplayer.leanback.categories.holder

import com.brivofen.android.ottplayer.backend.rest.model.EPG

class CategoriesEpgHolder(private val epgMap: HashMap<Int, List<EPG>>) {

    fun put(key: Int, value: List<EPG>) {
        epgMap[key] = value
    }

    fun containsKey(key: Int): Boolean = epgMap.containsKey(key)

    fun getEpgList(key: Int): List<EPG>? = epgMap[key]

    fun getMostPopularShowsEpgList(category: Int): List<EPG>? {
        // key 99 holds the most popular shows of all categories
        val epgLst = epgMap[99] ?: return null
        val filteredList = epgLst.filter { it.majorId == category.toLong() }
        // Fewer than four matching shows gives null; for example, three shows of the category
        // return null. Shows whose rating or overall is null sort after all rated ones.
        return if (filteredList.size >= 4) {
            filteredList.sortedWith(compareByDescending { it.rating?.overall })
        } else {
            null
        }
    }

}
