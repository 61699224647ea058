package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model

/**
 * Item of the channel list; its type picks the presenter.
 */
open class Row(open val type: Type) {
    /**
     * Adding a type needs a matching presenter, as the type picks it.
     */
    enum class Type { CHANNEL_ROW, DATE_ROW, EMPTY_ROW }
}

class EmptyRow : Row(Type.EMPTY_ROW)

class DateTimeRow(val isSmall: Boolean) : Row(Type.DATE_ROW)
