/*
 * Start popup for the puzzle game that previews the level the player will play next. The level
 * comes from the profile's nextGameLevel, and its goal score and required puzzle count come from
 * PuzzleLevelManager. createView lets the base class build the view first, then sets up the pet
 * preview and fills the annotated labels and the image.
 */
package com.qualavik.mylittlepet.ui.puzzle

import android.content.Context
import android.graphics.Point
import android.view.View
import android.widget.ImageView
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.pattern.OnUICommandListener
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.ImageUtil
import com.qualavik.appframework.util.dp2px
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.global.GameDataManager
import com.qualavik.mylittlepet.global.MyProfile

class GameMainPopupView : BaseGameStartPopupView {
    @SetViewId(R.id.iv_need_puzzle)
    private lateinit var ivNeedPuzzle: ImageView

    @SetViewId(R.id.tv_goal_score)
    private lateinit var tvGoalScore: BMFontTextView

    @SetViewId(R.id.tv_need_puzzles)
    private lateinit var tvNeedPuzzle: BMFontTextView

    constructor(context: Context, controller: LightPopupViewController, listener: OnUICommandListener?): super(context, controller, listener)

    /**
     * Returns the upcoming level, not the current one; createView uses it for the goal lookup.
     */
    override fun getCurrentLevel(): Int {
        return MyProfile.mpProfile.nextGameLevel
    }

    override fun createView(): View {
        // The base view is built before any annotated field or petControl is touched here.
        val view = super.createView()
        val currentLevel = getCurrentLevel()
        // The pet is a fixed, non-interactive preview at 1.3x scale, placed at 100dp by 100dp.
        with(petControl) {
            canMove = false
            isTouchable = false
            viewScale = 1.3f
            isDraggable = false
            val sz = 100f.dp2px
            moveObjPosition(Point(sz, sz), true)
            setResInfo("pet", petId)
        }
        // 레벨 정보
        val puzzleLevel = PuzzleLevelManager.getPuzzleLevel(currentLevel)
        // Both labels share the normal-score font, which GameResManager loads once and then reuses
        // across popups.
        val fontInfo = GameResManager.getBMFontInfo(GameResManager.BMFONT_NORMAL_SCORE)

        with(tvGoalScore) {
            this.fontInfo = fontInfo
            text = puzzleLevel.goalScore.toString()
        }
        with(tvNeedPuzzle) {
            this.fontInfo = fontInfo
            text = puzzleLevel.goalPuzzle.toString()
        }
        // Only the first entry of the puzzle image list is shown; an empty list would throw here.
        ivNeedPuzzle.setImageBitmap(ImageUtil.loadBitmapFromResource(context, GameDataManager.getPuzzleImageList()[0]))
        return view
    }

    /**
     * Always true for this popup.
     */
    override fun canDirectPlay(): Boolean {
        return true
    }

    override fun getLayoutId(): Int {
        return R.layout.popup_game_main
    }

    override fun getStartPetScenario(): String {
        return "puzzle_ready"
    }
}
