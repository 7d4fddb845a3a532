package com.qualavik.mylittlepet.ui.home

import android.Manifest
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.pet.DecoViewType
import com.qualavik.mylittlepet.pet.PetControl
import com.qualavik.mylittlepet.pet.Scenario
import com.qualavik.mylittlepet.pet.SpeechStartDecoView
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSpeechRecognizer

/** With "touch a pet to talk" on in the settings, the user speaks to a home-screen pet and it answers in a balloon. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PetSpeechTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Test
    fun aPetAnswersWhatTheUserSays() {
        // the phone's speech recogniser, and the microphone allowed
        val app = RuntimeEnvironment.getApplication()
        val recognizer = ComponentName("com.example.speech", "com.example.speech.Recognizer")
        shadowOf(app.packageManager).addServiceIfNotPresent(recognizer)
        shadowOf(app.packageManager).addIntentFilterForService(recognizer, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val home = HomeScreen().apply { start() }
        home.openSettings()
        home.screens.row("setting.home.touch_voice").findViewById<CheckBox>(R.id.check_value).performClick()
        home.goHome()

        // A tap on the pet (its first tap's guide closed) starts listening; the user says hello.
        home.touch(home.overlay<PetControl>().single { it.isShown }, 60)
        if (home.screens.runUntil(2) { ShadowDialog.getLatestDialog()?.isShowing == true }) {
            home.screens.pass(600)
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_close).performClick()
        }
        assertTrue("listening", home.screens.runUntil(5) { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null })
        assertEquals(DecoViewType.SpeechOn, home.overlay<SpeechStartDecoView>().single().getDecoViewType())
        home.screens.pass(500)
        val said = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("Hello Mochi")) }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(said)
        // The user's words, and the pet's answer (its "speech" scenario for a greeting).
        assertTrue("answered", home.screens.runUntil(5) {
            home.overlay<TextView>().filter { it.isShown }.map { it.text.toString() }.containsAll(listOf("hello mochi", "Hello to you too!"))
        })
    }

    @Test
    fun aPlainListOfWordsGivesTheWordsSaid() {
        // a "speech" scenario listing its words plainly: the user's balloon shows what was said, not the list
        val scenario = Scenario(JSONObject().put("sid", "night").put("events", "speech").put("eventsParam", "good morning,good night"))
        assertTrue(scenario.canApplyEventsParams(arrayOf("good night")))
        assertEquals("good night", scenario.selectedEventParam)
    }
}
