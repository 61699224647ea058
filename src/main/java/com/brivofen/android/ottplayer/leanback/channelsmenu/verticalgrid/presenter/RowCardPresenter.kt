/*
 * Fills a RowCardView from a ChannelItemRow. Channel id, logo, name and number are always set, and
 * then one of three states is applied: locked, no access (access == 0), or EPG details with a
 * current and a next programme. A null or empty EPG list shows a "no info" layout. Unbinding
 * clears the EPG text, the titles and the reminder icon and calls clearHandler, so a recycled card
 * starts the next bind empty.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.presenter

import android.view.View
import android.view.ViewGroup
import androidx.leanback.widget.Presenter
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.databasemodule.model.EpgDbModel
import com.brivofen.android.ottplayer.dbupdateservice.mapEpgDbModel
import com.brivofen.android.ottplayer.helper.FormatterHelper
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.RowCardView
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model.ChannelItemRow

class RowCardPresenter : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {

        val imageCardView = RowCardView(parent?.context)

        return ViewHolder(imageCardView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
        val channelItem: ChannelItemRow = item as ChannelItemRow
        val imageCardView = viewHolder?.view as RowCardView

        updateChannelInfo(imageCardView, channelItem)

        imageCardView.setHDMarkerVisibility(channelItem.isHD)
        // Lock is checked before access, so a locked channel that also has access 0 shows the
        // locked thumbnail.
        if (channelItem.isLocked) {
            handleLockedChannel(imageCardView)
        } else {
            // Only the value 0 means no access; null and any other value go to the EPG path.
            when (channelItem.access) {
                0 -> {
                    handleNoAccessChannel(imageCardView)
                }
                else -> {
                    // The progress bar is switched on first; loadMissingEpgLayout switches it off
                    // again if the list is null or empty.
                    imageCardView.setShouldSHowProgressBar(true)
                    updateEpgInfo(imageCardView, channelItem.epgList)
                }
            }
        }
    }

    private fun handleNoAccessChannel(imageCardView: RowCardView) {
        imageCardView.setCurrentEpgTitle("")
        imageCardView.setNextEpgTitle("")
        imageCardView.setShouldSHowProgressBar(false)
        clearEpgInfoFields(imageCardView)
        imageCardView.setReducedAccess(R.drawable.paid_channel_thumbnail)
    }

    private fun updateChannelInfo(imageCardView: RowCardView, item: ChannelItemRow) {
        // A null id becomes an empty string.
        imageCardView.setChannelId(item.channelId ?: "")
        imageCardView.setChannelLogo(item.channelLogo)
        imageCardView.setChannelName(item.channelName)
        imageCardView.setChannelNumber(item.channelNumber.toString())
    }

    private fun updateEpgInfo(view: RowCardView, epgList: List<EpgDbModel>?) {
        // Start and stop are multiplied by 1000 before formatting and comparison (e.g. 1000
        // becomes 1000000). Each entry that has already started is written to the current slot,
        // and the others go to the next slot. A later entry overwrites an earlier one in the same
        // slot, so the last started entry and the last future entry in list order are the ones
        // shown.
        epgList?.forEach { epgDbModel ->
            val epgStart = epgDbModel.start.times(1000)
            val epgStop = epgDbModel.stop.times(1000)
            val startTime = FormatterHelper.formatTime(epgStart)

            val endTime = FormatterHelper.formatTime(epgStop)

            // The template starts with a space, placed in front of the start time.
            val timeTemplate = String.format(" %s - %s", startTime, endTime)

            if (isEpgCurrent(epgStart)) {
                loadCurrentEpg(view, timeTemplate, epgDbModel)
            } else {
                loadNextEpgInfo(view, timeTemplate, epgDbModel)
            }
        }

        // Null and empty lists are handled alike.
        if (epgList.isNullOrEmpty()) {
            loadMissingEpgLayout(view)
        }
    }

    private fun loadMissingEpgLayout(rootView: RowCardView) {
        rootView.setCurrentEpgTitle(rootView.resources.getString(R.string.no_info))
        rootView.setNextEpgTitle(rootView.resources.getString(R.string.no_info))
        rootView.setShouldSHowProgressBar(false)
        clearEpgInfoFields(rootView)
        rootView.setReducedAccess(R.drawable.no_info_channel_list_thumbnail)
    }

    private fun handleLockedChannel(rootView: RowCardView) {
        rootView.setCurrentEpgTitle("")
        rootView.setNextEpgTitle("")
        rootView.setShouldSHowProgressBar(false)
        clearEpgInfoFields(rootView)
        rootView.setReducedAccess(R.drawable.locked_channel_thumbnail)
    }

    private fun clearEpgInfoFields(rootView: RowCardView) {
        rootView.setCurrentEpgTime("")
        rootView.setNextEpgTime("")
        rootView.setCurrentEpgDescription("")
        rootView.setCurrentEpgCategory("")
        rootView.setNextEpgCategory("")
        rootView.setNextEpgDescription("")
        rootView.setCurrentEpgThumb(null)
    }

    /**
     * Categories show majorCategory, then " | ", then up to three categories joined by " • ". For
     * example, "Sport" with [a, b, c, d] gives "Sport | a • b • c". A null or empty category list
     * leaves just majorCategory.
     */
    private fun loadCurrentEpg(rootView: RowCardView, time: String, epg: EpgDbModel) {
        rootView.setCurrentEpgTime(time)
        rootView.setCurrentEpgTitle(epg.title)
        rootView.setCurrentEpgDescription(epg.shortSummary)

        val categories = epg.categories?.take(3)
        val epgCategoryString = categories?.joinToString(" • ")

        val category =
            if (epgCategoryString.isNullOrEmpty()) epg.majorCategory else "${epg.majorCategory} | $epgCategoryString"

        rootView.setCurrentEpgCategory(category)

        val epgStart = epg.start
        val epgStop = epg.stop
        // Progress is worked out in unscaled start and stop values against
        // getCurrentTimeInSecconds. For example, start 1000, stop 4600 and now 2800 give progress
        // 1800 of duration 3600, which is half.
        val duration = epgStop - epgStart

        val progress = (ServerTimeHelper.getCurrentTimeInSecconds() - epgStart)

        rootView.setEpgProgress(progress.toInt(), duration.toInt())
        rootView.setCurrentEpgThumb(mapEpgDbModel(epg))
    }

    private fun loadNextEpgInfo(rootView: RowCardView, time: String, epg: EpgDbModel) {
        rootView.setNextEpgTime(time)
        rootView.setNextEpgTitle(epg.title)
        // The next programme shows at most one category after majorCategory.
        val categories = epg.categories?.take(1)
        val epgCategoryString = categories?.joinToString(" • ")

        val category = if (epgCategoryString.isNullOrEmpty()) epg.majorCategory else "${epg.majorCategory} | $epgCategoryString"
        rootView.setNextEpgCategory(category)
        rootView.setNextEpgDescription(epg.vendorSubtitle)
        // The reminder icon is visible only when hasReminder is true.
        rootView.setNotificationVisibility(if (epg.hasReminder.not()) View.GONE else View.VISIBLE)
    }

    /**
     * Strict less-than, so a programme that starts exactly now is treated as the next one, not the
     * current one.
     */
    private fun isEpgCurrent(startTime: Long): Boolean {
        return startTime < ServerTimeHelper.getCurrentTime()
    }

    /**
     * The progress bar and the HD marker are not reset here; each bind sets them again in every
     * branch.
     */
    override fun onUnbindViewHolder(viewHolder: ViewHolder?) {
        val imageCardView = viewHolder?.view as RowCardView
        clearEpgInfoFields(imageCardView)
        imageCardView.setCurrentEpgTitle("")
        imageCardView.setNextEpgTitle("")
        imageCardView.setNotificationVisibility(View.GONE)
        imageCardView.clearHandler()
    }
}
