/*
 * Starts in the settings and links a Google account by answering the sign-in request with a
 * result. It checks that the profile turns connected with the package offer on. It then checks
 * that the room shows the package popup and, after that popup closes, the pet chance popup.
 * showPackage is checked false first, so the later true can only come from the linking. The two
 * popups are told apart by their buttons, btn_event and btn_join_event.
 */
package com.qualavik.mylittlepet.ui.petpark

import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.ui.etc.SettingActivity
import com.qualavik.mylittlepet.ui.main.MainActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A member who links Google in the settings is offered the package and the VIP pet
 * chance: back in the room, PackageChancePopupView opens, then PetChancePopupView for the reward
 * pet (Bunny, pc2Info's).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ChancePopupTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Test
    fun linkingGoogleBringsTheChancePopups() {
        val screens = Shop.open(R.id.menu_setting)
        assertTrue("settings", screens.runUntil { screens.activity is SettingActivity })
        assertFalse(MyProfile.mpProfile.showPackage)
        // This is set before the tap, so the account is already in place when the sign-in result
        // is handled.
        GoogleSignIn.testAccount = GoogleSignInAccount("g-2001", "bobo@example.com", "Bobo", "id-token", "auth-code", null)
        Shop.tap(screens, R.id.btn_setting_google)
        screens.pass(600)
        // The Google sign-in screen answers OK.
        shadowOf(screens.activity).receiveResult(Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN"), Activity.RESULT_OK, Intent())
        assertTrue("linked", screens.runUntil { MyProfile.mpProfile.isGoogleConnected && MyProfile.mpProfile.showPackage })

        // The two back presses must bring MainActivity to the front before the popups can appear.
        assertTrue(screens.back())
        assertTrue(screens.back())
        assertTrue("room", screens.runUntil { screens.activity is MainActivity })
        assertTrue("package popup", screens.runUntil { Shop.shown(screens, R.id.btn_event) != null })
        assertTrue(Shop.shows(screens, "A special package for"))
        Shop.tap(screens, R.id.btn_close)
        assertTrue("pet chance popup", screens.runUntil { Shop.shown(screens, R.id.btn_join_event) != null })
        // The failure message is every visible text, so a failing run shows what the popup said
        // instead.
        assertTrue(Shop.texts(screens).toString(), Shop.shows(screens, "VIP pet chance: 3 left for Bunny"))
    }
}
