package com.qualavik.mylittlepet.ui.puzzle

import com.qualavik.appframework.util.Logger

/**
 * Game log tag: the app name followed by "_Game".
 */
val Logger.TAG_GAME: String
    get() = Logger.appName + "_Game"
