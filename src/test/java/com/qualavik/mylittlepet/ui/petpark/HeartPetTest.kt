package com.qualavik.mylittlepet.ui.petpark

import android.widget.EditText
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.data.AddHeartInfo
import com.qualavik.mylittlepet.global.HeartManager
import com.qualavik.mylittlepet.global.MyProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A heart pet (Penguin, 1021, 30 hearts) in the pet park: too few hearts at first;
 * once the pets' hearts reach the server (SetHeart) the congratulation popup shows, and the pet is
 * adopted with hearts (SyncPurchaseInfo type H), which the server takes, and named.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class HeartPetTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Test
    fun adoptsAHeartPetWithHearts() {
        val screens = Shop.petDetail("1021")
        assertTrue("too few hearts", screens.runUntil { Shop.shown(screens, R.id.layer_need_more_heart) != null })
        assertNull(Shop.shown(screens, R.id.btn_adopt_with_heart))

        // hearts a pet of the room gives when its heart is tapped
        val hearts = MyProfile.mpProfile.myHeart
        val pet = MyProfile.mpPets.userPetInfos[0]
        HeartManager.addHeart(AddHeartInfo(30, "P", pet.petId, pet.objId, ""), true)
        assertTrue("synced", screens.runUntil(10) { MyProfile.mpProfile.myHeart == hearts + 30 })
        val congratulations = screens.activity.getString(R.string.pet_alert_heart_pet_congraturations, "30", "Penguin", "").substringBefore(":")
        assertTrue("congratulations", screens.runUntil { Shop.shows(screens, congratulations) })
        Shop.tap(screens, R.id.btn_ok)
        assertFalse(Shop.shows(screens, congratulations))

        Shop.tap(screens, R.id.btn_adopt_with_heart)
        assertTrue("name popup", screens.runUntil { Shop.shown(screens, R.id.edit_input) != null })
        (Shop.shown(screens, R.id.edit_input) as EditText).setText("Pingu")
        Shop.tap(screens, R.id.btn_ok)
        assertTrue("adopted with hearts", screens.runUntil { MyProfile.mpPets.hasHeartPet("1021") })
        assertEquals(hearts, MyProfile.mpProfile.myHeart)
        assertTrue("named", screens.runUntil { MyProfile.mpPets.userPetInfos.any { it.petId == "1021" && it.name == "Pingu" } })
    }
}
