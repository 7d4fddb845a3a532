package com.qualavik.mylittlepet.ui.puzzle

import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.Screens
import com.qualavik.mylittlepet.global.GameDataManager
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.ui.friend.SecondMember
import com.qualavik.mylittlepet.ui.main.AttendanceCheckActivity
import com.qualavik.mylittlepet.ui.main.MoundActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * The puzzle from the menu: a ticket spent on a stage, a move that doesn't match,
 * one that does and wins the stage (score and high score sent), then the ranking with that score.
 * Drawn as a device draws it: the board's art decodes as bitmaps.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PuzzleGameTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Test
    fun winsAStageAndShowsTheScoreInTheRanking() {
        val play = PuzzlePlay(Screens())
        val best = play.winFirstStage("puzzle_board")
        // the board's art, decoded as bitmaps: none is null as a device decodes it
        val board = play.screens.activity.findViewById<PuzzleLayerView>(R.id.view_puzzle_board)
        assertTrue(listOf(board.normalBGBitmap, board.iceBGBitmap, board.iceCoverBitmap, board.questionCoverBitmap,
            board.plusScoreBitmap, board.minusScoreBitmap, (board.selectedView.drawable as BitmapDrawable).bitmap).all { it != null })
        play.click(R.id.btn_ranking)
        assertTrue(play.screens.runUntil { play.screens.activity is PuzzleRankingActivity })
        assertTrue("my score ranked", play.screens.runUntil { play.texts().any { it.startsWith("%,d".format(best)) } })
    }
}

/** The ranking's score tab with 21 members tied on one score: the 21st, on the second page, ranks 1 too. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PuzzleRankingTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Test
    fun keepsATieAcrossTheRankingPages() {
        val play = PuzzlePlay(Screens())
        openPuzzle(play.screens)
        repeat(21) { SecondMember("Tie$it").call("CompleteMission") { param("missionNo", "1").param("score", "1000000") } }
        play.click(R.id.btn_ranking)
        assertTrue(play.screens.runUntil { play.screens.activity is PuzzleRankingActivity })
        play.click(R.id.tv_score_tab)
        val list = play.screens.activity.findViewById<ViewGroup>(R.id.list_view).let { v -> (v.getChildAt(0) as ViewGroup).let { s -> (0 until s.childCount).map(s::getChildAt) }.filterIsInstance<RecyclerView>().single() }
        assertTrue("first page", play.screens.runUntil { list.adapter!!.itemCount == 20 })
        list.scrollToPosition(19)
        assertTrue("second page", play.screens.runUntil { list.adapter!!.itemCount > 20 })
        list.scrollToPosition(20)
        play.screens.pass(600)
        play.screens.picture("puzzle_ranking_tie")
        assertEquals("1", list.findViewHolderForAdapterPosition(20)!!.itemView.findViewById<TextView>(R.id.tv_rank).text.toString())
    }
}

/** Test helper: plays the puzzle through its screens. */
class PuzzlePlay(val screens: Screens) {
    /** From the start to the puzzle's start popup, then stage 1 won (the board, before the match, drawn to [picture] if named); back on the start popup; returns the high score. */
    fun winFirstStage(picture: String? = null): Int {
        val board = startFirstStage()
        board.testBoard(1, BOARD)
        val score = screens.activity.findViewById<BMFontTextView>(R.id.tv_my_score)
        swap(board, 0, 6, 1, 6)                                     // no line of four
        screens.pass(1500)
        assertEquals("0", score.text)
        // each digit of the score's font has a box of its own in the atlas
        assertEquals(10, "0123456789".map { score.fontInfo!!.fontMap[it]!!.let { c -> c.x to c.y } }.toSet().size)
        picture?.let { screens.picture(it) }
        swap(board, 3, 0, 3, 1)                                     // four blues in the bottom row and across, four yellows fall in
        // the cross word and the combo it shows, each letter a glyph of its font, the view as wide as its letters
        screens.pass(900)
        picture?.let { screens.picture("puzzle_combo_words") }
        for (word in listOf("DOUBLE", "2COMBO").map { w -> views(board).single { it is BMFontTextView && it.text == w } as BMFontTextView }) {
            assertEquals("letters without a glyph", "", word.text.filter { word.fontInfo!!.fontMap[it] == null })
            assertTrue(word.text, word.measuredWidth >= word.text.sumOf { (word.fontInfo!!.fontMap[it]!!.xAdvance * word.scale).toInt() })
        }
        assertTrue("stage won", screens.runUntil(30) { shown(R.id.tv_heart_count) != null })
        val best = GameDataManager.myHighScore
        assertTrue(best >= 100)
        screens.pass(600)
        picture?.let { screens.picture("puzzle_high_score") }
        // the high-score popup: its heart drawn, OK across the screen's middle, OK closes it at a finger's tap
        val atMiddle = { v: View -> (v.rootView.width / 2 - IntArray(2).also { v.getLocationInWindow(it) }[0]) in 1 until v.width }
        assertTrue("high score centred", shown(R.id.iv_heart)!!.width > 0 && atMiddle(shown(R.id.btn_ok)!!))
        screens.fingerTap(shown(R.id.btn_ok)!!)
        assertTrue("high score closed", screens.runUntil { shown(R.id.tv_heart_count) == null })
        assertTrue("next stage", screens.runUntil(30) { shown(R.id.tv_challenge) != null })
        assertEquals(1, MyProfile.mpProfile.gameLevel)
        assertEquals("1/3", text(R.id.tv_today_avail))
        // the first tap ends the hearts' count, the next one goes back to the start popup
        assertTrue(screens.runUntil { startPopupShown() || run { shown(R.id.btn_challenge)?.performClick(); screens.pass(600); false } })
        return best
    }

    /** From the start to stage 1 being played (a ticket spent, the tutorial closed). */
    fun startFirstStage(): PuzzleLayerView {
        openPuzzle(screens)
        assertEquals("0/3", text(R.id.tv_today_avail))
        click(R.id.btn_challenge)                                   // StartMission, stage 1
        assertTrue("tutorial", screens.runUntil { shown(R.id.view_pager) != null })
        click(R.id.btn_close)
        return playing()
    }

    fun playing(): PuzzleLayerView {
        val board = screens.activity.findViewById<PuzzleLayerView>(R.id.view_puzzle_board)
        assertTrue("playing", screens.runUntil { board.isShown && board.canTouch && !board.isPaused })
        return board
    }

    /** a drag from one cell to its neighbour, as a finger makes it */
    private fun swap(board: PuzzleLayerView, x1: Int, y1: Int, x2: Int, y2: Int) {
        val from = Point().also { board.getPuzzleCellCenterPos(board.puzzleBoard!!.getPuzzleCell(x1, y1), it) }
        val to = Point().also { board.getPuzzleCellCenterPos(board.puzzleBoard!!.getPuzzleCell(x2, y2), it) }
        val t = SystemClock.uptimeMillis()
        for ((action, pt) in listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to)) {
            val event = MotionEvent.obtain(t, t, action, pt.x.toFloat(), pt.y.toFloat(), 0)
            board.cellContainer.dispatchTouchEvent(event)
            event.recycle()
        }
    }

    private fun startPopupShown() = views(screens.activity.window.decorView).any { it is GameMainPopupView && it.isShown }

    fun shown(id: Int): View? = views(screens.activity.window.decorView).lastOrNull { it.id == id && it.isShown }

    fun shownText(text: String) = views(screens.activity.window.decorView).last { it is TextView && it.isShown && it.text == text }

    fun click(id: Int) {
        screens.pass(600)
        val view = shown(id)
        assertTrue("no ${screens.activity.resources.getResourceEntryName(id)}", view != null)
        view!!.performClick()
    }

    private fun text(id: Int) = (shown(id) as TextView).text.toString()

    fun texts() = views(screens.activity.window.decorView).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()
}


/** From the start: a first run, the room's menu, its game entry, up to the start popup. */
fun openPuzzle(screens: Screens) {
    // the host plays the puzzle's raw sounds (Robolectric's media player needs to be told they play);
    // an hour long, as the shadow's loop of a short one floods the looper after a few games
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_600_000, 0) }
    screens.firstRun()
    if (screens.runUntil(3) { screens.activity is AttendanceCheckActivity }) assertTrue(screens.back())
    screens.tap(R.id.btn_mound)
    assertTrue("menu", screens.runUntil { screens.activity is MoundActivity })
    screens.tap(R.id.menu_game)
    assertTrue("puzzle", screens.runUntil { screens.activity is PuzzleGameActivity })
    assertTrue("start popup", screens.runUntil(30) {
        screens.activity.window.decorView.findViewById<View>(R.id.btn_challenge)?.isShown == true
    })
}

/**
 * colours by row (0 at the bottom), no line of four; swapping (3,0) and (3,1) lines up four blues in the bottom row
 * and four on the diagonal from (0,3) (a cross: DOUBLE); the yellows of row 1, (2,2) and the swapped (3,1) then fall
 * into the bottom row, a second line of four (2COMBO) of the board's own cells, whatever colours come in at the top
 */
private val BOARD = arrayOf(
    intArrayOf(2, 2, 2, 3, 4), intArrayOf(3, 3, 2, 2, 1), intArrayOf(4, 2, 3, 2, 3), intArrayOf(2, 2, 3, 4, 0),
    intArrayOf(3, 4, 0, 1, 2), intArrayOf(0, 1, 2, 3, 4), intArrayOf(2, 3, 4, 0, 1))

