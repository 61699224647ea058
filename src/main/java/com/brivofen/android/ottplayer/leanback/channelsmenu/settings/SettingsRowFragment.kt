/*
 * Builds a Leanback settings menu of three card rows (channel, global and account settings) and
 * sends each card click to one of two settings activities. The init block wires the presenter
 * selector, the rows adapter and the click handler, onCreate fills the rows through loadMainCards
 * and addSubRow, and onViewCreated restores focus when the activity intent carries open_settings.
 * The grid position of the last clicked card lives in the top-level selectedSettingsRow and
 * selectedSettingsCol, so it outlives the fragment, and it is cleared once focus has been
 * restored. The divider background state is stored and reapplied whenever a new view is created.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.leanback.categories.presenter.CategoriesRowSelector
import com.brivofen.android.ottplayer.leanback.channelsmenu.StopHandlerEvent
import com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu.DividerFragment
import java.util.Locale
import org.greenrobot.eventbus.EventBus

/**
 * Row indices into mRowsAdapter, in the order loadMainCards adds the rows; setSelectedPosition
 * uses them to restore focus.
 */
const val FIRST_ROW = 0
const val SECOND_ROW = 1
const val THIRD_ROW = 2

/**
 * Column indices inside a row; they must match the order of the addSubRow calls, because
 * SelectItemViewHolderTask selects by adapter index.
 */
const val FIRST_COL = 0
const val SECOND_COL = 1
const val THIRD_COL = 2
const val FOURTH_COL = 3
const val FIFTH_COL = 4
const val SIXTH_COL = 5

/**
 * Extra key for cards opened in GlobalSettingsActivity; channel cards use INTENT_SETTINGS_KEY
 * instead.
 */
const val CARD_ID_KEY = "card_id"
/**
 * Card ids drive the when in the click handler, and any id not listed there opens
 * ChannelSettingsActivity.
 */
const val REORDER_CARD_ID = 1
const val VISIBILITY_CARD_ID = 2
const val LOCKED_CARD_ID = 3
const val RECORD_CARD_ID = 4
const val PIN_CARD_ID = 5
const val AUDIO_CARD_ID = 6
const val VIDEO_CARD_ID = 7
const val SUBS_CARD_ID = 8
const val UNLOCK_CARD_ID = 9
const val ACOUNT_CARD_ID = 10
const val ACOUNT_PASS_CARD_ID = 11
const val TIME_CARD_ID=12
const val RESTORE_CARD_ID = 13

const val INTENT_SETTINGS_KEY = "settings_main"

/**
 * The value -1 means no card is remembered; for example, clicking the audio card stores row 1 and
 * column 1.
 */
var selectedSettingsRow: Int = -1
var selectedSettingsCol: Int = -1

class SettingsRowFragment : RowsSupportFragment(), DividerFragment {

    private val mRowsAdapter: ArrayObjectAdapter
    /**
     * Kept so that onCreateView can apply a visibility that setDividerVisibility set before the
     * view existed.
     */
    private var dividerVisibility: Boolean = false

    init {

        // Set first because mRowsAdapter is built from this selector.
        presenterSelector = CategoriesRowSelector()
        mRowsAdapter = ArrayObjectAdapter(presenterSelector)
        adapter = mRowsAdapter

        // The cast holds because addSubRow only adds MainSettingsHolder items to the row adapters.
        onItemViewClickedListener = OnItemViewClickedListener { _, item: Any, _, _ ->

            val holder = item as MainSettingsHolder

            when (holder.cardId) {
                // Global settings cards go to GlobalSettingsActivity; reorder, visibility, locked
                // and change-account cards fall to the else branch.
                PIN_CARD_ID, AUDIO_CARD_ID, VIDEO_CARD_ID, UNLOCK_CARD_ID, TIME_CARD_ID, ACOUNT_PASS_CARD_ID, RESTORE_CARD_ID, SUBS_CARD_ID-> startGlobalSettingsChooser(
                    holder.cardId
                )
                else -> {
                    // StopHandlerEvent is posted only when ChannelSettingsActivity is opened, not
                    // for global settings.
                    EventBus.getDefault().post(StopHandlerEvent())
                    val intent = Intent(activity, ChannelSettingsActivity::class.java)
                    intent.putExtra(INTENT_SETTINGS_KEY, holder.cardId)
                    startActivity(intent)
                }
            }
            // Stored after either launch, so coming back with open_settings set refocuses this
            // card.
            selectedSettingsRow = holder.gridRowPosition
            selectedSettingsCol = holder.gridColumnPosition

        }
    }


    private fun startGlobalSettingsChooser(cardId: Int) {

        val intent = Intent(activity, GlobalSettingsActivity::class.java)
        intent.putExtra(CARD_ID_KEY, cardId)
        startActivity(intent)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The trace spans super.onCreate and the building of all cards.
        val myTrace: Trace = FirebasePerformance.startTrace("Settings menu")
        super.onCreate(savedInstanceState)
        loadMainCards()
        myTrace.stop()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // Reapplies the stored divider state to the freshly created view.
        DividerFragment.setBackground(dividerVisibility, view, context)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // The extra is reset to false in both branches, so a later view creation from the same
        // intent does not restore focus again.
        if (activity?.intent?.getBooleanExtra("open_settings", false) == true) {
            if (selectedSettingsCol >= 0 && selectedSettingsRow >= 0) {
                //this will restore the previously selected settings card when coming back
                scrollToSelectedSetting(selectedSettingsRow, selectedSettingsCol)
                activity?.intent?.putExtra("open_settings", false)
            } else {
                //no card was selected before, so move the focus into the rows
                verticalGridView.requestFocus(View.FOCUS_RIGHT)
                activity?.intent?.putExtra("open_settings", false)
            }
        }
    }


    private fun scrollToSelectedSetting(row: Int, col: Int) {
        // Cleared before scrolling so the remembered position is used only once.
        selectedSettingsRow = -1
        selectedSettingsCol = -1
        // Selects column col inside the target row; the itemTask then requests focus on that
        // card's view once its view holder is available.
        val selectItemTask = ListRowPresenter.SelectItemViewHolderTask(col)
        val viewHolderTask = object : Presenter.ViewHolderTask() {
            override fun run(holder: Presenter.ViewHolder?) {
                holder?.view?.requestFocus()
            }
        }
        // Smooth scrolling is off so the card is selected at once instead of animating into place.
        selectItemTask.setSmoothScroll(false)
        selectItemTask.itemTask = viewHolderTask
        // Selects the row without animation, then runs selectItemTask on that row's view holder.
        setSelectedPosition(row, false, selectItemTask)
    }



    private fun loadMainCards() {
        // Channel settings row
        var header = context?.resources?.getString(R.string.settings_channel)?.toUpperCase(Locale.getDefault())
        // All three headers use the same id, 3338.
        var headerItem = HeaderItem(3338, header)
        // A single card presenter is shared by all three row adapters.
        val cardPresenter = MainSettingsCardPresenter()
        var listRowAdapter = ArrayObjectAdapter(cardPresenter)
        addSubRow(listRowAdapter, R.string.settings_reorder, R.drawable.selector_settings_reorder, REORDER_CARD_ID, FIRST_ROW, FIRST_COL)
        addSubRow(listRowAdapter, R.string.settings_visibility, R.drawable.selector_settings_visibility, VISIBILITY_CARD_ID, FIRST_ROW, SECOND_COL)
        addSubRow(listRowAdapter, R.string.settings_locked, R.drawable.selector_settings_lock, LOCKED_CARD_ID, FIRST_ROW, THIRD_COL)
        var listRow = ListRow(headerItem, listRowAdapter)
        mRowsAdapter.add(listRow)


        header = context?.resources?.getString(R.string.global_settings)?.toUpperCase(Locale.getDefault())
        headerItem = HeaderItem(3338, header)
        listRowAdapter = ArrayObjectAdapter(cardPresenter)
        addSubRow(listRowAdapter, R.string.settings_pin, R.drawable.selector_settings_pin, PIN_CARD_ID, SECOND_ROW, FIRST_COL)
        addSubRow(listRowAdapter, R.string.settings_audio, R.drawable.selector_settings_audio, AUDIO_CARD_ID, SECOND_ROW, SECOND_COL)
        addSubRow(listRowAdapter, R.string.video, R.drawable.selector_settings_video, VIDEO_CARD_ID, SECOND_ROW, THIRD_COL)
        addSubRow(listRowAdapter, R.string.settings_subtitles, R.drawable.selector_settings_sub, SUBS_CARD_ID, SECOND_ROW, FOURTH_COL)
        addSubRow(listRowAdapter, R.string.settings_unlock_time, R.drawable.selector_settings_unlock_time, UNLOCK_CARD_ID, SECOND_ROW, FIFTH_COL)
        addSubRow(listRowAdapter, R.string.clock, R.drawable.selector_settings_clock, TIME_CARD_ID, SECOND_ROW, SIXTH_COL)
        listRow = ListRow(headerItem, listRowAdapter)
        mRowsAdapter.add(listRow)

        //  profile row
        header = context?.resources?.getString(R.string.account)?.toUpperCase(Locale.getDefault())
        headerItem = HeaderItem(3338,header)
        listRowAdapter = ArrayObjectAdapter(cardPresenter)
        addSubRow(listRowAdapter, R.string.change_account, R.drawable.selector_settings_account, ACOUNT_CARD_ID, THIRD_ROW, FIRST_COL)
        addSubRow(listRowAdapter, R.string.settings_password, R.drawable.selector_settings_account_pass, ACOUNT_PASS_CARD_ID, THIRD_ROW, SECOND_COL)
        addSubRow(listRowAdapter, R.string.restore_default, R.drawable.selector_settings_restore_default, RESTORE_CARD_ID, THIRD_ROW, THIRD_COL)
        listRow = ListRow(headerItem, listRowAdapter)
        mRowsAdapter.add(listRow)
    }



    private fun addSubRow(
        settingsAdapter: ArrayObjectAdapter,
        stringId: Int,
        drawableId: Int,
        cardId: Int,
        cardRowPosition: Int,
        cardColumnPosition: Int
    ) {
        // With no context attached the card gets an empty name rather than failing.
        val subName = (context?.resources?.getString(stringId))?.toUpperCase(Locale.getDefault()) ?: ""
        settingsAdapter.add(MainSettingsHolder(subName, drawableId, cardId, cardRowPosition, cardColumnPosition))
    }



    /**
     * Passes the current view, which is null before onCreateView; the stored flag covers that
     * case.
     */
    override fun setDividerVisibility(visible: Boolean) {
        dividerVisibility = visible
        DividerFragment.setBackground(visible, view, context)
    }
}
