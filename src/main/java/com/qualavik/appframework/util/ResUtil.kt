/*
 * Loads colors and drawables with a null theme on API 23 and later, and uses the older
 * one-argument calls below that level.
 */
package com.qualavik.appframework.util

import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.os.Build

fun Resources.getColorCompat(resId:Int): Int {
    @Suppress("deprecation")
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) getColor(resId, null) else getColor(resId)
}

@Suppress("deprecation")
fun Resources.getDrawableCompat(resId:Int): Drawable {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        return getDrawable(resId, null)
    return getDrawable(resId)
}
