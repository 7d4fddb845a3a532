/*
 * Makes Bori a friend through server commands: Bori requests and this member accepts. It then
 * sends a hello to Bori from the pet's menu in the room, through SendHelloActivity's friend
 * picker. Next, Bori visits through the server, and the visit's fields are pushed to
 * MyFirebaseMessagingService as FCM data, which brings up PlayHelloActivity. The reply there picks
 * one of this member's pets and sends back through SendHelloActivity. Screens drives the
 * activities and the clock, while views and texts read what the front window shows.
 */
package com.qualavik.mylittlepet.ui.friend

import android.graphics.Point
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.fcmhandler.MyFirebaseMessagingService
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.Screens
import com.qualavik.mylittlepet.ui.main.MainActivity
import com.qualavik.mylittlepet.ui.main.PlayHelloActivity
import com.qualavik.mylittlepet.ui.main.SendHelloActivity
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A hello sent from the room to a friend; the friend's hello received, played and answered. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class HelloTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Test
    fun sendsPlaysAndAnswersHellos() {
        val screens = Screens()
        screens.firstRunToRoom()
        val bori = SecondMember("Bori")
        bori.call("RequestFriend") { param("friendUid", com.qualavik.mylittlepet.global.MyProfile.memberUid) }
        // Sent without a memberUid param, unlike SecondMember.call, so the friendship exists
        // before any screen opens.
        AppRun.send(JSONCommand(AppInstance.getAPIUrl("ResponseFriend")).param("friendUid", bori.uid).param("accept", "Y") as JSONCommand)
        // the friend list counts the friend
        screens.menu()
        screens.tap(R.id.menu_friend)
        // Bori's row is labeled with the nickname plus "'s parent".
        assertTrue("friends", screens.runUntil { screens.activity is FriendListActivity && texts(screens).contains("Bori's parent") })
        assertTrue(screens.back())
        // Two backs, first out of the list and then out of the menu, return to the room.
        assertTrue(screens.back())
        // a hello from the pet's menu in the room (a tap on the pet opens it) to Bori
        screens.pass(600)
        (screens.activity as MainActivity).let { it.onObjSingleTapped(it.petControls[0], Point()) }
        // The pet menu was opened just above by a single tap on the first pet control.
        screens.tap(R.id.btn_hello)
        assertTrue("send", screens.runUntil { screens.activity is SendHelloActivity })
        screens.tap(R.id.bt_mini_call_friend)
        assertTrue("pick", screens.runUntil { texts(screens).contains("Bori's parent") })
        screens.pass(600)
        // The first row is taken because Bori is the only friend.
        views(screens).first { it.id == R.id.item_root_view }.performClick()
        assertTrue("sent", screens.runUntil { texts(screens).contains("Your hello was sent to Bori's parent.") })
        screens.tap(R.id.btn_ok)
        assertTrue(screens.runUntil { screens.activity is MainActivity })
        // Bori's hello, pushed to this phone, plays in the room and is answered
        val boriPet = bori.call("GetUserData").getJSONObject("pets").getJSONArray("data").getJSONObject(0).getString("petUid")
        // The returned "visit" object holds the fields a visit push carries.
        val visit = bori.call("VisitFriend") {
            param("petUid", boriPet).param("friendUid", com.qualavik.mylittlepet.global.MyProfile.memberUid).param("actionId", "1").param("petMessage", "Hi Mochi")
        }.getJSONObject("visit")
        // Each visit field is added as string data after notiType and message.
        val push = RemoteMessage.Builder("fcm").addData("notiType", "GCM").addData("message", "Bori's pet came by")
        visit.keys().forEach { push.addData(it, visit.getString(it)) }
        // Calls the service's handler directly, in place of a delivery by FCM.
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onMessageReceived(push.build())
        assertTrue("play", screens.runUntil { screens.activity is PlayHelloActivity })
        screens.tap(R.id.btn_reply)
        assertTrue("my pets", screens.runUntil { texts(screens).contains("Mochi") })
        screens.pass(600)
        // Climbs from the "Mochi" text up to the view whose parent is the ListView, which is the
        // row, because performItemClick needs the row and its position.
        val row = views(screens).first { it is TextView && it.text == "Mochi" }.let { generateSequence(it) { v -> v.parent as? View } }.first { it.parent is ListView }
        (row.parent as ListView).let { it.performItemClick(row, it.getPositionForView(row), 0) }
        assertTrue("answer", screens.runUntil { screens.activity is SendHelloActivity })
        // When answering, this tap sends straight to Bori, with no picker step before the
        // confirmation.
        screens.tap(R.id.bt_mini_call_friend)
        assertTrue("answered", screens.runUntil { texts(screens).contains("Your hello was sent to Bori's parent.") })
    }

    private fun views(screens: Screens) = views(screens.activity.window.decorView)

    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup && v.isShown) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /**
     * Only shown TextViews that are not EditTexts are read, so typed input never matches.
     */
    private fun texts(screens: Screens) = views(screens).filter { it is TextView && it !is EditText && it.isShown }.map { (it as TextView).text.toString() }
}
