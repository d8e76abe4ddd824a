/*
 * Eagerly created singleton that opens the writable database jalvetec_kt.db once and keeps one
 * DaoSession for all callers.
 */
package com.jalvetec.business.data.dao

import android.content.Context
import com.jalvetec.framework.inject.Injection

class DaoManager private constructor() {

    /**
     * The injected application must already exist when the companion initializes, since
     * construction happens then.
     */
    private val context: Context = Injection.appInject.application
    val session: DaoSession

    init {
        val openHelper = JalvetecOpenHelper(this.context, "jalvetec_kt.db")
        val db = openHelper.writableDb
        session = DaoMaster(db).newSession()
    }

    fun clearSession(){
        session.clear()
    }

    companion object {
        @JvmField
        val instance = DaoManager()

        fun getInstance() = instance
    }
}
