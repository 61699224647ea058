package com.brivofen.android.ottplayer.databasemodule

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

abstract class BaseTable {

    /**
     * Maps column name to its SQL type. HashMap keeps no insertion order, so column order in the
     * created table can differ from the order columns were added.
     */
    protected val columnsMap = HashMap<String, String>()

    abstract fun getTableName(): String


    fun onCreate(db: SQLiteDatabase) {
        db.execSQL(getCreateSQLStatement())
    }

    /**
     * Rebuilds only when the version rises; an equal or lower version leaves the table untouched.
     */
    fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < newVersion) {
            recreateTableWithData(db)
        }
    }

    fun drop(db: SQLiteDatabase) {
        // drop the table
        db.execSQL("DROP TABLE IF EXISTS " + getTableName())
    }

    fun getCreateSQLStatement(): String {
        val sb = StringBuilder()
        sb.append("CREATE TABLE IF NOT EXISTS ")
        sb.append(getTableName())
        sb.append(" (")
        // Emits comma-separated "name type" pairs, e.g. "id TEXT,title TEXT".
        for ((index, key) in columnsMap.keys.withIndex()) {
            if (index != 0) {
                sb.append(",")
            }
            sb.append(key)
            sb.append(" ")
            sb.append(columnsMap[key])
        }

        // if there is additional create statement append it
        if (getAdditionalCreateStatement().isNotEmpty()) {
            // The extra statement follows the last column inside the same parentheses, so it must
            // be valid there as a column or table constraint.
            sb.append(",")
            sb.append(getAdditionalCreateStatement())
        }

        sb.append(");")
        return sb.toString()
    }

    /**
     * override to add additional fields to the table
     */
    protected open fun getAdditionalCreateStatement(): String {
        return ""
    }

    /**
     * if application is upgrading the db to higher version,
     * recreate the table and copy the kept columns inside a transaction
     */
    private fun recreateTableWithData(db: SQLiteDatabase) {
        try {
            db.beginTransaction()

            // create new table if it does not exist
            onCreate(db)
            // Read after onCreate so the query cannot fail on a missing table; the names are those
            // of the old table.
            val columnsToCopy = getColumns(db)
            // rename old table
            db.execSQL("alter table " + getTableName() + " rename to 'temp_" + getTableName() + "'")

            // create new table
            db.execSQL(getCreateSQLStatement())

            // insert data to new table
            val insertColumns = columnsMap.keys.toList()
            if (columnsToCopy != null) {
                // Copies only columns present in both the old and the new schema; removed columns
                // lose their data and new ones take their default.
                columnsToCopy.retainAll(insertColumns)
                val columnsToCopyConcat = join(columnsToCopy, ",")
                db.execSQL(
                    String.format("insert into %s (%s) select %s from temp_%s", getTableName(), columnsToCopyConcat, columnsToCopyConcat, getTableName())
                )
            }

            // drop old table
            db.execSQL("drop table temp_" + getTableName())
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            // On any failure the transaction is not marked successful, so it rolls back with the
            // upgrade around it: the old table keeps its rows, no temp table is left behind, and
            // the old version stays, so the next open tries the upgrade again.
            e.printStackTrace()
        } finally {
            // Runs on every path, so the transaction is always closed.
            db.endTransaction()
        }
    }

    private fun join(items: List<String>, delimiter: String): String {
        // super simple join concatenating all array elements separated by #delimiter#
        val builder = StringBuilder()
        items.forEachIndexed { index, item ->
            if (index!= 0)
                builder.append(delimiter)
            builder.append(item)
        }
        return builder.toString()
    }

    private fun getColumns(db: SQLiteDatabase): MutableList<String>? {
        var columnsList: MutableList<String>? = null
        var cursor: Cursor? = null
        try {
            // Column names are available even when the table has no rows; limit 1 keeps the read
            // small.
            cursor = db.rawQuery("select * from " + getTableName() + " limit 1", null)

            if (cursor != null) {
                columnsList = cursor.getColumnNames()?.toList()?.toMutableList()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        // Null when the query failed; the caller then skips the copy.
        return columnsList
    }
}
