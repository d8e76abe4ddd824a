/*
 * Opens the app's SQLite database through DaoMaster.OpenHelper, logs each schema upgrade after the
 * inherited upgrade step runs, and offers schema probes that read sqlite_master. isTableExists
 * checks for a table by name; isFieldExist builds on it by fetching that table's CREATE statement
 * and searching it.
 */
package com.jalvetec.business.data.dao

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.orhanobut.logger.Logger

class JalvetecOpenHelper : DaoMaster.OpenHelper {

    private val TAG = JalvetecOpenHelper::class.java.simpleName

    /**
     * @param context The context.
     * @param name    The database name.
     */
    constructor(context: Context, name: String) : super(context, name)

    /**
     * @param context The context.
     * @param name    The database name.
     * @param factory The cursor factory.
     */
    constructor(context: Context, name: String, factory: SQLiteDatabase.CursorFactory) : super(context, name, factory)

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // The inherited handling runs first; only the version pair, for example 1 -> 2, is logged
        // afterwards.
        super.onUpgrade(db, oldVersion, newVersion)
        Logger.t(TAG).d("需要升级数据库 %d -> %d", oldVersion, newVersion)
    }


    /**
     * 判断表格是否存在
     *
     * @param tableName 表名称
     * @param db        SQLiteDatabase
     * @return boolean
     */
    fun isTableExists(tableName: String, db: SQLiteDatabase): Boolean {
        val sql = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?"
        db.rawQuery(sql, arrayOf(tableName))?.let {
            // Any matching row means the table exists; the cursor is closed on both paths.
            if (it.count > 0) {
                it.close()
                return true
            }
            it.close()
            return false
        }
        return false
    }

    private fun isFieldExist(db: SQLiteDatabase, tableName: String, fieldName: String): Boolean {
        val isTabExist = isTableExists(tableName, db)
        // A missing table short-circuits to false before sqlite_master is queried again.
        if (!isTabExist) {
            return false
        }
        var isExist = false
        val sql = "select sql from sqlite_master where type = 'table' and name = ?"
        val cursor = db.rawQuery(sql, arrayOf(tableName))
        var tableSQL: String? = null
        try {
            if (cursor != null && cursor.moveToFirst()) {
                tableSQL = cursor.getString(cursor.getColumnIndex("sql"))
            }
        } finally {
            cursor?.close()
        }
        tableSQL?.let {
            // Presence is a substring test on the stored CREATE statement text.
            isExist = it.contains(fieldName)
        }
        return isExist
    }
}
