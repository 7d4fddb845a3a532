package com.qualavik.mylittlepet

import android.os.Looper
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.base.AppState
import com.qualavik.appframework.network.HttpCommand
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.stubserver.GameServer
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Test helper: waits, under Robolectric, for the application's threaded start-up and for commands
 * it sends (their results are handed over on the main looper, which is paused in tests).
 */
object AppRun {
    /** Runs the main looper until cond holds, for 20 s at most; returns cond. */
    fun waitUntil(cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 20000
        while (!cond() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return cond()
    }

    fun waitStarted() = assertTrue("application start-up", waitUntil { AppInstance.appState != AppState.Initializing })

    fun send(command: HttpCommand): JSONCommand {
        var done: JSONCommand? = null
        command.listener { done = it as JSONCommand }.execute()
        assertTrue(command.url, waitUntil { done != null })
        assertTrue("${command.url}: ${done!!.errorMsg}", done!!.isSucceeded)
        return done!!
    }

    /** Class rule: the stand-in game server on a free port, with the app pointed at it before it starts. */
    class StandInServer : ExternalResource() {
        private val server = GameServer()

        override fun before() {
            System.setProperty("mylittlepet.server", "127.0.0.1:${server.start(0)}")
        }

        override fun after() = server.stop()
    }
}
