/*
 * Hosts a two-page pager inside a leanback browse screen: page 0 lists the channels of one
 * category and page 1 shows the EPG archive of the channel last selected there. Selection on page
 * 0 is stored in mChannelItemRow. A move away from page 0 first passes through
 * mOnSetCurrentItemListener, which can block it with a password dialog or a no-access toast.
 * onPageSelected then loads or resets the archive and reports a title suffix. Pager and reminder
 * listeners are attached in onStart and detached in onStop, and back from page 1 returns to page
 * 0.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.viewpager.widget.ViewPager
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.fragments.settings.ChannelPasswordDialogFragment
import com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu.BackStackFragment
import com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu.DividerFragment
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.ChannelListCategoryFragment
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model.ChannelItemRow
import com.brivofen.android.ottplayer.utils.ToastUtil

class ChannelListBrowseMainFragment : Fragment(),
    BrowseSupportFragment.MainFragmentAdapterProvider, DividerFragment, BackStackFragment {

    /**
     * Stays -1 when the arguments carry no "category_id".
     */
    private var mCategoryId: Long = -1
    /**
     * Remembered so onCreateView can apply a divider state that was set before the view existed.
     */
    private var dividerVisibility: Boolean = false
    private var mPagerAdapter: PagerAdapter? = null
    private var mPager: ChannelListBrowseMainFragmentViewPager? = null
    /**
     * Last row selected on page 0; it is null until a selection happens or when a non-row item is
     * selected, and page 1 cannot load without it.
     */
    private var mChannelItemRow: ChannelItemRow? = null
    var onTitleChangedListener: ((String) -> Unit)? = null

    /**
     * Both pages are built with this fragment and are swapped for restored instances by the attach
     * listener in onAttach.
     */
    private var mChannelListFragment: ChannelListCategoryFragment =
        ChannelListCategoryFragment()
    private var mChannelArchiveFragment: ChannelListEpgFragment =
        ChannelListEpgFragment()

    private val mOnPageChangeListener: ViewPager.OnPageChangeListener =
        object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageSelected(position: Int) {
                // Returning to page 0 clears the archive and the title suffix. Page 1 needs a
                // selected channel; without one, nothing is loaded and the title is left
                // unchanged.
                when (position) {
                    0 -> {
                        mChannelArchiveFragment.reset()
                        onTitleChangedListener?.invoke("")
                    }

                    1 -> {
                        val channelId = mChannelItemRow?.channelId ?: return
                        mChannelArchiveFragment.selectedChannelId = channelId
                        mChannelArchiveFragment.loadData()
                        // For example, a channel named "News" gives the suffix " / News".
                        onTitleChangedListener?.invoke(" / " + mChannelItemRow?.channelName)
                    }
                }
            }
        }

    private var mOnSetCurrentItemListener = object : ChannelListBrowseMainFragmentViewPager.OnSetCurrentItemListener {
        // Returning true consumes the change and the pager stays put. Checks run only while page 0
        // is showing, so leaving page 1 is never blocked here.
        override fun onSetCurrentItem(item: Int): Boolean {
            val pager = mPager ?: return false
            if (pager.currentItem == 0) {
                val channelItemRow = mChannelItemRow ?: return false
                val channelItem = ChannelController.getChannelItemByID(channelItemRow.channelId)
                    ?: return false
                if (channelItemRow.isLocked) {
                    val dialog = ChannelPasswordDialogFragment.newInstance(channelItem)
                    // The dialog can only close through the password check. A correct password
                    // unlocks the rows and requests the page again, which passes through this
                    // check once more.
                    dialog.isCancelable = false
                    dialog.setOnPasswordCheckListener { isChecked: Boolean ->
                        if (isChecked) {
                            mChannelListFragment.unlockRows(channelItemRow)
                            pager.setCurrentItem(item, true)
                        }
                    }
                    dialog.show(parentFragmentManager, "")
                    return true
                } else if (channelItem.access == 0) {
                    context?.let {
                        ToastUtil.showStyledToastMessage(it, it.getString(R.string.no_access_channel))
                    }
                    return true
                }
            }
            return false
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val args = arguments
        // Arguments are read here so the category is known before the list page is created or
        // restored.
        mCategoryId = args?.getLong ("category_id") ?: -1
        mChannelListFragment.categoryId = mCategoryId
        mPagerAdapter = PagerAdapter(childFragmentManager)
        // After a recreation the pager finds its pages restored from the saved state and does not
        // ask getItem, so the restored pages take the place of the ones built with this fragment.
        childFragmentManager.addFragmentOnAttachListener { _, page ->
            if (page is ChannelListCategoryFragment && page !== mChannelListFragment) {
                mChannelListFragment = page
                page.categoryId = mCategoryId
                mPagerAdapter?.getItem(0) // gives the page its selection listener
            } else if (page is ChannelListEpgFragment) {
                mChannelArchiveFragment = page
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout root must be the custom pager; if it is not, this fragment has no view.
        val root = inflater.inflate(
            R.layout.channel_list_pager, container, false
        ) as? ChannelListBrowseMainFragmentViewPager ?: return null
        root.adapter = mPagerAdapter
        mPager = root
        // Applies whatever divider state setDividerVisibility stored before the view existed.
        DividerFragment.setBackground(dividerVisibility, root, context)
        return root
    }

    override fun onStart() {
        super.onStart()
        mPager?.addOnPageChangeListener(mOnPageChangeListener)
        mPager?.onSetCurrentItemListener = mOnSetCurrentItemListener
        // Reminder changes made on the archive page are passed to the channel list page.
        mChannelArchiveFragment.onReminderChangeListener = { add: Boolean, epg: EPG ->
            mChannelListFragment.onReminderChanged(add, epg)
        }
    }

    override fun onStop() {
        super.onStop()
        // Mirrors onStart, so a stopped fragment receives no page or reminder callbacks.
        mPager?.removeOnPageChangeListener(mOnPageChangeListener)
        mPager?.onSetCurrentItemListener = null
        mChannelArchiveFragment.onReminderChangeListener = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // With the view gone, the veto listener returns false and back navigation cannot move the
        // pager.
        mPager = null
    }

    override fun getMainFragmentAdapter(): BrowseSupportFragment.MainFragmentAdapter<*> {
        val adapter: BrowseSupportFragment.MainFragmentAdapter<Fragment> =
            BrowseSupportFragment.MainFragmentAdapter(this)
        adapter.setScalingEnabled(true)
        return adapter
    }

    override fun setDividerVisibility(visible: Boolean) {
        dividerVisibility = visible
        DividerFragment.setBackground(visible, view, context)
    }

    override fun onBack(): Boolean {
        // From page 1, back goes to page 0 and is consumed; on page 0, false lets the host handle
        // it.
        if (mPager?.currentItem != 0) {
            mPager?.setCurrentItem(0, true)
            return true
        }
        return false
    }

    /**
     * FragmentPagerAdapter calls getItem only for a position that has no fragment yet, so each
     * page is normally created once.
     */
    inner class PagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getCount(): Int {
            return 2
        }

        override fun getItem(position: Int): Fragment {
            return if (position == 0) {
                mChannelListFragment.apply {
                    // Each selection overwrites mChannelItemRow; an item that is not a
                    // ChannelItemRow sets it to null.
                    addOnItemViewListener { _: Presenter.ViewHolder?, item: Any?, _: RowPresenter.ViewHolder?, _: Row? ->
                        mChannelItemRow = item as? ChannelItemRow
                    }
                }
            } else {
                mChannelArchiveFragment
            }
        }

    }
}
