/*
 * Runs a command's work as a coroutine. initCommand launches handleCommandProc, then runs
 * handlePostCommandProc only while errorCode is still 0, and then calls fire on the main
 * dispatcher. The launched Job is kept so that cancel can stop it through cancelJob. scope and
 * dispatcher are read when initCommand runs, so set them before execute; if unset they default to
 * GlobalScope and Dispatchers.Default.
 */
package com.qualavik.appframework.pattern

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class CoroutineCommand : Command() {
    protected var _scope: CoroutineScope? = null
    protected var _dispatcher: CoroutineDispatcher? = null
    protected var _job: Job? = null

    fun scope(value: CoroutineScope?): Command = apply { this._scope = value }
    fun dispatcher(value: CoroutineDispatcher?): Command = apply { this._dispatcher = value }

    override fun cancelJob() {
        _job?.cancel()
    }

    override fun initCommand() {
        val scope = this._scope ?: GlobalScope
        val dispatcher = this._dispatcher ?: Dispatchers.Default

        _job = scope.launch(dispatcher) {
            handleCommandProc()
            if (isSucceeded) {
                handlePostCommandProc()
            }
            // On Main, ensureActive throws if the job was cancelled, so fire is skipped. Otherwise
            // withContext moves the call to Main, so the listener always runs on the main thread.
            if (dispatcher == Dispatchers.Main) {
                ensureActive()
                fire()
            } else {
                withContext(Dispatchers.Main) {
                    fire()
                }
            }
        }
    }

    abstract protected suspend fun handleCommandProc()
    open protected suspend fun handlePostCommandProc() {}
}
