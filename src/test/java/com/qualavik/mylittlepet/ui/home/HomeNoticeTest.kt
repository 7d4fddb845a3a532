package com.qualavik.mylittlepet.ui.home

import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.Lifecycle
import com.google.firebase.messaging.RemoteMessage
import com.qualavik.fcmhandler.MyFirebaseMessagingService
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.data.InteractiveLog
import com.qualavik.mylittlepet.pet.DecoView
import com.qualavik.mylittlepet.pet.ExclamationBalloon
import com.qualavik.mylittlepet.pet.ExclamationDecoView
import com.qualavik.mylittlepet.startedApp
import com.qualavik.mylittlepet.ui.main.MainActivity
import com.qualavik.mylittlepet.ui.offerwall.OfferwallActivity
import com.qualavik.mylittlepet.ui.popups.ExclamationPopupDialog
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.lang.reflect.Proxy
import java.util.SimpleTimeZone
import java.util.TimeZone

/**
 * Notices over the home screen: a member's message push on screen (OnScreenNotiView); a pet's exclamation mark
 * opens ExclamationPopupDialog, whose Yes acts: the time balloon (InteractiveBalloonMngr, from the pet's balloon list) and,
 * in the evening, a condition's exclamation (ExclamationMngr). Their alarms wait for hours and days, so another app's
 * command (CommandReceiver) calls each one now, as the program lets it. Drawn as a device draws it: the
 * message's pet icon decodes.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class HomeNoticeTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    private val home = HomeScreen()

    /** The command [cmd] reaches PetService; the pet's exclamation mark is tapped; the popup shows [message] (a text ending so) and its Yes is tapped. */
    private fun exclamation(cmd: String, interactive: Boolean, message: String) {
        RuntimeEnvironment.getApplication().sendBroadcast(Intent("com.qualavik.mylittlepet.EXT_COMMAND").putExtra("cmd", cmd).putExtra("value", "cookie"))
        home.screens.pass(500)
        home.serve()
        assertTrue(cmd, home.screens.runUntil(5) { home.overlay<ExclamationDecoView>().singleOrNull()?.isInteractive() == interactive })
        home.overlay<ExclamationDecoView>().single().imageView!!.performClick()
        val popup = ShadowDialog.getLatestDialog() as ExclamationPopupDialog
        assertTrue(message, home.screens.runUntil(5) { popup.isShowing && home.screens.texts(popup.window!!.decorView).any { it.endsWith(message) } })
        popup.findViewById<View>(R.id.btn_ok).performClick()
    }

    @Test
    fun noticesOverTheHomeScreen() {
        home.start()
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onMessageReceived(RemoteMessage.Builder("m1@fcm.googleapis.com")
            .addData("notiType", "GCM").addData("type", "MR").addData("message", "A message for you").build())
        assertTrue("message", home.screens.runUntil(5) { home.overlay<OnScreenNotiView>().any {
            "A message for you" in home.screens.texts(it) && (it.findViewById<ImageView>(R.id.pet_control).drawable as BitmapDrawable).bitmap != null } })

        // the pet's balloon: "Shall we go to my room?", Yes opens the room
        exclamation("callTimeExclamation", true, "Shall we go to my room?")
        val room = home.screens.activity as MainActivity
        assertTrue("room", home.screens.runUntil(5) { room.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) })

        // From 18:00 by the phone's clock, a condition's exclamation: out of cookies, Yes opens the free cookies' offer wall.
        val hour = (System.currentTimeMillis() / 3600000 % 24).toInt()
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(SimpleTimeZone(((20 - hour + 36) % 24 - 12) * 3600000, "evening"))
        try {
            home.goHome()
            exclamation("callCondExclamation", false, "cookies?")
            assertTrue("offer wall", home.screens.runUntil(5) { home.screens.activity is OfferwallActivity })
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    /** The older exclamation balloon of a time log over ten minutes old expires as it is built, and is not shown. */
    @Test
    fun anExpiredTimeBalloonIsNotShown() {
        startedApp()
        val host = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(DecoView.DecoHost::class.java)) { _, m, _ ->
            when (m.returnType) { java.lang.Boolean.TYPE -> false; java.lang.Float.TYPE -> 1f; Rect::class.java -> Rect(); else -> null }
        } as DecoView.DecoHost
        val log = InteractiveLog("p1", "1003", System.currentTimeMillis() - 11 * 60 * 1000L, 0)
        assertFalse(ExclamationBalloon(RuntimeEnvironment.getApplication(), false, host, log).show(360, 640))
    }
}
