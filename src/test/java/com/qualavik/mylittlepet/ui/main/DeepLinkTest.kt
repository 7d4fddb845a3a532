package com.qualavik.mylittlepet.ui.main

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.Screens
import com.qualavik.mylittlepet.ui.friend.FriendListActivity
import com.qualavik.mylittlepet.ui.noti.NotiListActivity
import com.qualavik.mylittlepet.ui.petcafe.WriteArticleActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Issue 17 (J28): links and text from other apps reach MainActivity by the manifest's filters and open the screen they name. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DeepLinkTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Test
    fun linksAndSharedTextOpenTheScreensTheyName() {
        val screens = Screens()
        screens.firstRun()
        if (screens.runUntil(3) { screens.activity is AttendanceCheckActivity }) assertTrue(screens.back())
        fun open(intent: Intent): Activity {
            val main = screens.activity
            // resolved as Android resolves another app's intent; the running single-task screen gets it
            val info = main.packageManager.resolveActivity(intent, 0)!!.activityInfo
            assertEquals(MainActivity::class.java.name, info.name)
            screens.newIntent(intent.setClassName(info.packageName, info.name))
            assertTrue("$intent", screens.runUntil { screens.activity !== main })
            return screens.activity
        }

        assertTrue(open(Intent(Intent.ACTION_VIEW, Uri.parse("hellopet://menu?cmd=noti"))) is NotiListActivity)
        assertTrue(screens.back())
        val friends = open(Intent(Intent.ACTION_VIEW, Uri.parse("hellopet://invite?memberUid=10077")))
        assertTrue(friends is FriendListActivity)
        assertEquals("10077", friends.intent.data!!.getQueryParameter("memberUid"))
        assertTrue(screens.back())
        val write = open(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look at my pet"))
        assertTrue(write is WriteArticleActivity)
        screens.pass(200)
        assertEquals("Look at my pet", write.findViewById<TextView>(R.id.et_content)?.text?.toString())
    }
}
