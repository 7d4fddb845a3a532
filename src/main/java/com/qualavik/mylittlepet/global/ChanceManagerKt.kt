/*
 * Defines Logger.TAG_CHANCE as Logger's appName followed by "_Chance".
 */
@file:JvmName("ChanceManagerKt")

package com.qualavik.mylittlepet.global

import com.qualavik.appframework.util.Logger

val Logger.TAG_CHANCE: String
    get() = appName + "_Chance"
