package com.qualavik.mylittlepet.global

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import com.google.firebase.messaging.RemoteMessage
import com.qualavik.fcmhandler.MyFirebaseMessagingService
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.Screens
import com.qualavik.mylittlepet.ui.main.AttendanceCheckActivity
import com.qualavik.mylittlepet.ui.main.FriendRoomActivity
import com.qualavik.mylittlepet.ui.noti.NotiListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A tapped push opens the screen its type names through MainActivity; the launcher's badge counts pushes while the room is away; a new FCM token reaches the server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PushTapTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Test
    fun tappedPushOpensItsScreenAndNewTokenIsSent() {
        val screens = Screens()
        screens.firstRun()
        if (screens.runUntil(3) { screens.activity is AttendanceCheckActivity }) assertTrue(screens.back())
        val app = screens.activity.application
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // the home screen's launcher takes badge counts by ShortcutBadger's default broadcast
        val badgeAction = "android.intent.action.BADGE_COUNT_UPDATE"
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(badgeAction),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.launcher"; name = "BadgeReceiver" } })
        fun badge() = shadowOf(app).broadcastIntents.lastOrNull { it.action == badgeAction }?.getIntExtra("badge_count", -1)
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        fun push(type: String, level: String, message: String) = service.onMessageReceived(RemoteMessage.Builder("m@fcm.googleapis.com")
            .addData("notiType", "GCM").addData("type", type).addData("level", level).addData("message", message).build())
        push("PM", "5", "Mimi reached master grade 3")
        push("SG", "6", "A gift came")
        assertTrue(screens.runUntil { notifications.allNotifications.size == 2 })

        // the gift's notification, tapped: its PendingIntent starts the running single-task MainActivity
        val gift = notifications.allNotifications.single { shadowOf(it.contentIntent).savedIntent.getStringExtra("type") == "SG" }
        screens.newIntent(shadowOf(gift.contentIntent).savedIntent)
        assertTrue(screens.runUntil { screens.activity is NotiListActivity })
        assertTrue(screens.activity.intent.getBooleanExtra("isGift", false))
        // away from the room a push counts on the badge; back in the room it is cleared
        push("PM", "5", "Mimi reached master grade 4")
        assertTrue(screens.runUntil { badge() == 1 })
        assertTrue(screens.back())
        assertTrue(screens.runUntil { badge() == 0 })

        service.onNewToken("token-2")
        val uid = MyProfile.mpProfile.memberUid
        assertTrue(screens.runUntil { server.server.device(uid).getString("pushToken") == "token-2" })

        // a gift's push aimed at the inbox (target 1), and a friend's naming one of their rooms, each tapped
        // (each at a level of its own: a notification of the same level takes over the earlier one's intent)
        fun tapPush(vararg data: Pair<String, String>) {
            val message = RemoteMessage.Builder("m@fcm.googleapis.com").addData("notiType", "GCM")
            data.forEach { message.addData(it.first, it.second) }
            service.onMessageReceived(message.build())
            fun posted() = notifications.allNotifications.lastOrNull { shadowOf(it.contentIntent).savedIntent.getStringExtra("message") == data.toMap()["message"] }
            assertTrue(screens.runUntil { posted() != null })
            screens.newIntent(shadowOf(posted()!!.contentIntent).savedIntent)
        }
        tapPush("type" to "SG", "level" to "7", "target" to "1", "message" to "A gift waits in your inbox")
        assertTrue(screens.runUntil { screens.activity is NotiListActivity })
        assertTrue(screens.activity.intent.getBooleanExtra("isGift", false))
        assertTrue(screens.back())
        tapPush("type" to "FN", "level" to "8", "friendUid" to "m-friend", "roomNo" to "2", "message" to "Bori wrote in your guestbook")
        assertTrue(screens.runUntil { screens.activity is FriendRoomActivity })
        assertEquals(2, screens.activity.intent.getIntExtra("roomNo", 0))
    }
}
