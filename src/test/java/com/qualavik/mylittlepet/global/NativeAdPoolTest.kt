package com.qualavik.mylittlepet.global

import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.ui.petcafe.ArticleListActivity
import com.qualavik.mylittlepet.ui.petpark.Shop
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The pet cafe from the menu asks for native ads with every network of the game
 * data's setting (AdMob, Audience Network, Dable): none fills here, each is tried once in turn,
 * and the pool then reports all loaded (event 84), so the list goes on without ads; Dable's host
 * is not waited on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class NativeAdPoolTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Test
    fun theCafeTriesEachNetworkThenGoesOnWithoutAds() {
        var allLoaded = 0
        EventDispatcher.registerObserver(84) { _, _ -> allLoaded++ }
        val screens = Shop.open(R.id.menu_petcafe)
        assertTrue("cafe", screens.runUntil { screens.activity is ArticleListActivity })
        // event 84 comes once every network of the list has failed once
        assertTrue("all loaded", screens.runUntil { allLoaded > 0 })
        assertFalse(AdPoolManager.hasAvailableAd())
        assertTrue((screens.activity as ArticleListActivity).adMap.isEmpty())
    }
}
