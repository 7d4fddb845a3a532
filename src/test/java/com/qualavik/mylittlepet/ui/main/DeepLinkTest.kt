/*
 * Starts from a first run and checks that view links, a shared plain-text intent and links inside
 * an article each open the right screen. The local open helper resolves an intent through the
 * package manager, as a launch from another app would be resolved, and requires that the match is
 * MainActivity. It then hands the intent to the running MainActivity through screens.newIntent and
 * waits for a different activity to come to the front. All steps share one Screens instance, so
 * their order matters: each check backs out before the next one starts.
 */
package com.qualavik.mylittlepet.ui.main

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.Screens
import com.qualavik.mylittlepet.ui.friend.FriendListActivity
import com.qualavik.mylittlepet.ui.friend.SecondMember
import com.qualavik.mylittlepet.ui.noti.NotiListActivity
import com.qualavik.mylittlepet.ui.petcafe.ArticleListActivity
import com.qualavik.mylittlepet.ui.petcafe.WebLinkPreviewView
import com.qualavik.mylittlepet.ui.petcafe.WriteArticleActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Links and text from other apps reach MainActivity by the manifest's filters and open the screen they name; an article's #tag link opens its list, its Branch story link the Branch app. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DeepLinkTest {
    companion object {
        /**
         * A JUnit class rule is shared by every test in the class, and in Kotlin it must be a
         * JvmField in the companion object so that JUnit sees a static field.
         */
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Test
    fun linksAndSharedTextOpenTheScreensTheyName() {
        val screens = Screens()
        screens.firstRun()
        // The attendance screen may or may not open within three units of runUntil; when it does,
        // it is closed so that the room is in front for the first open.
        if (screens.runUntil(3) { screens.activity is AttendanceCheckActivity }) assertTrue(screens.back())
        fun open(intent: Intent): Activity {
            val main = screens.activity
            // resolved as Android resolves another app's intent; the running single-task screen gets it
            val info = main.packageManager.resolveActivity(intent, 0)!!.activityInfo
            assertEquals(MainActivity::class.java.name, info.name)
            // Setting the class name makes the intent explicit, so it goes to the resolved
            // component.
            screens.newIntent(intent.setClassName(info.packageName, info.name))
            // The identity check passes only once an activity other than the one in front before
            // the call has taken its place.
            assertTrue("$intent", screens.runUntil { screens.activity !== main })
            return screens.activity
        }

        assertTrue(open(Intent(Intent.ACTION_VIEW, Uri.parse("hellopet://menu?cmd=noti"))) is NotiListActivity)
        assertTrue(screens.back())
        val friends = open(Intent(Intent.ACTION_VIEW, Uri.parse("hellopet://invite?memberUid=10077")))
        assertTrue(friends is FriendListActivity)
        // The memberUid query parameter must reach FriendListActivity unchanged on the intent's
        // data.
        assertEquals("10077", friends.intent.data!!.getQueryParameter("memberUid"))
        assertTrue(screens.back())
        // a KakaoTalk link names its screen by cmd
        assertTrue(open(Intent(Intent.ACTION_VIEW, Uri.parse("hellopet://kakaolink?cmd=invite&memberUid=10078"))) is FriendListActivity)
        assertTrue(screens.back())
        // a #tag in an article's text links to the tag's list
        SecondMember("Bori").call("WriteArticle") {
            // The link's trailing 321 is expected back later as storyUid=321 in the intent sent
            // out for the story.
            param("text", "Our walk #walk").param("publicType", "A").param("linkUrl[0]", "https://branch.studio.example/Page/story/321")
        }
        screens.tap(R.id.btn_mound)
        assertTrue(screens.runUntil { screens.activity is MoundActivity })
        screens.tap(R.id.menu_petcafe)
        // Yields the first visible TextView whose Spanned text contains #walk, paired with its
        // first ClickableSpan, or null while the list has not loaded, so runUntil can poll it.
        fun tagLink() = views(screens.activity.window.decorView).filterIsInstance<TextView>().firstNotNullOfOrNull { v ->
            (v.text as? Spanned)?.takeIf { "#walk" in it }?.getSpans(0, v.text.length, ClickableSpan::class.java)?.firstOrNull()?.let { v to it }
        }
        assertTrue("cafe", screens.runUntil { screens.activity is ArticleListActivity && tagLink() != null })
        val cafe = screens.activity
        // Calling the span's onClick with its view acts like a tap on the link.
        tagLink()!!.let { (v, span) -> span.onClick(v) }
        assertTrue("tag list", screens.runUntil { screens.activity !== cafe })
        // The tag list's hashTag keeps its leading #.
        assertEquals("#walk", (screens.activity as ArticleListActivity).hashTag)
        assertTrue(screens.back())
        // with the Branch app on the phone, the article's link to a Branch story opens the story there
        screens.activity.packageManager.let { shadowOf(it).installPackage(PackageInfo().apply { packageName = "com.qualavik.branch" }) }
        screens.pass(600)
        views(screens.activity.window.decorView).first { it is WebLinkPreviewView }.performClick()
        // The link is expected to leave the app as an outgoing intent in screens.outside rather
        // than open one of the app's own screens.
        assertTrue("story", screens.runUntil(3) { screens.outside.any { it.data?.toString() == "branch://story?storyUid=321" } })
        // The story step can leave several screens stacked, so back is pressed until MainActivity,
        // the receiver of newIntent, is in front.
        while (screens.activity !is MainActivity) assertTrue(screens.back())
        val write = open(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look at my pet"))
        assertTrue(write is WriteArticleActivity)
        screens.pass(200)
        // The safe calls make a missing field fail as a text mismatch rather than as a
        // null-pointer exception.
        assertEquals("Look at my pet", write.findViewById<TextView>(R.id.et_content)?.text?.toString())
    }

    /**
     * Lists every view, but descends only into shown ViewGroups; a hidden group is itself listed,
     * though its children are skipped.
     */
    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup && v.isShown) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
}
