/*
 * Plays a hand-written recording through the VoicePlayer singleton and tells a failed playback
 * from a finished one by which listener callback sets its flag.
 */
package com.qualavik.mylittlepet.voice

import com.qualavik.mylittlepet.idleUntil
import com.qualavik.mylittlepet.startedApp
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.DataOutputStream
import java.io.File

/** A pet's recorded voice played back. */
@RunWith(RobolectricTestRunner::class)
class VoicePlayerTest {
    /** A recording cut short (two frames counted, one written) fails to play, and says so. */
    @Test
    fun aTruncatedRecordingReportsFailure() {
        val file = File(startedApp().filesDir, "recorded/1.dat")
        // Creates the recorded folder so that outputStream can make the file inside it.
        file.parentFile!!.mkdirs()
        // Writes an int 2, then 1600 shorts valued 0 to 1599 (3200 bytes); use closes the stream,
        // so every byte is written before playback reads the file.
        DataOutputStream(file.outputStream()).use { out -> out.writeInt(2); repeat(1600) { out.writeShort(it) } }
        var failed = false
        var finished = false
        VoicePlayer.getInstance().playFile(file.path, 0, object : VoicePlayerListener {
            override fun onVoicePlayStarted() {}
            override fun onVoicePlayFinished() { finished = true }
            override fun onVoicePlayFailed() { failed = true }
        })
        assertTrue("failed", idleUntil { failed || finished })
        assertFalse("finished", finished)
    }
}
