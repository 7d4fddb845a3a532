/*
 * Checks, through the app's screens, that whitespace-only text keeps the send button off in the
 * article writer and in the comment box, and that the keyboard's send action posts nothing either.
 * It also checks that blocking an article's writer hides the article at once and again after the
 * cafe is reopened. One second member's article is the only content, so each check reads its text
 * or its comment count. Text checks go through shown, which reads only shown TextViews that aren't
 * EditTexts, so text typed into a field never counts as shown.
 */
package com.qualavik.mylittlepet.ui.petcafe

import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.Screens
import com.qualavik.mylittlepet.ui.friend.SecondMember
import com.qualavik.mylittlepet.ui.friend.firstRunToRoom
import com.qualavik.mylittlepet.ui.friend.menu
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The pet cafe's rules: a blank article or comment isn't sent; a blocked member's articles stay hidden. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PetCafeRulesTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Test
    fun blankTextIsRefusedAndBlockedMembersStayHidden() {
        val screens = Screens()
        screens.firstRunToRoom()
        val bori = SecondMember("Bori")
        bori.call("WriteArticle") { param("text", "Bori's walk").param("publicType", "A") }
        screens.menu()
        screens.tap(R.id.menu_petcafe)
        assertTrue("cafe", screens.runUntil { screens.activity is ArticleListActivity && shown("Bori's walk", screens) })
        // a blank article can't be sent
        screens.tap(R.id.btn_plus_article)
        assertTrue("writer", screens.runUntil { screens.activity is WriteArticleActivity })
        // Spaces and a newline with no other characters: the button must stay disabled for
        // whitespace alone, not only for an empty field.
        screens.activity.findViewById<EditText>(R.id.et_content).setText(" \n ")
        assertFalse(screens.activity.findViewById<View>(R.id.btn_send).isEnabled)
        screens.activity.findViewById<EditText>(R.id.et_content).setText("")
        // The editor is emptied before back(), whose result must be true for the test to go on.
        assertTrue(screens.back())
        // a blank comment: the send button stays off, and the keyboard's send sends nothing
        screens.tap(R.id.tv_comment_count)
        assertTrue("detail", screens.runUntil { screens.activity is ArticleDetailActivity })
        val comment = screens.activity.findViewById<EditText>(R.id.et_comment)
        comment.setText("   ")
        assertFalse(screens.activity.findViewById<View>(R.id.btn_send).isEnabled)
        screens.pass(600)
        // Calls the editor action directly, bypassing the disabled button, to check that the
        // keyboard's send path also refuses the blank text.
        comment.onEditorAction(EditorInfo.IME_ACTION_SEND)
        screens.pass(1000)
        assertFalse("sent", shown("Missing comment", screens))
        assertTrue(screens.back())
        // The list's count still reads 0, so neither the button nor the keyboard posted a comment.
        assertTrue(shown("Show comments 0", screens))
        // blocked: hidden in the list, and still hidden when the cafe opens again
        screens.tap(R.id.btnMore)
        screens.tap(R.id.tvBlockUser)
        screens.tap(R.id.btn_ok)
        assertTrue("blocked", screens.runUntil { !shown("Bori's walk", screens) })
        assertTrue(screens.back())
        screens.tap(R.id.menu_petcafe)
        assertTrue("cafe again", screens.runUntil { screens.activity is ArticleListActivity })
        // This is a fixed wait rather than runUntil, because an absence check would hold at once,
        // before the reopened list has loaded.
        screens.pass(2000)
        assertFalse(shown("Bori's walk", screens))
    }

    private fun shown(text: String, screens: Screens) = texts(screens.activity.window.decorView).contains(text)

    /**
     * Always lists v itself, and lists its children only when v is a shown ViewGroup, so views
     * inside a hidden group are skipped.
     */
    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup && v.isShown) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /**
     * Keeps shown TextViews other than EditTexts and maps each to its text.
     */
    private fun texts(v: View) = views(v).filter { it is TextView && it !is EditText && it.isShown }.map { (it as TextView).text.toString() }
}
