package com.brivofen.android.ottplayer.leanback.categories.presenter

import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector

/**
 * Every row of the EPG rows screens is a ListRow, so one ListRowPresenter serves them all.
 */
class CategoriesRowSelector : PresenterSelector() {
    /**
     * One instance for every row. getPresenters lists it so the adapter knows every presenter in
     * use.
     */
    private val listRowPresenter = ListRowPresenter()

    override fun getPresenter(item: Any?): Presenter = listRowPresenter

    override fun getPresenters(): Array<Presenter> = arrayOf(listRowPresenter)
}
