/*
 * Checks two persistence paths under the test application. A bundle holding a registered record
 * and an int is written to a file and read back field by field. PrefUtil writes, clears and writes
 * again, and the test reads the "Default" preferences to see the result, waiting for each value
 * with idleUntil.
 */
package com.qualavik.appframework.persistent

import com.qualavik.appframework.base.FrameworkTestApp
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.mylittlepet.idleUntil
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = FrameworkTestApp::class)
class PersistentMngrTest {
    /**
     * deserialize must read in the same order serialize writes (string, then int); changing one
     * order without the other would misread the file.
     */
    class PetRecord : Persistent {
        var name: String? = null
        var age = 0

        override fun serialize(writer: DataWriter) {
            writer.writeString(name)
            writer.writeInt(age)
        }

        override fun deserialize(reader: DataReader) {
            name = reader.readString()
            age = reader.readInt()
        }
    }

    @Test
    fun bundleSavedToFileIsReadBack() {
        // The record type is registered before any bundle that holds it is written or read back.
        PersistentMngr.registerPersistent(1001, PetRecord::class.java)
        val bundle = PersistentBundle()
        bundle.putPersistent("pet", PetRecord().apply { name = "미미"; age = 3 })
        bundle.putInt("coins", 120)
        // The test never creates the save/ directory under filesDir, yet it expects writeToFile to
        // return true for this path.
        val filename = File(RuntimeEnvironment.getApplication().filesDir, "save/pets.dat").path

        assertTrue(PersistentMngr.writeToFile(filename, bundle))
        val read = PersistentMngr.readFromFile(filename)!!

        // The cast checks that the restored entry was rebuilt as a PetRecord.
        val pet = read.getPersistent("pet") as PetRecord
        assertEquals("미미", pet.name)
        assertEquals(3, pet.age)
        assertEquals(120, read.getInt("coins"))
    }

    @Test
    fun prefsClearedAtLogoutStayClearedOnDisk() {
        val pref = RuntimeEnvironment.getApplication().getSharedPreferences("Default", 0)
        PrefUtil.setStrValue("pet", "Mimi")
        assertTrue(idleUntil { pref.getString("pet", null) == "Mimi" })

        // The assertion on "pet" after this second write shows that the later write did not bring
        // back the cleared key.
        PrefUtil.clear()
        PrefUtil.setStrValue("coins", "5")
        assertTrue(idleUntil { pref.getString("coins", null) == "5" })
        assertNull(pref.getString("pet", null))
    }
}
