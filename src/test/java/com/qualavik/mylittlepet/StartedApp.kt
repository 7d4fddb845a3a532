package com.qualavik.mylittlepet

import android.os.Looper
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.base.AppState
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Runs the main looper, 100 ms of its clock at a time (for posted and delayed work), while background
 * commands run on their threads, until [done] holds or 20 s have passed.
 */
fun idleUntil(done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 20000
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(5)
    }
    return done()
}

/** The MyApplication Robolectric made from the manifest, once its threaded start-up has ended. */
fun startedApp(): MyApplication {
    assertTrue(idleUntil { AppInstance.appState != AppState.Initializing })
    return RuntimeEnvironment.getApplication() as MyApplication
}
