/*
 * Runs database commands against one shared ChatDB helper and lets only one of them work at a time
 * by using a single-permit semaphore. The helper is built lazily and cached in the companion, and
 * reload or lock drops it so that the next command opens a fresh one. lock holds the same permit
 * that handleDBProc waits on, so every command blocks until unlock is called, and each successful
 * lock must be matched by one unlock.
 */
package com.qualavik.mylittlepet.chatbot.db

import com.qualavik.appframework.base.AppInstance

import java.util.concurrent.Semaphore

abstract class ChatDBCommand (needWrite: Boolean) : BaseDBCommand<ChatDB>(needWrite) {
    companion object {
        var helper: ChatDB? = null
        var semaphore: Semaphore = Semaphore(1)

        fun reload() {
            helper = null
        }

        /**
         * Returns false without holding the permit if the wait is interrupted, and in that case
         * unlock must not be called.
         */
        fun lock() : Boolean {
            try {
                semaphore.acquire()
                helper = null
                System.gc()
                return true
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
            return false
        }

        fun unlock() {
            semaphore.release()
        }
    }

    override fun createDBHelper() : ChatDB {
        // The check and the assignment are not guarded by the semaphore here.
        if (helper == null)
            helper = ChatDB(AppInstance.context)

        return helper!!
    }

    override fun handleDBProc() {
        try {
            // Blocks while another command runs or while lock holds the permit.
            semaphore.acquire()
            try {
                super.handleDBProc()
            }
            catch ( e: InterruptedException) {
                e.printStackTrace()
                errorCode = 1
            }
            semaphore.release();
        }
        catch ( e: InterruptedException) {
            e.printStackTrace()
            errorCode = 1
        }
    }
}
