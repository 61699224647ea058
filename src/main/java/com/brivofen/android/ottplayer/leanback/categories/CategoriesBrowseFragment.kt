/*
 * Fetches the category list from MHApi, sorts it by position, puts a built "my shows" entry with
 * id 98 first and shows one leanback page row per category. When a row is chosen, the inner
 * factory returns the CategoryRowsFragment cached for that category id in fragmentMap, or creates
 * and caches one. It then hands that fragment the full category list and turns its divider on. The
 * chosen row position goes to ChannelController.categoryPosition on detach and comes back in
 * onViewCreated. getHeaderPresenter reads the same stored position to pick the category id for
 * each header.
 */
package com.brivofen.android.ottplayer.leanback.categories

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.PageRow
import androidx.leanback.widget.Row
import com.google.firebase.perf.FirebasePerformance
import com.brivofen.android.ottplayer.HandleClockEvent
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.TraceHelper
import com.brivofen.android.ottplayer.backend.rest.model.Category
import com.brivofen.android.ottplayer.backend.rest.model.CategoryResponse
import com.brivofen.android.ottplayer.backend.service.ARestService
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.leanback.categories.header.CategoriesItem
import com.brivofen.android.ottplayer.leanback.categories.header.IconHeaderPresenter
import com.brivofen.android.ottplayer.leanback.categories.holder.CategoriesEpgHolder
import com.brivofen.android.ottplayer.leanback.channelsmenu.AbstractBrowseFragment
import com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment.IconHeaderItemPresenter
import com.brivofen.android.ottplayer.utils.CategoriesUtil
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import java.lang.IllegalStateException

class CategoriesBrowseFragment : AbstractBrowseFragment(), BrowseSupportFragment.MainFragmentAdapterProvider {

    /**
     * Sorted by position with "my shows" at index 0; createRows adds one row per entry in this
     * order, so a list index matches a row position.
     */
    private var categories: MutableList<Category> = mutableListOf()
    /**
     * Keyed by category id; the factory holds this same map object, and onDetach empties it.
     */
    private var fragmentMap: HashMap<Int, CategoryRowsFragment> = hashMapOf()

    override fun getFragmentFactory(): BrowseSupportFragment.FragmentFactory<Fragment> {
            // Each call builds a fresh, empty EPG holder, so fragments made by
            // different factory instances do not share cached EPG lists.
            val categoriesHelper = CategoriesEpgHolder(hashMapOf())
            // Every factory gets this one fragmentMap, so a fragment cached earlier is reused and
            // keeps the holder it was created with.
            return PageRowFragmentFactory(categoriesHelper, fragmentMap)
        }

    /**
     * Non-PageRow rows give null; the cast below throws ClassCastException if a PageRow's header
     * is not a CategoriesItem.
     */
    override fun getCategoryDrawableId(currentPosition: Int): Int? {
        val row = rowsAdapter.get(currentPosition)

        val pageRow = row as? PageRow

        if (pageRow == null) {
            return null
        }

        val item = pageRow.headerItem as CategoriesItem
        return CategoriesUtil.getCatDrawable(item.category)
    }

    /**
     * prepareEntranceTransition here pairs with startEntranceTransition in the success callback of
     * getCategories.
     */
    override fun setupUi() {
        prepareEntranceTransition()
        EventBus.getDefault().post(HandleClockEvent(0))
    }

    /**
     * Null or empty responses and failures leave the list and rows as they were; an
     * IllegalStateException from the call finishes the host activity.
     */
    override fun getCategories() {
        val categoryCallback = object : ARestService.WrapperCallback<CategoryResponse> {
            override fun success(data: CategoryResponse?) {
                if (data != null && data.data != null && !data.data.isEmpty()) {
                    categories.clear()

                    // Null map values are skipped, and key order does not matter because the list
                    // is sorted next.
                    for (key in data.data.keys) {
                        val category = data.data[key]
                        if (category != null) {
                            categories.add(category)
                        }
                    }

                    // Ascending by position, e.g. positions 3, 1, 2 come out as 1, 2, 3.
                    categories.sortWith { o1: Category, o2: Category -> o1.position - o2.position }

                    // "My shows" is always the first category
                    val myShows = Category()
                    myShows.name = context?.getString(R.string.my_shows)
                    myShows.id = 98
                    myShows.position = 0
                    myShows.subcategories = null
                    // Inserted after sorting, so it leads even when a fetched category also has
                    // position 0; id 98 selects the "my shows" request in CategoryRowsFragment.
                    categories.add(0, myShows)
                    loadData(categories)
                    startEntranceTransition()
                }
            }

            override fun failure(call: Call<CategoryResponse>, t: Throwable) {
            }
        }
        try {
            MHApi.getInstance().getCategories(categoryCallback)
        } catch (e: IllegalStateException) {
            activity?.finish()
        }
    }

    private fun loadData(categories: List<Category>) {
        if (context != null && activity != null && isAdded) {
            // A new adapter on each call makes a repeated success rebuild the rows instead of
            // appending to them.
            rowsAdapter = ArrayObjectAdapter(ListRowPresenter())

            createRows(categories)
            adapter = rowsAdapter
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        selectedPosition = ChannelController.categoryPosition
    }

    /**
     * Each header takes the element's indexOf position as its id, with the category id, position
     * and subcategories carried along for the page fragment.
     */
    private fun createRows(categoriesList: List<Category>) {
        for (category in categoriesList) {

            val headerItem = CategoriesItem(
                categoriesList.indexOf(category).toLong(),
                category.name,
                category.id,
                category.position,
                category.subcategories
            )
            val row = PageRow(headerItem)
            rowsAdapter.add(row)
        }

        TraceHelper.stopTrace("Categories - Menu")
    }

    /**
     * Emptying the map makes the next attach build fresh page fragments; the position is saved
     * before super.onDetach runs.
     */
    override fun onDetach() {
        fragmentMap.clear()
        //Remember the selected category position
        selectedPosition.let {
            ChannelController.categoryPosition = it
        }
        super.onDetach()
    }

    /**
     * An inner class, so it reads the outer categories list and sets the outer rowTitle.
     */
    inner class PageRowFragmentFactory(
        private var categoriesHelper: CategoriesEpgHolder,
        private var fragmentMap: HashMap<Int, CategoryRowsFragment>
    ) : BrowseSupportFragment.FragmentFactory<Fragment>() {

        /**
         * Row must be a PageRow with a CategoriesItem header, otherwise a cast throws; each call,
         * cached or not, refreshes the fragment's category copy and shows its divider, timed by a
         * Firebase Performance trace.
         */
        override fun createFragment(row: Any?): Fragment? {
            val trace = FirebasePerformance.startTrace("Categories - Category's EPGs")

            val rowHeader = (row as PageRow).headerItem as CategoriesItem

            rowTitle = rowHeader.name

            val fragment: CategoryRowsFragment? = if (fragmentMap[rowHeader.category] == null) {
                createCategoryRowsFragment(rowHeader)
            } else {
                fragmentMap[rowHeader.category]
            }
            fragment?.setCategories(categories)

            fragment?.setDividerVisibility(true)

            trace.stop()
            return fragment
        }

        /**
         * Registering the fragment before returning it lets the next createFragment for the same
         * category id return it.
         */
        private fun createCategoryRowsFragment(categoryItem: CategoriesItem): CategoryRowsFragment {
            val fragment = CategoryRowsFragment()
            fragmentMap[categoryItem.category] = fragment
            fragment.categoryId = categoryItem.category
            fragment.subCategories = categoryItem.subcategories
            fragment.categoriesHelper = categoriesHelper
            return fragment
        }
    }

    override fun getMainFragmentAdapter(): BrowseSupportFragment.MainFragmentAdapter<*> =
        BrowseSupportFragment.MainFragmentAdapter<Fragment>(this)

    /**
     * Uses the stored ChannelController.categoryPosition, not the item; e.g. position 0 gives
     * categories[0], the "my shows" entry, so "98", while an out-of-range position gives an empty
     * id.
     */
    override fun getHeaderPresenter(item: Row, focused: Boolean): IconHeaderItemPresenter {

        val currentPosition = ChannelController.categoryPosition
        val categoryId: String = if (currentPosition >= 0 && currentPosition < categories.size) {
            categories[currentPosition].id.toString()
        } else {
            ""
        }

        return IconHeaderPresenter(
            focused,
            categoryId
        )
    }

    companion object {
        @JvmStatic
        val DEFAULT_SELECTED_POSITION = 0
    }
}
