/*
 * Read-only content provider that serves two fixed SQL queries from the DBHelper database to one
 * allowed caller package. Each query first resolves the calling UID to its packages and rejects
 * the call unless the allowed launcher package is among them; only then is the URI matched to a
 * query. getType, insert, delete and update always throw, so nothing can be written or typed
 * through it.
 */
package com.brivofen.android.ottplayer

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteAccessPermException
import android.net.Uri
import android.os.Binder
import com.brivofen.android.ottplayer.databasemodule.DBHelper

class EpgProvider : ContentProvider() {
    private val RECOMMENDED_EPG_CODE = 1
    private val CONFIG_CODE = 2
    private lateinit var helper: DBHelper
    /**
     * Filled by the init block at the end of the class. Property initializers and init blocks run
     * in source order, so the matcher already exists when addURI is called.
     */
    private val matcher = UriMatcher(UriMatcher.NO_MATCH)
    override fun onCreate(): Boolean {
        val applicationContext = context!!.applicationContext
        helper = DBHelper.getInstance(applicationContext)
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        // Checked before the database is opened, so a rejected caller never reaches it.
        validateCallerId(callingPackages)
        val db = helper.readableDatabase
        val cursor: Cursor?
        when (matcher.match(uri)) {
            // Returns only rows whose joined channel is visible and unlocked, in ascending _id
            // order. The config query returns at most its first row. Any other URI throws.
            RECOMMENDED_EPG_CODE -> cursor = db?.rawQuery("SELECT * FROM recommended_epg JOIN channels ON(chan_id = id)  WHERE ( visibility = 1 AND locked = 0) ORDER BY _id ASC", null)
            CONFIG_CODE -> cursor = db?.rawQuery("SELECT * FROM config limit 1", null)
            else -> throw IllegalArgumentException("Unknown Uri: $uri")
        }
        // Ties the cursor to this URI, so a later notifyChange on it reaches whoever holds the
        // cursor. A null database gives a null cursor and skips this step.
        if (cursor != null) {
            cursor.setNotificationUri(context!!.contentResolver, uri)
        }
        return cursor
    }

    override fun getType(uri: Uri): String? {
        throw SQLiteAccessPermException("forbidden")
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        throw SQLiteAccessPermException("forbidden")
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        throw SQLiteAccessPermException("forbidden")
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        throw SQLiteAccessPermException("forbidden")
    }

    private val callingPackages: Array<String>?
        private get() {
            val callingUid = Binder.getCallingUid()
            // uid 0 (root) has no packages to check
            if (callingUid == 0) {
                return null
            }
            val packageManager = context!!.packageManager
            // getPackagesForUid returns null for a UID with no packages, and validateCallerId
            // rejects that null as well.
            return packageManager.getPackagesForUid(callingUid)
        }

    private fun validateCallerId(packages: Array<String>?) {
        val sqliteAccessExceptionMessage = context!!.getString(R.string.sqlite_access_exception_message)
        if (packages == null) {
            throw SQLiteAccessPermException(sqliteAccessExceptionMessage)
        } else {
            if (!packages.contains("com.brivofen.android.launcher.msatpro")) {
                throw SQLiteAccessPermException(sqliteAccessExceptionMessage)
            }
        }
    }

    init {
        matcher.addURI("com.brivofen.android.ottplayer.msatpro.EpgProvider", "/recommended_epg", RECOMMENDED_EPG_CODE)
        matcher.addURI("com.brivofen.android.ottplayer.msatpro.EpgProvider", "/config", CONFIG_CODE)
    }
}
