package com.qualavik.mylittlepet.global

import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.ThreadCommand
import com.qualavik.appframework.persistent.PersistentMngr
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.data.profile.MPUserActionData
import com.qualavik.mylittlepet.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Beside MyProfileTest, in a JVM of its own: a second test's start in one JVM leaves its init thread unfinished. */
@RunWith(RobolectricTestRunner::class)
class UserActionDataTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    /** The pet cafe's last article uid outlives a restart; a userAction2.dat saved without it still loads whole. */
    @Test
    fun lastArticleUidIsSavedAndOlderFilesLoad() {
        AppRun.waitStarted()
        val context = AppInstance.context
        MPUserActionData().apply { updateLastArticleUid(42L, true); saveToFile() }
        assertTrue("saved", idleUntil { synchronized(Command._executedCommands) { Command._executedCommands.none { it.javaClass == ThreadCommand::class.java } } })
        assertEquals(42L, MPUserActionData().apply { loadFromFile(context) }.lastArticleUid)
        val path = "${context.filesDir}/userAction2.dat"
        PersistentMngr.writeToFile(path, PersistentMngr.readFromFile(path)!!.apply { remove("lastArticleUid"); putLong("lastTouchPetDate", 7L) })
        assertEquals(7L, MPUserActionData().apply { loadFromFile(context) }.lastTouchPetDate)
    }
}
