/*
 * Defines the app's SQLite schema and opens the database through one shared helper. Each table is
 * a DbTable built from a list of column name and SQL type pairs. onCreate and onUpgrade pass
 * straight through to each table in TABLES, in list order. The programme and recommended-programme
 * tables share one column list. DBManager reads and writes every table defined here.
 */
package com.brivofen.android.ottplayer.databasemodule

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * A table given by its name, its columns (name to SQL type) and an optional table constraint.
 */
class DbTable(private val name: String, columns: List<Pair<String, String>>, private val constraint: String = "") : BaseTable() {
    init {
        // The column pairs are copied into columnsMap, which BaseTable owns and uses for the
        // table's columns.
        columnsMap.putAll(columns)
    }

    override fun getTableName() = name

    /**
     * Empty by default; the EPG and reminder tables pass a UNIQUE clause here.
     */
    override fun getAdditionalCreateStatement() = constraint
}

/**
 * The app database: channels, EPG, recommended EPG (read by the launcher through EpgProvider),
 * config and reminders.
 */
class DBHelper private constructor(context: Context) : SQLiteOpenHelper(context, "ottplayer.db", null, 1) {

    /**
     * Runs only when the database file is first created; each table's own onCreate does the work.
     */
    override fun onCreate(db: SQLiteDatabase) = TABLES.forEach { it.onCreate(db) }

    /**
     * The constructor passes version 1, so this runs only after that number is raised; each table
     * decides what to do with the old and new versions.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = TABLES.forEach { it.onUpgrade(db, oldVersion, newVersion) }

    companion object {
        const val CHANNELS = "channels"
        const val EPG = "epg"
        const val RECOMMENDED_EPG = "recommended_epg"
        const val CONFIG = "config"
        const val REMINDERS = "reminders"

        /** One column per EpgDbModel field; list fields hold JSON arrays. */
        private val EPG_COLUMNS = listOf("chan_id" to "TEXT", "start" to "INTEGER", "stop" to "INTEGER",
                "major_category" to "TEXT", "title" to "TEXT", "chan_name" to "TEXT", "vendor_subtitle" to "TEXT",
                "valid" to "INTEGER", "categories" to "TEXT", "year" to "TEXT", "original_title" to "TEXT",
                "short_summary" to "TEXT", "country" to "TEXT", "actors" to "TEXT", "episode" to "TEXT",
                "season" to "TEXT", "age_restriction" to "TEXT", "overall_rating" to "REAL", "cover" to "TEXT",
                "thumbnail" to "TEXT", "directors" to "TEXT")

        /**
         * UNIQUE(chan_id, start) lets DBManager's replace-on-conflict insert overwrite a programme
         * with the same channel and start instead of adding a second row. The reminders table does
         * the same with chan_id and epg_start.
         */
        private val TABLES = listOf(
                DbTable(CHANNELS, listOf("id" to "TEXT UNIQUE", "name" to "TEXT", "category" to "INTEGER",
                        "tumblr_url" to "TEXT", "position" to "INTEGER", "age" to "INTEGER", "audio" to "TEXT",
                        "subtitles" to "TEXT", "resolution" to "TEXT", "logo" to "TEXT", "base_url" to "TEXT",
                        "access" to "INTEGER", "visibility" to "INTEGER", "locked" to "INTEGER")),
                DbTable(EPG, EPG_COLUMNS, "UNIQUE(chan_id, start)"),
                // _id keeps the server order for the launcher
                DbTable(RECOMMENDED_EPG, EPG_COLUMNS + ("_id" to "INTEGER PRIMARY KEY AUTOINCREMENT")),
                DbTable(CONFIG, listOf("base_url" to "TEXT", "timestamp" to "INTEGER", "login_domain" to "TEXT",
                        "hockey_app_id" to "TEXT")),
                DbTable(REMINDERS, listOf("chan_id" to "TEXT", "epg_start" to "INTEGER", "title" to "TEXT",
                        "alarm_time" to "INTEGER"), "UNIQUE(chan_id, epg_start)"))

        @Volatile
        private var instance: DBHelper? = null

        fun getInstance(context: Context): DBHelper = instance ?: synchronized(this) {
            // The second null check inside the lock stops two threads from each building a helper.
            // The helper keeps the application context, not the caller's, so a passed activity is
            // not kept alive.
            instance ?: DBHelper(context.applicationContext).also { instance = it }
        }
    }
}
