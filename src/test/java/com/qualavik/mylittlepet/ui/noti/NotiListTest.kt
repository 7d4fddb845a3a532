/*
 * Uses takeTodaysGift so that my news holds a gift entry. It then opens the inbox from the mound
 * menu, checks each tab's content, and checks that going back returns to the mound.
 */
package com.qualavik.mylittlepet.ui.noti

import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.Screens
import com.qualavik.mylittlepet.ui.main.MoundActivity
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The inbox opens from the menu; my news lists the day's gift, the notices tab the server's notice (GetFeedList). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class NotiListTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Test
    fun inboxFromTheMenu() {
        val s = Screens()
        takeTodaysGift(s)

        s.tap(R.id.btn_mound)
        assertTrue(s.runUntil { s.activity is MoundActivity })
        s.tap(R.id.menu_notice)
        assertTrue(s.runUntil { s.activity is NotiListActivity })
        // "Received" shows that the gift was already taken.
        assertTrue("my news", s.runUntil { s.texts().containsAll(listOf("Today's gift is here!", "Received")) })
        s.tap(R.id.tv_notice_tab)
        // startsWith, since the notice's text goes on past its greeting.
        assertTrue("notices", s.runUntil { s.texts().any { it.startsWith("Welcome to your pets' home!") } })
        assertTrue(s.back() && s.activity is MoundActivity)
    }
}
