/*
 * Runs a subclass's database job either through the suspending handleCommandProc or on the
 * caller's thread via execSynchronous. handleDBProc builds the helper, opens a writable database
 * inside a transaction when needWrite is set or a readable one otherwise, stores the job's result
 * in errorCode and closes the database.
 */
package com.qualavik.mylittlepet.chatbot.db

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.ThreadCommand
import com.qualavik.mylittlepet.R

abstract class BaseDBCommand<T : SQLiteOpenHelper>(needWrite: Boolean) : ThreadCommand() {
    /**
     * Mutable, so the mode can still be switched before the command runs.
     */
    var needWrite: Boolean = needWrite

    companion object {
        const val DBERR_COMMON_DB_ERROR = 1
    }

    override suspend fun handleCommandProc() {
        handleDBProc()
    }

    override var errorMsg: String?
        get() {
            if (errorCode == 0) return null
            if (errorCode == DBERR_COMMON_DB_ERROR) return AppInstance.getString(R.string.database_error)
            return AppInstance.getString(R.string.unknown_error)
        }
        /**
         * Assignments are ignored; the message always follows errorCode, null for code 0 and the
         * database-error text for code 1.
         */
        protected set(value) {}

    protected abstract fun handleDBJob(db: SQLiteDatabase): Int
    protected abstract fun createDBHelper(): T

    fun execSynchronous() {
        handleDBProc()
    }

    protected open fun handleDBProc() {
        val helper = try {
            createDBHelper()
        } catch (e: Throwable) {
            // A helper creation failure stops here with code 1, before any database is opened.
            errorCode = DBERR_COMMON_DB_ERROR
            return
        }

        val db: SQLiteDatabase
        if (needWrite) {
            db = helper.writableDatabase
            db.beginTransaction()
            try {
                val resultCode = handleDBJob(db)
                errorCode = resultCode
                // Only code 0 marks the transaction successful; a nonzero result or a thrown
                // exception lets endTransaction roll the work back.
                if (errorCode == 0) db.setTransactionSuccessful()
            } catch (e: Throwable) {
                e.printStackTrace()
                errorCode = DBERR_COMMON_DB_ERROR
            }
            db.endTransaction()
        } else {
            db = helper.readableDatabase
            errorCode = try {
                handleDBJob(db)
            } catch (e: Throwable) {
                e.printStackTrace()
                DBERR_COMMON_DB_ERROR
            }
        }
        db.close()
    }

}
