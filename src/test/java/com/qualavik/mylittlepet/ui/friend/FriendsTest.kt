package com.qualavik.mylittlepet.ui.friend

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.Screens
import com.qualavik.mylittlepet.data.HelloPetFriend
import com.qualavik.mylittlepet.ui.controls.SlideMenuView
import com.qualavik.mylittlepet.ui.main.FriendRoomActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Friends from the program's start: a request answered, an invite link, the friend's room, its like and guestbook (a line written and deleted), the friend deleted. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class FriendsTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Test
    fun befriendsVisitsAndWritesInTheGuestbook() {
        val screens = Screens()
        screens.firstRunToRoom()
        val bori = SecondMember("Bori")
        bori.call("RequestFriend") { param("friendUid", com.qualavik.mylittlepet.global.MyProfile.memberUid).param("friendMessage", "Hi!") }
        // the invite link of a third member opens the friend list with the add-friend popup
        val coco = SecondMember("Coco")
        screens.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("hellopet://invite?memberUid=${coco.uid}")))
        assertTrue("friend list", screens.runUntil { screens.activity is FriendListActivity })
        assertTrue("add popup", screens.runUntil { views(screens).any { it is EditText && it.text.toString() == coco.uid } })
        screens.pass(600)
        views(screens).last { it.id == R.id.btn_add_friend }.performClick()
        assertTrue("asked", screens.runUntil { coco.call("GetFriendList").getJSONArray("waits").length() == 1 })
        // Bori's request waits: accepted
        screens.tap(R.id.btn_ok)
        screens.tap(R.id.btn_ok)
        assertTrue("friend", screens.runUntil { texts(screens).contains("Bori's parent") })
        // Bori's room: a like for it, a line in Bori's guestbook
        screens.pass(600)
        views(screens).first { it is TextView && it.text == "Bori's parent" }.let { generateSequence(it) { v -> v.parent as? View } }
            .first { it.hasOnClickListeners() }.performClick()
        assertTrue("room", screens.runUntil { screens.activity is FriendRoomActivity && screens.activity.findViewById<View>(R.id.btn_log)?.isShown == true })
        screens.tap(R.id.layer_like)
        assertTrue("liked", screens.runUntil { !screens.activity.findViewById<View>(R.id.layer_like).isShown })
        screens.tap(R.id.btn_log)
        assertTrue("guestbook", screens.runUntil { screens.activity is UserLogActivity })
        screens.activity.findViewById<EditText>(R.id.et_comment).setText("Lovely room")
        screens.tap(R.id.btn_write_comment)
        assertTrue("line", screens.runUntil { texts(screens).contains("Lovely room") })
        assertEquals("Lovely room", bori.call("GetCommentList") { param("targetUid", bori.uid) }.getJSONArray("commentList").getJSONObject(0).getString("comment"))
        // the line deleted by a long press, then Bori deleted from the friend list
        screens.pass(600)
        screens.activity.findViewById<View>(R.id.tv_log_content).performLongClick()
        screens.tap(R.id.btn_ok)
        assertTrue("line deleted", screens.runUntil { !texts(screens).contains("Lovely room") })
        assertTrue(screens.back())
        assertTrue(screens.back())
        screens.tap(R.id.btn_delete_friend)
        screens.tap(R.id.btn_delete)
        screens.tap(R.id.btn_ok)
        assertTrue("unfriended", screens.runUntil { !texts(screens).contains("Bori's parent") })
        assertEquals(0, bori.call("GetFriendList").getJSONArray("friends").length())
    }

    /** A friend row without rooms (the friend list draws 14 room icons for each) has no default room. */
    @Test
    fun friendWithoutRoomsHasNoDefaultRoom() {
        assertFalse(HelloPetFriend(JSONObject().put("memberUid", "m1").put("nickname", "Bori")).isRoomDefault(1))
    }

    /** A friend row's SlideMenuView (and its older twin) inflated from XML takes its layout and menu from its attributes. */
    @Test
    fun slideMenuFromAttributes() {
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.layoutResId, "@layout/row_friend_item")
            .addAttribute(R.attr.menuControlId, "@id/layout_menu_container").build()
        val cell = SlideMenuView(RuntimeEnvironment.getApplication(), attrs)
        cell.setFixedMode(true, true)
        assertEquals(cell.maxWidth, cell.menuLayout.layoutParams.width)
        assertEquals(1, com.qualavik.mylittlepet.ui.common.SlideMenuView(RuntimeEnvironment.getApplication(), attrs).childCount)
    }

    private fun views(screens: Screens) = views(screens.activity.window.decorView)

    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup && v.isShown) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun texts(screens: Screens) = views(screens).filter { it is TextView && it !is EditText && it.isShown }.map { (it as TextView).text.toString() }
}
