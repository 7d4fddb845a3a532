package com.qualavik.mylittlepet.global

import com.qualavik.appframework.util.Logger

/**
 * Built from Logger.appName on each access.
 */
val Logger.TAG_DECO: String
    get() = Logger.appName + "_Deco"
