/*
 * Sends debug log lines to Android's logcat and, when a broadcast action is set, also sends each
 * tagged line as a broadcast with "tag" and "log" extras. init builds the per-area tag strings by
 * prefixing the given app name, so it must run before any TAG_ property is read.
 * setBroadCastIntent turns broadcasting on or off, and canLog gates every write. writeBundleLog
 * walks a Bundle and passes each entry through the tagged writeLog.
 */
package com.qualavik.appframework.util

import android.content.Intent
import android.os.Bundle
import android.util.Log

import com.qualavik.appframework.base.AppInstance

object Logger {
    /**
     * When false, every write method returns before touching logcat or the broadcast.
     */
    var canLog: Boolean = true
    var appName:String = "Logger"
        private set

    /**
     * Reading any of these lateinit tags before init throws UninitializedPropertyAccessException;
     * after init("Pet") this one is "Pet_Comm".
     */
    lateinit var TAG_COMM:String
        private set
    lateinit var TAG_IAB:String
        private set
    lateinit var TAG_PREF:String
        private set
    lateinit var TAG_SENSOR:String
        private set
    lateinit var TAG_ALARM:String
        private set
    lateinit var TAG_CACHE:String
        private set
    lateinit var TAG_FCM:String
        private set
    lateinit var TAG_DATABIND:String
        private set
    lateinit var TAG_PET:String
        private set
    lateinit var TAG_STATE:String
        private set
    lateinit var TAG_EVENT:String
        private set
    lateinit var TAG_SPEECH:String
        private set
    lateinit var TAG_RES:String
        private set
    lateinit var TAG_TOUCH:String
        private set
    lateinit var TAG_LAUNCHER:String
        private set
    lateinit var TAG_COUNTER:String
        private set
    lateinit var TAG_STATUS:String
        private set
    lateinit var TAG_THREAD:String
        private set
    lateinit var TAG_CONTROL:String
        private set
    lateinit var TAG_USER:String
        private set
    lateinit var TAG_MIGRATE:String
        private set
    lateinit var TAG_TEST:String
        private set
    lateinit var TAG_APP_STAT:String
        private set
    lateinit var TAG_PERSISTENT:String
        private set
    lateinit var TAG_POINT:String
        private set
    lateinit var TAG_DOCTOR:String
        private set

    /**
     * One Intent is reused for every broadcast, so its "tag" and "log" extras are overwritten on
     * each writeLog call.
     */
    private var _broadCastIntent:Intent? = null

    val broadCastAction:String?
        get() = _broadCastIntent?.action
    val canBroadcast:Boolean
        get() = _broadCastIntent != null

    /**
     * Calling init again rebuilds every tag from the new name, but tag strings already copied
     * elsewhere keep the old prefix.
     */
    fun init(appName:String) {
        this.appName = appName

        TAG_COMM        = "${appName}_Comm"
        TAG_IAB         = "${appName}_IAB"
        TAG_PREF        = "${appName}_Pref"
        TAG_SENSOR      = "${appName}_Sensor"
        TAG_ALARM       = "${appName}_Alarm"
        TAG_CACHE       = "${appName}_Cache"
        TAG_FCM         = "${appName}_FCM"
        TAG_DATABIND    = "${appName}_DataBind"
        TAG_PET         = "${appName}_Pet"
        TAG_STATE       = "${appName}_State"
        TAG_EVENT       = "${appName}_Event"
        TAG_SPEECH      = "${appName}_Speech"
        TAG_RES         = "${appName}_Res"
        TAG_TOUCH       = "${appName}_Touch"
        TAG_LAUNCHER    = "${appName}_Launcher"
        TAG_COUNTER     = "${appName}_Counter"
        TAG_STATUS      = "${appName}_Status"
        TAG_THREAD      = "${appName}_Thread"
        TAG_CONTROL     = "${appName}_Control"
        TAG_USER        = "${appName}_User"
        TAG_MIGRATE     = "${appName}_Migrate"
        TAG_TEST        = "${appName}_Test"
        TAG_APP_STAT    = "${appName}_AppStat"
        TAG_PERSISTENT  = "${appName}_Persistent"
        TAG_POINT       = "${appName}_Point"
        TAG_DOCTOR      = "${appName}_Doctor"
    }

    fun writeLog(tag:String?, log:String) {
        if (!canLog)
            return

        Log.d(tag, log)

        // Broadcasts only after setBroadCastIntent was given a non-null action, and sends them
        // through AppInstance.context.
        _broadCastIntent?.let {
            it.putExtra("tag", tag)
            it.putExtra("log", log)
            AppInstance.context.sendBroadcast(it)
        }
    }

    fun writeBundleLog(tag:String?, bundle:Bundle?) {
        if (!canLog) return

        when {
            bundle == null -> {
                writeLog(tag, "Null Bundle")
            }

            else -> {
                // Nested bundles are flattened at any depth: the key is written as "key : " and
                // the inner entries follow under the same tag with no indentation.
                for (key in bundle.keySet()) {
                    val value = bundle[key]
                    if (value is Bundle)
                    {
                        writeLog(tag, "$key : ")
                        writeBundleLog(tag, value)
                    }
                    else
                        writeLog(tag, "$key : ${bundle[key]}")
                }
            }
        }
    }

    /**
     * A null action clears the intent, which turns broadcasting off; otherwise a fresh Intent
     * replaces any earlier one and drops its extras.
     */
    fun setBroadCastIntent(action:String?) {
        _broadCastIntent = if (action == null) null else Intent().setAction(action)
    }

    /**
     * Uses appName plus "_General", so before init the tag is "Logger_General"; unlike the tagged
     * overload it never broadcasts.
     */
    fun writeLog(log: String) {
        if (!canLog)
            return

        Log.d("${appName}_General", log)
    }
}
