package com.qualavik.mylittlepet.start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.Screens
import com.qualavik.stubserver.GameServer
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The start command (README): runs the stand-in game server, then the program under Robolectric, its
 * host, from the launcher activity as Android starts it; follows the screens it opens until the
 * screen settles, writes a picture of that screen to target/screen.png and prints its texts.
 * Not a test (its name is outside surefire's patterns): run it with
 * `mvn -B -q test -Dtest=ProgramLauncher -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ProgramLauncher {
    companion object {
        private var server: GameServer? = null

        // Before the application is created, so the client reads the server's address at its start.
        @BeforeClass @JvmStatic
        fun startServer() {
            server = GameServer()
            val port = server!!.start(0)
            System.setProperty("mylittlepet.server", "127.0.0.1:$port")
            System.setProperty("mylittlepet.newsHost", "127.0.0.1:$port")
            // the chatbot's prompt host (Schedules) is the stand-in server too
            System.setProperty("mylittlepet.chatPrompt", "http://127.0.0.1:$port/api_v2/CallPromptHellopet")
            println("Stand-in game server on 127.0.0.1:$port")
        }

        @AfterClass @JvmStatic
        fun stopServer() {
            server?.stop()
        }
    }

    @Test
    fun start() {
        // From the launcher's intent, the user having allowed the pets over other apps.
        val screens = Screens().launch()

        // Runs the program until its screen settles: no new screen and the same texts for a while.
        var texts = emptyList<String>()
        var sameSince = System.currentTimeMillis()
        val end = System.currentTimeMillis() + 60000
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - sameSince < 3000) {
            if (screens.step()) sameSince = System.currentTimeMillis()
            // The resource download popup asks first when there is no Wi-Fi: the user taps Download.
            screens.activity.findViewById<TextView>(R.id.btn_download)?.takeIf { it.isShown }?.let {
                println("Tapping ${it.text}")
                it.performClick()
            }
            val now = visibleTexts(screens.activity.window.decorView)
            if (now != texts) {
                texts = now
                sameSince = System.currentTimeMillis()
            }
        }

        val activity = screens.activity
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/screen.png")
        FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        println("Screen: ${activity.javaClass.name} (${png.absolutePath})")
        texts.forEach { println("  $it") }
    }

    private fun visibleTexts(view: View): List<String> {
        if (!view.isShown) return emptyList()
        if (view is TextView) return if (view.text.isNullOrBlank()) emptyList() else listOf(view.text.toString())
        if (view !is ViewGroup) return emptyList()
        return (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
    }
}
