/*
 * Collects device, package and view helpers on one singleton and works out which app is in the
 * foreground. The foreground lookup keeps state across calls: cached system services, the last
 * foreground package seen, the timestamp of the last usage event read, and a countdown that limits
 * how often usage events are queried after a query yields nothing. getForegroundAppPackagename
 * leads to getForegroundAppPackageNameByAppUsage, which reads usage events from the last event
 * seen onward. It falls back to the running-task query when the usage service is missing or gives
 * no events. The other methods stand alone, apart from sharing the cached ActivityManager.
 */
package com.qualavik.appframework.util

import android.Manifest
import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.KeyguardManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.ViewGroup

import com.qualavik.appframework.base.AppInstance

import java.io.IOException
import java.io.RandomAccessFile
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.regex.Matcher
import java.util.regex.Pattern

object AppUtil {
    /**
     * Last package seen moving to the foreground, kept between calls so that a query window with
     * no foreground event still returns the previous answer; it starts as the same placeholder the
     * task-based lookup returns when it finds nothing.
     */
    private var _lastPackageName:String = "UK"
    private var _usm: UsageStatsManager? = null
    /**
     * Timestamp of the last usage event read; 0 means there is no window yet, so the next query
     * starts from a fixed look-back.
     */
    private var _lastEventTime = 0L
    /**
     * Each usage query restarts the countdown in _usageOnCheckCounter at this value, and each
     * fallback to the task API decrements it; a query runs again once the countdown reaches 0 or
     * below.
     */
    private const val USAGE_CHECK_COUNTER = 3
    private var _usageOnCheckCounter = 0L
    private var _km: KeyguardManager? = null
    /**
     * Reused as the buffer that each getNextEvent call fills; it is created once, together with
     * the usage service.
     */
    private var _tempEvent: UsageEvents.Event? = null
    private var _am: ActivityManager? = null

    /**
     * Set after a usage query returns events and cleared on each fallback; while it is true, every
     * call queries usage events without waiting on the countdown.
     */
    var hasUsagePermission: Boolean = false
    /**
     * Once the usage service cannot be obtained, this stays true and every later foreground lookup
     * goes straight to the task API.
     */
    var usmNotEnabled: Boolean = false

    // 앱 버전 정보 가져오기
    fun getAppVersion(context: Context):String {
        return try {
            val pm = context.packageManager
            val pi = pm.getPackageInfo(context.getPackageName(), 0)
            pi.versionName
        } catch (e: Exception) {
            "1.0"
        }
    }

    // Compares dot separated version numbers
    fun needUpdate(appVersion: String?, latestVersion: String?): Boolean {
        // Null on either side means no update. Parts are compared as integers from left to right,
        // and the first part that differs decides: "1.2.3" against "1.3" is true at the second
        // part. If all shared parts are equal, only a longer latest version counts, so "1.2"
        // against "1.2.1" is true and "1.2.1" against "1.2" is false. A part that is not an
        // integer makes toInt throw, and that exception is not caught here.
        if (latestVersion == null || appVersion == null) return false
        val currentVer = appVersion.split(".")
        val latestVer = latestVersion.split(".")
        val verCount = Math.min(currentVer.size, latestVer.size)
        for (i in 0 until verCount) {
            val current = currentVer[i].toInt()
            val latest = latestVer[i].toInt()
            if (latest > current) return true else if (latest < current) return false
        }
        return latestVer.size > verCount
    }

    val isLowMemoryDevice: Boolean
        get() {
            // Looked up from AppInstance.context on every read, not cached.
            val am = AppInstance.context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            return am.isLowRamDevice
        }

    fun checkCanDrawOverlays(context: Context): Boolean {
        // Below API 23 the overlay permission is granted at install, so no runtime check is made.
        return if (Build.VERSION.SDK_INT < 23) true else Settings.canDrawOverlays(context)
    }

    // 디버깅용 뷰 내용 프린트
    fun printView(view: View, indentCount: Int) {
        val sb = StringBuffer()
        // One space per depth level, so each child line is indented one step more than its parent;
        // the recursion below walks every ViewGroup depth-first.
        for (i in 0 until indentCount) sb.append(' ')
        sb.append(view.toString())
        Log.d("PrintView", sb.toString())
        if (view is ViewGroup) {
            val childCount = view.childCount
            for (i in 0 until childCount) {
                val child = view.getChildAt(i)
                printView(child, indentCount + 1)
            }
        }
    }

    fun getSystemProperty(propName: String?, defaultValue: String): String {
        try {
            // Reads SystemProperties.get(String) through reflection; an empty result or any
            // exception returns defaultValue.
            val spClazz = Class.forName("android.os.SystemProperties")
            val method = spClazz.getDeclaredMethod("get", String::class.java)
            val value = method.invoke(null, propName) as String
            if (!StringUtil.isEmpty(value)) {
                return value
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return defaultValue
    }


    fun getTotalRAM():Long {
        var reader: RandomAccessFile? = null
        var load: String? = null
        try {
            // Only the first line of /proc/meminfo is read, and the last run of digits in it is
            // kept. For a line like "MemTotal: 3915028 kB" the result is 3915028, in the unit the
            // file uses. An IOException returns 0.
            reader = RandomAccessFile("/proc/meminfo", "r")
            load = reader.readLine()!!

            // Get the Number value from the string
            val p: Pattern = Pattern.compile("(\\d+)")
            val m: Matcher = p.matcher(load)
            var value: String = ""
            while (m.find()) {
                value = m.group(1)!!
            }
            reader.close()
            return value.toDouble().toLong()
        } catch (ex: IOException) {
        }
        return 0
    }

    // 해당 PID 프로세스명 가져오기
    fun getProcessNameByPID(context: Context,pid: Int):String {
        // The ActivityManager is cached in _am, which the foreground lookups share. If no running
        // process has the pid, the result is an empty string.
        if(_am==null) _am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Get currently running application processes
        val runningProcesses = _am!!.getRunningAppProcesses()
        for (i in runningProcesses.indices) {
            val info = runningProcesses[i]
            if (info.pid == pid) {
                return info.processName
            }
        }
        return ""
    }

    fun startActivityWithResolveInfo(context: Context, resolveInfo: ResolveInfo):Boolean {
        try {
            // Starts the resolved activity as a launcher MAIN entry in a new task, so a
            // non-Activity context can start it; any Throwable returns false.
            val launchIntent = Intent(Intent.ACTION_MAIN)
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER)
            launchIntent.component = ComponentName(resolveInfo.activityInfo.applicationInfo.packageName,
                resolveInfo.activityInfo.name)
            launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(launchIntent)
        } catch (t: Throwable) {
            t.printStackTrace()
            return false
        }

        return true
    }

    fun executeUrl(context: Context, _url: String?, setNewTask: Boolean = true):Boolean {
        var url = _url ?: return false
        // Facebook pages are opened through the Facebook app when it is installed
        if(url.startsWith("https://www.facebook.com/") && isAppInstalled(context,"com.facebook.katana")) {
            try { url = "fb://facewebmodal/f?href=" + URLEncoder.encode(url, "utf-8"); } catch (e: UnsupportedEncodingException) { e.printStackTrace() }
        }

        val intent = Intent(Intent.ACTION_VIEW)
        // NEW_TASK is needed when the context is not an Activity, so it is on by default.
        if(setNewTask) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        intent.data = Uri.parse(url)

        // Any failure, such as no app handling the URI, returns false.
        return try {
            context.startActivity(intent)

            true
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Checks if the user has enabled "Usage Access" for
     * this app from Settings
     */
    fun checkUsageStatOn(context: Context): Boolean {
        try {
            val applicationInfo = context.packageManager.getApplicationInfo(context.packageName, 0)
            val appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            val mode: Int =
                appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName)
            // For mode 3 the result depends instead on the PACKAGE_USAGE_STATS permission check
            // returning 0. For any other mode, only MODE_ALLOWED counts, and any exception gives
            // false.
            if (mode == 3) {
                // backdoor check if UsageStat permission granted
                return (context.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) == 0)
            }
            return (mode == AppOpsManager.MODE_ALLOWED)
        } catch (t: Throwable) {
        }

        return false
    }

    @Suppress("DEPRECATION")
    fun isAppInstalled(context: Context, packageName: String?, includeUninstalled: Boolean):Boolean {
        // getApplicationInfo serves as a probe: success means installed and NameNotFoundException
        // means not. With includeUninstalled, packages the system keeps data for after uninstall
        // also count. A null packageName throws from !!, which is not caught.
        return try {
            val pm = context.packageManager
            pm.getApplicationInfo(packageName!!, if(includeUninstalled) PackageManager.GET_UNINSTALLED_PACKAGES else 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    fun isAppInstalled(context: Context, packageName: String?):Boolean {
        // This form counts uninstalled packages with kept data as installed.
        return isAppInstalled(context,packageName,true)
    }

    fun isScreenOn(context: Context):Boolean {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager

        return pm.isInteractive
    }

    fun isKeyguardOn(context: Context): Boolean {
        // The keyguard service is cached in _km after the first call.
        if(_km==null) _km = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        return _km!!.inKeyguardRestrictedInputMode()
    }

    fun getForegroundAppPackagename(context: Context, usageCheckTime: Long):String {
        // Caches _am, then leaves the whole lookup to the usage-based method.
        if(_am==null) _am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return getForegroundAppPackageNameByAppUsage(context,usageCheckTime)
    }

    @Suppress("DEPRECATION")
    fun getForegroundPackageNameByTaskAPI(context: Context):String {
        if(_am==null) _am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Only the top task is examined. A top activity from com.android.packageinstaller wins;
        // otherwise the package of the task's base activity is returned, and an empty list or a
        // missing base activity gives the "UK" placeholder.
        val tasks = _am!!.getRunningTasks(1)
        if (tasks == null || tasks.size == 0)
        {
            return "UK"
        }
        val info = tasks[0]
        if (info.topActivity != null && "com.android.packageinstaller" == info.topActivity!!.packageName) {
            return info.topActivity!!.packageName
        }
        return if (info.baseActivity != null) info.baseActivity!!.packageName ?: "UK" else "UK"
    }

    /**
     * Gets the packagename of the foreground app at this exact moment
     */
    fun getForegroundAppPackageNameByAppUsage(context: Context, usageCheckTime: Long): String {
        // After the usage service has been found missing once, every call uses the task API.
        if(usmNotEnabled) return getForegroundPackageNameByTaskAPI(context)

        // On the first call only, the usage service is fetched and the reusable event buffer is
        // created.
        if (_usm==null) {
            try {
                _usm = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
            }
            catch (t: Throwable) {}

            if(_usm==null) {
                usmNotEnabled = true
                return getForegroundPackageNameByTaskAPI(context)
            }
            _tempEvent = UsageEvents.Event()
        }

        // Usage events are queried when the last query succeeded or the countdown has run out;
        // otherwise control falls through to the task API at the end.
        if(hasUsagePermission || _usageOnCheckCounter <= 0L) {
            _usageOnCheckCounter = USAGE_CHECK_COUNTER.toLong()
            val beginTime: Long
            val endTime: Long
            var usageEvents: UsageEvents? = null
            endTime = usageCheckTime
            // For example, a usageCheckTime of 10,000,000 gives a first beginTime of 6,400,000.
            // Later windows start 1 ms before the last event read, so an event with that exact
            // timestamp is read again rather than missed.
            if (_lastEventTime == 0L) {
                // 최초 체크시 1시간전부터 체크
                beginTime = endTime - 3600 * 1000
            } else {
                // 직전 마지막 체크시점 이후 현재까지의 이벤트 데이타 조회
                beginTime = _lastEventTime - 1
            }
            usageEvents = _usm!!.queryEvents(beginTime, endTime)
            // Get all the events from the last query time
            // to the current query time.
            // The last app that was moved to foreground will be
            // the current foreground app.
            if (usageEvents!!.hasNextEvent()) {
                // Every event advances _lastEventTime, but only MOVE_TO_FOREGROUND events change
                // _lastPackageName, so a window holding only other events returns the previous
                // foreground package.
                while (usageEvents!!.getNextEvent(_tempEvent)) {
                    if (_tempEvent!!.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                        _lastPackageName = _tempEvent!!.packageName
                    }
                    _lastEventTime = _tempEvent!!.timeStamp
                }
                // Reading any event shows that usage access works, so the next call queries again
                // without the countdown.
                hasUsagePermission = true
                return _lastPackageName
            } else if (_lastEventTime > 0) {
                _lastEventTime = 0
                _usageOnCheckCounter = 0
                return getForegroundAppPackageNameByAppUsage(context,usageCheckTime)
            }
        }

        // This point is reached when the query was skipped, or came back empty with no earlier
        // event. For example, an empty query sets the countdown to 3 and this drops it to 2, so
        // the next two calls skip the query (2→1, 1→0) and the third queries again.
        --_usageOnCheckCounter
        hasUsagePermission = false
        return getForegroundPackageNameByTaskAPI(context)
    }
}
