package com.qualavik.mylittlepet

import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.base.AppState
import com.qualavik.appframework.network.HttpCommand
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.stubserver.GameServer
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource

/**
 * Test helper: waits, under Robolectric, for the application's threaded start-up and for commands
 * it sends (their results are handed over on the main looper, which is paused in tests).
 */
object AppRun {
    fun waitStarted() = assertTrue("application start-up", idleUntil { AppInstance.appState != AppState.Initializing })

    fun send(command: HttpCommand): JSONCommand {
        var done: JSONCommand? = null
        command.listener { done = it as JSONCommand }.execute()
        assertTrue(command.url, idleUntil { done != null })
        assertTrue("${command.url}: ${done!!.errorMsg}", done!!.isSucceeded)
        return done!!
    }

    /** Class rule: the stand-in game server on a free port, with the app pointed at it before it starts. */
    class StandInServer : ExternalResource() {
        val server = GameServer()

        override fun before() {
            System.setProperty("mylittlepet.server", "127.0.0.1:${server.start(0)}")
            System.setProperty("mylittlepet.newsHost", System.getProperty("mylittlepet.server"))
        }

        override fun after() = server.stop()
    }
}
