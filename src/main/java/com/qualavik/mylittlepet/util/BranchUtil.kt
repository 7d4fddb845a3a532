/*
 * Opens another installed app, either at a story taken from a recognised web page URL or at its
 * launch screen when the URL is empty. Messages to the user appear only in the empty-URL case.
 * With a URL, every failure returns false silently, leaving the URL to the caller. The result is
 * true only when the launch call did not throw.
 */
package com.qualavik.mylittlepet.util

import com.qualavik.appframework.base.BaseActivity
import com.qualavik.appframework.util.AppUtil
import com.qualavik.mylittlepet.R

object BranchUtil {
    private const val packageName = "com.qualavik.branch"
    private const val storyPlayUrl = "branch://story?storyUid="
    private const val storeUrl = "https://play.google.com/store/apps/details?id=" + packageName
    private const val branchUrl = "branch.studio.example/Page/story/"
    private const val branchQAUrl = "branch-qa.studio.example/Page/story/"
    private const val appName = "브랜치"

    fun openBranchApplication(activity: BaseActivity, url: String): Boolean {
        val hasUrl = url.isNotEmpty()
        // A non-empty URL that matches neither story page returns false before the install check.
        if(hasUrl && !isBranchWebPage(url)) {
            return false
        }
        if (!AppUtil.isAppInstalled(activity, packageName)) {
            if(!hasUrl) {
                showAppNotInstalledMessage(activity)
            }
            return false
        }

        try {
            if (hasUrl) {
                val storyUid = getStoryUid(url)
                // For a URL ending "/Page/story/abc", storyUid is "abc" and the deep link ends
                // "storyUid=abc".
                val playUrl = storyPlayUrl + storyUid
                AppUtil.executeUrl(activity, playUrl)
            } else {
                val itt = activity.packageManager.getLaunchIntentForPackage(packageName)
                activity.startActivity(itt)
            }
            return true
        } catch (ignored: Throwable) {
            if(!hasUrl) {
                activity.showMessage("브랜치 실행에 실패했습니다.")
            }
        }
        return false
    }

    private fun isBranchWebPage(urlString: String?) : Boolean {
        // Matching is by substring, so either page path anywhere in the URL qualifies.
        return urlString!!.contains(branchUrl) || urlString.contains(branchQAUrl)
    }

    private fun showAppNotInstalledMessage(activity: BaseActivity) {
        val message = String.format(activity.getString(R.string.myroom_alert_need_install_app), appName)
        // The lambda given with the message opens the store listing URL.
        activity.showMessage(message, {
            AppUtil.executeUrl(activity, storeUrl)
        })
    }

    private fun getStoryUid(urlString: String): String {
        if(urlString.isEmpty()) {
            return ""
        }
        val parts = urlString.split("/")
        // This returns the text after the last slash. A URL with a trailing slash yields an empty
        // uid.
        return parts[parts.size -1]
    }
}
