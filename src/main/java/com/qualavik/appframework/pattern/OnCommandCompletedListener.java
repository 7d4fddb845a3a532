/*
 * Single-method callback handed the Command instance that has completed.
 */
package com.qualavik.appframework.pattern;

public interface OnCommandCompletedListener {
    void onCommandCompleted(Command command);
}
