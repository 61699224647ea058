/*
 * A subcategory of a Category, with its id, minor category name and position.
 */
package com.brivofen.android.ottplayer.backend.rest.model

class Subcategory {
    var id: Int = 0
    var minorCategory: String? = null
    var position: Int = 0
}
