/*
 * Sends one PM push to the messaging service while logged in as m1 and checks the notification it
 * posts. The title must be the app name and the text the push's message. Its content intent must
 * start MainActivity and carry the push's type.
 */
package com.qualavik.mylittlepet.global

import android.app.Notification
import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import com.qualavik.fcmhandler.MyFirebaseMessagingService
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.idleUntil
import com.qualavik.mylittlepet.startedApp
import com.qualavik.mylittlepet.ui.main.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushNotiTest {
    @Test
    fun pushMessageIsPostedAsNotificationWithItsText() {
        val app = startedApp()
        MyProfile.setLoginData(JSONObject().put("memberUid", "m1"), true)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)

        // Level 5 is the push's own level; the other push tests treat a notification of the same
        // level as taking over the earlier one.
        service.onMessageReceived(RemoteMessage.Builder("m1@fcm.googleapis.com")
            .addData("notiType", "GCM").addData("type", "PM").addData("level", "5")
            .addData("message", "Mimi reached master grade 3").build())
        // handed on through a DelayCommand on the main thread; a message within a second of the last waits a second
        idleUntil { notifications.allNotifications.isNotEmpty() }

        // single() fails the test if the push posted no notification or more than one.
        val posted = notifications.allNotifications.single()
        assertEquals(app.getString(R.string.app_name), posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Mimi reached master grade 3", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // a tap opens the main screen with the push's data
        val tap = shadowOf(posted.contentIntent).savedIntent
        // component!! fails here with a NullPointerException if the saved intent is implicit.
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("PM", tap.getStringExtra("type"))
    }
}
