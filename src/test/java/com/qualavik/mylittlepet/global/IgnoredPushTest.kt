/*
 * Feeds push messages straight into the messaging service while logged in as member m1, then
 * checks which ones the app posts as notifications. In the first test, five pushes go in and only
 * two may appear: the test expects nothing from the FB push, the push naming memberUid m2, or the
 * repeat of pid p1. The second test checks the receiver field: a list that names m1 posts, but
 * m1m1 does not count as m1. Each test waits for the expected notifications, then idles five more
 * seconds so that a wrongly posted one would still be caught.
 */
package com.qualavik.mylittlepet.global

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import com.qualavik.fcmhandler.MyFirebaseMessagingService
import com.qualavik.mylittlepet.idleUntil
import com.qualavik.mylittlepet.startedApp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class IgnoredPushTest {
    @Test
    fun pushesTheAppIgnoresPostNothing() {
        val app = startedApp()
        MyProfile.setLoginData(JSONObject().put("memberUid", "m1"), true)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        // Every push gets notiType GCM first; the caller's pairs follow it in mapOf, so a repeated
        // key among them would win.
        fun push(vararg data: Pair<String, String>) = service.onMessageReceived(
            RemoteMessage.Builder("m1@fcm.googleapis.com").setData(mapOf("notiType" to "GCM", *data)).build())

        // each with its own level, so none would replace another's notification
        push("level" to "1", "type" to "FB", "message" to "deprecated type")
        push("level" to "2", "type" to "PM", "memberUid" to "m2", "message" to "for another member")
        push("level" to "3", "type" to "PM", "pid" to "p1", "message" to "first")
        // This has the same pid as the push before it, so the test expects only the earlier one,
        // "first", to be posted.
        push("level" to "4", "type" to "PM", "pid" to "p1", "message" to "the same message again")
        push("level" to "5", "type" to "PM", "message" to "last")
        // each waits a second behind the one before
        idleUntil { notifications.allNotifications.size == 2 }
        // The queued pushes have drained by now; the extra five seconds give any push that should
        // have been dropped time to show up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

        // Compared as a set, so the order in which the two were posted is not checked.
        assertEquals(setOf("first", "last"),
            notifications.allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }.toSet())
    }

    @Test
    fun aPushForAnotherReceiverPostsNothing() {
        val app = startedApp()
        MyProfile.setLoginData(JSONObject().put("memberUid", "m1"), true)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        fun push(vararg data: Pair<String, String>) = service.onMessageReceived(
            RemoteMessage.Builder("m1@fcm.googleapis.com").setData(mapOf("notiType" to "GCM", "type" to "PM", *data)).build())

        push("level" to "1", "receiver" to "m1m1", "message" to "for member m1m1")
        // A comma-separated receiver list that names m1 among others.
        push("level" to "2", "receiver" to "m2,m1", "message" to "for m1")
        idleUntil { notifications.allNotifications.isNotEmpty() }
        // Only one notification is expected; this wait lets the m1m1 push appear too if it were
        // wrongly posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(listOf("for m1"), notifications.allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() })
    }
}
