@file:JvmName("DisplayUtilKt")

package com.qualavik.appframework.util

val Float.dp2px: Int
    get() = (this * DisplayUtil.density).toInt()

/**
 * dp2px in the form of its accessor, as callers write it: getDp2px(5f) or 5f.getDp2px().
 */
@JvmName("dp2pxOf")
fun getDp2px(value: Float): Int = value.dp2px
@JvmName("dp2pxOfReceiver")
fun Float.getDp2px(): Int = dp2px
