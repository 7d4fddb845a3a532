/*
 * Supplies the heart log tag: Logger's appName followed by _Heart.
 */
@file:JvmName("TodayHeartInfoKt")

package com.qualavik.mylittlepet.data

import com.qualavik.appframework.util.Logger

val Logger.TAG_HEART : String
	get() = "${appName}_Heart"
