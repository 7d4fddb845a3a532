/*
 * Runs a caller-supplied suspend lambda as the command's work and passes it the command. With no
 * lambda set, the command does nothing and fires with errorCode 0.
 */
package com.qualavik.appframework.pattern

open class ThreadCommand : CoroutineCommand() {
    protected var _threadProc: (suspend (Command) -> Unit)? = null

    fun threadProc(value: (suspend (Command) -> Unit)?) = apply { this._threadProc = value }

    override suspend fun handleCommandProc() {
        _threadProc?.invoke(this)
    }

    override suspend fun handlePostCommandProc() {}

}
