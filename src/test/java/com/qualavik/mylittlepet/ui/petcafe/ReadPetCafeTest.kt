/*
 * Walks through reading another member's article, starting from first run: a like, a comment
 * posted and then deleted, the tag list and its bookmark, the photo grid down to the full photo,
 * and blocking the writer. Each step waits on a visible result before the next one starts. The
 * screens stack as list, detail, grid and photo view, so the back presses must match the screens
 * opened. A separate test pins TimeUtil.getDiffDay under a changed default time zone.
 */
package com.qualavik.mylittlepet.ui.petcafe

import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.Screens
import com.qualavik.mylittlepet.ui.friend.SecondMember
import com.qualavik.mylittlepet.ui.friend.firstRunToRoom
import com.qualavik.mylittlepet.ui.friend.menu
import com.qualavik.mylittlepet.util.TimeUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream
import java.util.GregorianCalendar
import java.util.TimeZone

/** Reading the pet cafe, from the program's start: another member's article with a photo, a comment written and deleted, a like, a tag bookmark, the photo grid, blocking the writer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ReadPetCafeTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Test
    fun readsCommentsLikesBookmarksAndBlocks() {
        val screens = Screens()
        screens.firstRunToRoom()
        // Builds one red 40×30 JPEG at quality 90 and uploads it as image[0], so the grid and the
        // detail have a photo to load.
        val photo = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        SecondMember("Bori").call("WriteArticle") {
            param("text", "Our walk #walk").param("publicType", "A").param("image[0]", "img.jpg", photo, "image/jpeg")
        }
        screens.menu()
        screens.tap(R.id.menu_petcafe)
        assertTrue("cafe", screens.runUntil { screens.activity is ArticleListActivity && shown("Our walk #walk", screens) })
        // a like
        screens.tap(R.id.tv_like_count)
        assertTrue("liked", screens.runUntil { shown("Like 1", screens) })
        // the article's comments
        screens.tap(R.id.tv_comment_count)
        assertTrue("detail", screens.runUntil { screens.activity is ArticleDetailActivity })
        // Typed text alone doesn't pass shown, since EditTexts are excluded; So cute is found only
        // once the comment is listed.
        screens.activity.findViewById<EditText>(R.id.et_comment).setText("So cute")
        screens.tap(R.id.btn_send)
        assertTrue("comment", screens.runUntil { shown("So cute", screens) })
        // and deleted by a long press
        screens.pass(600)
        // Climbs from the comment's TextView through its parents to the first long-clickable view;
        // first throws if nothing on the way accepts a long press.
        generateSequence(views(screens.activity.window.decorView).first { it is TextView && it !is EditText && it.text.toString() == "So cute" }) { it.parent as? View }
            .first { it.isLongClickable }.performLongClick()
        screens.tap(R.id.btn_ok)
        assertTrue("comment deleted", screens.runUntil { !shown("So cute", screens) })
        assertTrue(screens.back())
        assertTrue(shown("Show comments 0", screens))
        // the tag's list, bookmarked
        screens.pass(600)
        // The tag shows as its own TextView with the exact text #walk, and clicking it must open a
        // list that carries a hashTag extra.
        views(screens.activity.window.decorView).first { it is TextView && it.text.toString() == "#walk" }.performClick()
        assertTrue("tag list", screens.runUntil { screens.activity.let { it is ArticleListActivity && it.intent.hasExtra("hashTag") } })
        screens.tap(R.id.btn_bookmark)
        assertTrue("bookmarked", screens.runUntil { screens.activity.findViewById<View>(R.id.btn_bookmark).isSelected })
        assertTrue(screens.back())
        // the photo grid, its photo loaded from what the writer uploaded, then the article and the photo itself
        screens.tap(R.id.btn_photo_list)
        assertTrue("grid", screens.runUntil { screens.activity is PhotoGridActivity && loaded(screens) != null })
        screens.pass(600)
        // The wait above returned only after loaded found a photo; !! throws if that photo has
        // since gone.
        loaded(screens)!!.performClick()
        assertTrue("article", screens.runUntil { screens.activity is ArticleDetailActivity && loaded(screens) != null })
        screens.pass(600)
        // The photo view itself may not handle clicks, so the walk goes up to the nearest view,
        // the photo or one of its ancestors, that has a click listener.
        generateSequence(loaded(screens) as View?) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        assertTrue("photo", screens.runUntil { screens.activity is PhotoViewActivity })
        assertTrue("photo shown", screens.runUntil { views(screens.activity.window.decorView).any { it is ImageView && it.drawable != null } })
        // The three presses leave the photo view, the article detail and the grid, returning to
        // the list where blocking starts.
        assertTrue(screens.back())
        assertTrue(screens.back())
        assertTrue(screens.back())
        // blocking the writer hides the article
        screens.tap(R.id.btnMore)
        screens.tap(R.id.tvBlockUser)
        screens.tap(R.id.btn_ok)
        assertTrue("blocked", screens.runUntil { !shown("Our walk #walk", screens) })
    }

    /** the list's day count (its cookie chance card) across a spring-forward night, whose day is 23 hours long */
    @Test
    fun countsOneDayAcrossDaylightSaving() {
        val zone = TimeZone.getDefault()
        // The default zone is process-wide, so it is restored in finally even when the assertion
        // fails, and later tests keep the original zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        try {
            // The later time is passed first, and the count is expected to be 1.
            assertEquals(1, TimeUtil.getDiffDay(GregorianCalendar(2026, 2, 9, 12, 0).timeInMillis, GregorianCalendar(2026, 2, 8, 12, 0).timeInMillis))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    /** a photo that Glide has loaded */
    private fun loaded(screens: Screens) = views(screens.activity.window.decorView)
        .firstOrNull { it.id == R.id.iv_photo && (it as ImageView).drawable != null }

    private fun shown(text: String, screens: Screens) = texts(screens.activity.window.decorView).contains(text)

    /**
     * Always lists v itself, and lists its children only when v is a shown ViewGroup.
     */
    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup && v.isShown) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun texts(v: View) = views(v).filter { it is TextView && it !is EditText && it.isShown }.map { (it as TextView).text.toString() }
}
