/*
 * Runs the app under Robolectric through a first run to the room, has a second member send a
 * friend request through server calls, then opens the friend list from the menu and cancels the
 * waiting request. The result is checked twice: on screen and in Bori's server-side friend list.
 * waiting walks the current window's view tree, through views, for the message row carrying the
 * request's text.
 */
package com.qualavik.mylittlepet.ui.friend

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.Screens
import com.qualavik.mylittlepet.global.MyProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A friend request is answered once: declined, it doesn't come back, and no friendship is made. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class FriendRequestTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Test
    fun aDeclinedRequestIsGone() {
        val screens = Screens()
        screens.firstRunToRoom()
        val bori = SecondMember("Bori")
        bori.call("RequestFriend") { param("friendUid", MyProfile.memberUid).param("friendMessage", "Be my friend") }
        screens.menu()
        screens.tap(R.id.menu_friend)
        // Polls until the friend list is in front and the row with the message sent by Bori's
        // request is shown.
        assertTrue("request", screens.runUntil { screens.activity is FriendListActivity && waiting(screens) })
        screens.tap(R.id.btn_cancel)
        // Gives the cancel time to reach the server and the list time to redraw before the check.
        screens.pass(3000)
        assertFalse(waiting(screens))
        // Bori's own list, read from the server, must be empty.
        assertEquals(0, bori.call("GetFriendList").getJSONArray("friends").length())
        // the list opened again asks nothing
        assertTrue(screens.back())
        screens.tap(R.id.menu_friend)
        assertTrue(screens.runUntil { screens.activity is FriendListActivity })
        screens.pass(3000)
        assertFalse(waiting(screens))
    }

    private fun waiting(screens: Screens) = views(screens.activity.window.decorView)
        .any { it.id == R.id.text_message && (it as TextView).text.contains("Be my friend") }

    /**
     * The root is always listed, but only a shown ViewGroup is opened, so views inside hidden
     * containers are skipped.
     */
    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup && v.isShown) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
}
