/*
 * Holds one grid row's channel programmes, lock check, access level and start time.
 */
package com.brivofen.android.ottplayer.epggrid.epg

import com.brivofen.android.ottplayer.backend.rest.model.EPG

class EpgModel(val epgItem: MutableList<EPG>, var startTime: Long, val chanId: String, var isLocked: () -> Boolean,
               var access: Int
) {

    /**
     * Evaluated once at construction; the grid holder refreshes it from isLocked on bind and
     * unlock.
     */
    var gridVisibleIsLocked: Boolean = isLocked.invoke()

}
