/*
 * Lists installed home-screen apps by package name. handleCommandProc fills result, and fire
 * publishes it to the shared launcherMap, so other code sees the new list only once the command
 * completes.
 */
package com.qualavik.mylittlepet.commands

import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.ThreadCommand

class GetLauncherListCommand:ThreadCommand() {
	var result:HashMap<String, Boolean>? = null

	companion object {
		var launcherMap:HashMap<String, Boolean>? = null	// 런처목록
	}

	override suspend fun handleCommandProc() {
		// 등록된 런처 목록을 기억해 놓는다
		val pm = AppInstance.context.packageManager
		val mainIntent = Intent(Intent.ACTION_MAIN)
		mainIntent.addCategory(Intent.CATEGORY_HOME)
		val launchActivityList = pm.queryIntentActivities(mainIntent, PackageManager.GET_ACTIVITIES)

		var info: ResolveInfo
		var n = launchActivityList.size
		result = HashMap()
		for (i in 0..n-1) {
			info = launchActivityList[i]
			// The settings package is left out even when it answers the HOME intent.
			if ("com.android.settings" == info.activityInfo.packageName) continue
			result!![info.activityInfo.packageName] = true
		}
	}

	override fun fire(): Boolean {
		launcherMap = result
		return super.fire()
	}
}
