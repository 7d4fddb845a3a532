package com.qualavik.mylittlepet.ui.main

import com.qualavik.appframework.util.Logger

/**
 * Built on each access from Logger.appName plus "_Recover".
 */
val Logger.TAG_RECOVER: String
    get() = Logger.appName + "_Recover"
