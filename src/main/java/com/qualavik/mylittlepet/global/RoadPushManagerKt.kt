/*
 * Adds a Logger.TAG_ROAD tag, built from appName plus "_Road", for the road-reminder logs.
 */
@file:JvmName("RoadPushManagerKt")

package com.qualavik.mylittlepet.global

import com.qualavik.appframework.util.Logger

val Logger.TAG_ROAD get() = "${appName}_Road"
