package com.qualavik.mylittlepet.ui.petpark

import android.view.View
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.global.MyProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The pet park's event gift: GetPetInfo names it, GetSpecialReward gives it (an
 * action of Puppy, 1003), RewardPopupView shows it, and its button opens the pet's detail, whose
 * video row (Puppy's video count), tapped by a finger, finds no video ad.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EventGiftTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Test
    fun theParkGivesTheEventGift() {
        val screens = Shop.open(R.id.menu_petpark)
        assertTrue("pet park", screens.runUntil { screens.activity is PetParkActivity })
        assertTrue("reward popup", screens.runUntil { Shop.shown(screens, R.id.btn_action) != null })
        assertEquals(1, MyProfile.mpActions.getPetActionCount("1003"))
        Shop.tap(screens, R.id.btn_action)
        assertTrue("pet detail", screens.runUntil { screens.activity is PetDetailActivity })
        assertEquals("1003", screens.activity.intent.getStringExtra("petId"))

        // an action still to get: the video row offers one for Puppy's videos; no ad fills here, and the screen says so
        val detail = screens.activity as PetDetailActivity
        assertTrue("video row", screens.runUntil { detail.videoAdLineView?.isShown == true })
        screens.pass(600)
        screens.fingerTap(detail.videoAdLineView!!.findViewById<View>(R.id.pet_action_1))
        assertTrue("no video", screens.runUntil { Shop.shows(screens, detail.getString(R.string.mycookie_alert_no_video_ad)) })
    }
}
