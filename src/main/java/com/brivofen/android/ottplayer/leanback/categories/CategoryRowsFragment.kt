/*
 * Shows the EPG rows of one category as a vertical grid with an info title and a divider, placed
 * in one FrameLayout. The browse fragment's factory sets categoryId, subCategories and
 * categoriesHelper and calls setCategories before the fragment is shown. onResume schedules
 * loadSubCategories after a delay unless rows are already built, and onPause cancels it.
 * loadSubCategories requests EPGs for the subcategories that are not cached and counts each one
 * down on a shared AtomicInteger. The last countdown calls loadData, which builds rows from the
 * holder's cache (fetching categories first if it has none) and then tells the browse host the
 * data is ready.
 */
package com.brivofen.android.ottplayer.leanback.categories

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.Category
import com.brivofen.android.ottplayer.backend.rest.model.CategoryResponse
import com.brivofen.android.ottplayer.backend.rest.model.EPGResponseNew
import com.brivofen.android.ottplayer.backend.rest.model.Subcategory
import com.brivofen.android.ottplayer.backend.service.ARestService
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.leanback.categories.holder.CategoriesEpgHolder
import com.brivofen.android.ottplayer.leanback.channelsmenu.AbstractEpgRowFragment
import com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu.DividerFragment
import retrofit2.Call
import java.lang.IllegalStateException
import java.util.concurrent.atomic.AtomicInteger

class CategoryRowsFragment : AbstractEpgRowFragment(), DividerFragment {

    var subCategories: List<Subcategory>? = null
    var categoryId: Int? = null
    private val mCategories = ArrayList<Category>()
    private var dividerView: View? = null
    /**
     * Kept apart from the view so that a setDividerVisibility call made before onCreateView is
     * applied once the divider exists.
     */
    private var dividerVisibility = false
    /**
     * Set only at the end of a row build, and it then stops both later resumes and later loadData
     * calls.
     */
    private var isLoaded = false
    /**
     * Posts on the main looper; onPause removes every callback and message it holds.
     */
    private val loadHandler = Handler(Looper.getMainLooper())

    /**
     * One instance per requested subcategory, all sharing the counter of one load, so whichever
     * response arrives last calls loadData.
     */
    inner class ResponseCallback(
        private val subcategory: Subcategory,
        private val subcategories: List<Subcategory>,
        private val counter: AtomicInteger
    ) : ARestService.WrapperCallback<EPGResponseNew> {

        // Null epgs store nothing, yet the subcategory still counts down so the load can finish.
        override fun success(data: EPGResponseNew?) {
            val epgs = data?.epgs
            if (epgs != null) {
                val filteredChannels = ChannelController.getVisibleAndUnlockedChannelsShows(epgs)
                categoriesHelper.put(subcategory.id, filteredChannels)
            }

            if (counter.decrementAndGet() == 0) {
                loadData(subcategories)
            }
        }

        override fun failure(call: Call<EPGResponseNew>?, t: Throwable?) {
            if (counter.decrementAndGet() == 0) {
                loadData(subcategories)
            }
        }
    }

    /**
     * Must be assigned before the delayed load runs, as Kotlin throws
     * UninitializedPropertyAccessException on any earlier read.
     */
    lateinit var categoriesHelper: CategoriesEpgHolder

    override fun onPause() {
        super.onPause()
        loadHandler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()

        if (!isLoaded) {
            // Runs loadSubCategories after 200 ms; a pause before then removes it, and the next
            // resume schedules it again while isLoaded is false.
            loadHandler.postDelayed(::loadSubCategories, 200)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val root = FrameLayout(context)

        dividerView = View(context)
        DividerFragment.setBackground(dividerVisibility, dividerView, context)
        dividerView?.visibility = if (dividerVisibility) View.VISIBLE else View.INVISIBLE

        // Stays hidden until createRows builds its first non-empty row.
        val infoTitle = EpgInfoTitleView(context, null, 0).apply { visibility = View.GONE }

        infoHeader = infoTitle

        val verticalGridView = super.onCreateView(inflater, root, savedInstanceState)
        if (verticalGridView != null) {
            // Moves the grid right by the one_dp dimension, or by 1.0f when resources is null.
            verticalGridView.translationX =
                verticalGridView.translationX + (context.resources?.getDimension(R.dimen.one_dp) ?: 1.0f)
        }

        root.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        root.addView(infoTitle)
        root.addView(dividerView)
        if (verticalGridView != null) {
            root.addView(verticalGridView)
        }

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val paramsG = getVerticalGridView().layoutParams
        // Assumes the grid's layout params are MarginLayoutParams; any other type throws
        // ClassCastException.
        val marginLayoutParamsG = paramsG as ViewGroup.MarginLayoutParams

        val mTopMargin: Int =
            resources.getDimensionPixelSize(R.dimen.main_menu_categories_margin_top)

        val mStartMargin: Int =
            resources.getDimensionPixelSize(R.dimen.main_menu_categories_margin_start)

        val mTopPadding = resources.getDimension(R.dimen.main_menu_categories_padding_top).toInt()

        getVerticalGridView().setPadding(0, mTopPadding, 0, mTopPadding)

        marginLayoutParamsG.setMargins(mStartMargin, mTopMargin, 0, 0)
        getVerticalGridView().layoutParams = marginLayoutParamsG

        // The grid is added last in onCreateView, so the info header is raised above it here.
        infoHeader?.bringToFront()

        setExpand(true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        dividerView = null
    }

    override fun setExpand(expand: Boolean) {
        // Always expanded, whatever is requested.
        super.setExpand(true)
    }

    override fun setAlignment(windowAlignOffsetFromTop: Int) {
        // The alignment is left unchanged.
    }

    private fun loadData(subcategories: List<Subcategory>) {
        // isLoaded stops a second build when the callbacks of an earlier load reach here too.
        if (!isLoaded && isAdded) {
            // An empty list means setCategories gave nothing, so categories are fetched first and
            // rows are built in that callback; notifyDataReady below runs in both branches right
            // after the call.
            if (mCategories.isEmpty()) {
                fetchCategories(subcategories)
            } else {
                createRows(subcategories, mCategories)
            }

            mainFragmentAdapter.fragmentHost.notifyDataReady(mainFragmentAdapter)
        }
    }

    /**
     * Same fetch and position sort as the browse fragment, without the "my shows" entry; null
     * data, empty data and failures build no rows.
     */
    private fun fetchCategories(subcategories: List<Subcategory>) {

        val categoryCallback = object : ARestService.WrapperCallback<CategoryResponse> {
            override fun success(data: CategoryResponse?) {
                if (data != null && data.data != null && !data.data.isEmpty()) {
                    mCategories.clear()

                    for (key in data.data.keys) {
                        val category = data.data[key]
                        if (category != null) {
                            mCategories.add(category)
                        }
                    }

                    mCategories.sortWith { o1: Category, o2: Category ->
                        o1.position - o2.position
                    }

                    createRows(subcategories, mCategories)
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

    private fun createRows(subCategories: List<Subcategory>, categories: ArrayList<Category>) {
        var currentSubcategories = subCategories

        // Returning here or on a null id leaves isLoaded false, so the next resume tries again.
        if (currentSubcategories.isEmpty()) {
            return
        }

        val currentCategoryId = categoryId ?: return

        // 99 is the "most popular shows" category, which lists every category as a row
        val isMostPopular = currentCategoryId == 99

        if (isMostPopular) {
            // Each category becomes a subcategory with the same id, its name as minorCategory and
            // its position.
            val subcategoryList: MutableList<Subcategory> = ArrayList()

            categories.forEach {
                val subcategory = Subcategory()
                subcategory.id = it.id
                subcategory.minorCategory = it.name
                subcategory.position = it.position
                subcategoryList.add(subcategory)
            }

            currentSubcategories = subcategoryList
        }

        // Counts only rows that were built; e.g. subcategories A empty, B with 3 shows and C with
        // 2 give B index 0 and C index 1, and building B also shows the info header.
        var index: Long = 0

        currentSubcategories.forEach {
            val list = if (isMostPopular) {
                categoriesHelper.getMostPopularShowsEpgList(it.id)
            } else {
                categoriesHelper.getEpgList(it.id)
            }

            if (!list.isNullOrEmpty()) {
                val minorCategory: String = it.minorCategory ?: ""
                if (index == 0L) {
                    infoHeader?.visibility = View.VISIBLE
                }
                createRow(minorCategory, list, index)
                index++
            }
        }
        // Set even when every list was empty and no row was made.
        isLoaded = true
    }

    private fun loadSubCategories() {
        val currentCategoryId = categoryId ?: return

        // 98 is "my shows" and 99 is "most popular shows"; both use a single subcategory of their own
        val subCategories = when (currentCategoryId) {
            98, 99 -> {
                // Its id equals the category id; the name falls back to an empty string when there
                // is no context.
                val shows = Subcategory().apply { id = currentCategoryId }
                listOf(shows.apply {
                    minorCategory = context?.getString(if (currentCategoryId == 99) R.string.most_popular_shows else R.string.my_shows).orEmpty()
                })
            }
            else -> {
                this.subCategories ?: return
            }
        }

        // Counts every subcategory; cached ones count down at once, requested ones when they finish.
        val counter = AtomicInteger(subCategories.size)

        subCategories.forEach { subCategory ->
            val isCached = categoriesHelper.containsKey(subCategory.id)
            // Cached data needs no request; loadData runs once the last subcategory is counted down,
            // so rows are built from the cached and the fetched data together.
            if (isCached) {
                if (counter.decrementAndGet() == 0) {
                    loadData(subCategories)
                }
                return@forEach
            }

            val callback = ResponseCallback(subCategory, subCategories, counter)
            when (currentCategoryId) {
                98 -> {
                    MHApi.getInstance().getMyShows(callback)
                }

                99 -> {
                    MHApi.getInstance().getMostWatchedShows(callback, true)
                }

                else -> {
                    MHApi.getInstance().getFilteredResults(currentCategoryId.toString(), subCategory.id.toString(), callback)
                }
            }
        }
    }

    /**
     * Copies the elements, so later changes to the caller's list are not seen here.
     */
    fun setCategories(categories: List<Category>) {
        mCategories.clear()
        mCategories.addAll(categories)
    }

    /**
     * Before onCreateView or after onDestroyView the divider is null and only the flag changes;
     * onCreateView applies it later.
     */
    override fun setDividerVisibility(visible: Boolean) {
        dividerVisibility = visible
        DividerFragment.setBackground(dividerVisibility, dividerView, context)
        dividerView?.visibility = if (dividerVisibility) View.VISIBLE else View.INVISIBLE
    }
}
