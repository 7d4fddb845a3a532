/*
 * Single-method callback handed a UICommand object to act on.
 */
package com.qualavik.appframework.pattern;

public interface OnUICommandListener {
    void onUICommand(UICommand command);
}
