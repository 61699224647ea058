/*
 * Reads and writes the app's SQLite tables: channels, programmes, recommended programmes, config
 * and reminders. write runs each change in a transaction. Loads that take a callback run on the
 * executor and post their result to the main looper. filterChannelsWithoutFutureEpgs and the map
 * form of getSortedEpgsAsc instead query on the calling thread and return directly. Programme list
 * fields are stored as JSON arrays through Gson, and each programme read also carries a
 * has_reminder flag worked out from the reminders table.
 */
package com.brivofen.android.ottplayer.databasemodule

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE
import android.os.Handler
import android.os.Looper
import com.brivofen.android.ottplayer.databasemodule.DBHelper.Companion.CHANNELS
import com.brivofen.android.ottplayer.databasemodule.DBHelper.Companion.CONFIG
import com.brivofen.android.ottplayer.databasemodule.DBHelper.Companion.EPG
import com.brivofen.android.ottplayer.databasemodule.DBHelper.Companion.RECOMMENDED_EPG
import com.brivofen.android.ottplayer.databasemodule.DBHelper.Companion.REMINDERS
import com.brivofen.android.ottplayer.databasemodule.model.ChannelDbModel
import com.brivofen.android.ottplayer.databasemodule.model.ConfigDbModel
import com.brivofen.android.ottplayer.databasemodule.model.EpgDbModel
import com.brivofen.android.ottplayer.databasemodule.model.EpgFavoriteInfoDbModel
import com.brivofen.android.ottplayer.databasemodule.model.ReminderModel
import com.google.gson.Gson
import java.util.concurrent.Executors

/**
 * The app's database access. Writes and callback loads run in call order on one background thread;
 * callbacks are delivered on the main thread. Times are epoch seconds.
 */
class DBManager private constructor(context: Context) : IDBManager {
    /**
     * Opened on first use; Kotlin's lazy is synchronized by default, so the executor and a direct
     * caller cannot open it twice.
     */
    private val db: SQLiteDatabase by lazy { DBHelper.getInstance(context).writableDatabase }
    /**
     * A single thread, so a load queued after a write sees that write's data.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val gson = Gson()

    /**
     * Only the callback moves to the main thread. If query throws, the task ends there and the
     * callback is never called.
     */
    private fun <T> load(query: () -> T, callback: (T) -> Unit) = executor.execute {
        val result = query()
        mainHandler.post { callback(result) }
    }

    /**
     * Fire-and-forget: a block that throws is rolled back by transaction, and no caller is told.
     */
    private fun write(block: SQLiteDatabase.() -> Unit) = executor.execute { transaction(block) }

    /**
     * setTransactionSuccessful is reached only when block returns normally. endTransaction in
     * finally therefore commits on success and rolls back on any exception, which still
     * propagates.
     */
    private fun transaction(block: SQLiteDatabase.() -> Unit) {
        db.beginTransaction()
        try {
            db.block()
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Each argument is bound in its string form, so 42 is bound as "42". use closes the cursor
     * even if row throws.
     */
    private fun <T> query(sql: String, args: List<Any>, row: (Cursor) -> T): MutableList<T> =
            db.rawQuery(sql, args.map { it.toString() }.toTypedArray()).use { c ->
                val rows = mutableListOf<T>()
                while (c.moveToNext()) rows.add(row(c))
                rows
            }

    /**
     * One placeholder per value, joined with ", ": three ids give "?, ?, ?".
     */
    private fun marks(values: List<Any>) = values.joinToString { "?" }

    private fun Cursor.str(column: String): String? = getString(getColumnIndexOrThrow(column))
    private fun Cursor.long(column: String): Long = getLong(getColumnIndexOrThrow(column))
    /**
     * Checks isNull first, so a NULL column gives null instead of a number.
     */
    private fun Cursor.longOrNull(column: String): Long? = getColumnIndexOrThrow(column).let { if (isNull(it)) null else getLong(it) }
    /**
     * Reverses the JSON encoding in epgValues: a stored ["a","b"] becomes a two-element list, and
     * a NULL column gives null.
     */
    private fun Cursor.list(column: String): List<String>? = str(column)?.let { gson.fromJson(it, Array<String>::class.java).toList() }

    /**
     * Needs the has_reminder column that only the epgs query adds, so a plain SELECT on the EPG
     * table makes getColumnIndexOrThrow fail. A NULL overall_rating stays null.
     */
    private fun readEpg(c: Cursor) = EpgDbModel(c.long("stop"), c.str("major_category"), c.str("title"), c.long("start"),
            c.str("chan_name"), c.str("chan_id"), c.str("vendor_subtitle"), c.long("valid"), c.list("categories"),
            c.str("year"), c.str("original_title"), c.str("short_summary"), c.list("country"), c.list("actors"),
            c.str("episode"), c.str("season"), c.str("age_restriction"),
            c.getColumnIndexOrThrow("overall_rating").let { if (c.isNull(it)) null else c.getDouble(it) },
            c.str("cover"), c.str("thumbnail"), c.list("directors")).apply { hasReminder = c.long("has_reminder") != 0L }

    /**
     * A null list is stored as NULL, not as an empty array. has_reminder is never stored; it is
     * computed on each read.
     */
    private fun epgValues(m: EpgDbModel) = ContentValues().apply {
        put("chan_id", m.channelId); put("start", m.start); put("stop", m.stop); put("major_category", m.majorCategory)
        put("title", m.title); put("chan_name", m.channelName); put("vendor_subtitle", m.vendorSubtitle); put("valid", m.valid)
        put("categories", m.categories?.let { gson.toJson(it) }); put("year", m.year); put("original_title", m.originalTitle)
        put("short_summary", m.shortSummary); put("country", m.country?.let { gson.toJson(it) })
        put("actors", m.actors?.let { gson.toJson(it) }); put("episode", m.episode); put("season", m.season)
        put("age_restriction", m.ageRestriction); put("overall_rating", m.overallRating); put("cover", m.cover)
        put("thumbnail", m.thumbnail); put("directors", m.directors?.let { gson.toJson(it) })
    }

    /**
     * A NULL chan_id or title reads as an empty string.
     */
    private fun readReminder(c: Cursor) = ReminderModel(c.str("chan_id") ?: "", c.long("epg_start"), c.str("title") ?: "", c.long("alarm_time"))

    private fun reminderValues(m: ReminderModel) = ContentValues().apply {
        put("chan_id", m.channelId); put("epg_start", m.epgStartTime); put("title", m.title); put("alarm_time", m.alarmTime)
    }

    /**
     * The old row is deleted before the insert, in the same transaction, so the table keeps a
     * single config row.
     */
    override fun updateConfig(config: ConfigDbModel) = write {
        delete(CONFIG, null, null)
        insert(CONFIG, null, ContentValues().apply {
            put("base_url", config.baseUrl); put("timestamp", config.timestamp)
            put("login_domain", config.loginDomain); put("hockey_app_id", config.hockeyAppId)
        })
    }

    private fun channelValues(c: ChannelDbModel) = ContentValues().apply {
        put("id", c.id); put("name", c.name); put("category", c.category); put("tumblr_url", c.tumblrUrl)
        put("position", c.position); put("age", c.age); put("audio", c.audio); put("subtitles", c.subtitles)
        put("resolution", c.resolution); put("logo", c.logo); put("base_url", c.baseUrl); put("access", c.access)
        put("visibility", c.isVisible); put("locked", c.isLocked)
    }

    /**
     * Full replacement: a channel missing from the collection is gone afterwards. When two entries
     * share an id, CONFLICT_REPLACE on the unique id keeps the last one.
     */
    override fun updateChannels(channels: Collection<ChannelDbModel>) = write {
        delete(CHANNELS, null, null)
        channels.forEach { insertWithOnConflict(CHANNELS, null, channelValues(it), CONFLICT_REPLACE) }
    }

    override fun updateChannel(channelDbModel: ChannelDbModel) = write {
        // For an id already stored, the whole row is replaced, not merged.
        insertWithOnConflict(CHANNELS, null, channelValues(channelDbModel), CONFLICT_REPLACE)
    }

    /**
     * Nullable numeric columns come back as null and text columns as empty strings. visibility and
     * locked are read back as Booleans from 0 or 1. An unknown id gives null.
     */
    override fun getChannel(channelId: String, onLoadFinished: (ChannelDbModel?) -> Unit) = load({
        query("SELECT * FROM $CHANNELS WHERE id = ?", listOf(channelId)) { c ->
            ChannelDbModel(c.str("name") ?: "", c.str("id") ?: "", c.longOrNull("category"), c.str("tumblr_url") ?: "",
                    c.longOrNull("position")?.toInt(), c.longOrNull("age")?.toInt(), c.str("audio") ?: "",
                    c.str("subtitles") ?: "", c.str("resolution") ?: "", c.str("logo") ?: "", c.str("base_url") ?: "",
                    c.longOrNull("access")?.toInt(), c.long("visibility") != 0L, c.long("locked") != 0L)
        }.firstOrNull()
    }, onLoadFinished)

    /**
     * The moment a channel has no future programme is the start of its last one; gives the earliest
     * such moment over the channels that have programmes, or null when none has.
     */
    override fun getFirstTimeWithoutFutureEpgs(channelIds: List<String>, currentTimeSeconds: Long, completion: (Long?) -> Unit) = load({
        // The inner query takes each channel's latest start and the outer query takes the smallest
        // of them: last starts 100 and 250 give 100. If no listed channel has a programme, MIN
        // yields one NULL row, which becomes null.
        query("SELECT MIN(last_start) FROM (SELECT MAX(start) AS last_start FROM $EPG WHERE chan_id IN (${marks(channelIds)}) GROUP BY chan_id)",
                channelIds) { if (it.isNull(0)) null else it.getLong(0) }.firstOrNull()
    }, completion)

    /**
     * Runs on the calling thread. currentTimeSeconds is bound first because its ? comes before the
     * IN list. With ids [a, b] where only a has a later start, the result is [b]. Every copy of a
     * removed id goes.
     */
    override fun filterChannelsWithoutFutureEpgs(channelIds: List<String>, currentTimeSeconds: Long): List<String> =
            channelIds - query("SELECT DISTINCT chan_id FROM $EPG WHERE start > ? AND chan_id IN (${marks(channelIds)})",
                    listOf<Any>(currentTimeSeconds) + channelIds) { it.getString(0) }.toSet()

    /**
     * Unlike write, this catches SQLException so that a rollback is reported as false. Any other
     * exception still escapes, and then the completion is not called.
     */
    override fun updateEPGs(epgList: List<EpgDbModel>, completion: ((success: Boolean) -> Unit)?) = executor.execute {
        val success = try {
            // All rows share one transaction, so one failing row rolls back the whole list. A row
            // with the same channel and start replaces the stored one.
            transaction { epgList.forEach { insertWithOnConflict(EPG, null, epgValues(it), CONFLICT_REPLACE) } }
            true
        } catch (e: SQLException) {
            false
        }
        completion?.let { mainHandler.post { it(success) } }
    }

    override fun deleteExpiredEpgs(currentTimeSeconds: Long) = write {
        // valid is compared with the current time, so at time 100 a row with valid 99 is deleted
        // and one with valid 100 stays.
        delete(EPG, "valid < ?", arrayOf(currentTimeSeconds.toString()))
    }

    /**
     * EXISTS yields 1 or 0 for a reminder on the same channel and start. The where clause must use
     * the alias e for programme columns.
     */
    private fun epgs(where: String, args: List<Any>) = query(
            "SELECT e.*, EXISTS(SELECT 1 FROM $REMINDERS r WHERE r.chan_id = e.chan_id AND r.epg_start = e.start) AS has_reminder FROM $EPG e WHERE $where",
            args) { readEpg(it) }

    override fun getSortedEpgsDesc(channelId: String, currentServerTime: Long, onLoadFinished: (List<EpgDbModel>) -> Unit) =
            load({ epgs("e.chan_id = ? ORDER BY e.start DESC", listOf(channelId)) }, onLoadFinished)

    override fun getSortedEpgsAsc(channelId: String, onLoadFinished: (List<EpgDbModel>) -> Unit) =
            load({ epgs("e.chan_id = ? ORDER BY e.start", listOf(channelId)) }, onLoadFinished)

    /**
     * Runs on the calling thread. Each distinct requested id gets a list, empty when it has no
     * programmes. Each list is in start order because the query sorts before the rows are grouped.
     */
    override fun getSortedEpgsAsc(channelIds: List<String>, currentServerTime: Long): Map<String, MutableList<EpgDbModel>> {
        val map = channelIds.associateWith { mutableListOf<EpgDbModel>() }
        epgs("e.chan_id IN (${marks(channelIds)}) ORDER BY e.start", channelIds).forEach { map[it.channelId]?.add(it) }
        return map
    }

    override fun getFavoriteAssets(favoriteAssetsKeys: List<EpgFavoriteInfoDbModel>, currentServerTime: Long, onLoadFinishedCallback: (List<EpgDbModel>) -> Unit) = load({
        // One query per key. A key with no matching row adds nothing, so the result can be shorter
        // than the keys, and it follows the order of the keys.
        favoriteAssetsKeys.flatMap { epgs("e.chan_id = ? AND e.start = ? AND e.stop = ?", listOf(it.channelId, it.start, it.stop)) }
    }, onLoadFinishedCallback)

    /** Current and next programme per channel id (only the current one when none follows). */
    override fun getNowNextEpg(now: Long, callback: (Map<String, List<EpgDbModel>>) -> Unit) = load({
        // For each row that ends after now, the subquery finds its channel's first start after
        // now, and rows starting no later than that are kept. With programmes 0–100, 100–200 and
        // 200–300 and now 50, the next start is 100, so 0–100 and 100–200 remain. When nothing
        // follows, IFNULL falls back to now and only the running programme passes.
        epgs("e.stop > ? AND e.start <= IFNULL((SELECT MIN(start) FROM $EPG WHERE chan_id = e.chan_id AND start > ?), ?) ORDER BY e.start",
                listOf(now, now, now)).groupBy { it.channelId ?: "" }
    }, callback)

    /**
     * A programme that ends exactly at now is not counted as running.
     */
    override fun getNowEpg(now: Long, callback: (Map<String, List<EpgDbModel>>) -> Unit) =
            load({ epgs("e.start <= ? AND e.stop > ?", listOf(now, now)).groupBy { it.channelId ?: "" } }, callback)

    /**
     * The delete and the inserts share one transaction, so the emptied table is never committed on
     * its own. Plain insert is used here because this table has no unique constraint.
     */
    override fun replaceRecommendedEpgs(epgs: List<EpgDbModel>) = write {
        delete(RECOMMENDED_EPG, null, null)
        epgs.forEach { insert(RECOMMENDED_EPG, null, epgValues(it)) }
    }

    override fun insertReminder(model: ReminderModel) = write {
        // A second reminder for the same channel and start replaces the first through
        // UNIQUE(chan_id, epg_start).
        insertWithOnConflict(REMINDERS, null, reminderValues(model), CONFLICT_REPLACE)
    }

    /**
     * Matches on start time only, across all channels; when several rows match, the first one
     * returned is used.
     */
    override fun getReminderAt(startTimeSeconds: Long, onLoadFinished: (ReminderModel?) -> Unit) =
            load({ query("SELECT * FROM $REMINDERS WHERE epg_start = ?", listOf(startTimeSeconds)) { readReminder(it) }.firstOrNull() }, onLoadFinished)

    override fun getRemindersByChannel(channelId: String, onLoadFinished: (List<ReminderModel>) -> Unit) =
            load({ query("SELECT * FROM $REMINDERS WHERE chan_id = ?", listOf(channelId)) { readReminder(it) } }, onLoadFinished)

    /** The reminders of programmes not yet started that share the earliest alarm time. */
    override fun getClosestReminder(currentTimeSeconds: Long, onLoadFinished: (List<ReminderModel>?) -> Unit) = load({
        // Several reminders can share the earliest alarm, so a list comes back. With no reminder
        // pending it is empty, not null.
        query("SELECT * FROM $REMINDERS WHERE epg_start >= ? AND alarm_time = (SELECT MIN(alarm_time) FROM $REMINDERS WHERE epg_start >= ?)",
                listOf(currentTimeSeconds, currentTimeSeconds)) { readReminder(it) }
    }, onLoadFinished)

    override fun deleteExpiredReminders(currentTimeInSeconds: Long) = write {
        // Keyed on epg_start, not alarm_time, so a snoozed reminder stays until its programme has
        // started.
        delete(REMINDERS, "epg_start < ?", arrayOf(currentTimeInSeconds.toString()))
    }

    override fun deleteReminder(channelId: String, epgStartTime: Long) = write {
        delete(REMINDERS, "chan_id = ? AND epg_start = ?", arrayOf(channelId, epgStartTime.toString()))
    }

    /**
     * Adds to the alarm time in the passed model, not the stored one: alarm 1000 snoozed by 300
     * stores 1300.
     */
    override fun snoozeReminder(reminder: ReminderModel, snoozeTimeSeconds: Long) = write {
        update(REMINDERS, ContentValues().apply { put("alarm_time", reminder.alarmTime + snoozeTimeSeconds) },
                "chan_id = ? AND epg_start = ?", arrayOf(reminder.channelId, reminder.epgStartTime.toString()))
    }

    companion object {
        @Volatile
        private var instance: DBManager? = null

        /**
         * Same double-checked singleton as DBHelper, holding the application context.
         */
        fun getInstance(context: Context): DBManager = instance ?: synchronized(this) {
            instance ?: DBManager(context.applicationContext).also { instance = it }
        }
    }
}
