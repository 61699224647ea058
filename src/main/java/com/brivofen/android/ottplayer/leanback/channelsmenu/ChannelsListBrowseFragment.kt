/*
 * Builds the category headers of the channel menu and creates a channel list fragment for
 * whichever category page row is opened. getCategories takes the category list from
 * ChannelController and puts a made-up all-categories entry first. It turns each entry into a
 * PageRow whose CategoriesHeaderItem carries the category id in imageId, then installs the
 * adapter. When a row opens, PageRowFragmentFactory parses that id into a long argument for
 * ChannelListBrowseMainFragment and passes its title changes upward while it toggles the parent's
 * clock. The selected row is restored from ChannelController.channelCategoryPosition in
 * onViewCreated and written back in onStop.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.PageRow
import androidx.leanback.widget.Row
import com.brivofen.android.ottplayer.HandleClockEvent
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.TraceHelper
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment.CategoriesHeaderItem
import com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment.IconHeaderItemPresenter
import com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu.MainMenuBrowseFragment
import com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu.MainMenuTitleView
import com.brivofen.android.ottplayer.model.ChannelCategoryWrapper
import com.brivofen.android.ottplayer.utils.CategoriesUtil
import org.greenrobot.eventbus.EventBus

class ChannelsListBrowseFragment : AbstractBrowseFragment(), BrowseSupportFragment.MainFragmentAdapterProvider {

    /**
     * Empty until getCategories runs, and while it is empty getHeaderPresenter falls back to an
     * empty category id.
     */
    private var categoriesList: MutableList<ChannelCategoryWrapper> = ArrayList()

    override fun getHeaderPresenter(row: Row, focused: Boolean): IconHeaderItemPresenter {
        // The stored position indexes categoriesList, where 0 is the all-categories entry; any
        // position outside the list gives "".
        val categoryPos = ChannelController.channelCategoryPosition
        val catId =
            if (categoryPos in 0 until categoriesList.size)
                categoriesList[categoryPos].categoryId
            else ""
        return IconHeaderItemPresenter(false, focused, catId)
    }

    override fun getFragmentFactory(): PageRowFragmentFactory {
        return PageRowFragmentFactory()
    }

    override fun getCategoryDrawableId(currentPosition: Int): Int? {
        val catId = getCurrentCategoryId(currentPosition, rowsAdapter)
        return CategoriesUtil.getChannelsCategoriesDrawable(catId)
    }

    private fun getCurrentCategoryId(currentPosition: Int, rowsAdapter: ArrayObjectAdapter): String {
        // Returns an empty id when the position is outside the rows, instead of reading from the
        // adapter.
        if (currentPosition !in 0 until rowsAdapter.size()) return ""
        // The casts hold for rows made by createRows, each of which is a PageRow with a
        // CategoriesHeaderItem.
        val row = rowsAdapter[currentPosition] as PageRow
        return (row.headerItem as CategoriesHeaderItem).imageId
    }

    override fun setupUi() {
        // Paired with startEntranceTransition at the end of getCategories, which runs once the
        // rows exist.
        prepareEntranceTransition()
        enableMainFragmentScaling(true)

        searchAffordanceColor = ContextCompat.getColor(requireContext(), R.color.transparent)
    }

    private fun createRows(categoriesList: List<ChannelCategoryWrapper>?) {
        // Header ids are the list indices, so id 0 is the all-categories row; a null list adds no
        // rows.
        categoriesList?.forEachIndexed { index, categoriesModel ->
            val headerItem = CategoriesHeaderItem(
                index.toLong(),
                categoriesModel.name,
                categoriesModel.categoryId
            )
            rowsAdapter.add(PageRow(headerItem))
        }
    }

    override fun getCategories() {
        // getString below needs an attached fragment, so a call made while detached does nothing.
        if (!isAdded) {
            return
        }
        // ChannelController gives a new list on each call, so the insert below changes only this
        // copy; the all-categories entry is at index 0.
        categoriesList = ChannelController.categories
        val allCategories = ChannelCategoryWrapper()
        allCategories.name = getString(R.string.all_categories_text)
        // This id must parse as a long, because createFragment calls toLong on every row's
        // imageId.
        allCategories.categoryId = "7777777"
        categoriesList.add(0, allCategories)
        // A new adapter on each call replaces the earlier rows rather than adding to them.
        rowsAdapter = ArrayObjectAdapter(ListRowPresenter())
        createRows(categoriesList)
        adapter = rowsAdapter
        startEntranceTransition()

        TraceHelper.stopTrace("Channel List : all categories")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Restores the category that was last saved in onStop.
        selectedPosition = ChannelController.channelCategoryPosition
    }

    override fun onStop() {
        super.onStop()
        // A negative selectedPosition means nothing is selected, and in that case the saved
        // position is kept.
        if (selectedPosition < 0) return
        ChannelController.channelCategoryPosition = selectedPosition
    }

    override fun getMainFragmentAdapter(): BrowseSupportFragment.MainFragmentAdapter<*> {
        // Lets this browse fragment act as the main fragment of a hosting BrowseSupportFragment.
        return BrowseSupportFragment.MainFragmentAdapter<Fragment>(this)
    }

    inner class PageRowFragmentFactory(
    ) : BrowseSupportFragment.FragmentFactory<Fragment>() {
        override fun createFragment(rowObj: Any): Fragment {

            val row = rowObj  as PageRow
            // toLong throws NumberFormatException if a header id is not numeric.
            val categoryId = (row.headerItem as CategoriesHeaderItem).imageId.toLong()
            val args = Bundle()
            args.putLong("category_id", categoryId)
            val f = ChannelListBrowseMainFragment()
            f.arguments = args

            // rowTitle is stored on the outer fragment, and the title lambda below reads its value
            // at the time it runs.
            row.headerItem?.name?.let { rowTitle = it }

            // Posts HandleClockEvent(0) on the default EventBus each time a category fragment is
            // created.
            EventBus.getDefault().post(HandleClockEvent(0))

            f.setDividerVisibility(true)
            // With rowTitle "News" the listener receives "/ News " for an empty inner title, which
            // shows the clock; any non-empty inner title hides the clock. The cast throws if the
            // parent is not MainMenuBrowseFragment.
            f.onTitleChangedListener = { innerTitle ->
                onTitleChangedListener?.invoke("/ $rowTitle$innerTitle ")

                if(innerTitle.isNotEmpty())
                    ((parentFragment as MainMenuBrowseFragment).titleView as? MainMenuTitleView)
                        ?.toggleClock(false)
                else
                    ((parentFragment as MainMenuBrowseFragment).titleView as? MainMenuTitleView)
                        ?.toggleClock(true)

            }
            return f

        }
    }

    companion object {
        @JvmStatic
        val DEFAULT_SELECTED_POSITION = 0

    }
}
