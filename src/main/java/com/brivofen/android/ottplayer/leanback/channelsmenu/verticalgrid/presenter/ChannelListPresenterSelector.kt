/*
 * Picks the Presenter for each grid item by its Row.Type and caches one instance per type, so
 * every row of the same type shares one presenter (and its state). Items that are not a Row throw
 * a RuntimeException.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.presenter

import android.content.Context
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model.Row

class ChannelListPresenterSelector(
    val context: Context?
) : PresenterSelector() {

    private val presenters = HashMap<Row.Type, Presenter>()

    override fun getPresenter(item: Any): Presenter {
        if (item !is Row) throw RuntimeException(
            String.format(
                "The PresenterSelector only supports data items of type '%s'",
                Row::class.java.name
            )
        )

        val row = item
        // The cache is checked first. On a miss, CHANNEL_ROW, DATE_ROW and EMPTY_ROW each get
        // their own presenter, and any other type falls back to EmptyRowPresenter.
        val presenter = presenters[row.type] ?: when (row.type) {
            Row.Type.CHANNEL_ROW -> RowCardPresenter()
            Row.Type.DATE_ROW -> DateTimePresenter(context)
            Row.Type.EMPTY_ROW -> EmptyRowPresenter()
            else -> EmptyRowPresenter()
        }

        // Written back even on a cache hit, which simply stores the same instance again.
        presenters[row.type] = presenter

        return presenter
    }
}
