/*
 * Shows one channel category as a single-column Leanback grid of channel rows with now and next
 * EPG, hosted by a browse screen. onCreate builds the adapter and schedules loadData, which picks
 * channels by categoryId. loadChannelRows then fetches EPG, builds the rows, pads them with empty
 * rows and calls startTransition. That step attaches the adapter, selects the current channel and
 * hides the loading animation that onCreateView shows after 400 ms. Clicks play a channel or ask
 * for a PIN, digit keys jump to a channel, and selection changes post ChannelsBottomReached over
 * EventBus.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid

import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.transition.TransitionInflater
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.widget.ImageView

import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.OnItemViewSelectedListener

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.TraceHelper
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.base.BaseApplication
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.databasemodule.DBManager
import com.brivofen.android.ottplayer.fragments.settings.ChannelPasswordDialogFragment
import com.brivofen.android.ottplayer.helper.DPadKeyHelper
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model.ChannelItemRow
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model.EmptyRow
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.presenter.ChannelListPresenterSelector
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.presenter.VerticalGridPresenterChannelList
import com.brivofen.android.ottplayer.model.ChannelCategoryWrapper
import com.brivofen.android.ottplayer.model.ChannelItem
import com.brivofen.android.ottplayer.utils.playEpg
import com.brivofen.android.ottplayer.utils.ToastUtil

import org.greenrobot.eventbus.EventBus

class ChannelListCategoryFragment : VerticalGridSupportFragment(), BrowseSupportFragment.MainFragmentAdapterProvider {
    private var imageViewProgress: ImageView? = null
    /**
     * Replaced in setupAdapter by an adapter with ChannelListPresenterSelector, and set as the
     * grid's adapter only in startTransition when it holds rows.
     */
    var channelListCategoryAdapter = ArrayObjectAdapter()
    /**
     * Read by loadData about 100 ms after onCreate and by selectChannel; any value not matched in
     * loadData's when falls through to getChannelsByCategory.
     */
    var categoryId: Long = -1
    /**
     * Separate main-thread handlers let the load, the animation start and the digit jump be
     * cancelled independently; onStop clears all three.
     */
    private val loadHandler = Handler(Looper.getMainLooper())
    private val animationHandler = Handler(Looper.getMainLooper())
    private val mNumberKeyEventHandler = Handler(Looper.getMainLooper())
    private var itemSelectedListener: OnItemViewSelectedListener? = null
    /**
     * Installed on the grid view in onStart and removed in onStop; it consumes only key-up of
     * digit keys by returning true, so every other key reaches the grid.
     */
    private val mOnKeyInterceptEventListener = object : BaseGridView.OnKeyInterceptListener {
        override fun onInterceptKeyEvent(event: KeyEvent?): Boolean {
            if (event == null) {
                return false
            }
            if (event.action == KeyEvent.ACTION_UP && DPadKeyHelper.isNumberKeyEvent(event.keyCode)) {
                context ?: return false
                // KEYCODE_1 and NUMPAD_1 map to "1", KEYCODE_0 and NUMPAD_0 to "0".
                ToastUtil.showRectangularDialogChangingText(DPadKeyHelper.getDigit(event.keyCode).toString(), context!!)

                // The typed number is applied once no further digit arrives for 3 seconds
                mNumberKeyEventHandler.removeCallbacksAndMessages(null)
                // Each digit restarts the 3-second wait; the shown number minus 1 is passed on, so
                // a shown 12 calls selectChannel(11), which in turn looks up index 10.
                mNumberKeyEventHandler.postDelayed({
                    selectChannel(Integer.valueOf(ToastUtil.selectedChannelNumber) - 1)
                    ToastUtil.dismissDialog()

                }, 3000)
                return true
            }
            return false
        }
    }

    /**
     * Gives BrowseSupportFragment a new adapter wrapping this fragment on each call.
     */
    override fun getMainFragmentAdapter(): BrowseSupportFragment.MainFragmentAdapter<*> {
        return BrowseSupportFragment.MainFragmentAdapter(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupAdapter()

        // EmptyRow padding is ignored. A locked row with a known channel opens a non-cancelable
        // PIN dialog, and a correct PIN only unlocks rows without playing. Otherwise, if the
        // controller still marks the channel locked, channels with the same PIN are unlocked
        // before playback; a locked row whose channel lookup returns null also plays.
        setOnItemViewClickedListener { _, item, _, _ ->
            if (item !is ChannelItemRow) return@setOnItemViewClickedListener
            val selectedChannel = ChannelController.getChannelItemByID(item.channelId)
            if (item.isLocked && selectedChannel != null) {
                val fragment = ChannelPasswordDialogFragment.newInstance(selectedChannel)
                fragment.setCancelable(false)
                fragment.setOnPasswordCheckListener { corrected: Boolean ->
                    if (corrected) {
                        unlockRows(item)
                    }
                }
                fragment.show(parentFragmentManager, "")
            } else {
                if (selectedChannel?.isLocked == true) ChannelController.temporaryUnlockChannelsWithSamePin(item.channelId)
                playEpg(context, item.channelId)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Pushes the grid dock down by channels_title_height, only when its layout params are
        // MarginLayoutParams.
        val browseGridParams = view.findViewById<View>(R.id.browse_grid_dock).layoutParams
        var marginParams: MarginLayoutParams? = null
        if (browseGridParams is MarginLayoutParams) {
            marginParams = browseGridParams
        }
        marginParams?.topMargin =
            resources.getDimension(R.dimen.channels_title_height).toInt()

        setOnItemViewSelectedListener { itemViewHolder, item, rowViewHolder, row ->
            itemSelectedListener?.onItemSelected(itemViewHolder, item, rowViewHolder, row)
            // With 12 rows, selecting index 10 or 11 posts true and index 9 posts false; after
            // loading there are at least 11 rows, so an item not found (-1) posts false.
            val reachedBottom = channelListCategoryAdapter.size() - 2 <= channelListCategoryAdapter.indexOf(item)
            EventBus.getDefault().post(ChannelsBottomReached(reachedBottom))
        }

    }

    override fun onPause() {
        super.onPause()
        // Resets the bottom state so it is not left true while paused.
        EventBus.getDefault().post(ChannelsBottomReached(false))
    }

    /**
     * Holds one listener; a later call replaces the earlier one, and it is called before the
     * bottom check.
     */
    fun addOnItemViewListener(listener: OnItemViewSelectedListener) {
        this.itemSelectedListener = listener
    }

    private fun setupAdapter() {
        val presenter = VerticalGridPresenterChannelList()
        presenter.numberOfColumns = 1
        gridPresenter = presenter
        val presenterSelector = ChannelListPresenterSelector(context)
        channelListCategoryAdapter = ArrayObjectAdapter(presenterSelector)

        // Pairs with startEntranceTransition in startTransition; if the fragment stops within 100
        // ms the load is cancelled and nothing posts it again.
        prepareEntranceTransition()

        loadHandler.postDelayed({
            loadData()
        }, 100)
    }


    /**
     * Reached from loadData for row-less categories and from the EPG callback. With an empty
     * adapter no adapter is attached, yet the transition still starts and the loader is hidden.
     * The selection is posted to the grid view so it runs after the adapter assignment returns.
     */
    fun startTransition() {
        if (channelListCategoryAdapter.size() > 0) {
            adapter = channelListCategoryAdapter
            ((gridPresenter as? VerticalGridPresenterChannelList)?.gridViewHolder?.gridView)?.post {
                selectChannel(ChannelController.currentSelectedChannelIndex)
            }
        }
        startEntranceTransition()
        hideLoadingImage()
    }

    override fun createEntranceTransition(): Any {
        return TransitionInflater.from(context).inflateTransition(R.transition.fade)
    }

    private fun loadData() {
        // Category ids are compared as strings; the match only names the trace, and an empty name
        // is used if none matches.
        val category: ChannelCategoryWrapper? =
            ChannelController.getCategories().firstOrNull { it.categoryId == categoryId.toString() }

        val traceName = "Channel List, loaded channel: " + (category?.name ?: "")
        TraceHelper.addNewTrace(traceName, true)

        // 7777777 lists every channel of the channel menu; 18, 17 and 21 get no channel rows
        when (categoryId) {
            "7777777".toLong() -> {
                val allChannels = ChannelController.getChannelsForChannelMenu()
                loadChannelRows(allChannels)
            }
            "18".toLong(), "17".toLong(), "21".toLong() -> {
                startTransition()
            }
            else -> {
                val channels =
                    ChannelController.getChannelsByCategory(categoryId)
                loadChannelRows(channels)
            }
        }
        TraceHelper.stopTrace(traceName)
    }

    /**
     * Rows are appended without clearing the adapter, and a channel with no EPG entry gets a null
     * list.
     */
    private fun loadChannelRows(channels: List<ChannelItem>) {
        val instance =
            DBManager.getInstance(BaseApplication.getAppContext())
        instance.getNowNextEpg(
            ServerTimeHelper.getCurrentTimeInSecconds()
        ) { epgList ->
            channels.forEach { channel ->
                var hd = false
                val epgEntries = epgList[channel.id]
                // "1920x1080" gives height 1080, so HD; "1280x576" gives 576, not HD; "1080" has
                // no second part and "1920xabc" parses to 0, so neither is HD.
                if (channel.maxResolution != null) {
                    val resolution = channel.maxResolution!!.split("x")
                    if (resolution.size > 1) {
                        val height = resolution[1].toIntOrNull() ?: 0
                        hd = height >= 720
                    }
                }

                channelListCategoryAdapter.add(ChannelItemRow(channel, epgEntries, hd))
            }
            // Pads to exactly 11 rows: 3 channels get 8 empty rows, while 11 or more channels get
            // none.
            while (channelListCategoryAdapter.size() <= 10) {
                channelListCategoryAdapter.add(EmptyRow())
            }
            startTransition()
        }
    }

    override fun onStart() {
        super.onStart()
        (gridPresenter as? VerticalGridPresenterChannelList)?.gridViewHolder?.gridView?.setOnKeyInterceptListener(
            mOnKeyInterceptEventListener
        )
    }

    override fun onStop() {
        super.onStop()
        loadHandler.removeCallbacksAndMessages(null)
        // A pending digit jump is dropped here without dismissing its dialog.
        mNumberKeyEventHandler.removeCallbacksAndMessages(null)
        animationHandler.removeCallbacksAndMessages(null)
        ((gridPresenter as? VerticalGridPresenterChannelList)?.gridViewHolder?.gridView)?.setOnKeyInterceptListener(null)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The progress layout is attached to the grid's root view; its background is cast to
        // AnimationDrawable, so it must be one.
        val view = super.onCreateView(inflater, container, savedInstanceState)!!
        val rootView = view as ViewGroup
        val rootLayoutView = LayoutInflater.from(activity).inflate(R.layout.view_progress_bar, rootView, true)
        imageViewProgress = rootLayoutView?.findViewById(R.id.loadingAnimation)
        val loadingAnimatedDrawable = (imageViewProgress?.background as AnimationDrawable)
        // The loader only appears if loading takes longer than 400 ms, since hideLoadingImage
        // removes this callback first.
        animationHandler.postDelayed({
            imageViewProgress?.visibility = View.VISIBLE
            loadingAnimatedDrawable.start()
        }, 400)
        return rootView
    }

    private fun hideLoadingImage() {
        (imageViewProgress?.background as AnimationDrawable).stop()
        // Removes every pending callback on animationHandler, including a not-yet-run show.
        animationHandler.removeCallbacksAndMessages(null)
        imageViewProgress?.visibility = View.GONE
    }

    /**
     * Finds the first row of the EPG's channel, flags in place every entry with the same start
     * time, and redraws that row only; nothing happens if the channel is not listed.
     */
    fun onReminderChanged(hasReminder: Boolean, epg: EPG) {
        val channels: List<Any> = channelListCategoryAdapter.unmodifiableList()
        val position =
            channels.indexOfFirst { it is ChannelItemRow && it.channelId == epg.chan_id }
        if (position < 0) {
            return
        }

        val channel: ChannelItemRow = channels[position] as ChannelItemRow
        val updatedEpg = channel.epgList?.filter { it.start == epg.start }
        updatedEpg?.forEach {
            it.hasReminder = hasReminder
        }
        channelListCategoryAdapter.notifyArrayItemRangeChanged(position, 1)
    }


    /**
     * For 7777777 the result is the channel's index in the visible list plus one, for example 4
     * gives 5. Otherwise it is the category position of index plus one. The fallback value is
     * returned only when the channel's category differs from categoryId outside 7777777.
     */
    private fun getChannelPositionInList(position: Int, value: Int): Int {
        val sameCategory = categoryId.toString() == "7777777"
        val channelCategoryId = ChannelController.getChannelCategoryId(position)
        val channelPosition = if (sameCategory) {
            val selectedChannel = ChannelController.getChannelByIndex(position)
            ChannelController.getAllVisibleChannels().indexOf(selectedChannel) + 1
        } else {
            ChannelController.getChannelPositionByCategory(channelCategoryId, position + 1)
        }

        return if (sameCategory || categoryId == channelCategoryId) channelPosition else value
    }

    fun selectChannel(channelPosition: Int) {
        val approximatePosition = ChannelController.getApproximateIndex(channelPosition, categoryId)
        // The approximate index is passed as a one-based fallback.
        val position = getChannelPositionInList(channelPosition - 1, approximatePosition + 1)
        val listView = (gridPresenter as? VerticalGridPresenterChannelList)?.gridViewHolder?.gridView
        // Without the grid view the fragment's own setSelectedPosition is used; with it, the row
        // is selected directly with no extra scroll offset.
        if (listView == null) {
            setSelectedPosition(position)
        } else {
            listView.setSelectedPosition(position, 0)
        }
    }

    fun unlockRows(item: ChannelItemRow) {
        val items = channelListCategoryAdapter.unmodifiableList<Any>()
        // Locked rows are gathered before unlocking, so every previously locked row is re-read and
        // redrawn, whether it changed or not.
        val changedItems: List<ChannelItemRow> =
            items.filterIsInstance(ChannelItemRow::class.java).filter { it.isLocked }
        ChannelController.temporaryUnlockChannelsWithSamePin(item.channelId)
        changedItems.forEach {
            // Only the rows whose channel shares the entered PIN read unlocked now.
            it.isLocked = it.channel.isLocked
            val position = channelListCategoryAdapter.indexOf(it)
            channelListCategoryAdapter.notifyArrayItemRangeChanged(position, 1)
        }

    }


}
