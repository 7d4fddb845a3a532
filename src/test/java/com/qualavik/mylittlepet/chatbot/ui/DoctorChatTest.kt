package com.qualavik.mylittlepet.chatbot.ui

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.Screens
import com.qualavik.mylittlepet.chatbot.data.ChatbotRawData
import com.qualavik.mylittlepet.chatbot.data.ScheduleManager
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.ui.main.AttendanceCheckActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J22: from the room's chat entry, chat with a chatbot pet; the reply streams from the chat host, and the chat is kept. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DoctorChatTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()

        @BeforeClass @JvmStatic fun promptHost() = pointPromptHostHere()
    }

    private val screens = Screens()

    @Test
    fun chatStreamsRepliesAndIsKept() {
        openChat(screens)
        send(screens, "I played in the garden")
        send(screens, "We ate strawberries")
        assertTrue(screens.back())
        // Leaving the chat asks the prompt host for the pet's day plan.
        val doctor = ChatbotRawData.findDoctor("doctor_1003")!!
        assertTrue("day plan", screens.runUntil { ScheduleManager.getSchedules(doctor).hasPlanAtTime(System.currentTimeMillis()) })
        assertTrue("reopened", openDoctor(screens))
        assertTrue("kept", screens.runUntil { texts(screens).any { it.contains("Tell me more about strawberries") } })
        assertTrue(texts(screens).contains("I played in the garden"))
    }
}

/** A chat needs a token: with none left, the recharge popup opens, and cookies buy more. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class NoTokenTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()

        @BeforeClass @JvmStatic fun promptHost() = pointPromptHostHere()
    }

    private val screens = Screens()

    @Test
    fun noTokensLeftAsksForAnExchange() {
        openChat(screens)
        while (MyProfile.mpChat.canSendGeneralChat()) MyProfile.mpChat.useGeneralChatToken()
        val cookies = MyProfile.mpProfile.cookieCount
        screens.activity.findViewById<EditText>(R.id.etChat).setText("Hello")
        screens.tap(R.id.btnSend)
        assertTrue("no token popup", screens.runUntil(5) { screens.activity.findViewById<View>(R.id.btnStore)?.isShown == true })
        assertFalse(texts(screens).any { it.startsWith("You said") })
        screens.tap(R.id.btnExchange)
        assertTrue("exchange popup", screens.runUntil(5) { screens.activity.findViewById<View>(R.id.btnCancel)?.isShown == true })
        // The exchange popup's own button, over the recharge popup's.
        screens.pass(600)
        views(screens.activity.window.decorView).last { it.id == R.id.btnExchange }.performClick()
        assertTrue("exchanged", screens.runUntil { MyProfile.mpChat.canSendGeneralChat() })
        assertEquals(cookies - 10, MyProfile.mpProfile.cookieCount)
        send(screens, "Thank you for the tokens")
    }
}

/** Schedules asks its prompt host here (the mylittlepet.chatPrompt setting). */
private fun pointPromptHostHere() {
    System.setProperty("mylittlepet.chatPrompt", "http://${System.getProperty("mylittlepet.server")}/api_v2/CallPromptHellopet")
}

private fun openChat(screens: Screens) {
    screens.firstRun()
    if (screens.runUntil(3) { screens.activity is AttendanceCheckActivity }) assertTrue(screens.back())
    assertTrue("chat", openDoctor(screens))
}

/** The room's chat entry, then the adopted pet's chatbot in the list. */
private fun openDoctor(screens: Screens): Boolean {
    if (screens.activity !is ChatbotListActivity) {
        screens.tap(R.id.btn_chatbot)
        assertTrue("chatbot list", screens.runUntil { screens.activity is ChatbotListActivity })
    }
    assertTrue("Dr. Puppy", screens.runUntil { texts(screens).contains("Dr. Puppy") })
    screens.pass(600)
    screens.activity.findViewById<View>(R.id.llItem).performClick()
    return screens.runUntil { screens.activity is DoctorActivity }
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
