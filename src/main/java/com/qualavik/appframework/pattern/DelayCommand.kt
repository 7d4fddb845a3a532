/*
 * Waits _delayTime milliseconds on the main dispatcher and then fires, unless it is cancelled
 * first.
 */
package com.qualavik.appframework.pattern

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay

open class DelayCommand(private val _delayTime: Long) : CoroutineCommand() {
    init {
        _dispatcher = Dispatchers.Main
    }

    override suspend fun handleCommandProc() {
        delay(_delayTime)
    }
}
