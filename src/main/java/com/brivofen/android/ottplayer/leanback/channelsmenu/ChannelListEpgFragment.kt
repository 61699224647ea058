/*
 * Loads the stored programme guide for one channel and shows it as rows: one row of programmes
 * that have not ended yet, then one row per past day. loadData calls loadFromDb, which asks
 * DBManager for the channel's records. In its callback it starts an AsyncTask that maps them to
 * EPG objects and groups them in a HashMap. The map is keyed by day count since the epoch, with
 * key 0 for the still-running or upcoming row. onPostExecute passes the map to createRows, which
 * builds each row through createSingleRow and the inherited createRow. onStop cancels the task,
 * and the hidden info header built in onCreateView is made visible once the newest past-day row
 * has programmes.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu

import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.databasemodule.DBManager
import com.brivofen.android.ottplayer.databasemodule.model.EpgDbModel
import com.brivofen.android.ottplayer.dbupdateservice.mapEpgDbModel
import com.brivofen.android.ottplayer.helper.FormatterHelper
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.leanback.categories.EpgInfoTitleView
import com.brivofen.android.ottplayer.utils.TimeUtil
import java.text.DateFormat
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

class ChannelListEpgFragment : AbstractEpgRowFragment() {

    /**
     * Kept so that onStop can cancel the task that the database callback most recently started.
     */
    private var loadDataAsyncTask: AsyncTask<String, Void, HashMap<Long, ArrayList<EPG>>>? = null
    /**
     * Read only when loadData runs, so it must be set before that call; it is empty by default.
     */
    var selectedChannelId: String = ""

    private fun loadFromDb(selectedChannelId: String) {
        val context = requireContext()
        // The current server time is passed in seconds, and the records arrive through the lambda
        // rather than as a return value.
        DBManager.getInstance(context).getSortedEpgsDesc(
            selectedChannelId,
            ServerTimeHelper.getCurrentTimeInSecconds()
        ) { epgDbModels: List<EpgDbModel> ->
            loadDataAsyncTask = object : AsyncTask<String, Void, HashMap<Long, ArrayList<EPG>>>() {
                override fun doInBackground(vararg params: String?): HashMap<Long, ArrayList<EPG>> {
                    val programs = mapEpgDbModel(epgDbModels)
                    val dateEpgMap: HashMap<Long, ArrayList<EPG>> = HashMap()
                    val dateFormat = DateFormat.getInstance()

                    for (epg in programs) {
                        // After a cancel the loop still runs to the end but skips every remaining
                        // programme, so the map holds only what was grouped before.
                        if (isCancelled) {
                            continue
                        }
                        // programs that have not ended yet go to the future row (key 0)
                        if (ServerTimeHelper.getCurrentTime(dateFormat) < epg.stop * 1000) {
                            if (!dateEpgMap.containsKey(0)) {
                                dateEpgMap[0] = ArrayList()
                            }
                            dateEpgMap[0]?.add(epg)
                            continue
                        }
                        // Integer division turns the start in seconds into a whole UTC day count;
                        // for example, start 90000 gives 1, and 1 * 86400 * 1000 = 86400000 ms is
                        // the midnight formatted just below.
                        val currentDate: Long = epg.start / 86400

                        val dateMonth = TimeUtil.getDayDateMonth(
                            context,
                            currentDate * 86400 * 1000
                        )
                        // Formats the programme's own start as day and month, so it can be checked
                        // against the label of its UTC day.
                        val dateMonthToAdd =
                            FormatterHelper.getDayMonthFormat(epg.start * 1000)

                        // This key is created even when the programme ends up under the next day,
                        // so it can stay with an empty list; createSingleRow later skips empty
                        // lists.
                        if (!dateEpgMap.containsKey(currentDate)) {
                            dateEpgMap[currentDate] = ArrayList()
                        }

                        // when the formatted day differs from the program's day, it belongs to the next day row
                        val shouldUseNextDate =
                            dateEpgMap.isNotEmpty() && !dateMonth.contains(dateMonthToAdd, true)
                        // For example, day 1 whose label does not contain the programme's
                        // day-month text files the programme under key 2.
                        val date =
                            if (shouldUseNextDate) currentDate + 1 else currentDate

                        // The next day's key is created when it does not exist yet.
                        dateEpgMap.getOrPut(date) { ArrayList() }.add(epg)

                    }
                    return dateEpgMap
                }

                override fun onPostExecute(dateEpgMap: HashMap<Long, ArrayList<EPG>>) {

                    if (isCancelled) return

                    val currentDateMonth =
                        FormatterHelper.getDayMonthFormat(System.currentTimeMillis())
                    // createSingleRow looks for the future-programme text inside this title to
                    // choose ascending order, so that text has to stay in the title.
                    val nextTitle =
                        getString(R.string.today) + ", " + currentDateMonth + " (" + getString(R.string.fututre_epg).lowercase(
                            Locale.getDefault()
                        ) + ")"
                    createRows(nextTitle, dateEpgMap)
                    // Selects row 0, which is the future row whenever it had programmes.
                    setSelectedPosition(0, false)
                }

            }
            loadDataAsyncTask?.execute()
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Wraps the browse view in a FrameLayout whose first child is the hidden EPG info header;
        // onViewCreated brings the header in front of the grid.
        val context = requireContext()
        val browseView: View? = super.onCreateView(inflater, container, savedInstanceState)
        val container = FrameLayout(context)
        val epgInfoTitleViewRoot = EpgInfoTitleView(context)
        epgInfoTitleViewRoot.visibility = View.GONE
        // infoHeader is inherited and is cleared again in onDestroyView.
        infoHeader = epgInfoTitleViewRoot
        container.addView(epgInfoTitleViewRoot)
        browseView?.let { container.addView(it) }
        return container
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The same padding is used at the top and bottom of the grid, and the grid gets start and
        // top margins from dimension resources.
        val padding =
            resources.getDimension(R.dimen.main_menu_categories_padding_top).toInt()
        verticalGridView.setPadding(0, padding, 0, padding)
        val params: ViewGroup.MarginLayoutParams =
            verticalGridView.layoutParams as ViewGroup.MarginLayoutParams
        params.setMargins(
            resources.getDimensionPixelSize(R.dimen.channel_epg_menu_margin_start),
            resources.getDimensionPixelSize(R.dimen.main_menu_categories_margin_top),
            0,
            0
        )
        verticalGridView.layoutParams = params
        infoHeader?.bringToFront()

        setExpand(true)
    }

    override fun onStop() {
        // Cancels before super.onStop; passing true lets the running background thread be
        // interrupted.
        loadDataAsyncTask?.cancel(true)
        super.onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        infoHeader = null
    }

    internal fun createRows(
        nextTitle: String,
        dateEpgMap: HashMap<Long, ArrayList<EPG>>
    ) {
        // The rows are cleared before the context check, so a detached fragment is left with no
        // rows at all.
        mRowsAdapter.clear()
        val context  = context  ?: return
        var rowIndex: Long = 0
        // Row 0 is always the future row, and rowIndex 0 is reserved for it even when key 0 is
        // missing.
        createSingleRow(nextTitle, dateEpgMap[0] ?: ArrayList(), rowIndex)
        // This removes the entry from the caller's map, so the loop below sees only the past-day
        // keys.
        dateEpgMap.remove(0)
        // Past days are listed newest first; rowIndex counts 1, 2, 3 and so on in that order.
        dateEpgMap.keys.sortedDescending().forEach {
            rowIndex += 1
            // A key is turned back into milliseconds for its label, for example key 2 becomes
            // 172800000.
            val date = TimeUtil.getDayDateMonth(context, it * 86400 * 1000)
            createSingleRow(date, dateEpgMap[it] ?: ArrayList(), rowIndex)
        }
    }

    private fun createSingleRow(nextTitle: String, epgList: ArrayList<EPG>, rowIndex: Long) {
        val context = context ?: return
        // The future row runs in ascending start order, while a past-day row runs newest first.
        val sorted = if (nextTitle.contains(
                other = context.getString(R.string.fututre_epg),
                ignoreCase = true
            )
        ) {
            epgList.sortedWith(compareBy { it.start })
        } else {
            epgList.sortedWith(compareByDescending { it.start })
        }
        if (sorted.isEmpty()) return
        val finalEpgList = sorted.toList()
        // rowIndex 1 is the newest past-day row; the header is shown only when that row is
        // actually created.
        if (rowIndex == 1L) {
            if (finalEpgList.isNotEmpty()) {
                infoHeader?.visibility = View.VISIBLE
            }
        }
        createRow(nextTitle, finalEpgList, rowIndex)
    }
    /**
     * Public entry point that reads selectedChannelId at the time of the call.
     */
    fun loadData() {
        loadFromDb(selectedChannelId)
    }

    /**
     * Empties the rows and sets the selection to -1, so that no row is selected.
     */
    fun reset() {
        mRowsAdapter.clear()
        setSelectedPosition(-1, false)
    }
}
