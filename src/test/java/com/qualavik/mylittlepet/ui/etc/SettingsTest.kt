package com.qualavik.mylittlepet.ui.etc

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.speech.RecognitionService
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.SeekBar
import androidx.test.platform.app.InstrumentationRegistry
import android.widget.TextView
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.Screens
import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.qualavik.appframework.oauth.OnOAuthCommonResult
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.mylittlepet.common.ConfigListItem
import com.qualavik.mylittlepet.global.SpeechSessionMngr
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.pet.PetControl
import com.qualavik.mylittlepet.ui.home.HomeScreen
import com.qualavik.mylittlepet.ui.main.AttendanceCheckActivity
import com.qualavik.mylittlepet.ui.main.MainActivity
import com.qualavik.mylittlepet.ui.main.StartPetActivity
import com.qualavik.mylittlepet.ui.main.MoundActivity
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
import org.robolectric.annotation.GraphicsMode
import java.net.HttpURLConnection
import java.net.URL

/** Two settings (friend notification, nickname) are sent, and kept when the screen reopens; from the room's menu. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SettingsTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    /**
     * Built with the test instance; openMenu runs firstRun on it before any tap.
     */
    private val screens = Screens()

    @Test
    fun settingsAreSentAndKept() {
        screens.openMenu(R.id.menu_setting)
        // Read before the click, so the wait below passes on any change of the flag, whichever
        // value it started from.
        val friendNoti = MyProfile.mpProfile.friendNoti
        // row() builds the view through the adapter's getView with no view to reuse, so this
        // CheckBox is the one the adapter sets up for the key.
        screens.row("setting.noti.use_friend_noti").findViewById<CheckBox>(R.id.check_value).performClick()
        assertTrue("friend notification", screens.runUntil { MyProfile.mpProfile.friendNoti != friendNoti })
        screens.tap(R.id.text_acccount_nickname)
        assertTrue("nickname popup", screens.runUntil(5) { screens.shown(R.id.edit_input) })
        screens.activity.findViewById<EditText>(R.id.edit_input).setText("Bobo")
        screens.tap(R.id.btn_ok)
        assertTrue("nickname", screens.runUntil { MyProfile.mpProfile.nickname == "Bobo" })
        // Reopened, the screen shows what was kept.
        assertTrue(screens.back())
        // back() has left the menu hub's screen, so the entry is tapped directly instead of
        // through openMenu, which would run firstRun again.
        screens.tap(R.id.menu_setting)
        assertTrue(screens.runUntil { screens.activity is SettingActivity && screens.texts().contains("Bobo") })
        assertEquals(friendNoti, screens.row("setting.noti.use_friend_noti").findViewById<CheckBox>(R.id.check_value).isChecked)
    }
}

/**
 * Settings' rules: an unknown promotion code is refused (a known one gives its cookies); the bug report reads as a form
 * (title, description, the agree label, Send), an empty one is refused and one with text is sent by a finger on Send.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PromotionCodeAndBugReportTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    private val screens = Screens()

    @Test
    fun anUnknownPromotionCodeAndAnEmptyBugReportAreRefused() {
        screens.openMenu(R.id.menu_setting)
        // Taken before any code, so the accepted code is checked as exactly ten more cookies.
        val cookies = MyProfile.mpProfile.cookieCount
        screens.promotionCode("9999-9999-9999-9999")
        assertTrue("refused", screens.runUntil { screens.texts().any { it.contains("Unknown promotion code") } })
        // Closes the refusal popup before the next code's popup opens.
        screens.tap(R.id.btn_ok)
        screens.promotionCode("2026-0101-0000-0010")
        assertTrue("accepted", screens.runUntil { MyProfile.mpProfile.cookieCount == cookies + 10 })
        screens.tap(R.id.btn_ok)

        // The pets' sound turned off in the settings is what the report's settings list says.
        screens.row("setting.noti.pet_sound").findViewById<CheckBox>(R.id.check_value).performClick()
        screens.click("setting.app.report.bug")
        assertTrue(screens.runUntil { screens.activity is BugReportActivity })
        // getPrefValues isn't public, so it is reached by reflection; it returns a '|'-separated
        // string whose ninth field (index 8) must read "0" once the pet-sound box has been
        // switched off.
        val env = BugReportActivity::class.java.getDeclaredMethod("getPrefValues").apply { isAccessible = true }
        assertEquals("0", (env.invoke(screens.activity) as String).split('|')[8])
        // Every one of these strings must be among the screen's texts for the form to count as
        // shown.
        val form = listOf(R.string.action_bug_report, R.string.bug_report_ui_report_desc, R.string.bug_report_ui_agree, R.string.common_button_send)
        assertTrue("form", screens.texts().containsAll(form.map { screens.activity.getString(it) }))
        screens.picture("bug_report")
        screens.pass(600)
        screens.fingerTap(screens.activity.findViewById(R.id.check_agree))
        // Only spaces: the report must still be refused as having no content, so blank text counts
        // as empty.
        screens.activity.findViewById<EditText>(R.id.edit_bug_report).setText("   ")
        screens.fingerTap(screens.activity.findViewById(R.id.btnSend))
        val noContent = screens.activity.getString(R.string.bug_report_ui_no_content)
        assertTrue("empty report", screens.runUntil(5) { screens.texts().contains(noContent) })
        // Dismisses the no-content alert so the same form can be sent again with text.
        screens.tap(R.id.btn_ok)
        screens.activity.findViewById<EditText>(R.id.edit_bug_report).setText("The pet hides behind the sofa")
        screens.pass(600)
        screens.fingerTap(screens.activity.findViewById(R.id.btnSend))
        val reported = screens.activity.getString(R.string.bug_report_alert_reported)
        assertTrue("reported", screens.runUntil { screens.texts().contains(reported) })
        screens.tap(R.id.btn_ok)
        // Closing the reported alert leads back to SettingActivity.
        assertTrue(screens.runUntil { screens.activity is SettingActivity })
    }
}

/** Help: the help list from the room's menu, kept and shown again when the server has nothing newer; a row opens its page in the browser. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HelpListTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    private val screens = Screens()

    @Test
    fun helpListIsShownAndKept() {
        screens.openMenu(R.id.menu_help)
        assertTrue(screens.runUntil { screens.activity is HelpListActivity && screens.texts().contains("What are chat tokens?") })
        // The second opening, with a list already kept, must show the same entry again.
        assertTrue(screens.back())
        screens.tap(R.id.menu_help)
        assertTrue(screens.runUntil { screens.activity is HelpListActivity && screens.texts().contains("What are chat tokens?") })

        // A row's tap hands the browser the entry's page, which the server answers.
        val list = screens.activity.findViewById<ListView>(R.id.list_view)
        // The one list child whose texts hold the entry's title; single() fails when none or
        // several match.
        screens.fingerTap((0 until list.childCount).map { list.getChildAt(it) }.single { "What are chat tokens?" in screens.texts(it) })
        // Waits for a VIEW intent among the intents recorded in screens.outside; the last such
        // intent carries the page to open.
        assertTrue("browser", screens.runUntil(5) { screens.outside.any { it.action == Intent.ACTION_VIEW } })
        val page = screens.outside.last { it.action == Intent.ACTION_VIEW }.data!!
        assertEquals("http", page.scheme)
        // The page's http address is fetched directly; it must answer 200 with the entry's title
        // in its body.
        val http = URL(page.toString()).openConnection() as HttpURLConnection
        assertEquals(200, http.responseCode)
        assertTrue(http.inputStream.reader().readText().contains("What are chat tokens?"))
    }
}

/** Home-screen pet options: from a home-screen pet's menu to the settings, the pets' size and see-through set in PetControlPopupView show on the home screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PetControlTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Test
    fun petSizeAndAlphaReachTheHomeScreen() {
        val home = HomeScreen().apply { start() }
        val s = home.screens
        home.settings()
        s.click("petControl")
        assertTrue("pet control", s.runUntil(5) { s.shown(R.id.seekbar_size) })
        // After OK, progress 8 and 3 are expected to give the home pet a scale of 1.5 and an alpha
        // of 0.5, each within 0.01.
        s.activity.findViewById<SeekBar>(R.id.seekbar_size).progress = 8
        s.activity.findViewById<SeekBar>(R.id.seekbar_alpha).progress = 3
        s.tap(R.id.btn_ok)
        // Two backs leave the settings and the room; after the activity is paused, the test waits
        // for the single overlay pet to be shown.
        assertTrue(s.back() && s.back())
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(s.activity)
        assertTrue("home", s.runUntil { home.overlay<PetControl>().singleOrNull()?.isShown == true })
        val pet = home.overlay<PetControl>().single()
        assertEquals(1.5f, pet.viewScale, 0.01f)
        assertEquals(0.5f, pet.viewAlpha, 0.01f)
    }
}

/**
 * Permissions: the pets' voice switch asks for the microphone in the settings; taken back in the
 * phone's settings, a tap on a home-screen pet asks again through ReqPermissionActivity, and the pet listens.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class VoicePermissionTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Test
    fun theMicrophoneIsAskedForAgainFromTheHomeScreen() {
        // the phone's speech recogniser
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        // A recogniser service that answers RecognitionService's interface, registered in the
        // shadow package manager so the phone has a speech recogniser.
        val recognizer = ComponentName("com.example.speech", "com.example.speech.Recognizer")
        pm.addServiceIfNotPresent(recognizer)
        pm.addIntentFilterForService(recognizer, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        val audio = Manifest.permission.RECORD_AUDIO
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val home = HomeScreen().apply { start() }
        val s = home.screens
        home.settings()
        s.row("setting.home.touch_voice").findViewById<CheckBox>(R.id.check_value).performClick()
        assertTrue("asked", s.runUntil(5) { shadowOf(s.activity).lastRequestedPermission?.requestedPermissions?.contains(audio) == true })
        app.grantPermissions(audio)
        // The test answers the request itself: the grant comes back with request code 26 here and
        // 25 on ReqPermissionActivity below.
        s.activity.onRequestPermissionsResult(26, arrayOf(audio), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The voice switch's preference must now read "1"; "0" is only the default passed for a
        // missing value.
        assertEquals("1", PrefUtil.getConfigString("setting.home.touch_voice", "0"))

        // Taking the permission back stands for the user revoking it in the phone's settings.
        app.denyPermissions(audio)
        assertTrue(s.back() && s.back())
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(s.activity)
        assertTrue("home", s.runUntil { home.overlay<PetControl>().singleOrNull()?.isShown == true })
        home.touch(home.overlay<PetControl>().single(), 60)
        assertTrue("asked again", s.runUntil(5) { s.activity is ReqPermissionActivity })
        assertEquals(audio, shadowOf(s.activity).lastRequestedPermission.requestedPermissions.single())
        var started = false
        // The flag is set by an observer of event 73; it must be set once the second grant
        // arrives, with a recording pet in SpeechSessionMngr.
        EventDispatcher.registerObserver(73) { _, _ -> started = true }
        app.grantPermissions(audio)
        s.activity.onRequestPermissionsResult(25, arrayOf(audio), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue("listens", started && SpeechSessionMngr.recordingPet != null)
    }
}

/** Linked accounts: Google and Facebook connected in the settings through their sign-ins (SyncExternalAuth), then disconnected (DisconnectExternalAuth). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AccountLinkTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    private val screens = Screens()

    @Test
    fun googleAndFacebookAreConnectedAndDisconnected() {
        screens.openMenu(R.id.menu_setting)
        // Set before the tap, so the sign-in result carries this account.
        GoogleSignIn.testAccount = GoogleSignInAccount("g-2002", "bobo@example.com", "Bobo", "id-token", "auth-code", null)
        screens.link(R.id.btn_setting_google)
        // The Google sign-in screen answers OK.
        assertTrue("sign-in", screens.runUntil(5) { screens.outside.any { it.action == "com.google.android.gms.auth.GOOGLE_SIGN_IN" } })
        // The sign-in activity never runs: its RESULT_OK is handed to the settings activity
        // against the last outgoing intent.
        shadowOf(screens.activity).receiveResult(screens.outside.last(), Activity.RESULT_OK, Intent())
        assertTrue("google", screens.runUntil { MyProfile.mpProfile.isGoogleConnected })
        // Facebook's login answers with its token and profile.
        LoginManager.testResult = LoginResult(AccessToken("fb-token"))
        GraphRequest.testProfile = JSONObject("""{"id": "fb-3003", "name": "Bobo", "picture": {"data": {"url": "http://${System.getProperty("mylittlepet.server")}/bobo.png"}}}""")
        screens.link(R.id.btn_setting_facebook)
        assertTrue("facebook", screens.runUntil { MyProfile.mpProfile.isFacebookConnected })
        // Facebook first, then Google; each tap on a connected account asks for a confirmation,
        // which is answered with OK.
        for (id in listOf(R.id.btn_setting_facebook, R.id.btn_setting_google)) {
            screens.link(id)
            assertTrue("confirm", screens.runUntil(5) { screens.shown(R.id.btn_ok) })
            screens.tap(R.id.btn_ok)
        }
        assertTrue("disconnected", screens.runUntil { !MyProfile.mpProfile.isFacebookConnected && !MyProfile.mpProfile.isGoogleConnected })
        // Reconnecting Facebook with no token fails, and starts no login.
        LoginManager.getInstance().logOut()
        val results = ArrayList<OnOAuthCommonResult.OAuthCommonResult>()
        (screens.activity as SettingActivity).fbAdapter.reconnect { _, result -> results.add(result) }
        // Lets the reconnect attempt finish before the results are read; exactly one Failed result
        // is expected.
        screens.pass(600)
        assertEquals(listOf(OnOAuthCommonResult.OAuthCommonResult.Failed), results)
    }

    /** the sign-in button [id] of the account row (a confirmation left open closes first) */
    private fun Screens.link(id: Int) {
        // A confirmation still shown within the short wait is cancelled first, so the row's button
        // isn't behind it.
        if (runUntil(2) { shown(R.id.btn_ok) }) tap(R.id.btn_cancel)
        pass(600)
        // The button comes from a row built fresh by the adapter for the "userAuth" key and is
        // clicked there.
        row("userAuth").findViewById<View>(id).performClick()
    }
}

/** Deregister: confirmed twice in the settings, the member is removed (Deregister) and logged out; the program, started again, asks for a first pet. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DeregisterTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    private val screens = Screens()

    @Test
    fun deregisteredMemberStartsOver() {
        screens.openMenu(R.id.menu_setting)
        screens.click("setting.deregister")
        // Deregistering asks twice; each confirmation is waited for and then answered with OK.
        repeat(2) {
            assertTrue("confirm", screens.runUntil(5) { screens.shown(R.id.btn_ok) })
            screens.tap(R.id.btn_ok)
        }
        assertTrue("logged out", screens.runUntil { screens.activity is MainActivity && !MyProfile.hasAccount })
        // A fresh Screens, launched after the logout, must land on StartPetActivity.
        val again = Screens().launch()
        assertTrue("start over", again.runUntil { again.activity is StartPetActivity })
    }
}

/** Home: a pet's menu, its main-menu entry (the room), then the settings from the room's menu hub. */
private fun HomeScreen.settings() {
    // The menu of the one pet on the home overlay; single() fails when there are none or several.
    val menu = openMenu(overlay<PetControl>().single())
    screens.pass(600)
    menu.findViewById<View>(R.id.btn_main_menu).performClick()
    // Waits until MainActivity is both current and not paused before using its menu hub.
    assertTrue("room", screens.runUntil { screens.activity is MainActivity && !(screens.activity as MainActivity).isActivityPaused })
    screens.menu(R.id.menu_setting)
}

private fun Screens.openMenu(id: Int) {
    firstRun()
    // The attendance screen may come first after the first run; when it shows within the wait it
    // is closed by back, and if it never shows the test goes on.
    if (runUntil(3) { activity is AttendanceCheckActivity }) assertTrue(back())
    menu(id)
}

/** The room's menu hub, then its entry [id]. */
private fun Screens.menu(id: Int) {
    tap(R.id.btn_mound)
    assertTrue("menu", runUntil { activity is MoundActivity })
    tap(id)
    // Waits for any activity other than the hub, then lets 600 more pass before the caller acts.
    assertTrue(runUntil { activity !is MoundActivity })
    pass(600)
}

private fun Screens.promotionCode(code: String) {
    click("setting.app.coupon")
    assertTrue("code popup", runUntil(5) { shown(R.id.edit_input) })
    activity.findViewById<EditText>(R.id.edit_input).setText(code)
    tap(R.id.btn_ok)
}

/** The settings list of the screen shown. */
private val Screens.settingsList: ListView get() = activity.findViewById(R.id.list_view)

/**
 * Index of the first adapter item that is a ConfigListItem with this key; other items are skipped,
 * and first() throws when no item has the key.
 */
internal fun Screens.position(key: String): Int =
    (0 until settingsList.adapter.count).first { (settingsList.adapter.getItem(it) as? ConfigListItem)?.key == key }

/** The settings row of [key], as the list's adapter makes it. */
internal fun Screens.row(key: String): View = settingsList.adapter.getView(position(key), null, settingsList)

private fun Screens.click(key: String) {
    pass(600)
    // Goes through the list's item-click handling with a freshly built row and id 0, not through a
    // touch on the screen.
    settingsList.performItemClick(row(key), position(key), 0)
}

/**
 * False when the view is missing as well as when it is hidden.
 */
private fun Screens.shown(id: Int) = activity.findViewById<View>(id)?.isShown == true

/**
 * Every TextView's text below the view, in child order, hidden views and EditTexts included; views
 * that are neither TextView nor ViewGroup add nothing.
 */
private fun Screens.texts(view: View = activity.window.decorView): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}
