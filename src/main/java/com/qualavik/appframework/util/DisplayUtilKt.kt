@file:JvmName("DisplayUtilKt")

package com.qualavik.appframework.util

val Float.dp2px: Int
    get() = (this * DisplayUtil.density).toInt()
