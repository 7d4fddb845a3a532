/*
 * Starts the application Robolectric builds from the manifest and checks its start-up results. It
 * waits until the application state reaches Initialized, which is set after threaded work
 * finishes. It then checks the protocol handler, device id, default blocked-app list, profile
 * without an account, bundled chatbots, two notification channels, and runtime-registered
 * broadcast receivers. All checks after the wait depend on that threaded start-up having finished.
 */
package com.qualavik.mylittlepet.app

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.base.AppState
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.mylittlepet.MyApplication
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.base.HellopetProtocolHandler
import com.qualavik.mylittlepet.chatbot.data.ChatbotRawData
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.receivers.BatteryInfoReceiver
import com.qualavik.mylittlepet.receivers.CommandReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyApplicationStartTest {
    @Test
    fun applicationFromTheManifestStartsWithItsSingletons() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is MyApplication)

        // initSingletonThreaded runs on Dispatchers.IO; its listener sets the state on the main thread.
        val end = System.currentTimeMillis() + 20000
        // The wait uses wall-clock time, allowing up to 20 s. It idles the paused main looper on
        // each pass so the listener's state change can run, and sleeps 10 ms to give the
        // background thread time. If Initialized never comes, the assertion below fails.
        while (AppInstance.appState != AppState.Initialized && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals(AppState.Initialized, AppInstance.appState)

        assertTrue(AppInstance.protocolHandler is HellopetProtocolHandler)
        // The threaded part ran: device id, the default list of apps the pets hide behind, the profile.
        assertTrue(AppInstance.udId.isNotEmpty())
        // The empty default means the non-null assertion fails only if getConfigString itself
        // returns null.
        assertTrue(PrefUtil.getConfigString("setting.home.block_apps", "")!!.contains("com.kbstar.kbbank"))
        assertFalse(MyProfile.hasAccount)
        // The chatbots come from the bundled copy until the server is asked.
        assertTrue(ChatbotRawData.hellopets.isNotEmpty())

        // Both channel ids come from string resources, so these checks follow any change to those
        // values.
        val nm = app.getSystemService(NotificationManager::class.java)
        assertNotNull(nm.getNotificationChannel(app.getString(R.string.default_notification_channel_id)))
        assertNotNull(nm.getNotificationChannel(app.getString(R.string.quickmenu_notification_channel_id)))

        // These are the receivers registered at runtime on the application context, as the shadow
        // records them.
        val receivers = shadowOf(app as MyApplication).registeredReceivers.map { it.broadcastReceiver }
        assertTrue(receivers.any { it is BatteryInfoReceiver })
        assertTrue(receivers.any { it is CommandReceiver })
        // This passes if any registered receiver's filter matches the action, whichever receiver
        // it is.
        assertTrue(shadowOf(app).hasReceiverForIntent(Intent("com.qualavik.mylittlepet.EXT_COMMAND")))
    }
}
