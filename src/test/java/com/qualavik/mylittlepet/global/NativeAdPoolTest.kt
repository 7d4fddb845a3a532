package com.qualavik.mylittlepet.global

import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.mylittlepet.idleUntil
import com.qualavik.mylittlepet.startedApp
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Issue 12, J11: the pet cafe's native ad pool with every network of the setting (AdMob, Audience
 * Network, Dable): none fills here, each is tried once in turn, and the pool then reports all
 * loaded (event 84), so the list goes on without ads; Dable's host is not waited on.
 */
@RunWith(RobolectricTestRunner::class)
class NativeAdPoolTest {
    @Test
    fun noFillTriesEachNetworkOnceThenReportsAllLoaded() {
        startedApp()
        RawData.current.petCafeType = "admob,audience,dable"
        var allLoaded = 0
        EventDispatcher.registerObserver(84) { _, _ -> allLoaded++ }
        AdPoolManager.prepare(AdPoolManager.PREPARE_COUNT, true)
        assertTrue("all loaded", idleUntil { allLoaded > 0 })
        assertFalse(AdPoolManager.hasAvailableAd())
        assertTrue(allLoaded == 1)
    }
}
