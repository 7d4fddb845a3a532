/*
 * Opens the pet spin screen from the menu, checks that its pet is drawn, and checks that the video
 * button only raises the no-ad alert. It then sends raw touch events to the start button. Before
 * each of two spins it records the spin, cookie, item, toy and pet counts, then waits for the
 * result popup. It reads the reward's kind from the wheel's final rotation through the
 * spin_results array and checks that the matching count grew.
 */
package com.qualavik.mylittlepet.ui.petpark

import android.os.SystemClock
import android.view.MotionEvent
import android.widget.ImageView
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.pet.PetControl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The pet spin from the menu: no video ad; a cancelled press spends no spin; spun twice, the wheel stops on the server's reward (GetSpinReward), which is credited. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PetSpinTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Test
    fun spinsTwiceAndIsCredited() {
        val screens = Shop.open(R.id.menu_petspin)
        assertTrue("pet spin", screens.runUntil { screens.activity is FortuneWheelActivity })
        val wheel = screens.activity.findViewById<ImageView>(R.id.iv_wheel)
        // Holds one letter per wheel slot, looked up by slot index after each spin.
        val kinds = screens.activity.resources.getStringArray(R.array.spin_results)
        // the stand-in's pet 1014 drawn over the wheel
        val pet = screens.activity.findViewById<PetControl>(R.id.pet_control)
        assertTrue("the spin's pet", screens.runUntil { Shop.drawsPet(pet, "1014") })
        screens.picture("pet_spin")
        // A video for a spin: no ad fills here, and the screen says so.
        Shop.tap(screens, R.id.btn_play_petspin_video)
        assertTrue("no video", screens.runUntil { Shop.shows(screens, screens.activity.getString(R.string.mycookie_alert_no_video_ad)) })
        Shop.tap(screens, R.id.btn_ok)
        // A press that its parent takes over (cancelled) spends no spin.
        val before = MyProfile.mpProfile.spin
        // Waits past the 500 ms after which the screen accepts taps again, as Shop.tap does.
        screens.pass(600)
        // A down followed by a cancel, with no up, never completes a click, so the start button's
        // click handler does not run.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL))
            screens.activity.findViewById<android.view.View>(R.id.btn_start)
                .dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 0f, 0f, 0))
        // assertFalse passes only if the spin count stays unchanged through the whole short wait.
        assertFalse("cancelled press", screens.runUntil(5) { MyProfile.mpProfile.spin != before })
        // Each round takes its own baseline, so the second spin is checked against the state the
        // first one left.
        for (n in 1..2) {
            val p = MyProfile.mpProfile
            val spins = p.spin
            val cookies = p.cookieCount
            val items = MyProfile.mpItems.myItemInfos.size
            val toys = MyProfile.mpToys.myToyInfos.sumOf { it.cnt }
            val pets = MyProfile.mpPets.getMyPetInfos().size
            screens.pass(600)
            val start = screens.activity.findViewById<android.view.View>(R.id.btn_start)
            // A down then an up at (0, 0), inside the view, makes the button perform a click as a
            // finger's tap would.
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
                start.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 0f, 0f, 0))
            // The longer wait covers the wheel's turning before the result popup shows the gift's
            // name.
            assertTrue("result $n", screens.runUntil(40) { Shop.shown(screens, R.id.text_gift_name) != null })
            // The wheel has 12 slots of 30 degrees, the result's slot twice over.
            val kind = kinds[((wheel.rotation % 180) / 30).toInt()]
            assertEquals(spins - 1, p.spin)
            // "C" means cookies, whose amount the popup's text also shows; "I" means an item, "T"
            // means toys, and any other kind means a new pet.
            when (kind) {
                "C" -> assertTrue(p.cookieCount > cookies &&
                    Shop.shows(screens, screens.activity.getString(R.string.pet_menu_btn_cookie, (p.cookieCount - cookies).toString())))
                "I" -> assertEquals(items + 1, MyProfile.mpItems.myItemInfos.size)
                "T" -> assertTrue(MyProfile.mpToys.myToyInfos.sumOf { it.cnt } > toys)
                else -> assertEquals(pets + 1, MyProfile.mpPets.getMyPetInfos().size)
            }
            // Closing the result popup uncovers the start button for the next round.
            Shop.tap(screens, R.id.btn_ok)
        }
    }
}
