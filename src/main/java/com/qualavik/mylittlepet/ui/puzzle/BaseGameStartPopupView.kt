/*
 * Builds the shared start screen popup for a puzzle game and keeps it in sync with game data.
 * createView inflates the subclass layout and binds the annotated views. It then scales the body
 * to the display, places a fixed pet, wires the item and navigation buttons, and fills in the
 * level, rank, daily counters, cookies and hearts from GameDataManager and MyProfile. Subclasses
 * supply the layout, the pet scenario, the level and whether play can start directly. While
 * attached to a window, the popup listens to five dispatcher events to refresh itself or close.
 * Every close goes through slideOut, which animates the body away once, may fire a UI command, and
 * then closes the popup.
 */
package com.qualavik.mylittlepet.ui.puzzle

import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.graphics.drawable.AnimationDrawable
import android.view.View
import android.widget.ImageView
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.OnEventDispatchedListener
import com.qualavik.appframework.pattern.OnUICommandListener
import com.qualavik.appframework.popup.LightPopupView
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.AnimUtil
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.appframework.util.StringUtil
import com.qualavik.appframework.util.dp2px
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.global.GameDataManager
import com.qualavik.mylittlepet.global.GameItemType
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.pet.PetControl
import com.qualavik.mylittlepet.ui.friend.UserProfileActivity
import com.qualavik.mylittlepet.ui.petpark.MyCookieActivity
import com.qualavik.mylittlepet.util.setTextView

abstract class BaseGameStartPopupView(context: Context, controller: LightPopupViewController, listener: OnUICommandListener?) : LightPopupView(context, controller), OnEventDispatchedListener {
    init {
        // The same listener is handed to every item description popup opened from this screen.
        this.listener = listener
    }

    @SetViewId(R.id.layer_anim_body)
    protected lateinit var layerAnimBody: View
    @SetViewId(R.id.layer_scale_body)
    protected lateinit var layerScaleBody: View
    @SetViewId(R.id.pet_control)
    protected lateinit var petControl: PetControl
    @SetViewId(R.id.btn_challenge)
    protected lateinit var btnChallenge: View

    /**
     * Only event 86 sets this to true; when it is true, slideOut's close callback skips firing a
     * cancel command.
     */
    var isStartGame = false

    protected abstract fun getLayoutId(): Int
    protected abstract fun getStartPetScenario(): String
    protected abstract fun getCurrentLevel(): Int
    protected abstract fun canDirectPlay(): Boolean

    override fun createView(): View {
        val contentView = ControlUtil.safeInflate(context, getLayoutId(), null)
        _contentView = contentView

        // Top padding equal to the status bar height keeps content below the status bar, and
        // scaleLayerBody subtracts the same height when fitting vertically.
        contentView.setPadding(0, DisplayUtil.getStatusBarHeight(), 0, 0)

        // Must run before any lateinit field is read, because scaleLayerBody and the petControl
        // setup below depend on the bound views.
        AnnotationUtil.connectViewIds(this, contentView)

        scaleLayerBody()

        // The pet is display-only: moving, touching and dragging are disabled, and it is drawn at
        // 1.2 scale at 100dp, 100dp using today's pet id.
        petControl.canMove = false
        petControl.isTouchable = false
        petControl.viewScale = 1.2f
        petControl.isDraggable = false
        val ptObj = 100f.dp2px
        petControl.moveObjPosition(Point(ptObj, ptObj), true)
        petControl.setResInfo("pet", petId)
        petControl.resetEvent = getStartPetScenario()

        // Each item button is optional; a null from findViewById skips setup, so a layout may
        // leave any of them out.
        contentView.findViewById<GameItemCountView>(R.id.btn_item_master)?.let {
            it.setItemType(GameItemType.Master, false)
            it.setOnClickListener {
                showPetMasterPopup()
            }
        }
        // 시간 연장 아이템
        contentView.findViewById<GameItemCountView>(R.id.btn_item_timer)?.let {
            it.setItemType(GameItemType.Timer, true)
            it.setOnClickListener {
                showTimerPopup()
            }
        }
        // X표 아이템
        contentView.findViewById<GameItemCountView>(R.id.btn_item_cross)?.let {
            it.setItemType(GameItemType.Cross, true)
            it.setOnClickListener {
                showCrossPopup()
            }
        }
        // 콤보 아이템
        contentView.findViewById<GameItemCountView>(R.id.btn_item_combo)?.let {
            it.setItemType(GameItemType.Combo, true)
            it.setOnClickListener {
                showComboPopup()
            }
        }

        btnChallenge.setOnClickListener {
            handleChallengeGame()
        }

        ControlUtil.setTextView(contentView, R.id.tv_current_level, "${getCurrentLevel()}")

        val rank = GameDataManager.myRank
        // A rank of 0 is shown as "-"; any other rank goes through getCommaNumber, as does the
        // high score.
        val rankStr = if(rank == 0) "-" else StringUtil.getCommaNumber(rank)
        val rankText = String.format(context.getString(R.string.game_ui_ranking), rankStr, StringUtil.getCommaNumber(GameDataManager.myHighScore))
        ControlUtil.setTextView(contentView, R.id.tv_my_ranking, rankText)

        // 펫 찬스 UI (다음 게임 레벨이 50 이하일 때만 표시)
        val needReset = MyProfile.mpProfile.nextGameLevel <= 50
        // The status text and click listener below are set even when the layer is GONE; for
        // example, nextGameLevel 50 shows the layer and 51 hides it.
        val layerPetChance = contentView.findViewById<View>(R.id.layer_chance)
        layerPetChance.visibility = if(needReset) View.VISIBLE else View.GONE
        if(needReset) {
            try {
                val ivPetChance = contentView.findViewById<ImageView>(R.id.iv_pet_chance)
                // The cast throws if the drawable is not an AnimationDrawable, and the catch
                // swallows that, so the layer still shows, just without animation.
                val anim = ivPetChance.drawable as AnimationDrawable
                anim.start()
            } catch (_: Throwable) {
            }
        }

        layerPetChance.setOnClickListener {
            showPetChancePopup()
        }
        // Shows gameLevel, not nextGameLevel, over a fixed 50, for example "7/50".
        ControlUtil.setTextView(layerPetChance, R.id.tv_chance_status, String.format("%d/50", MyProfile.mpProfile.gameLevel))

        contentView.findViewById<View>(R.id.btn_my_cookie).setOnClickListener {
            showMyCookies()
        }
        updateMyCookie()

        contentView.findViewById<View>(R.id.btn_my_heart).setOnClickListener {
            showMyProfile()
        }
        updateMyHeart()

        updateGameData()

        contentView.findViewById<View>(R.id.btn_ranking).setOnClickListener {
            showGameRankings()
        }

        contentView.findViewById<View>(R.id.tv_help).setOnClickListener {
            showGameHelp()
        }

        slideIn()

        return contentView
    }

    protected fun showPetChancePopup() {
        GamePetChancePopupView(context, popupController).show()
    }

    protected fun showMyCookies() {
        val intent = Intent(context, MyCookieActivity::class.java)
        // The non-null assertion throws if the controller has no activity at click time.
        popupController.getActivity()!!.startActivity(intent)
    }

    protected fun showMyProfile() {
        val intent = Intent(context, UserProfileActivity::class.java)
        popupController.getActivity()!!.startActivity(intent)
    }

    protected fun updateMyCookie() {
        ControlUtil.setTextView(contentView, R.id.tv_my_cookie, StringUtil.getCommaNumber(MyProfile.mpProfile.cookieCount))
    }

    protected fun updateMyHeart() {
        ControlUtil.setTextView(contentView, R.id.tv_my_heart, MyProfile.mpProfile.getHeartCountString())
    }

    protected open fun handleChallengeGame() {
        // Challenge 버튼 누르면, 남은 게임 플레이 횟수 체크..
        if(GameDataManager.canPlayGame()) {
            // Direct play disables the button so repeated taps cannot send command 29 twice; event
            // 89 turns it back on. Without direct play, slideOut closes the popup and fires its
            // cancel command, because isStartGame is still false.
            if(canDirectPlay()) {
                btnChallenge.isEnabled = false
                fireUICommand(29, null, getCurrentLevel())
            } else {
                slideOut()
            }
        } else {
            // When no plays remain, command 34 is sent with the current level instead of starting.
            fireUICommand(34, null, getCurrentLevel())
        }
    }

    /**
     * Example: a 1080x1800 px screen at density 3 gives a 1080x1845 px design size, so scaleX is
     * 1.0. With a 72 px status bar the height is 1728, so scale2 is about 0.937. A taller screen
     * would push scale2 above 1.0, but it is clamped to scaleX so the body never stretches taller
     * than it is wide.
     */
    protected fun scaleLayerBody() {
        val sizeDisplay = DisplayUtil.getDisplaySize(false)
        val designX = 360f.dp2px
        val designY = 615f.dp2px

        val scaleX = sizeDisplay.x / designX.toFloat()

        val realHeight = sizeDisplay.y - DisplayUtil.getStatusBarHeight()
        var scale2 = realHeight / designY.toFloat()

        if(scale2 > scaleX) {
            scale2 = scaleX
        }

        layerScaleBody.scaleX = scaleX
        layerScaleBody.scaleY = scale2
    }

    /**
     * Read from GameDataManager on every access rather than cached.
     */
    protected val petId: String
        get() = GameDataManager.todayPetId

    protected fun showGameRankings() {
        val intent = Intent(context, PuzzleRankingActivity::class.java)
        baseActivity!!.startActivity(intent)
    }

    protected fun showGameHelp() {
        GameTutorialPopupView(context, popupController, -1, null).show()
    }

    protected fun showTimerPopup() {
        GameItemDescPopupView(context, popupController, GameItemType.Timer, listener).show()
    }

    protected fun showComboPopup() {
        GameItemDescPopupView(context, popupController, GameItemType.Combo, listener).show()
    }

    protected fun showCrossPopup() {
        GameItemDescPopupView(context, popupController, GameItemType.Cross, listener).show()
    }

    protected fun showPetMasterPopup() {
        GameItemDescPopupView(context, popupController, GameItemType.Master, listener).show()
    }

    override fun onEventDispatched(eventId: Int, param: Any?) {
        when(eventId) {
            // Event 25 refreshes only the cookie and heart totals.
            25 -> {
                updateMyCookie()
                updateMyHeart()
            }

            89 -> {
                // Ignored once the popup is dismissed, so a late event does not re-enable the
                // button on a closed popup.
                if(!dismissed) {
                    btnChallenge.isEnabled = true
                }
            }

            85 -> {
                updateGameData()
            }

            86 -> {
                // The flag is set before slideOut so its close callback sees it and skips the
                // cancel command.
                this.isStartGame = true
                slideOut()
            }

            82 -> {
                // Event 82 is forwarded unchanged as UI command 37.
                fireUICommand(37)
            }
        }
    }

    protected fun updateGameData() {
        val totalToday = GameDataManager.totalToday
        // A total of -1 is shown as "-", so today 2 with total -1 reads "2/-", while today 2 with
        // total 5 reads "2/5".
        val strTotalToday = if(totalToday == -1) "-" else "$totalToday"
        ControlUtil.setTextView(contentView, R.id.tv_today_avail, String.format("%d/%s", GameDataManager.today, strTotalToday))
        ControlUtil.setTextView(contentView, R.id.tv_today_clear, String.format("%d/%d", GameDataManager.clear, GameDataManager.totalClear))
    }
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // These five ids must match the unregister calls in onDetachedFromWindow, so events reach
        // the popup only while it is attached.
        EventDispatcher.registerObserver(82, this)
        EventDispatcher.registerObserver(86, this)
        EventDispatcher.registerObserver(85, this)
        EventDispatcher.registerObserver(89, this)
        EventDispatcher.registerObserver(25, this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventDispatcher.unregisterObserver(82, this)
        EventDispatcher.unregisterObserver(86, this)
        EventDispatcher.unregisterObserver(85, this)
        EventDispatcher.unregisterObserver(89, this)
        EventDispatcher.unregisterObserver(25, this)
    }

    /**
     * Guards slideOut, which can be reached from the back button, a background tap, the challenge
     * button and event 86; it is never reset, so the close animation runs at most once.
     */
    var isSlidingOut = false

    protected open fun slideIn() {
        AnimUtil.moveAndHideView(true, layerAnimBody, 0f, 1f)
    }

    protected open fun slideOut() {
        if(isSlidingOut) return
        isSlidingOut = true

        val animBody = contentView.findViewById<View>(R.id.layer_anim_body)
        // The callback runs after the hide animation. Unless a game start was flagged, it fires 31
        // for a GameMainPopupView and 36 for any other subclass, and in every case it closes the
        // popup afterward.
        AnimUtil.moveAndHideView(false, animBody, 0f, 1f, 250L, 0L) {
            if(!isStartGame) {
                if(this is GameMainPopupView) {
                    fireUICommand(31)
                } else {
                    fireUICommand(36)
                }
            }

            closePopupView()
        }
    }

    override fun handleBackgroundCancel() {
        slideOut()
    }

    /**
     * Returning true consumes the back press; the popup closes only after the slide-out animation
     * finishes.
     */
    override fun handleBackButton(): Boolean {
        slideOut()
        return true
    }
}
