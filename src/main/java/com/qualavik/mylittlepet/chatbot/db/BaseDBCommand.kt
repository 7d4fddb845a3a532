package com.qualavik.mylittlepet.chatbot.db

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.ThreadCommand
import com.qualavik.mylittlepet.R

abstract class BaseDBCommand<T : SQLiteOpenHelper>(needWrite: Boolean) : ThreadCommand() {
    var needWrite: Boolean = needWrite

    companion object {
        const val DBERR_COMMON_DB_ERROR = 1
    }

    override suspend fun handleCommandProc() {
        handleDBProc()
    }

    override fun getErrorMsg(): String? {
        if (getErrorCode() == 0) return null
        if (getErrorCode() == DBERR_COMMON_DB_ERROR) return AppInstance.getString(R.string.database_error)
        return AppInstance.getString(R.string.unknown_error)
    }

    /**
     * Messages come only from the error code, so any value set here is ignored.
     */
    override fun setErrorMsg(value:String?) {}

    protected abstract fun handleDBJob(db: SQLiteDatabase): Int
    protected abstract fun createDBHelper(): T

    /**
     * Runs the same database work directly on the caller, without going through handleCommandProc.
     */
    fun execSynchronous() {
        handleDBProc()
    }

    protected open fun handleDBProc() {
        val helper = try {
            createDBHelper()
        } catch (e: Throwable) {
            // If the helper cannot be created, the job ends with the common database error before
            // any database is opened.
            setErrorCode(DBERR_COMMON_DB_ERROR)
            return
        }

        val db: SQLiteDatabase
        if (needWrite) {
            db = helper.writableDatabase
            db.beginTransaction()
            try {
                val resultCode = handleDBJob(db)
                setErrorCode(resultCode)
                // Only a zero result commits. Any other code or a thrown exception rolls back at
                // endTransaction.
                if (getErrorCode() == 0) db.setTransactionSuccessful()
            } catch (e: Throwable) {
                e.printStackTrace()
                setErrorCode(DBERR_COMMON_DB_ERROR)
            }
            db.endTransaction()
        } else {
            db = helper.readableDatabase
            setErrorCode(try {
                handleDBJob(db)
            } catch (e: Throwable) {
                e.printStackTrace()
                DBERR_COMMON_DB_ERROR
            })
        }
        db.close()
    }

}
