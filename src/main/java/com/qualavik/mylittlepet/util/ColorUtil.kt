/*
 * Resolves a color resource through the app-wide context, using Context.getColor on API 23 and
 * later and the deprecated Resources.getColor before that.
 */
package com.qualavik.mylittlepet.util

import android.os.Build

import com.qualavik.appframework.base.AppInstance

object ColorUtil {
    @Suppress("deprecation")
    fun getColor(resId: Int): Int {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return AppInstance.context.getColor(resId)
        } else {
            return AppInstance.context.resources.getColor(resId)
        }
    }
}
