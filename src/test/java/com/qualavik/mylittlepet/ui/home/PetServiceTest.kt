package com.qualavik.mylittlepet.ui.home

import android.app.NotificationManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.pet.PetBalloon
import com.qualavik.mylittlepet.pet.PetControl
import com.qualavik.mylittlepet.ui.etc.row
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.annotation.Config

/** After the first run, PetService puts the member's pets on the home screen; its notification's buttons and a pet's menu act; the pets react to a shake. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PetServiceTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Test
    fun petsOnTheHomeScreen() {
        val home = HomeScreen()
        home.start()
        val pet = home.overlay<PetControl>().single()
        assertEquals(MyProfile.mpPets.getMyPetInfos().single().objId, pet.userPetInfo!!.objId)
        assertTrue(pet.isShown)

        // The quick-menu notification's "Show pet" button hides the pets, and brings them back.
        val app = RuntimeEnvironment.getApplication()
        val quickMenu = { shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single().bigContentView.apply(app, null) }
        assertEquals(listOf("Touch pet", "Show pet", "Exit"), listOf(R.id.tv_block_touch, R.id.tv_hide_pet, R.id.tv_btn_exit).map { quickMenu().findViewById<TextView>(it).text.toString() })
        for (shown in listOf(false, true)) {
            quickMenu().findViewById<View>(R.id.btn_hide_pet).performClick()
            home.serve()
            assertTrue("shown $shown", home.screens.runUntil(5) { home.overlay<PetControl>().any { it.isShown } == shown })
        }

        // A pet's menu opens the room; with the sensor turned on in the settings, a shaken phone makes the pets react (their "shake" scenario).
        home.openSettings()
        home.screens.row("setting.sensor.use_sensor").findViewById<CheckBox>(R.id.check_value).performClick()
        val sensors = app.getSystemService(SensorManager::class.java)
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        home.serve()
        home.goHome()
        // (once the scenario of the last tap has played out: a user's input scenario isn't cut short)
        home.screens.pass(5000)
        for (x in listOf(15f, -15f, 15f, -15f, 15f, -15f)) {
            val swing = SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(floatArrayOf(x, 0f, 9.8f)).setTimestamp(System.nanoTime()).build()
            shadowOf(sensors).sendSensorEventToListeners(swing)
            home.screens.pass(120)
        }
        assertTrue("shaken", home.screens.runUntil(5) { home.overlay<TextView>().any { it.isShown && it.text == "Whoa, it shakes!" } })

        // The words of a voice command reach the service with no pet listening and no balloon open: nothing to show.
        EventDispatcher.dispatchEvent(28, "Hello Mochi")
        assertTrue(home.overlay<PetControl>().single().isShown)
    }

    @Test
    fun aLateBalloonAlsoShowsAfterMidnight() {
        // a balloon for 22 to 3 o'clock shows at 2 at night too
        assertTrue(PetBalloon(JSONObject().put("balloon", "Sleepy...").put("balloonTimes", "22-3")).canApplyTimeRanges(2))
    }
}
