package com.qualavik.mylittlepet.receivers

import android.Manifest
import android.app.AlarmManager
import android.app.KeyguardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.BatteryManager
import android.os.PowerManager
import android.provider.ContactsContract
import android.telephony.TelephonyManager
import android.widget.TextView
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.applepiebase.ApplepieProtocolHandler
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.commands.FindContactCommand
import com.qualavik.mylittlepet.global.AppConfig
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.ui.home.HomeScreen
import com.qualavik.mylittlepet.ui.home.PetService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.util.TimeZone

/**
 * With the pets on the home screen, a battery drop, an unlock and a missed call each make the pet say
 * so in a balloon (its scenario for the event); another app's command, an app install and a Wi-Fi change reach their receivers.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class HomeEventTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    /** the phone's contacts, one number known by name */
    class Contacts : ContentProvider() {
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(projection).apply { if (uri.lastPathSegment == "01012345678") addRow(arrayOf("Mina", null)) }
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /** the ringing broadcast comes twice, the second copy without the number: the caller's number is kept for the missed call */
    @Test
    fun aRepeatedRingingKeepsTheNumber() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_RINGING)
        val ringing = Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
        PhoneCallReceiver().onReceive(app, Intent(ringing).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "01012345678"))
        PhoneCallReceiver().onReceive(app, ringing)
        assertEquals("01012345678", PhoneCallReceiver.lastPhoneNumber)
        PhoneCallReceiver.isIncomingRinging = false
    }

    @Test
    fun missedCallCommandInstallAndWifiReachTheirReceivers() {
        val home = HomeScreen().apply { start() }
        val screens = home.screens
        val app = RuntimeEnvironment.getApplication()
        fun says(text: String) = screens.runUntil(5) { home.overlay<TextView>().filter { it.isShown }.joinToString("") { it.text }.contains(text) }

        // the pet's start scenario ends (other events don't cut into it)
        screens.pass(2000)
        // the battery drops from 81% to 23%
        for (level in listOf(81, 23)) app.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level))
        assertTrue("battery", says("Only 23% left!"))

        // the screen goes off and the phone locks; the screen comes on at the lock screen, and the user unlocks it
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
        power.setIsInteractive(false)
        screens.pass(2500)
        keyguard.setinRestrictedInputMode(true)
        power.setIsInteractive(true)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        screens.pass(6000)
        keyguard.setinRestrictedInputMode(false)
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        assertTrue("unlock", says("Welcome back!"))

        // a missed call from a contact, the absent-call notice on: the contact's name, the pet's reminder 5 minutes on
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        PrefUtil.setConfigString("setting.noti.absent_noti", "1")
        val phone = shadowOf(app.getSystemService(TelephonyManager::class.java))
        for (state in listOf(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_IDLE)) {
            phone.setCallState(state)
            app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "01012345678"))
            screens.pass(100)
        }
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        assertTrue("missed call", screens.runUntil {
            FindContactCommand.lastCallContact?.displayName == "Mina" &&
                alarms.scheduledAlarms.any { shadowOf(it.operation).savedIntent.action == "pet.action.missed.sound" }
        })
        assertTrue("missed call balloon", says("Mina called you!"))

        // another app's command, handed to the running PetService
        app.sendBroadcast(Intent("com.qualavik.mylittlepet.EXT_COMMAND").putExtra("cmd", "mngrMode").putExtra("value", "1"))
        var command: Intent? = null
        assertTrue("command", screens.runUntil(5) {
            command = command ?: generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.action == PetService.ACTION_TEST_CMD }
            command != null
        })
        home.service.withIntent(command).startCommand(0, 2)
        assertTrue(MyProfile.mpUserActionData.isMngrMode)
        assertTrue(ShadowToast.getTextOfLatestToast() == "MngrMode : ON")

        // an app installed: the voice commands' app list has it by its Korean name
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply { nonLocalizedLabel = "메모 Memo"; activityInfo = ActivityInfo().apply { packageName = "com.example.notes"; name = "Main" } })
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes")))
        assertTrue("installed", screens.runUntil(5) { AppConfig.installedAppInfo.any { it.first == "메모" && it.second == "com.example.notes" } })

        // a Wi-Fi change checks the locale: a new UTC offset is sent with SetLocale
        app.sendBroadcast(Intent("android.net.wifi.STATE_CHANGE"))
        screens.pass(3500)
        TimeZone.setDefault(TimeZone.getTimeZone(if (ApplepieProtocolHandler.getTimeOffset() == "9") "America/New_York" else "Asia/Seoul"))
        val offset = ApplepieProtocolHandler.getTimeOffset()
        app.sendBroadcast(Intent("android.net.wifi.STATE_CHANGE"))
        assertTrue("locale", screens.runUntil(10) { server.server.device(MyProfile.mpProfile.memberUid).getString("timeOffset") == offset })
    }
}
