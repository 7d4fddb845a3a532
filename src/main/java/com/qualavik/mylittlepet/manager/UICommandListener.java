/*
 * Callback for UI commands, carrying a command id, a task result and two integer arguments.
 */
package com.qualavik.mylittlepet.manager;

public interface UICommandListener {
	public void onUICommand(int commandId, Object taskResult, int arg1, int arg2);
}
