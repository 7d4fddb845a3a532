package com.qualavik.mylittlepet.ui.popups

import com.qualavik.mylittlepet.idleUntil
import android.view.View
import android.view.ViewGroup
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.util.FileUtil
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.commands.LoadObjInfoCommand
import com.qualavik.mylittlepet.global.Constants
import com.qualavik.mylittlepet.global.ZipResType
import com.qualavik.mylittlepet.pet.ObjResManager
import com.qualavik.mylittlepet.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class DownloadResPopupTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Before
    fun started() = AppRun.waitStarted()

    /**
     * First start: MainActivity fetches the raw data, whose resource URLs point at the server, and
     * shows the download popup; the zips land where the client reads them and the pet loads from them.
     */
    @Test
    fun mainActivityDownloadsThePetResources() {
        ShadowSettings.setCanDrawOverlays(true)
        // Frames come only as the clock moves on, so the screen's looping animations don't hold the looper.
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue("download popup", idleUntil { popup(activity) != null })
        assertTrue(ObjResManager.needResDonwload)

        // Not on Wi-Fi here: the popup warns and waits for the user's tap.
        assertTrue(activity.findViewById<View>(R.id.btn_download).performClick())
        assertTrue("downloaded", idleUntil { !ObjResManager.needResDonwload })
        val context = AppInstance.context
        for (type in ZipResType.values()) {
            val file = Constants.getObjResFilename(context, "pet", "1003", type, false)!!
            assertTrue(file, FileUtil.fileExists(file))
        }
        val pet = ObjResManager.loadObjResource(context, "pet", "1003")!!
        assertEquals("1003", pet.objInfo!!.objId)
        assertEquals(listOf("Stand [stand_1, stand_2]", "Sit [sit_1, sit_2]", "Cheer [stand_1, sit_1]"),
            pet.objActions.map { a -> "${a.name} ${a.frames.map { it.filename }}" })
        // The command that loads an object's info completes with it.
        val load = LoadObjInfoCommand("1003").apply { execute() }
        assertTrue("loaded", idleUntil { load.isFired })
        assertEquals("1003", load.resultPetInfo.objId)
    }

    /** The popup as the activity's content shows it. */
    private fun popup(activity: MainActivity) = find(activity.window.decorView)

    private fun find(view: View): DownloadResPopupView? = view as? DownloadResPopupView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
}
