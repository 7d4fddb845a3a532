package com.qualavik.mylittlepet.analytics

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.util.Log
import com.google.android.gms.measurement.AppMeasurementService
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.Screens
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** The screens a first run shows are reported to the application's analytics adapters, App Events and Firebase Analytics. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ScreenAnalyticsTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Test
    fun firstRunScreensReachAppEventsAndFirebase() {
        // Android grants the manifest's network permissions at install and binds the in-app measurement service that
        // Firebase Analytics asks for; Robolectric does what it is told
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        val measurement = Intent("com.google.android.gms.measurement.START").setComponent(ComponentName(app, AppMeasurementService::class.java))
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(measurement, measurement.component,
            Robolectric.buildService(AppMeasurementService::class.java).create().get().onBind(measurement))
        ShadowLog.setLoggable("FA", Log.VERBOSE)
        Screens().firstRun()
        val events = ShadowLog.getLogsForTag("AppEventsLogger").map { it.msg }
        assertTrue(events.any { it.startsWith("fb_mobile_content_view") && it.contains("MainActivity") })
        // the same screen, logged by Firebase Analytics' measurement service
        assertTrue(ShadowLog.getLogsForTag("FA").any { it.msg.startsWith("Logging event: origin=app,name=view_screen") && it.msg.contains("name=MainActivity") })
    }
}
