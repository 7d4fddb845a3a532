package com.qualavik.mylittlepet.chatbot.ui

import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.Screens
import com.qualavik.mylittlepet.chatbot.command.UpdateLovePointsCommand
import com.qualavik.mylittlepet.chatbot.data.ChatbotRawData
import com.qualavik.mylittlepet.chatbot.data.CooltimeManager
import com.qualavik.mylittlepet.chatbot.data.ScheduleManager
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.pet.PetControl
import com.qualavik.mylittlepet.ui.home.HomeScreen
import com.qualavik.mylittlepet.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** From a home-screen pet's menu, chat with its chatbot, then with a second pet's; the replies stream from the chat host, and each chat is kept. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DoctorChatTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()

        @BeforeClass @JvmStatic fun promptHost() = pointPromptHostHere()
    }

    @Test
    fun chatStreamsRepliesAndIsKept() {
        val home = HomeScreen().apply { start() }
        val s = home.screens
        home.openChat("Mochi")
        send(s, "I played in the garden")
        send(s, "We ate strawberries")
        assertTrue(s.back())
        // Leaving the chat asks the prompt host for the pet's day plan.
        val doctor = ChatbotRawData.findDoctor("doctor_1003")!!
        assertTrue("day plan", s.runUntil { ScheduleManager.getSchedules(doctor).hasPlanAtTime(System.currentTimeMillis()) })
        // The love points' update, as the chatbot list runs it, completes.
        val update = UpdateLovePointsCommand().execute()
        assertTrue("love points", s.runUntil(5) { update.isFired })
        // A second pet, the day's gift, named in the room; its own chatbot.
        s.activity.startActivity(MainActivity.getMainMenuIntent(s.activity, "gift"))
        assertTrue(s.runUntil { s.texts().contains("You received Kitty!") })
        s.tap(R.id.btn_ok)
        assertTrue(s.runUntil { s.texts().contains("Give your new Kitty a name.") })
        s.activity.findViewById<EditText>(R.id.edit_input).setText("Kiki")
        s.tap(R.id.btn_ok)
        assertTrue(s.runUntil { s.texts().contains("Your new pet earned a badge in your room!") })
        s.tap(R.id.button_Cancel)
        assertTrue(s.runUntil { (s.activity as MainActivity).petControls.size == 2 })
        home.openChat("Kiki")
        assertTrue(s.texts().contains("Dr. Kitty"))
        send(s, "My yarn is tangled")
        send(s, "Let us nap together")
        assertTrue(s.back())
        home.openChat("Mochi")
        assertTrue("kept", s.runUntil { texts(s).any { it.contains("Tell me more about strawberries") } })
        assertTrue(texts(s).contains("I played in the garden"))
        assertFalse(texts(s).contains("My yarn is tangled"))
    }
}

/** A chat needs a token: with none left, the recharge popup opens, and cookies buy more. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NoTokenTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()

        @BeforeClass @JvmStatic fun promptHost() = pointPromptHostHere()
    }

    @Test
    fun noTokensLeftAsksForAnExchange() {
        val home = HomeScreen().apply { start() }
        home.openChat("Mochi")
        val screens = home.screens
        while (MyProfile.mpChat.canSendGeneralChat()) MyProfile.mpChat.useGeneralChatToken()
        val cookies = MyProfile.mpProfile.cookieCount
        screens.activity.findViewById<EditText>(R.id.etChat).setText("Hello")
        screens.tap(R.id.btnSend)
        assertTrue("no token popup", screens.runUntil(5) { screens.activity.findViewById<View>(R.id.btnStore)?.isShown == true })
        assertFalse(texts(screens).any { it.startsWith("You said") })
        screens.pass(1000)                                              // the popup slides in
        screens.fingerTap(screens.activity.findViewById(R.id.btnExchange))
        assertTrue("exchange popup", screens.runUntil(5) { screens.activity.findViewById<View>(R.id.btnCancel)?.isShown == true })
        // The exchange popup's own button, over the recharge popup's: a finger there reaches the top one.
        screens.pass(1000)
        screens.fingerTap(views(screens.activity.window.decorView).last { it.id == R.id.btnExchange })
        assertTrue("exchanged", screens.runUntil { MyProfile.mpChat.canSendGeneralChat() })
        assertEquals(cookies - 10, MyProfile.mpProfile.cookieCount)
        send(screens, "Thank you for the tokens")
        // The chat host answers with an error status: its text is not shown as a reply.
        ChatbotRawData.callGPTUrl = "http://${System.getProperty("mylittlepet.server")}/api_v2/NoSuchCall"
        screens.pass(600)
        screens.activity.findViewById<EditText>(R.id.etChat).setText("Are you there")
        screens.tap(R.id.btnSend)
        assertFalse("error text as reply", screens.runUntil(10) { texts(screens).any { it.contains("not served") } })
    }
}

/** The chat's message menu and capture: a reply copied, shared and deleted through its menu; a reply captured as an image and shared. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ChatMessageMenuTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()

        @BeforeClass @JvmStatic fun promptHost() = pointPromptHostHere()
    }

    @Test
    fun aReplyIsCopiedSharedDeletedAndCaptured() {
        val home = HomeScreen().apply { start() }
        val s = home.screens
        home.openChat("Mochi")
        send(s, "My grandma knitted scarves")
        send(s, "It is very warm")
        val reply = { start: String -> views(s.activity.window.decorView).filterIsInstance<TextView>().lastOrNull { it.id == R.id.tvMessage && it.text.startsWith(start) } }
        val first = reply("You said \"My grandma")!!.text.toString()
        fun menu(id: Int) {
            s.pass(600)
            reply("You said \"My grandma")!!.performClick()
            assertTrue("menu", s.runUntil(5) { s.activity.findViewById<View>(R.id.btnCopy)?.isShown == true })
            s.tap(id)
        }
        menu(R.id.btnCopy)
        val clipboard = s.activity.getSystemService(ClipboardManager::class.java)
        assertEquals(first, clipboard.primaryClip!!.getItemAt(0).text)
        menu(R.id.btnShare)
        assertTrue("shared", s.runUntil(5) { s.outside.any { it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.getStringExtra(Intent.EXTRA_TEXT) == first } })
        menu(R.id.btnDelete)
        assertTrue("deleted", s.runUntil(5) { reply("You said \"My grandma") == null })
        // Capture: the last reply selected, captured as an image and shared.
        s.tap(R.id.btnCapture)
        s.pass(600)
        generateSequence(reply("You said \"It is") as View?) { it.parent as? View }.firstNotNullOf { it.findViewById<View>(R.id.btnSelect) }.performClick()
        s.tap(R.id.btnShareChat)
        assertTrue("captured", s.runUntil { s.outside.any { it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.type == "image/jpeg" } })
    }
}

/** The chat menu and situations: the chatbot's profile (DoctorInfoPopupView) through the header's menu, by a finger; a situation
 *  needs 80 love points, refused below, then one of the chatbot's situations started and answered, ended, and one of its study questions started. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatSituationTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()

        @BeforeClass @JvmStatic fun promptHost() = pointPromptHostHere()
    }

    @Test
    fun profileShownAndSituationsNeedLovePoints() {
        val home = HomeScreen().apply { start() }
        val s = home.screens
        home.openChat("Mochi")
        s.pass(600)
        s.fingerTap(s.activity.findViewById(R.id.btnMenu))
        s.pass(1000)                                                    // the menu slides in
        s.fingerTap(s.activity.findViewById(R.id.llChatInfo))
        assertTrue("profile", s.runUntil(5) { s.texts().contains("Asks how your day went.") })
        s.tap(R.id.btnClose)
        assertTrue(s.back())
        val doctor = ChatbotRawData.findDoctor("doctor_1003")!!
        home.openChat("Mochi")
        s.tap(R.id.btnSituation)
        val limit = s.activity.getString(R.string.situation_limit_general)
        assertTrue("too few love points", s.runUntil(5) { s.texts().contains(limit) })
        s.tap(R.id.btnOK)
        assertFalse(s.runUntil(2) { s.texts().contains("We are lost in a big park.") })
        doctor.addManualLovePoint(80 - doctor.lovePoint)
        pick(s, R.id.btnSituation, "We are lost in a big park.")
        assertTrue("situation", s.runUntil(30) { texts(s).contains("Let us start the situation: We are lost in a big park.") })
        // Ended: the chat goes on to another subject, and the study button comes back.
        val hellos = { texts(s).count { it == "Hello! What shall we talk about today?" } }
        val before = hellos()
        s.tap(R.id.btnSituation)
        assertTrue("ended", s.runUntil(30) { hellos() > before && s.activity.findViewById<View>(R.id.btnStudy).isShown })
        // A first study shows its rule (70 love points) before the questions.
        s.pass(1000)
        s.tap(R.id.btnStudy)
        assertTrue("study rule", s.runUntil(5) { s.texts().contains(s.activity.getString(R.string.situation_limit_study)) })
        s.tap(R.id.btnOK)
        pick(s, 0, "How do bees make honey?")
        assertTrue("study", s.runUntil(30) { texts(s).contains("Let us start the study topic: How do bees make honey?") })
        // Reopened during the cooltime, the study can still be ended.
        assertTrue(s.back())
        while (!CooltimeManager.isCooling) CooltimeManager.addUseTime()
        home.openChat("Mochi")
        assertTrue("stop study", s.activity.findViewById<View>(R.id.btnStudy).isShown)
    }

    /** taps [button] (none if 0), then the row [row] of the situation popup that opens */
    private fun pick(s: Screens, button: Int, row: String) {
        if (button != 0) s.tap(button)
        assertTrue(row, s.runUntil(5) { views(s.activity.window.decorView).any { it is TextView && it.text == row && it.isShown } })
        s.pass(600)
        views(s.activity.window.decorView).last { it is TextView && it.text == row }.performClick()
    }
}

/** Schedules asks its prompt host here (the mylittlepet.chatPrompt setting). */
private fun pointPromptHostHere() {
    System.setProperty("mylittlepet.chatPrompt", "http://${System.getProperty("mylittlepet.server")}/api_v2/CallPromptHellopet")
}

/** Home: the pet named [name] on the home screen, its menu's chat entry, then its chatbot (DoctorActivity). */
private fun HomeScreen.openChat(name: String) {
    assertTrue(screens.runUntil { screens.activity is MainActivity })
    screens.pass(600)
    InstrumentationRegistry.getInstrumentation().callActivityOnPause(screens.activity)
    val pet = { overlay<PetControl>().firstOrNull { it.userPetInfo?.name == name && it.isShown } }
    assertTrue("$name at home", screens.runUntil { pet() != null })
    val menu = openMenu(pet()!!)
    screens.pass(600)
    menu.findViewById<View>(R.id.btnChatbot).performClick()
    assertTrue("chat", screens.runUntil { screens.activity is DoctorActivity })
}

private fun send(screens: Screens, message: String) {
    screens.pass(600)
    screens.activity.findViewById<EditText>(R.id.etChat).setText(message)
    screens.tap(R.id.btnSend)
    val last = message.split(" ").last()
    assertTrue("reply to $message", screens.runUntil(30) { texts(screens).any { it.startsWith("You said \"$message\". Tell me more about $last") } })
}

private fun views(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

private fun texts(screens: Screens, view: View = screens.activity.window.decorView): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(screens, view.getChildAt(it)) }
    else -> emptyList()
}
