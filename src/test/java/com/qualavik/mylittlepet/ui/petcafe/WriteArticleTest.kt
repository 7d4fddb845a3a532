/*
 * Serves one HTML page from a local HttpServer and opens the writer through a plain-text share
 * intent. It appends the page's URL and waits for the preview title, then picks two device images
 * in the selector and sends. It then finds the article in the cafe with its text, preview and both
 * photos before deleting it. The server starts before the screens and is stopped in finally on
 * every path.
 */
package com.qualavik.mylittlepet.ui.petcafe

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.Screens
import com.qualavik.mylittlepet.deviceImages
import com.qualavik.mylittlepet.ui.friend.firstRunToRoom
import com.qualavik.mylittlepet.ui.friend.menu
import com.qualavik.multiphotoselector.PhotoSelectorActivity
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.InetSocketAddress

/** Text shared from another app opens the writer; a link gets its preview from a page served here; two of the device's images are picked; the article then shows in the cafe, and its writer deletes it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class WriteArticleTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Test
    fun writesASharedTextWithALink() {
        // Port 0 lets the system choose a free port, which is read back through page.address.port
        // when the URL is built.
        val page = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/park") { ex ->
                val html = "<html><head><meta property=\"og:title\" content=\"Dog park\"><title>park</title></head><body></body></html>".toByteArray()
                // The length passed is the body's exact byte count, and use closes the body after
                // writing.
                ex.sendResponseHeaders(200, html.size.toLong())
                ex.responseBody.use { it.write(html) }
            }
            start()
        }
        deviceImages(Color.RED, Color.BLUE)
        try {
            val screens = Screens()
            screens.firstRunToRoom()
            screens.newIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "A sunny day #walk"))
            assertTrue("writer", screens.runUntil { screens.activity is WriteArticleActivity })
            val content = screens.activity.findViewById<EditText>(R.id.et_content)
            // The shared EXTRA_TEXT must arrive in the editor unchanged before anything is
            // appended.
            assertTrue(screens.runUntil { content.text.toString() == "A sunny day #walk" })
            // The URL is appended with no separator, so the editor then holds the shared text
            // followed directly by the URL.
            content.text.append("http://127.0.0.1:${page.address.port}/park")
            assertTrue("preview", screens.runUntil { shown("Dog park", screens) })
            // two of the device's images, picked in the photo selector
            screens.tap(R.id.iv_add_photo)
            // Waits for exactly two cells, one for each color given to deviceImages.
            assertTrue("selector", screens.runUntil { screens.activity is PhotoSelectorActivity && cells(screens).size == 2 })
            // Each click follows a 600 ms pass, and both cells are clicked, so both images are
            // picked.
            cells(screens).forEach { screens.pass(600); it.performClick() }
            screens.tap(R.id.btn_ok)
            assertTrue("photos", screens.runUntil { screens.activity is WriteArticleActivity && photos(screens) == 2 })
            screens.tap(R.id.btn_send)
            assertTrue(screens.runUntil { screens.activity !is WriteArticleActivity })
            screens.menu()
            screens.tap(R.id.menu_petcafe)
            assertTrue("listed", screens.runUntil { screens.activity is ArticleListActivity && shown("A sunny day #walk", screens) && shown("Dog park", screens) && photos(screens) == 2 })
            // the writer deletes it
            screens.tap(R.id.tv_delete_article)
            screens.tap(R.id.btn_ok)
            assertTrue("deleted", screens.runUntil { !shown("A sunny day #walk", screens) })
        } finally {
            // stop(0) shuts the server down with no delay, whether the test passed or not.
            page.stop(0)
        }
    }

    private fun cells(screens: Screens) = views(screens.activity.window.decorView).filter { it.id == R.id.btn_image }

    /**
     * Counts only iv_photo views whose drawable is set, so an empty iv_photo doesn't count.
     */
    private fun photos(screens: Screens) = views(screens.activity.window.decorView).count { it.id == R.id.iv_photo && (it as ImageView).drawable != null }

    private fun shown(text: String, screens: Screens) = texts(screens.activity.window.decorView).contains(text)

    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup && v.isShown) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun texts(v: View) = views(v).filter { it is TextView && it !is EditText && it.isShown }.map { (it as TextView).text.toString() }
}
