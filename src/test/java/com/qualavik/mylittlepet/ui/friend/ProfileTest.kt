package com.qualavik.mylittlepet.ui.friend

import android.graphics.Color
import android.view.View
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.Screens
import com.qualavik.mylittlepet.deviceImages
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.multiphotoselector.PhotoSelectorActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The profile photo set from the device's images; the pet book with a new master grade; the hall of fame. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ProfileTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Test
    fun setsThePhotoAndReachesTheHallOfFame() {
        deviceImages(Color.GREEN)
        val screens = Screens()
        screens.firstRunToRoom()
        // Bori and this member each name the day's gift pet: two pets in the book, master grade 1
        val bori = SecondMember("Bori")
        nameGift { call, build -> bori.call(call, build) }
        nameGift { call, build -> AppRun.send(JSONCommand(AppInstance.getAPIUrl(call)).apply(build)).getBody() }
        screens.menu()
        screens.tap(R.id.iv_my_profile)
        assertTrue("profile", screens.runUntil { screens.activity is UserProfileActivity })
        screens.tap(R.id.btn_edit_profile_image)
        assertTrue("selector", screens.runUntil { screens.activity is PhotoSelectorActivity && screens.activity.findViewById<View>(R.id.btn_image) != null })
        screens.tap(R.id.btn_image)
        screens.tap(R.id.btn_ok)
        assertTrue("photo set", screens.runUntil { screens.activity is UserProfileActivity && MyProfile.mpProfile.profileImage.isNotEmpty() })
        assertEquals(MyProfile.mpProfile.profileImage, AppInstance.getPhotoUrl(bori.call("GetUserInfo") { param("targetUid", MyProfile.memberUid) }.getString("profileImage")))
        // the pet book tells of the new grade, and the hall of fame's first grade lists both members
        screens.tap(R.id.btn_pet_book)
        assertTrue("new grade", screens.runUntil { screens.activity is PetBookActivity && screens.activity.findViewById<View>(R.id.button_OK)?.isShown == true })
        screens.tap(R.id.button_OK)
        screens.tap(R.id.btn_hall_of_fame)
        assertTrue("hall", screens.runUntil { screens.activity is HallOfFameActivity })
        screens.pass(600)
        (screens.activity.findViewById<View>(R.id.layer_list) as android.view.ViewGroup).let { it.getChildAt(it.childCount - 1) }
            .findViewById<View>(R.id.layer_tab_header).performClick()
        // both rows, and this member's rank among them
        assertTrue("listed", screens.runUntil { screens.texts().let { t -> t.count { it.startsWith("Achieve date") } == 2 && t.any { it.startsWith("Petmaster count 2") } } })
    }

    /** the day's gift (a pet) received and named, through the calls the room sends */
    private fun nameGift(call: (String, JSONCommand.() -> Unit) -> JSONObject) {
        val pets = call("GetHeartReward") {}.getJSONObject("pets").getJSONArray("data")
        val gift = (0 until pets.length()).map { pets.getJSONObject(it) }.first { it.getInt("status") == 3 }
        call("SetPetName") { param("petUid", gift.getString("petUid")).param("name", "Gift") }
    }
}
