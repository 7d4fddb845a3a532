/*
 * Builds the command log tag by adding "_Cmd" to Logger.appName; CommandReceiver logs under this
 * tag.
 */
@file:JvmName("CommandReceiverKt")

package com.qualavik.mylittlepet.receivers

import com.qualavik.appframework.util.Logger

fun Logger.getTAG_CMD(): String {
    return "${Logger.appName}_Cmd"
}
