/*
 * Adds an ad log tag to Logger, built from its appName plus "_AD".
 */
package com.qualavik.mylittlepet.global

import com.qualavik.appframework.util.Logger

val Logger.TAG_AD: String get() { return Logger.appName + "_AD" }
