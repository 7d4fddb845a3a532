package com.qualavik.mylittlepet.ui.main

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.Screens
import com.qualavik.mylittlepet.data.RawDataItem
import com.qualavik.mylittlepet.data.RoomItemInfo
import com.qualavik.mylittlepet.global.EditRoomManager
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.global.RawData
import com.qualavik.mylittlepet.startedApp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** A user decorates the room with two items bought with cookies and saves it; the room shows them when it opens again. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DecorateTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Test
    fun placeTwoItemsAndSave() {
        val s = Screens()
        s.firstRun()
        assertTrue(s.runUntil(5) { s.activity is AttendanceCheckActivity } && s.back())
        // The item sale info is asked for at most once a minute of the device's uptime.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        val cookies = MyProfile.mpProfile.cookieCount

        // The first decoration earns its achievement's reward (SetAchievement), then edit mode opens.
        s.tap(R.id.btn_deco)
        assertTrue(s.runUntil { s.texts().contains("You decorated your room: here is your reward!") })
        s.tap(R.id.btn_ok)
        assertTrue("edit mode", s.runUntil { s.activity.findViewById<View>(R.id.btn_edit_save)?.isShown == true })
        assertEquals(cookies + 10, MyProfile.mpProfile.cookieCount)

        // All themes, then a cushion (50 cookies) and a food bowl (20 cookies) from their categories.
        s.tap(R.id.btn_change_theme)
        s.pass(600)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        for (category in listOf(R.id.btn_category_floor_deco, R.id.btn_category_pet_item)) {
            s.tap(category)
            assertTrue(s.runUntil { items(s.activity.findViewById(R.id.item_list_view)).isNotEmpty() })
            s.pass(600)
            items(s.activity.findViewById(R.id.item_list_view)).first().performClick()
        }
        assertTrue(s.runUntil { s.texts().contains("70") })
        s.tap(R.id.btn_edit_save)
        assertTrue(s.runUntil { s.texts().contains("Save the changes for 70 cookies?") })
        s.tap(R.id.btn_ok)
        assertTrue("saved", s.runUntil { s.activity.findViewById<View>(R.id.btn_deco)?.isShown == true })
        assertEquals(cookies + 10 - 70, MyProfile.mpProfile.cookieCount)

        // The room opens again (SetRoomDeco kept the items): they stand in it.
        s.activity.startActivity(MainActivity.getMainMenuIntent(s.activity, "myroom"))
        assertTrue(s.runUntil { (s.activity as? MainActivity)?.itemControls?.size == 4 })
        val placed = (s.activity as MainActivity).itemControls.map { it.objId }
        assertTrue(placed.toString(), placed.containsAll(listOf("1401", "1501")))
    }

    /** In heart mode an item bought for the room costs its heart price. */
    @Test
    fun heartModeCostsTheHeartPrice() {
        startedApp()
        RawData.current.rawDataItems = arrayOf(RawDataItem(JSONObject().put("id", "1501").put("heartCost", 3)))
        EditRoomManager.costMode = EditRoomManager.CostMode.Heart
        EditRoomManager.addItem(RoomItemInfo(1, "1501", 0f, 0f, 0))
        assertEquals(3, EditRoomManager.getNeededCost())
        EditRoomManager.clear()
        EditRoomManager.costMode = EditRoomManager.CostMode.Cookie
    }

    private fun items(view: View): List<View> = when {
        view.tag is RawDataItem -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { items(view.getChildAt(it)) }
        else -> emptyList()
    }
}
