package com.qualavik.mylittlepet.global

import com.qualavik.appframework.util.Logger

/**
 * Built from Logger.appName on each access.
 */
val Logger.TAG_DECO: String
    get() = Logger.appName + "_Deco"

/**
 * TAG_DECO in the form of its accessor, as callers write it: Logger.getTAG_DECO().
 */
@JvmName("tagDecoOf")
fun Logger.getTAG_DECO(): String = TAG_DECO
