package com.qualavik.mylittlepet.global

import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.commands.GetPetInfoCommand
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The data-version rule of the protocol handler, beside RawDataTest (a class of its own: RawData.current outlives a test). */
@RunWith(RobolectricTestRunner::class)
class RawDataVersionTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Before
    fun started() = AppRun.waitStarted()

    /** Once the server's data version is current, a reply with that same version fetches no GetRawData. */
    @Test
    fun sameDataVersionKeepsCurrentRawData() {
        AppRun.send(GetPetInfoCommand(true))
        val current = RawData.current
        assertTrue(current.rawDataPets.isNotEmpty())

        AppRun.send(JSONCommand(AppInstance.getAPIUrl("GetChatbotInfos")))
        assertSame(current, RawData.current)
    }
}
