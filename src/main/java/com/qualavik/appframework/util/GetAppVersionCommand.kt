/*
 * Runs as a ThreadCommand. It fetches the app's store details page by package name and takes the
 * text between START_TAG and the next '<' as the latest version. errorCode stays -1 when the fetch
 * or either search fails, becomes -2 for a blank version, and becomes 0 on success. Only in the
 * success case does fire store the version before delegating.
 */
package com.qualavik.appframework.util

import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.ThreadCommand

class GetAppVersionCommand : ThreadCommand() {
    private val START_TAG = "Current Version</div><div><span class=\"htlgb\">"

    var appVersion: String? = null

    override suspend fun handleCommandProc() {
        var ver: String? = null

        errorCode = -1
        val packageName = AppInstance.context.getPackageName()
        val url = "https://play.google.com/store/apps/details?id=$packageName"
        val str = FileUtil.getStringFromUrl(url)
        if (str != null) {
            var st = str.indexOf(START_TAG)
            if (st == -1) return
            st += START_TAG.length

            val en = str.indexOf('<', st)
            if (en == -1) return
            ver = str.substring(st, en)
            // The trim drops spaces and control characters, such as a trailing newline, on both
            // sides.
            appVersion = ver.trim { it <= ' ' }
            errorCode = if (appVersion!!.length > 0) 0 else -2
        }
    }

    override fun fire(): Boolean {
        if (errorCode == 0)
            PrefUtil.setConfigString("latestAppVersion2", appVersion)

        return super.fire()
    }

}
