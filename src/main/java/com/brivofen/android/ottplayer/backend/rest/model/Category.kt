package com.brivofen.android.ottplayer.backend.rest.model

/**
 * EPG category; ids 98 (my shows) and 99 (most popular) are used on the client only.
 */
class Category {
    /**
     * 98 and 99 never come from the backend; only the client creates them.
     */
    var id: Int = 0
    var name: String? = null
    var position: Int = 0
    var subcategories: List<Subcategory>? = null
}
