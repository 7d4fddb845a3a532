/*
 * Checks that after one request, the game data the app holds matches the pets and items of
 * gamedata.json on the test classpath, and that the stored copy matches too. Each row is reduced
 * to a string of id, starting flag and grade or theme, so the lists compare in order.
 */
package com.qualavik.mylittlepet.global

import com.qualavik.appframework.base.AppInstance
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.commands.GetPetInfoCommand
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RawDataTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Before
    fun started() = AppRun.waitStarted()

    /**
     * The first reply carries a data version newer than the app's (none yet): the protocol handler
     * fetches GetRawData, the parsed pets and items become current and are stored in raw2.dat,
     * which RawData.init reads back at the next start.
     */
    @Test
    fun newerDataVersionFetchesRawDataAndStoresIt() {
        AppRun.send(GetPetInfoCommand(true))

        // !! fails the test at once if this resource is missing from the classpath.
        val game = JSONObject(javaClass.getResource("/com/qualavik/stubserver/data/gamedata.json")!!.readText())
        val pets = rows(game.getJSONArray("pets")) { "${it.getString("id")} ${it.getString("isStarting")} ${it.getString("grade")}" }
        val items = rows(game.getJSONArray("items")) { "${it.getString("id")} ${it.getString("isStarting")} ${it.getString("theme")}" }
        val current = RawData.current
        // isStarting is a Boolean here but Y or N in the JSON, so true becomes Y before the rows
        // are compared.
        assertEquals(pets, current.rawDataPets.map { "${it.objId} ${if (it.isStarting) "Y" else "N"} ${it.grade}" })
        assertEquals(items, current.rawDataItems.map { "${it.objId} ${if (it.isStarting) "Y" else "N"} ${it.theme}" })

        // A fresh RawData filled by init, so this reads what was stored rather than the object
        // already in memory.
        val stored = RawData().apply { init(AppInstance.context) }
        assertEquals(current.currentDataVersion, stored.currentDataVersion)
        assertEquals(pets, stored.rawDataPets.map { "${it.objId} ${if (it.isStarting) "Y" else "N"} ${it.grade}" })
        assertEquals(items, stored.rawDataItems.map { "${it.objId} ${if (it.isStarting) "Y" else "N"} ${it.theme}" })
    }

    /**
     * Maps each object of the array in index order; an empty array gives an empty list.
     */
    private fun rows(array: JSONArray, row: (JSONObject) -> String) = (0 until array.length()).map { row(array.getJSONObject(it)) }
}
