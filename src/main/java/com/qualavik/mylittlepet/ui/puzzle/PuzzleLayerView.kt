/*
 * Draws and runs a match-three puzzle board as an Android FrameLayout, and acts as the PuzzleLayer
 * that a PuzzleBoard reports cell adds, moves, crashes and matches to. initControls must run
 * first: it decodes the bitmaps, works out board and cell geometry, and stacks the child layers
 * for decoration, cells, the selection marker and score text. startGame builds a seeded
 * PuzzleBoard and links it back to this view. Touches on the cell container become a tap-select or
 * a swipe, and a swap then runs a chain of delayed messages (swap, check matches, check drops,
 * next combo) tracked in commands. The pig and portion frame effects use DelayCommand chains too,
 * and board row 0 is drawn at the bottom.
 */
package com.qualavik.mylittlepet.ui.puzzle

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ImageView.ScaleType
import android.widget.LinearLayout

import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.util.AnimUtil
import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.appframework.util.GarbageViewManager
import com.qualavik.appframework.util.getDp2px
import com.qualavik.appframework.util.getDrawableCompat
import com.qualavik.mylittlepet.R

import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sign

/**
 * 퍼즐 테이블 그림 처리 뷰
 */
class PuzzleLayerView : FrameLayout, PuzzleLayer {
    /**
     * Decoded in initControls. normalBGBitmap is the background given to every new PuzzleView and
     * restored by makeNormal, while the ice and question bitmaps are used by setPuzzleState.
     */
    var normalBGBitmap: Bitmap? = null
    var iceBGBitmap: Bitmap? = null
    var iceCoverBitmap: Bitmap? = null
    var questionCoverBitmap: Bitmap? = null
    /**
     * Indexed by PuzzleColor ordinal in addPuzzleCell, so it needs an entry for every color
     * ordinal the board produces. It is assigned only in initControls.
     */
    lateinit var puzzleBitmaps: Array<Bitmap>
        private set
    /**
     * Three poison stages: setPuzzleState uses index 0 for Poison1, 1 for Poison3 and 2 for
     * PoisonFinal, and poisonBGBitmaps is indexed the same way.
     */
    lateinit var poisonCoverBitmaps: Array<Bitmap>
    lateinit var poisonBGBitmaps: Array<Bitmap>
    var plusScoreBitmap: Bitmap? = null
    var minusScoreBitmap: Bitmap? = null

    /**
     * isStarted is set by startGame, and pauseGame and resumeGame do nothing until it is true.
     * isPaused only blocks handleContainerTouch, so delayed commands keep running.
     */
    var isStarted = false
    var isPaused = false

    // 퍼즐 보드 전체의 그리기 좌표
    var boardLeftMargin = 0
    /**
     * These are offsets from this view's edges to the board area, and every pixel position below
     * adds them. They change only when initControls gets a non-null margin rect and otherwise keep
     * their previous values (0 at first).
     */
    var boardTopMargin = 0
    var boardRightMargin = 0
    var boardBottomMargin = 0

    // 보드 데코 레이어. 보드 주위를 장식하는 그림 레이어이다.
    lateinit var boardDecoLayer: FrameLayout

    // 퍼즐을 담는 컨테이너 레이어. 이레이어에 퍼즐을 컨트롤한다
    lateinit var cellContainer: FrameLayout
    /**
     * Marker image one cell in size, with no inset, that showSelectedRect moves over the selected
     * cell and shows or hides.
     */
    lateinit var selectedView: ImageView

    // 스코어 텍스트를 그리는 레이어.
    lateinit var scoreLayer: FrameLayout
    /**
     * pigDrawables holds 28 frames, one per step of applyNextPigFrame, and its size decides when
     * that effect ends. portionDrawables holds 18 frames, and its last entry repeats frame 00.
     */
    lateinit var pigDrawables: Array<Drawable>
    lateinit var portionDrawables: Array<Drawable>
    /**
     * Pixel values converted from dp in initControls. cellPadding is passed to every PuzzleView,
     * portionPadding to the portion frames, and extraScoreMargin has no use in this class.
     */
    var cellPadding = 0
    var portionPadding = 0
    var extraScoreMargin = 0

    /**
     * Callbacks to the host screen for effect and turn boundaries, obstacles, score adjustment and
     * match reports, plus a query for fever mode.
     */
    interface PuzzleLayerViewListener {
        fun onPuzzleEffectStarted()
        fun onPuzzleEffectEnded()
        fun onPuzzleTurnStarted()
        fun onPuzzleTurnEnded(combo: Int)
        fun onPuzzleObstacleAdded(obstacle: PuzzleState, cell: PuzzleCell)
        // 퍼즐 조합 점수 계산. 최종 점수를 반환한다
        fun onPuzzleCalcScore(combo: Int, matches: ArrayList<PuzzleMatch>, score: Int, puzzleCount: Int): Int
        /**
         * Receives the final score after any fever doubling, and the center of the match cell in
         * this view's pixel coordinates.
         */
        fun onPuzzleFindMatches(combo: Int, matches: ArrayList<PuzzleMatch>, score: Int, puzzleCount: Int, puzzleColor: PuzzleColor, hasRotten: Boolean, centerX: Int, centerY: Int)
        fun isFeverMode():Boolean
    }

    /**
     * startGame saves and restores this across its call to destroy, so the host listener survives
     * a restart.
     */
    var listener: PuzzleLayerViewListener? = null
    var mediaPlayer: MediaPlayer? = null

    /**
     * Match built by crashRandomPuzzleType. applyNextPigFrame returns at once while it is null,
     * and destroy clears it, which stops a running pig animation at its next step.
     */
    var pigMatch: PuzzleMatch? = null
    /**
     * One-shot flags used by the next addPuzzleCell. Poison wins if both are set, and the question
     * flag then waits for a later cell.
     */
    var needQuestion = false
    var needPoison = false
    /**
     * Bitmap font data fetched from GameResManager in setFontInfo. Fever mode uses feverScoreInfo
     * in place of scoreFontInfo.
     */
    var scoreFontInfo : BMFontInfo? = null
    var feverScoreInfo: BMFontInfo? = null
    var comboFontInfo : BMFontInfo? = null
    var tupleFontInfo : BMFontInfo? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    companion object {
        // Times are in milliseconds. Each animation time is also the delay before the next step:
        // swap, then check matches; crash, then check drops; drop, then check the next combo.
        const val DROP_ANIM_TIME: Long = 250
        private const val SWAP_ANIM_TIME: Long = 100
        const val CRASH_ANIM_TIME: Long = 350
        private const val TEXT_SHOW_TIME: Long = 2000
        // The score text scale is 1 + (combo − 1) × 0.2, capped at 2.0. For example, combo 3 gives
        // 1.4, and combo 6 or more gives 2.0.
        private const val MIN_SCORE_SCALE = 1.0f
        private const val MAX_SCORE_SCALE = 2.0f
        private const val SCORE_SCALE_STEP = 0.2f
        // Message ids sent through sendMessage and dispatched by handleMessage.
        private const val MSG_SWAPPED = 1
        private const val MSG_CHECK_NEXT_COMBO = 2
        private const val MSG_CHECK_DROP = 3
    }

    /**
     * Must run before startGame and before any PuzzleLayer callback, since the lateinit layers and
     * bitmaps are set here. Example: width 1000, margins 50 and 50, cols 8 gives boardWidth 900
     * and cellWidth 112 (integer division). The cell view then grows by the left and right inset.
     */
    fun initControls(width: Int, height: Int, cols: Int, rows: Int,
                     bitmaps: Array<Bitmap>, selected: Bitmap?,
                     containerMagrin: Rect?, puzzleInset: Rect) {

        plusScoreBitmap = BitmapFactory.decodeResource(resources, R.drawable.pg_time_plus)
        minusScoreBitmap = BitmapFactory.decodeResource(resources, R.drawable.pg_time_minus)
        normalBGBitmap = BitmapFactory.decodeResource(resources, R.drawable.pg_puzzle_normal)
        iceBGBitmap = BitmapFactory.decodeResource(resources, R.drawable.pg_puzzle_ice)
        iceCoverBitmap = BitmapFactory.decodeResource(resources, R.drawable.pg_ice_cover)
        questionCoverBitmap = BitmapFactory.decodeResource(resources, R.drawable.pg_question_box)
        poisonCoverBitmaps = arrayOf(
            BitmapFactory.decodeResource(resources, R.drawable.pg_poison_1_cover),
            BitmapFactory.decodeResource(resources, R.drawable.pg_poison_2_cover),
            BitmapFactory.decodeResource(resources, R.drawable.pg_poison_3_cover)
        )
        poisonBGBitmaps = arrayOf(
            BitmapFactory.decodeResource(resources, R.drawable.pg_puzzle_poison_1),
            BitmapFactory.decodeResource(resources, R.drawable.pg_puzzle_poison_2),
            BitmapFactory.decodeResource(resources, R.drawable.pg_puzzle_poison_3)
        )

        // Loads the bitmap fonts and both frame-animation drawable arrays before the layers that
        // use them are built.
        setFontInfo()
        loadPigImages(resources)
        loadPortionImages(resources)

        cellPadding = getDp2px(8f)
        portionPadding = getDp2px(2f)
        extraScoreMargin = getDp2px(7f)

        // A null margin rect leaves the margins unchanged, so board size falls back to the full
        // width and height on first use.
        if (null != containerMagrin) {
            boardLeftMargin = containerMagrin.left
            boardRightMargin = containerMagrin.right
            boardTopMargin = containerMagrin.top
            boardBottomMargin = containerMagrin.bottom
        }
        boardWidth = width - boardLeftMargin - boardRightMargin
        boardHeight = height - boardTopMargin - boardBottomMargin
        this.cols = cols
        this.rows = rows
        cellWidth = boardWidth / cols
        cellViewWidth = cellWidth + puzzleInset.left + puzzleInset.right
        cellHeight = boardHeight / rows
        cellViewHeight = cellHeight + puzzleInset.top + puzzleInset.bottom
        this.puzzleBitmaps = bitmaps
        this.containerMagrin = containerMagrin
        this.puzzleInset = puzzleInset

        // Fixed dp size and position for the decoration layer, independent of the width and height
        // arguments. Children are drawn in the order added: decoration, cells, selection marker,
        // then score text on top.
        boardDecoLayer = FrameLayout(context)
        val deco_lp = LayoutParams(getDp2px(321f), getDp2px(428f))
        deco_lp.setMargins(getDp2px(25f), getDp2px(137f), 0, 0)
        addView(boardDecoLayer, deco_lp)

        // Only the cell container takes touches. handleContainerTouch's return value decides
        // whether the rest of the gesture reaches it.
        cellContainer = FrameLayout(context)
        cellContainer.setOnTouchListener { _, event ->
            handleContainerTouch(event)
        }
        val cc_lp = LayoutParams(width, height)
        cc_lp.gravity = Gravity.CENTER
        addView(cellContainer, cc_lp)

        selectedView = ImageView(context)
        selectedView.setImageBitmap(selected)
        selectedView.scaleType = ScaleType.FIT_XY
        selectedView.visibility = View.INVISIBLE
        addView(selectedView, LayoutParams(cellWidth, cellHeight))

        scoreLayer = FrameLayout(context)
        // The score layer shares cc_lp with the cell container, so both cover the same width ×
        // height centered area.
        addView(scoreLayer, cc_lp)
    }

    /**
     * Frames for the portion effect, played by applyNextPortionFrame with timings from
     * portionDelayTimes.
     */
    private fun loadPortionImages(resources: Resources) {
        portionDrawables = arrayOf(
            resources.getDrawableCompat(R.drawable.effect_portion_00),
            resources.getDrawableCompat(R.drawable.effect_portion_01),
            resources.getDrawableCompat(R.drawable.effect_portion_02),
            resources.getDrawableCompat(R.drawable.effect_portion_03),
            resources.getDrawableCompat(R.drawable.effect_portion_04),
            resources.getDrawableCompat(R.drawable.effect_portion_05),
            resources.getDrawableCompat(R.drawable.effect_portion_06),
            resources.getDrawableCompat(R.drawable.effect_portion_07),
            resources.getDrawableCompat(R.drawable.effect_portion_08),
            resources.getDrawableCompat(R.drawable.effect_portion_09),
            resources.getDrawableCompat(R.drawable.effect_portion_10),
            resources.getDrawableCompat(R.drawable.effect_portion_11),
            resources.getDrawableCompat(R.drawable.effect_portion_12),
            resources.getDrawableCompat(R.drawable.effect_portion_13),
            resources.getDrawableCompat(R.drawable.effect_portion_14),
            resources.getDrawableCompat(R.drawable.effect_portion_15),
            resources.getDrawableCompat(R.drawable.effect_portion_16),
            resources.getDrawableCompat(R.drawable.effect_portion_00),
        )
    }

    /**
     * Frames for the pig effect, played by applyNextPigFrame with timings from pigDelayTimes. The
     * two arrays both have 28 entries.
     */
    fun loadPigImages(resources: Resources) {
        pigDrawables = arrayOf(
            resources.getDrawableCompat(R.drawable.effect_pig_01),
            resources.getDrawableCompat(R.drawable.effect_pig_02),
            resources.getDrawableCompat(R.drawable.effect_pig_03),
            resources.getDrawableCompat(R.drawable.effect_pig_04),
            resources.getDrawableCompat(R.drawable.effect_pig_05),
            resources.getDrawableCompat(R.drawable.effect_pig_06),
            resources.getDrawableCompat(R.drawable.effect_pig_07),
            resources.getDrawableCompat(R.drawable.effect_pig_08),
            resources.getDrawableCompat(R.drawable.effect_pig_09),
            resources.getDrawableCompat(R.drawable.effect_pig_10),
            resources.getDrawableCompat(R.drawable.effect_pig_11),
            resources.getDrawableCompat(R.drawable.effect_pig_12),
            resources.getDrawableCompat(R.drawable.effect_pig_13),
            resources.getDrawableCompat(R.drawable.effect_pig_14),
            resources.getDrawableCompat(R.drawable.effect_pig_15),
            resources.getDrawableCompat(R.drawable.effect_pig_16),
            resources.getDrawableCompat(R.drawable.effect_pig_17),
            resources.getDrawableCompat(R.drawable.effect_pig_18),
            resources.getDrawableCompat(R.drawable.effect_pig_19),
            resources.getDrawableCompat(R.drawable.effect_pig_20),
            resources.getDrawableCompat(R.drawable.effect_pig_21),
            resources.getDrawableCompat(R.drawable.effect_pig_22),
            resources.getDrawableCompat(R.drawable.effect_pig_23),
            resources.getDrawableCompat(R.drawable.effect_pig_24),
            resources.getDrawableCompat(R.drawable.effect_pig_25),
            resources.getDrawableCompat(R.drawable.effect_pig_26),
            resources.getDrawableCompat(R.drawable.effect_pig_27),
            resources.getDrawableCompat(R.drawable.effect_pig_28),
        )
    }

    /**
     * Looks up the four bitmap fonts used for match score, fever score, combo and multi-match
     * text.
     */
    private fun setFontInfo() {
        scoreFontInfo = GameResManager.getBMFontInfo(GameResManager.BMFONT_MATCH)
        feverScoreInfo = GameResManager.getBMFontInfo(GameResManager.BMFONT_MATCH_FEVER)
        comboFontInfo = GameResManager.getBMFontInfo(GameResManager.BMFONT_COMBO)
        tupleFontInfo = GameResManager.getBMFontInfo(GameResManager.BMFONT_CROSS)
    }

    /**
     * destroy sets listener to null, so it is held in a local and put back. On the first start
     * destroy returns early because there is no board yet.
     */
    fun startGame(seed:Int) {
        val lis = listener
        destroy()
        listener = lis
        // Hides the selection marker. firstSelectedCell is already null at this point, so this
        // plays no sound and makes no board call.
        showSelectedRect(null)
        isStarted = true
        canTouch = true
        isPaused = false
        // The board gets its back-reference only after it is constructed, so PuzzleLayer callbacks
        // reach this view from then on.
        puzzleBoard = PuzzleBoard(cols, rows, seed)
        puzzleBoard!!.puzzleLayer = this
    }

    /**
     * Does nothing if a player already exists. Otherwise it creates one for the raw resource, sets
     * it to loop and starts it.
     */
    fun startBGM() {
        if (null != mediaPlayer)
            return

        mediaPlayer = MediaPlayer.create(context, R.raw.pg_silence)
        mediaPlayer!!.isLooping = true
        mediaPlayer!!.start()
    }

    /**
     * Stops and releases the player, then sets it to null so a later startBGM creates a fresh one.
     */
    fun stopBGM() {
        if (null == mediaPlayer)
            return

        mediaPlayer!!.stop()
        mediaPlayer!!.release()
        mediaPlayer = null
    }

    /**
     * Passes a seed and a color grid to the current board, so it needs startGame to have run.
     */
    fun testBoard(seed: Int, colors: Array<IntArray>) {
        puzzleBoard!!.testBoard(seed, colors)
    }

    /**
     * Resets per-game state but keeps the layers. The score layer is swapped for a new one, with
     * the old one and its fading texts handed to GarbageViewManager. The new layer is added last,
     * so it stays on top.
     */
    fun destroy() {
        if (null == puzzleBoard)
            return

        clearAllPuzzleCells()

        val old_lp = scoreLayer.layoutParams
        GarbageViewManager.addGarbageView(scoreLayer)
        scoreLayer = FrameLayout(context)
        addView(scoreLayer, old_lp)

        // Clearing commands turns pending message and portion callbacks into no-ops, because they
        // act only if they can remove themselves from the list.
        rottenCells.clear()
        portionCells = null
        puzzleBoard!!.puzzleLayer = null
        puzzleBoard = null
        listener = null
        boardDecoLayer.removeAllViews()
        pigMatch = null
        needQuestion = false
        needPoison = false
        firstSelectedCell = null
        commands.clear()
    }

    /**
     * Null before startGame and after destroy. handleMessage checks it, but most other methods use
     * !! on it.
     */
    var puzzleBoard: PuzzleBoard? = null
    /**
     * Maps puzzleId to the cell's view. crashPuzzleCell removes the entry before the crash
     * animation, so later lookups skip cells that are fading out.
     */
    var cellViewMap = HashMap<Int, PuzzleView>()

    var cols = 0
    var rows = 0
    var cellWidth = 0
    var cellHeight = 0

    var boardWidth = 0
    var boardHeight = 0

    var cellViewWidth = 0
    var cellViewHeight = 0

    /**
     * Stored from initControls. movePuzzleCellView dereferences puzzleInset with !!, so it must be
     * set before any cell is added.
     */
    var containerMagrin: Rect? = null
    var puzzleInset: Rect? = null

    /**
     * Removes every cell view and its map entry. Views that are still animating a crash have
     * already left the map.
     */
    override fun clearAllPuzzleCells() {
        cellContainer.removeAllViews()
        cellViewMap.clear()
    }

    /**
     * Creates the view with the color bitmap and normal background, then places it at once with
     * duration 0. isInitial has no effect here.
     */
    override fun addPuzzleCell(cell: PuzzleCell, x: Int, y: Int, isInitial: Boolean) {
        val cellView = PuzzleView(context,
                cell,
            puzzleBitmaps[cell.puzzleColor.ordinal],
                normalBGBitmap,
                cellPadding)

        val lp = LayoutParams(cellViewWidth, cellViewHeight)
        cellContainer.addView(cellView, lp)
        cellViewMap[cell.puzzleId] = cellView

        movePuzzleCellView(cellView, x,y,0)

        // Consumes at most one pending obstacle flag per added cell, turning the new cell into a
        // first-stage poison cell or a question cell.
        if(needPoison) {
            setPuzzleState(cell, cellView, PuzzleState.Poison1)
            needPoison = false
        } else if(needQuestion) {
            setPuzzleState(cell, cellView, PuzzleState.Question)
            needQuestion = false
        }
    }

    /**
     * Ids with no view are ignored. Swaps animate over 100 ms and drops over 250 ms.
     */
    override fun movePuzzleCell(cell: PuzzleCell, x: Int, y: Int, isSwap: Boolean) {
        val cellView = cellViewMap[cell.puzzleId] ?: return

        movePuzzleCellView(cellView, x,y, if (isSwap) SWAP_ANIM_TIME else DROP_ANIM_TIME)
    }

    /**
     * Also drops the cell from rottenCells so makeRotten never advances it. clearAnimation cancels
     * any move still running before the crash effect starts.
     */
    override fun crashPuzzleCell(cell: PuzzleCell) {
        val cellView = cellViewMap[cell.puzzleId] ?: return

        rottenCells.remove(cell)
        cellViewMap.remove(cell.puzzleId)
        cellView.clearAnimation()
        startCrashAnimation(cellView)
    }

    /**
     * Fades alpha from 1 to 0.2 and scales from 0.95 to 1.25 over 350 ms, accelerating. fillAfter
     * keeps the last frame until the alpha animation's end listener hands the view to
     * GarbageViewManager. The scale pivot is the view's translation plus half its size.
     */
    fun startCrashAnimation(cellView: PuzzleView) {
        val aniSet = AnimationSet(true)
        aniSet.fillAfter = true
        aniSet.interpolator = AccelerateInterpolator()
        val ap = AlphaAnimation(1.0f, 0.2f)
        aniSet.addAnimation(ap)
        ap.duration = CRASH_ANIM_TIME
        ap.setAnimationListener(object : AnimUtil.SimpleAnimListener(cellView) {
            override fun onAnimationEnd(animation: Animation) {
                val v = data as FrameLayout
                GarbageViewManager.addGarbageView(v)
            }
        })
        val sp = ScaleAnimation(0.95f, 1.25f, 0.95f, 1.25f
                , Animation.ABSOLUTE, cellView.translationX + cellView.width / 2
                , Animation.ABSOLUTE, cellView.translationY + cellView.height / 2)
        aniSet.addAnimation(sp)
        sp.duration = CRASH_ANIM_TIME

        cellView.startAnimation(aniSet)
    }

    /**
     * Needs a non-empty matches list. A Custom match scores puzzleCount × 100. Otherwise: under 4
     * cells is 1 point, 4 to 7 cells is 2^(n−4), and 8 or more is 8 + (n−7) × 4. A combo above 1
     * adds 2^(combo−1), the total is then multiplied by 100, and a rotten cell makes it negative.
     * Example: 5 cells at combo 3 gives (2 + 4) × 100 = 600, or −600 with a rotten cell.
     */
    private fun calcScore(matches: ArrayList<PuzzleMatch>, combo: Int, puzzleCount: Int, hasRotten: Boolean): Int {
        if(matches[0].direction == PuzzleMatch.Direction.Custom) {
            return puzzleCount * 100
        }

        var score = 0
        if (puzzleCount < 4) {
            score = 1
        } else if (puzzleCount < 8) {
            // 4개 1, 5개 2, 6개 4, 7개 8
            score += 2.0.pow((puzzleCount - 4).toDouble()).toInt()
        } else {
            score += 8 + (puzzleCount - 7) * 4
        }
        if (combo > 1) {
            score += 2.0.pow((combo - 1).toDouble()).toInt()
        }
        score *= 100
        if(hasRotten)
            score *= -1

        return score
    }


    /**
     * Waits for the crash animation, then checks drops. handleMsgCheckDrop then waits the drop
     * time before checking the next combo.
     */
    override fun onNeedCheckDrop() {
        sendMessage(
            MSG_CHECK_DROP,
            CRASH_ANIM_TIME
        )
    }

    // 4개 이하: 1점
    // 5개: 2점
    // 6개: 4점
    // 7개: 8점
    // 8개: 8 + 4 = 12점 (이후 1개당 4점)
    // 9개: 16점
    // 10개: 20점
    // 콤보가 2 이상이면 2^(콤보 - 1)점을 더하고, 최종적으로 100을 곱한다.
    override fun onPuzzleCellMatches(combo: Int, matches: ArrayList<PuzzleMatch>, puzzleCount: Int, centerX: Int, centerY: Int, hasRotten:Boolean) {
        // The listener may change the base score, and the difference becomes extraScore. Fever
        // doubles both parts. Example: base 600 and listener result 800 gives extra 200, which
        // fever turns into 1200 + 400 = 1600 for onPuzzleFindMatches.
        var matchScore = calcScore(matches, combo, puzzleCount, hasRotten)
        val listener = this.listener
        var feverMode = false
        var finalScore = listener?.onPuzzleCalcScore(combo, matches, matchScore, puzzleCount) ?: matchScore
        if (listener != null) {
            feverMode = listener.isFeverMode()
        }

        var extraScore = finalScore - matchScore
        if(feverMode) {
            matchScore *= 2
            extraScore *= 2
            finalScore = matchScore + extraScore
        }

        // The score text always appears. The combo text appears only from combo 2, and the
        // multi-match text only when more than one match was found in this step.
        showScoreView(centerX, centerY, matchScore, extraScore, combo, feverMode)
        if(combo > 1) {
            showComboView(centerX, centerY, combo)
        }
        if(matches.size > 1) {
            showTupleView(centerX, centerY, matches.size)
        }

        val findListener = this.listener
        if(findListener != null) {
            // Converts the board cell to pixels with row 0 at the bottom. Example: rows 8 and
            // centerY 0 gives the eighth row from the top.
            val pt_x = boardLeftMargin + centerX * cellWidth + cellWidth / 2
            val pt_y = boardTopMargin + (rows - centerY - 1) * cellHeight + cellHeight / 2
            findListener.onPuzzleFindMatches(combo, matches, finalScore, puzzleCount, matches[0].puzzleColor, hasRotten, pt_x, pt_y)
        }
    }

    /**
     * Pixel center Y of the fourth row from the bottom. With rows 8, that is row index 4 from the
     * top.
     */
    fun getPuzzleBoardCenterY():Int {
        return boardTopMargin + (rows -4)*cellHeight + cellHeight/2
    }

    /**
     * In this file, touch is enabled again only here, in startGame, and at the end of the portion
     * effect.
     */
    override fun onPuzzleCellCrashEnd(combo: Int) {
        canTouch = true
        listener?.onPuzzleTurnEnded(combo)
    }

    /**
     * X uses boardWidth × x / cols rather than x × cellWidth, so integer rounding is spread across
     * columns. Example: 900, x 7, cols 8 gives 787, not 784. Y is measured from the bottom: y 0
     * puts the view's top one row height above the board's bottom edge. The inset is subtracted so
     * the larger cell view stays centered.
     */
    private fun movePuzzleCellView(iv: PuzzleView, x: Int, y: Int, duration:Long) {
        val newTransX = boardLeftMargin + (boardWidth *x)/cols - puzzleInset!!.left
        val newTransY = boardTopMargin + boardHeight - ((y + 1) *boardHeight)/rows - puzzleInset!!.top

        if(duration == 0L) {
            iv.translationX = newTransX.toFloat()
            iv.translationY = newTransY.toFloat()
        } else {
            // iv를 실제 위치로 먼저 옮긴 뒤, 이전 위치에서부터 이동하는 애니메이션을 보여준다.
            val transX = newTransX.toFloat() - iv.translationX
            // The TranslateAnimation starts at minus the offset and ends at 0, so the view appears
            // to slide from its old place to its new one.
            val transY = newTransY.toFloat() - iv.translationY
            iv.translationX = newTransX.toFloat()
            iv.translationY = newTransY.toFloat()
            val aniSet = TranslateAnimation(
                Animation.ABSOLUTE, -transX,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.ABSOLUTE, -transY,
                Animation.RELATIVE_TO_SELF, 0f)
            aniSet.duration = duration
            iv.startAnimation(aniSet)
        }
    }

    /**
     * Pending DelayCommands. Message and portion callbacks run only if they can remove themselves,
     * so clearing the list cancels them. Pig frame callbacks do not check this.
     */
    var commands = ArrayList<Command>()
    private fun sendMessage(messageId: Int, delay: Long) {
        val cmd = DelayCommand(delay)
                .tag(messageId)
                .listener {command:Command ->
                    if(commands.remove(command)) {
                        handleMessage(command.tag)
                    }
                }.execute()
        commands.add(cmd)
    }

    /**
     * Messages that arrive after destroy are dropped because the board is null.
     */
    private fun handleMessage(messageId:Int) {
        if(puzzleBoard == null) return

        when (messageId) {
            MSG_SWAPPED -> handleMsgSwapped()
            MSG_CHECK_NEXT_COMBO -> handleMsgCheckNextCombo()
            MSG_CHECK_DROP -> handleMsgCheckDrop()
        }
    }

    /**
     * Does nothing if either cell is ice. Otherwise it blocks touch, starts the turn, lets the
     * board swap and move the cells, and checks for matches once the swap animation has finished.
     */
    private fun swapPuzzleCell(cell1: PuzzleCell?, cell2: PuzzleCell?) {
        if (cell1 == null || cell2 == null) return
        if(cell1.puzzleSate == PuzzleState.Ice || cell2.puzzleSate == PuzzleState.Ice) {
            return
        }

        GameSoundPool.playSound("pg_swap", 0, 0L)
        canTouch = false
        listener?.onPuzzleTurnStarted()
        puzzleBoard!!.swapPuzzleCell(cell1, cell2)
        sendMessage(MSG_SWAPPED, SWAP_ANIM_TIME)
    }

    private fun handleMsgSwapped() {
        puzzleBoard!!.checkMatches()
    }

    private fun handleMsgCheckDrop() {
        puzzleBoard!!.checkDrops()
        sendMessage(MSG_CHECK_NEXT_COMBO, DROP_ANIM_TIME)
    }

    private fun handleMsgCheckNextCombo() {
        puzzleBoard!!.checkMatches()
    }


    var canTouch = false
    var isDown = false

    /**
     * posDragStart and posDragEnd are board cell coordinates with y upward, and ptDragStart is the
     * raw touch pixel. selectPuzzleCell and showSelectedRect also reuse the two positions as
     * scratch.
     */
    var posDragStart = Point()
    var posDragEnd = Point()
    var ptDragStart = Point()

    var swipeDetected = false   // 플린핑 처리 플래그

    /**
     * Returns isDown, so a gesture that starts outside the board returns false on ACTION_DOWN and
     * its later events do not come here. A move only marks a swipe once the finger reaches another
     * cell. The swap itself is decided at ACTION_UP.
     */
    private fun handleContainerTouch(event: MotionEvent) : Boolean {
        if(!canTouch || isPaused)
            return false

        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                if (!isEventBoardOutside(event)) {
                    isDown = true
                    swipeDetected = false
                    ptDragStart.set(event.x.toInt(), event.y.toInt())
                    convertEventToPos(event, posDragStart)
                    posDragEnd.set(posDragStart.x, posDragStart.y)
                }
            }
            MotionEvent.ACTION_OUTSIDE -> {
                isDown = false
                checkPuzzleCellSwap(event)
            }
            MotionEvent.ACTION_UP -> {
                isDown = false
                checkPuzzleCellSwap(event)
            }
            MotionEvent.ACTION_CANCEL -> {
                isDown = false
            }

            MotionEvent.ACTION_MOVE -> {
                if(isDown && !swipeDetected) {
                    convertEventToPos(event, posDragEnd)
                    if (posDragStart != posDragEnd) {
                        swipeDetected = true
                    }
                }
            }
        }

        return isDown
    }

    /**
     * Touches exactly on the board edge count as inside.
     */
    private fun isEventBoardOutside(event: MotionEvent): Boolean {
        if (event.x < boardLeftMargin) return true
        if (event.x > boardLeftMargin + boardWidth) return true
        if (event.y < boardTopMargin) return true
        return event.y > boardTopMargin + boardHeight
    }

    /**
     * Flips Y so row 0 is at the bottom; the boardBottomMargin terms cancel out. Example: top 100,
     * boardHeight 800, rows 8, event.y 850 gives ptY 50, which is row 0. Results are clamped to
     * the grid.
     */
    private fun convertEventToPos(event: MotionEvent, pos: Point) {
        val ptX = (event.x - boardLeftMargin).toInt()
        val ptY = (boardTopMargin + boardHeight + boardBottomMargin - event.y).toInt() - boardBottomMargin
        var posX = ptX *cols / boardWidth
        val posY : Int

        if (posX < 0) {
            posX = 0
        } else if (posX > (cols - 1)) {
            posX = cols - 1
        }
        posY = ptY*rows / boardHeight
        if (posY < 0) {
            pos.y = 0
        } else if (posY > (rows - 1)) {
            pos.y = rows - 1
        } else {
            pos.y = posY
        }

        pos.x = posX
    }

    /**
     * Each axis divides the drag by half a cell using integer division, so its sign is −1, 0 or 1.
     * Example: cellWidth 100 gives a stride of 50; a 70 px drag moves one column and a 40 px drag
     * none. Both axes can move, which targets a diagonal neighbor, and Y is positive upward.
     */
    private fun checkPuzzleCellSwap(event: MotionEvent) {
        // dragging이었나 판정
        val diffX = event.x.toInt() - ptDragStart.x
        val diffY = ptDragStart.y - event.y.toInt()

        val dragStrideX = (cellWidth *0.5f).toInt()
        val dragStrideY = (cellHeight *0.5f).toInt()

        val scaleX = (diffX / dragStrideX).sign
        val scaleY = (diffY / dragStrideY).sign

        posDragEnd.set(posDragStart.x + scaleX, posDragStart.y + scaleY)
        if(posDragEnd.x < 0)
            posDragEnd.x = 0
        else if(posDragEnd.x > (cols - 1))
            posDragEnd.x = (cols - 1)
        if(posDragEnd.y < 0)
            posDragEnd.y = 0
        else if(posDragEnd.y > (rows - 1))
            posDragEnd.y = (rows - 1)
        // With no move, a tap selects the start cell. A swipe that ends back in its own cell does
        // nothing.
        if (posDragStart == posDragEnd) {
            if(!swipeDetected) {
                selectPuzzleCell(puzzleBoard!!.getPuzzleCell(posDragStart.x, posDragStart.y))
            }
            return
        }
        val cell1 = puzzleBoard!!.getPuzzleCell(posDragStart.x, posDragStart.y)
        val cell2 = puzzleBoard!!.getPuzzleCell(posDragEnd.x, posDragEnd.y)
        if (cell1 == null || cell2 == null) {
            return
        }
        swapPuzzleCell(cell1, cell2)
        selectPuzzleCell(null)
    }


    /**
     * The first cell of a two-tap swap. showSelectedRect keeps it, the marker and the enlarged
     * view in step.
     */
    var firstSelectedCell: PuzzleCell? = null
    /**
     * If there is no live selection, it selects the cell. Tapping the same cell or empty space
     * deselects. A second cell within one step on both axes, diagonals included, is swapped with
     * the first; a farther cell becomes the new selection.
     */
    private fun selectPuzzleCell(cell: PuzzleCell?) {
        if (firstSelectedCell == null || cellViewMap[firstSelectedCell!!.puzzleId] == null) {
            showSelectedRect(cell)
        } else if (firstSelectedCell == cell) {
            // 이미 선택한 것과 동일한 것을 눌렀다
            showSelectedRect(null)
        } else if (cell == null) {
            // 다른 곳을 눌렀다
            showSelectedRect(null)
        } else {
            // 두번째 cell을 선택한 경우다.
            puzzleBoard!!.getPuzzleCellPos(firstSelectedCell!!, posDragStart)
            puzzleBoard!!.getPuzzleCellPos(cell, posDragEnd)
            if (abs(posDragStart.x - posDragEnd.x) > 1 || abs(posDragStart.y - posDragEnd.y) > 1) {
                // 인사이드한 것이 아니다.. 이동금지
                showSelectedRect(cell)
            } else {
                // 스왑하기 로직
                swapPuzzleCell(firstSelectedCell, cell)
                showSelectedRect(null)
            }
        }
    }
    /**
     * Ice cells cannot be selected and count as null. The old selection shrinks back to normal
     * size, and a deselect sound plays only when a selection is cleared. The new cell is enlarged
     * to 1.2 and must have a view.
     */
    private fun showSelectedRect(cell: PuzzleCell?) {
        var cell = cell
        if (cell != null && cell.puzzleSate == PuzzleState.Ice) {
            cell = null
        }

        if (null != firstSelectedCell && firstSelectedCell != cell) {
            val selView = cellViewMap[firstSelectedCell!!.puzzleId]
            // 이전에 선택되어 있던 cell이 새로 선택되었거나 null이 된 경우, zoom to normal
            if (selView != null) {
                setPuzzleScale(selView, 1.2f, 1f)
            }
            if(null == cell) {
                GameSoundPool.playSound("pg_no_select", 0, 0L)
            }
        }

        firstSelectedCell = cell
        selectedView.visibility = if (cell == null) View.INVISIBLE else View.VISIBLE
        if (null != cell) {
            puzzleBoard!!.getPuzzleCellPos(cell, posDragStart)
            val leftPos = boardLeftMargin + posDragStart.x * cellWidth
            val topPos = boardTopMargin + (rows - posDragStart.y - 1) * cellHeight
            selectedView.x = leftPos.toFloat()
            selectedView.y = topPos.toFloat()
            // 새로 선택된 cell, zoom to magnify
            val selView = cellViewMap[cell.puzzleId]
            setPuzzleScale(selView!!, 1.0f, 1.2f)
            GameSoundPool.playSound("pg_select", 0, 0L)
        }
    }

    /**
     * Only toScale is passed to the view.
     */
    private fun setPuzzleScale(puzzleView: PuzzleView, fromScale: Float, toScale: Float) {
        puzzleView.setPuzzleScale(toScale)
    }

    /**
     * Text is measured before it is placed, then centered over the cell column and clamped to the
     * score layer's width using the scaled size. With a nonzero extra score, the base score and a
     * smaller signed extra line, such as "+200", are stacked vertically.
     */
    private fun showScoreView(x:Int, y: Int, score: Int, extraScore: Int, combo: Int, isFever: Boolean) {
        var scale = 1.0f + (combo - 1)*SCORE_SCALE_STEP
        if(scale > MAX_SCORE_SCALE) scale = MAX_SCORE_SCALE
        var taY: Float

        val fontInfo = if(isFever) feverScoreInfo else scoreFontInfo

        var realX: Int

        if(extraScore == 0) {
            val scoreItem = BMFontTextView(context)
            scoreItem.fontInfo = fontInfo
            scoreItem.text = "" + score

            scoreLayer.addView(scoreItem, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            val viewSize = DisplayUtil.getViewSize(scoreItem)
            realX = (boardLeftMargin + x * cellWidth + (cellWidth-viewSize.x*scale)/2).toInt()
            if(realX < 0) {
                realX = 0
            } else if(realX + viewSize.x*scale > scoreLayer.width) {
                realX = (scoreLayer.width - viewSize.x*scale).toInt()
            }
            taY = (boardTopMargin + (rows - y - 1)*cellHeight).toFloat()
            scoreItem.scaleX = scale
            scoreItem.scaleY = scale
            scoreItem.x = realX.toFloat()
            scoreItem.y = taY
            fadeOutScoreView(scoreItem, TEXT_SHOW_TIME)
        } else {
            val finalLayout = LinearLayout(context)
            finalLayout.orientation = LinearLayout.VERTICAL
            scoreLayer.addView(finalLayout, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            val scoreItem = BMFontTextView(context)
            scoreItem.fontInfo = fontInfo
            scoreItem.text = "" + score
            finalLayout.addView(scoreItem, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            val extraItem = BMFontTextView(context)
            extraItem.setFontScale(0.7f)
            extraItem.fontInfo = fontInfo
            extraItem.text = (if(extraScore < 0) "-" else "+") + abs(extraScore)
            finalLayout.addView(extraItem, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            val viewSize = DisplayUtil.getViewSize(finalLayout)
            realX = (boardLeftMargin + x * cellWidth + (cellWidth-viewSize.x*scale)/2).toInt()
            if(realX < 0) {
                realX = 0
            } else if(realX + viewSize.x*scale > scoreLayer.width) {
                realX = (scoreLayer.width - viewSize.x*scale).toInt()
            }
            taY = (boardTopMargin + (rows - y - 1)*cellHeight).toFloat()
            finalLayout.scaleX = scale
            finalLayout.scaleY = scale
            finalLayout.x = realX.toFloat()
            finalLayout.y = taY
            fadeOutScoreView(finalLayout, TEXT_SHOW_TIME)
        }
    }

    /**
     * Shows the combo count followed by "COMBO", centered on the column and lowered by 1.5 text
     * heights from the cell's top edge.
     */
    private fun showComboView(x: Int, y: Int, combo: Int) {
        val comboText = BMFontTextView(context)
        comboText.fontInfo = comboFontInfo
        comboText.text = "$combo" + "COMBO"

        scoreLayer.addView(comboText, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        val viewSize = DisplayUtil.getViewSize(comboText)

        val realX = boardLeftMargin + x * cellWidth + (cellWidth-viewSize.x)/2
        val realY = boardTopMargin + (rows - y - 1)*cellHeight + viewSize.y*3/2

        comboText.x = realX.toFloat()
        comboText.y = realY.toFloat()
        fadeOutScoreView(comboText, TEXT_SHOW_TIME)
    }

    /**
     * Shows the multi-match word one text height above the cell's top edge.
     */
    private fun showTupleView(x: Int, y: Int, tuple: Int) {
        val tupleText = BMFontTextView(context)
        tupleText.fontInfo = tupleFontInfo
        tupleText.text = getTupleString(tuple)

        scoreLayer.addView(tupleText, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        val viewSize = DisplayUtil.getViewSize(tupleText)

        val realX = boardLeftMargin + x * cellWidth + (cellWidth-viewSize.x)/2
        val realY = boardTopMargin + (rows - y - 1)*cellHeight - viewSize.y

        tupleText.x = realX.toFloat()
        tupleText.y = realY.toFloat()
        fadeOutScoreView(tupleText, TEXT_SHOW_TIME)
    }

    /**
     * Fades the view out over the duration while it rises into place. Its translationY is first
     * set 30 dp higher, and the animation starts 30 dp below that. When the fade ends, the view is
     * handed to GarbageViewManager.
     */
    private fun fadeOutScoreView(view: View, duration:Long) {
        val aniSet = AnimationSet(true)

        val alphaAni = AlphaAnimation(1f, 0f)
        alphaAni.duration = duration
        alphaAni.setAnimationListener(object: AnimUtil.SimpleAnimListener(view) {
            override fun onAnimationEnd(animation: Animation) {
                val v = data as View
                GarbageViewManager.addGarbageView(v)
            }
        })
        aniSet.addAnimation(alphaAni)

        val dp40 = getDp2px(30f).toFloat()
        view.translationY = view.y.toInt() - dp40
        val taText = TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.ABSOLUTE, dp40, Animation.RELATIVE_TO_SELF, 0f)
        taText.duration = duration
        aniSet.addAnimation(taText)

        view.startAnimation(aniSet)
    }

    fun pauseGame() {
        if(!isStarted)
            return
        isPaused = true
    }

    fun resumeGame() {
        if(!isStarted)
            return
        isPaused = false
    }

    /**
     * Asks the board for a normal cell and does nothing if there is none or it has no view. The
     * ice sound plays for any state when playSound is true.
     */
    fun makeObstaclePuzzle(state: PuzzleState, playSound:Boolean) {
        val cell = puzzleBoard!!.getNormalPuzzleCell() ?: return
        val cellView = cellViewMap[cell.puzzleId] ?: return

        setPuzzleState(cell, cellView, state)
        if (playSound) {
            GameSoundPool.playSound("pg_ice", 0, 0L)
        }
    }

    /**
     * Cells that entered Poison1. makeRotten advances them, and they leave the list on crash or on
     * a return to Normal.
     */
    var rottenCells = ArrayList<PuzzleCell>()
    /**
     * The cell's state is changed before its view. For the handled states the view must be
     * non-null. Every state except Normal is reported to the listener, including ones that change
     * no view.
     */
    fun setPuzzleState(cell: PuzzleCell, cellView: PuzzleView?, state: PuzzleState) {
        cell.puzzleSate = state
        when(state) {
            PuzzleState.Ice -> cellView!!.makeIce(iceCoverBitmap, iceBGBitmap)
            PuzzleState.PoisonFinal -> cellView!!.makePoison(poisonCoverBitmaps[2], poisonBGBitmaps[2])
            PuzzleState.Poison3 -> cellView!!.makePoison(poisonCoverBitmaps[1], poisonBGBitmaps[1])
            PuzzleState.Poison1 -> {
                rottenCells.add(cell)
                cellView!!.makePoison(poisonCoverBitmaps[0], poisonBGBitmaps[0])
            }
            PuzzleState.Question -> cellView!!.makeQuestion(questionCoverBitmap)
            PuzzleState.Normal -> {
                rottenCells.remove(cell)
                cellView!!.makeNormal(normalBGBitmap)
            }
            else -> {}
        }
        if(state != PuzzleState.Normal) {
            listener?.onPuzzleObstacleAdded(state, cell)
        }
    }

    /**
     * Moves each rotten cell to the PuzzleState that follows its current one in declaration order.
     * PoisonFinal cells and cells with no view are left as they are.
     */
    fun makeRotten() {
        rottenCells.forEach {cell ->
            val state = cell.puzzleSate
            if(state != PuzzleState.PoisonFinal) {
                val cellView = cellViewMap[cell.puzzleId] ?: return@forEach
                setPuzzleState(cell, cellView, PuzzleState.values()[state.ordinal+1])
            }
        }
    }

    /**
     * Returns every cell collected by applyMagicPortion to Normal. It does nothing if no portion
     * effect has run.
     */
    fun clearSpecialPuzzles() {
        portionCells?:return

        portionCells!!.forEach {puzzleCell ->
            setPuzzleState(puzzleCell, cellViewMap[puzzleCell.puzzleId], PuzzleState.Normal)
        }
    }

    var portionCells: ArrayList<PuzzleCell>? = null

    var currentPortionFrame = 0

    /**
     * Blocks touch and collects the board's obstacle cells. The frame index starts at −1, so the
     * first step shows frame 0.
     */
    fun applyMagicPortion() {
        canTouch = false
        listener?.onPuzzleEffectStarted()
        portionCells = puzzleBoard!!.getObstacleCells()
        currentPortionFrame = -1
        applyNextPortionFrame()
    }

    /**
     * How long each portion frame stays, indexed like portionDrawables (18 entries, about 2780 ms
     * in all).
     */
    var portionDelayTimes = longArrayOf(
        700, 70, 50, 70, 70, 70, 70, 30, 70, 70, 70, 70, 70, 200, 200, 200, 200, 500
    )

    /**
     * How long each pig frame stays, with 28 entries matching pigDrawables.
     */
    var pigDelayTimes = longArrayOf(
        500, 50, 50, 100, 100,
        50, 100, 50, 50, 30, 50,
        100, 30, 100, 50, 100,
        100, 50, 100, 100, 50,
        100, 50, 50, 50, 50,
        50, 50
    )

    /**
     * Blocks touch, starts a turn and asks the board for a random color match, whose cells then
     * play the pig frames.
     */
    fun crashRandomPuzzleType() {
        canTouch = false
        listener?.onPuzzleTurnStarted()
        pigMatch = puzzleBoard!!.getRandomColorMatch()
        currentPigFrame = -1
        applyNextPigFrame()
    }

    var currentPigFrame = 0
    /**
     * After the last frame, the board crashes the match. The return inside forEach exits the whole
     * function, so a cell without a view leaves that frame part-applied and schedules no next
     * frame.
     */
    fun applyNextPigFrame() {
        val match = pigMatch?:return

        currentPigFrame++
        if(currentPigFrame >= pigDrawables.size) {
            puzzleBoard!!.startCrashColorMatch(pigMatch!!)
        } else {
            match.customCells!!.forEach { puzzleCell ->
                val cellView = cellViewMap[puzzleCell.puzzleId] ?: return
                val pigDrawable = pigDrawables[currentPigFrame]
                cellView.setPigImageDrawable(pigDrawable)
            }
            commands.add(DelayCommand(pigDelayTimes[currentPigFrame])
                .listener { command: Command ->
                    commands.remove(command)
                    applyNextPigFrame()
                }.execute())
        }
    }

    /**
     * Frame 6 also calls applyPortion on each cell. After frame 17, the cells return to Normal,
     * the listener is told the effect ended, and touch is re-enabled. A cell without a view
     * returns from the whole function and ends the chain.
     */
    fun applyNextPortionFrame() {
        var applyColor = false
        currentPortionFrame++
        if(currentPortionFrame >= portionDrawables.size) {
            clearSpecialPuzzles()
            listener?.onPuzzleEffectEnded()
            canTouch = true
        } else {
            if(currentPortionFrame == 6) {
                applyColor = true
            }
            portionCells!!.forEach {puzzleCell ->
                val cellView = cellViewMap[puzzleCell.puzzleId] ?: return
                val drawable = portionDrawables[currentPortionFrame]
                cellView.setPortionImageDrawable(drawable, portionPadding)
                if(applyColor) {
                    cellView.applyPortion(normalBGBitmap)
                }
            }
            commands.add(DelayCommand(portionDelayTimes[currentPortionFrame])
                .listener { command: Command ->
                    if (commands.remove(command)) {
                        applyNextPortionFrame()
                    }
                }.execute())
        }
    }

    /**
     * Inserted at index 0, so later decorations are drawn beneath earlier ones.
     */
    fun addBoardDecoView(resId: Int) {
        val iv = ImageView(context)
        iv.setImageResource(resId)
        iv.scaleType = ScaleType.FIT_XY
        boardDecoLayer.addView(iv, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Writes the cell's pixel center into pt, using the same rounding as movePuzzleCellView but
     * without the inset. The cell must be non-null and a game must be started.
     */
    fun getPuzzleCellCenterPos(cell: PuzzleCell?, pt: Point) {
        puzzleBoard!!.getPuzzleCellPos(cell!!, pt)
        pt.set(boardLeftMargin + (pt.x *boardWidth)/cols + cellWidth/2,
        boardTopMargin + boardHeight - ((pt.y + 1)*boardHeight)/rows + cellHeight / 2)
    }

    /**
     * Counts 2 to 8 have their own words. Any other count, including more than 8 matches, shows
     * "EXCELLENT".
     */
    private fun getTupleString(tupleCount: Int) : String {
        return when(tupleCount) {
            2-> "DOUBLE"
            3-> "TRIPLE"
            4-> "QUADRUPLE"
            5-> "QUINTPLE"
            6-> "SEXTUPLE"
            7-> "SEPTUPLE"
            8-> "OCTUPLE"
            else -> "EXCELLENT"
        }
    }
}
