/*
 * Listener base that holds a data value for its onCommandCompleted implementation to use.
 */
package com.qualavik.appframework.pattern

abstract class SimpleOnCommandCompletedListener(var data: Any) : OnCommandCompletedListener
