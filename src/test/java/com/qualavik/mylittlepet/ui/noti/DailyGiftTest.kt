package com.qualavik.mylittlepet.ui.noti

import android.view.View
import android.widget.EditText
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.Screens
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.ui.main.AttendanceCheckActivity
import com.qualavik.mylittlepet.ui.main.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The day's gift (GetHeartReward) opens from the "gift" menu route; today's is a pet, named in the room, where it then plays; a second gift the same day is refused. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DailyGiftTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Test
    fun todaysGiftOnce() {
        val s = Screens()
        assertTrue(takeTodaysGift(s).contains("You received Kitty!"))
        // The new pet waits for its name in the room (SetPetName).
        assertTrue(s.runUntil { s.texts().contains("Give your new Kitty a name.") })
        s.activity.findViewById<EditText>(R.id.edit_input).setText("Kiki")
        s.tap(R.id.btn_ok)
        assertTrue(s.runUntil { MyProfile.mpPets.getMyPetInfos().map { it.name } == listOf("Mochi", "Kiki") })
        // Its first badge; back in the room both pets play.
        assertTrue(s.runUntil { s.texts().contains("Your new pet earned a badge in your room!") })
        s.tap(R.id.button_Cancel)
        assertTrue(s.runUntil { (s.activity as MainActivity).petControls.size == 2 })

        s.activity.startActivity(MainActivity.getMainMenuIntent(s.activity, "gift"))
        assertTrue(s.runUntil { s.texts().contains("Today's gift was already received") })
        assertEquals(2, MyProfile.mpPets.getMyPetInfos().size)
    }
}

/** From a first run, the day's gift opened through the "gift" menu route and taken (OK), back to the room; returns what the gift showed. */
internal fun takeTodaysGift(s: Screens): List<String> {
    s.firstRun()
    assertTrue(s.runUntil(5) { s.activity is AttendanceCheckActivity } && s.back())
    s.activity.startActivity(MainActivity.getMainMenuIntent(s.activity, "gift"))
    assertTrue(s.runUntil { s.activity is ReceiveGiftActivity && s.activity.findViewById<View>(R.id.btn_ok)?.isShown == true })
    val shown = s.texts()
    s.tap(R.id.btn_ok)
    assertTrue(s.runUntil { s.activity is MainActivity })
    return shown
}

/** The day's gift screen recreated (a rotation) after its gift came shows that gift, without asking again. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DailyGiftRecreatedTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Test
    fun aRecreatedGiftScreenShowsTheGiftItHas() {
        val s = Screens()
        s.firstRun()
        assertTrue(s.runUntil(5) { s.activity is AttendanceCheckActivity } && s.back())
        s.activity.startActivity(MainActivity.getMainMenuIntent(s.activity, "gift"))
        assertTrue(s.runUntil { s.activity is ReceiveGiftActivity && s.activity.findViewById<View>(R.id.btn_ok)?.isShown == true })
        // Rotated: the gift it received shows again, without asking for today's gift a second time.
        s.recreate()
        assertTrue(s.runUntil { s.texts().contains("You received Kitty!") || s.texts().contains("Today's gift was already received") })
        assertTrue(s.texts().contains("You received Kitty!"))
    }
}

/** A cookie chance gift (type 4) closes by its OK button. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class CookieChanceGiftTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Test
    fun aCookieChanceGiftCloses() {
        val s = Screens()
        s.firstRun()
        assertTrue(s.runUntil(5) { s.activity is AttendanceCheckActivity } && s.back())
        GiftPopupView(s.activity, (s.activity as MainActivity).popupController, JSONObject().put("type", "4")) {}.show()
        assertTrue(s.runUntil { s.activity.findViewById<View>(R.id.tv_cookie_chance)?.isShown == true })
        s.tap(R.id.btn_ok)
        assertTrue(s.runUntil { s.activity.findViewById<View>(R.id.tv_cookie_chance)?.isShown != true })
    }
}
