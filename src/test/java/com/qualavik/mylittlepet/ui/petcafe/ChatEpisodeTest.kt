/*
 * Drives the app from first run into the room, has a second member post an article carrying a chat
 * transcript and two page images, then opens the cafe and checks the transcript, its pages and
 * their closing. The chat JSON under chatData and the indexed image parts go up together in one
 * WriteArticle call. The article's own text is only a tag, so the wait on Hello doctor in the list
 * can only be met by text from chatData. Lookups go through views, which walks the decor view's
 * tree.
 */
package com.qualavik.mylittlepet.ui.petcafe

import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.Screens
import com.qualavik.mylittlepet.chatbot.ui.ChatContainerView
import com.qualavik.mylittlepet.ui.friend.SecondMember
import com.qualavik.mylittlepet.ui.friend.firstRunToRoom
import com.qualavik.mylittlepet.ui.friend.menu
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream

/** A chat episode (a chat with a pet doctor and its captured pages) shows in the cafe, and its pages open in CaptureImagePopupView. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ChatEpisodeTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Test
    fun opensAnEpisodesPages() {
        val screens = Screens()
        screens.firstRunToRoom()
        // Bori's episode as the doctor chat writes it: the chats as chatData, the captured pages as images
        val chats = """{"id":"1","color":3,"emoticon":"","chats":[{"m":"Hello doctor"},{"m":"Hi! How is Mochi?","n":"Dr. Coco"}]}"""
        SecondMember("Bori").call("WriteArticle") {
            param("text", "#DrCoco").param("publicType", "A").param("chatData", chats)
            // Each color becomes one JPEG part, named image[0] and image[1] in list order.
            listOf(Color.RED, Color.BLUE).forEachIndexed { i, color -> param("image[$i]", "page$i.jpg", jpeg(color), "image/jpeg") }
        }
        screens.menu()
        screens.tap(R.id.menu_petcafe)
        assertTrue("cafe", screens.runUntil { screens.activity is ArticleListActivity && screens.texts().contains("Hello doctor") })
        screens.pass(600)
        // first throws if no ChatContainerView is reachable, so the test stops here when the
        // episode isn't rendered as a chat.
        views(screens.activity.window.decorView).first { it is ChatContainerView }.performClick()
        assertTrue("pages", screens.runUntil { views(screens.activity.window.decorView).any { it.id == R.id.ivPhoto && (it as ImageView).drawable != null } })
        screens.tap(R.id.btnClose)
        assertTrue("closed", screens.runUntil { views(screens.activity.window.decorView).none { it.id == R.id.ivPhoto } })
    }

    /**
     * Builds a 40×30 bitmap filled with one color and compresses it at JPEG quality 90, so the two
     * pages get different bytes.
     */
    private fun jpeg(color: Int) = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()

    /**
     * Always lists v itself, and lists its children only when v is a shown ViewGroup: a hidden
     * group appears, but none of its descendants do.
     */
    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup && v.isShown) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
}
