/*
 * Runs one timed match-puzzle round on top of PuzzleLayerView. It loads game data from the server
 * and shows the main popup, then starts a level and counts time down in a 100 ms DelayCommand
 * loop. Matches reported through the PuzzleLayerViewListener callbacks are scored here; a signed
 * result is sent when the goal score is reached, and a failure popup is shown when time runs out.
 * Play is gated by pauseState, a bit set of PAUSE_* flags, and only the change to or from zero
 * stops or restarts the timer and board. Every crc-prefixed field is folded into gameCRC, and a
 * mismatch found by checkGameCRC finishes the activity.
 */
package com.qualavik.mylittlepet.ui.puzzle

import com.qualavik.appframework.util.Logger
import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.graphics.Rect
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.DecelerateInterpolator
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.qualavik.appframework.analytics.AnalyticsManager
import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.controls.OnViewSizeChangedListener
import com.qualavik.appframework.controls.SizeCheckFrameLayout
import com.qualavik.appframework.data.formatter.EulRulFormatter
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.OnEventDispatchedListener
import com.qualavik.appframework.pattern.OnUICommandListener
import com.qualavik.appframework.pattern.UICommand
import com.qualavik.appframework.popup.LightPopupView
import com.qualavik.appframework.popup.PopupButtonType
import com.qualavik.appframework.util.AnimUtil
import com.qualavik.appframework.util.DigestUtil
import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.appframework.util.GarbageViewManager
import com.qualavik.appframework.util.ImageUtil
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.OnViewAnimationEnd
import com.qualavik.appframework.util.getCommaNum
import com.qualavik.appframework.util.getDp2px
import com.qualavik.mylittlepet.base.BaseAppActivity
import com.qualavik.mylittlepet.data.ExclamationData
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.global.AppConfig
import com.qualavik.mylittlepet.global.ExclamationMngr
import com.qualavik.mylittlepet.global.GameConfig
import com.qualavik.mylittlepet.global.GameDataManager
import com.qualavik.mylittlepet.global.GameItemType
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.global.RawData
import com.qualavik.mylittlepet.pet.ObjAction
import com.qualavik.mylittlepet.pet.ObjControl
import com.qualavik.mylittlepet.pet.OnObjScenarioEvent
import com.qualavik.mylittlepet.pet.PetControl
import com.qualavik.mylittlepet.pet.Scenario
import com.qualavik.mylittlepet.ui.petpark.MyCookieActivity
import com.qualavik.mylittlepet.videoad.AdColonyVideoAdAdapter
import com.qualavik.mylittlepet.videoad.AdmobVideoAdAdapter
import com.qualavik.mylittlepet.videoad.FacebookVideoAdAdapter
import com.qualavik.mylittlepet.videoad.TapjoyVideoAdAdapter
import com.qualavik.mylittlepet.videoad.VideoAdAdapter
import com.qualavik.mylittlepet.videoad.VideoAdAdapterListener
import com.qualavik.mylittlepet.trackCookieEvent
import com.facebook.appevents.AppEventsLogger

import java.util.ArrayList

import org.json.JSONException
import org.json.JSONObject

/**
 * Log tag for game messages: Logger.appName followed by "_Game".
 */
val Logger.TAG_GAME: String
    get() = Logger.appName + "_Game"

/** 퍼즐 게임 화면 */
class PuzzleGameActivity : BaseAppActivity(), PuzzleLayerView.PuzzleLayerViewListener,
    VideoAdAdapterListener, OnEventDispatchedListener, OnViewSizeChangedListener, OnUICommandListener {

    /**
     * Reports its own size changes to onViewSizeChanged, which rescales the game panel and the
     * background.
     */
    @SetViewId(R.id.root_view) private lateinit var rootView: SizeCheckFrameLayout

    @SetViewId(R.id.layer_game_board) private lateinit var layerGameBoard: View
    @SetViewId(R.id.view_puzzle_board) private lateinit var puzzleLayerView: PuzzleLayerView

    /**
     * Every transient view (flying time bonuses, particles, fever text and side images) is added
     * here; initGame empties it and clearAllParticleEffects matches its children by tag.
     */
    @SetViewId(R.id.layer_effects) private lateinit var layerEffect: FrameLayout    // 이펙트 애니메이션용

    @SetViewId(R.id.layer_game_panel) private lateinit var layerGamePanel: View

    @SetViewId(R.id.layer_bg) private lateinit var layerBG: View

    /**
     * Made visible by startFeverMode and hidden by stopFeverMode.
     */
    @SetViewId(R.id.layer_ferver_back) private lateinit var feverBack: View
    @SetViewId(R.id.tv_game_level) private lateinit var tvGameLevel: TextView
    @SetViewId(R.id.tv_my_score) private lateinit var tvMyScore: BMFontTextView
    @SetViewId(R.id.tv_goal_score) private lateinit var tvGoalScore: BMFontTextView
    @SetViewId(R.id.giv_master) private lateinit var givMaster: GameItemView
    @SetViewId(R.id.giv_timer) private lateinit var givTimer: GameItemView
    @SetViewId(R.id.giv_cross) private lateinit var givCross: GameItemView
    @SetViewId(R.id.giv_combo) private lateinit var givCombo: GameItemView
    @SetViewId(R.id.iv_goal_puzzle) private lateinit var ivGoalPuzzle: ImageView
    @SetViewId(R.id.tv_goal_puzzle_count) private lateinit var tvGoalPuzzle: TextView
    @SetViewId(R.id.btn_magic_portion) private lateinit var btnMagicPortion: View
    @SetViewId(R.id.btn_pig) private lateinit var btnPig: View

    /**
     * Two weighted views in one LinearLayout form a single bar whose weights add up to 1. Outside
     * fever it shows collected-puzzle progress; during fever it shows the remaining fever time.
     */
    @SetViewId(R.id.view_mamma_progress) private lateinit var viewProgress1: View
    @SetViewId(R.id.view_mamma_progress_2) private lateinit var viewProgress2: View

    /**
     * Shows the remaining seconds, rounded up by updateRemainTime.
     */
    @SetViewId(R.id.tv_remain_spirit) private lateinit var tvSpirit: BMFontTextView
    @SetViewId(R.id.tv_start_game) private lateinit var tvStart: ImageView

    /**
     * Holds the temporary PetControl created by showPetAction for the level-clear animation;
     * hidePetAction empties and hides it.
     */
    @SetViewId(R.id.layer_success_pet_container) private lateinit var succssPetContainer: ViewGroup
    @SetViewId(R.id.iv_red_alert) private lateinit var redAlertView: View

    /**
     * Display-only pet on the game screen; initGame sets its resource and reset event, and matches
     * trigger score reactions on it.
     */
    @SetViewId(R.id.game_pet_control) private lateinit var gamePetControl: PetControl

    /**
     * Decoded once in initGameResources and reused for every fever's side images.
     */
    private var feverSideLeft: Bitmap? = null
    private var feverSideRight: Bitmap? = null

    /**
     * Body of a successful CompleteMission response. The pet action listener and
     * animateRemainTimeScore do nothing while it is null.
     */
    private var resultData: JSONObject? = null

    /**
     * Both lateinit values are first set in initGameResources, which must run before
     * initPuzzleLayer, and are replaced by initGame for each level.
     */
    private lateinit var puzzleLevel: PuzzleLevel
    private lateinit var obstacle: PuzzleState

    /**
     * Has two meanings depending on the obstacle. For Poison1 it counts turns until the next
     * poison cell. For Question it is a remaining-time threshold in ms, below which decreaseTime
     * requests a question cell.
     */
    private var nextObstacleTime = 0L

    /**
     * Every crc-prefixed field is folded into calcGameCRC, so each write must be followed by
     * updateGameCRC before the next checkGameCRC call, or the activity finishes.
     */
    private var crcRemainTime = 0L
    /**
     * elapsedRealtime of the last time subtraction. handleResumeGame resets it, so time spent
     * paused is not taken from crcRemainTime.
     */
    private var crcStartClock = 0L
    private var crcMyScore = 0
    private var crcGoalScore = 0
    private var crcCollectedCount = 0
    private var crcMoveCount = 0
    /**
     * A value above zero means fever mode is active; decreaseTime counts it down and stopFeverMode
     * sets it back to 0.
     */
    private var crcRemainFeverTime = 0L
    private var crcHasMasterItem = false
    /**
     * Level time plus the fail bonus, capped by maxRemainTime. Timer item seconds are not included
     * here; they reach crcRemainTime through the plus-time animation.
     */
    private var crcTotalTime = 0L
    /**
     * The three effects are 0 when the item is not held. When held, (effect - 1) is the extra
     * score fraction in onPuzzleCalcScore, and the Timer effect is a number of seconds.
     */
    private var crcTimerEffect = 0f
    private var crcCrossEffect = 0f
    private var crcComboEffect = 0f

    private var isTurnEnded = false    // 턴 진행중에는 false, 턴이 끝나면 true
    /**
     * Set when startPlay is called while the activity is paused; onContentViewResume clears it and
     * calls startPlay again.
     */
    private var isWaitingStart = false
    /**
     * Stays true after the fever ends until the next initGame, so reaching the goal puzzle count
     * starts fever only once per game.
     */
    private var feverAchieved = false    // 피버타임 발동상태
    /**
     * Milliseconds of play left before the first ice obstacle. It is 0 once that ice has been
     * made, which switches on the per-turn ice countdown in onPuzzleTurnEnded.
     */
    private var remainIceTime = 0L
    /**
     * Turns left until the next ice obstacle; it is set from the obstacle span in
     * onPuzzleObstacleAdded when an Ice obstacle is reported.
     */
    private var remainIceTurn = 0L
    /**
     * Countdown to the next red alert flash while time is low. It is reset to 0 above the
     * threshold, so the first tick under the threshold flashes at once.
     */
    private var remainRedAlertTime = 0L

    /**
     * Last value stored by updateGameCRC; checkGameCRC compares it with a fresh calcGameCRC.
     */
    private var gameCRC = 0

    /**
     * Pending tick of the timer loop; it is null while stopped.
     */
    private var timer: Command? = null

    /**
     * Number of flying time-bonus animations in progress. While it is above zero, PAUSE_EFFECT
     * stays set even after the turn ends.
     */
    private var plusAnimCount = 0

    private var plusTimeBitmap: Bitmap? = null
    private var plusTimeOffset = 0
    /**
     * Pixel target (318dp, 65dp) that flying time bonuses move toward; showPlusTimeView also
     * centers its rising text here.
     */
    private var endPlusPos: Point? = null

    /**
     * Set when a game-data reload (command 37) arrives while the activity is paused;
     * onContentViewResume then requests the data.
     */
    private var needReloadGameData = false

    private lateinit var gameConfig: GameConfig
    /**
     * Starts as ACTIVITY | GAMEOVER = 3, so nothing runs until the activity resumes and a game is
     * started.
     */
    private var pauseState = PAUSE_ACTIVITY or PAUSE_GAMEOVER

    /**
     * Item chosen in confirmBuyGameItem; requestBuyGameitem and handleBuyItemCommand read it after
     * the confirmation and the network reply.
     */
    private var buyingItem: GameItemType? = null

    private fun isGameOver(): Boolean {
        // True whenever the GAMEOVER bit is set, regardless of any other flags.
        return pauseState and PAUSE_GAMEOVER != 0
    }

    private fun isPlayingGame(): Boolean {
        // Counts as playing only at 0 or exactly PAUSE_EFFECT: a state of 4 is playing, but 12
        // (EFFECT plus POPUP) is not.
        return pauseState == 0 || pauseState == PAUSE_EFFECT
    }

    private fun isGameStarting(): Boolean {
        // True between a non-preview initGame and startPlay clearing PAUSE_START; onBackPressed
        // ignores the key during that time.
        return pauseState and PAUSE_START != 0
    }

    /**
     * Sound names preloaded by GameSoundPool.init; every name played later through GameSoundPool
     * in this class appears in this list.
     */
    private var preloadFiles = arrayOf("pg_passive", "pg_fanfare", "pg_score_up", "pg_new_poison",
        "pg_plus_time", "pg_portion_particle", "pg_portion_effect", "pg_effect_pig", "pg_snow",
        "pg_level_clear", "pg_level_start", "pg_cross_2", "pg_success_popup", "pg_cross_3", "pg_cross_4", "pg_cross_5",
        "pg_cross_6", "pg_cross_7", "pg_cross_8", "pg_cross_9",
        "pg_combo_minus", "pg_combo_1", "pg_combo_2", "pg_combo_3", "pg_combo_4", "pg_combo_5", "pg_combo_6",
        "pg_drop", "pg_level_failed", "pg_warning", "pg_sound_fever",
        "pg_fever_voice", "pg_ice", "pg_no_select", "pg_select", "pg_swap", "pg_game_dog", "pg_game_cat")

    override fun preOnCreate(savedInstanceState: Bundle?) {
        // The sound pool is set up here, before the content view exists, so sounds are ready when
        // initControls and the first game run.
        super.preOnCreate(savedInstanceState)

        GameSoundPool.init(preloadFiles)
        // Disables the opening transition; finish does the same for closing.
        overridePendingTransition(0, 0)
    }

    /**
     * View ids must be connected before initControls touches the views. The config check runs last
     * and finishes the activity if it fails.
     */
    override fun initContentView() {
        connectViewIds()
        initControls()

        initVideoAdapters()

        // Listens for event 88, whose param is read as a GameItemType in onEventDispatched;
        // onDestroy unregisters it.
        EventDispatcher.registerObserver(88, this)

        checkConfigCRC()
    }

    private fun initControls() {
        val res = GameResManager
        // Resources must be loaded before the BM font and particle lookups below and elsewhere.
        res.loadAll()

        initGameResources()

        rootView.setOnViewSizeListener(this)

        tvMyScore.fontInfo = res.getBMFontInfo(GameResManager.BMFONT_NORMAL_SCORE)
        tvGoalScore.fontInfo = res.getBMFontInfo(GameResManager.BMFONT_SMALL_SCORE)

        tvSpirit.fontInfo = res.getBMFontInfo(1)

        tvStart.visibility = View.INVISIBLE
        redAlertView.visibility = View.INVISIBLE

        // The board stays hidden until initGame is called with showBoard set.
        layerGameBoard.visibility = View.INVISIBLE

        val font = res.getBMFontInfo(1)
        givMaster.init(this, GameItemType.Master, font)
        givTimer.init(this, GameItemType.Timer, font)
        givCross.init(this, GameItemType.Cross, font)
        givCombo.init(this, GameItemType.Combo, font)

        // The game-screen pet only plays animations: it cannot move, be touched or be dragged, and
        // it is drawn at 70 % scale.
        gamePetControl.canMove = false
        gamePetControl.isTouchable = false
        gamePetControl.isDraggable = false
        gamePetControl.viewScale = 0.7f
        gamePetControl.needCache = true
        gamePetControl.moveObjPosition(Point(getDp2px(100f), getDp2px(100f)), true)

        // The item buttons start disabled; updateControlEnable enables them only when pauseState
        // is 0 and the turn has ended.
        btnMagicPortion.isEnabled = false
        btnPig.isEnabled = false

        // Needs puzzleLevel, which initGameResources has just set.
        initPuzzleLayer()
    }

    @OnClick(R.id.btn_magic_portion)
    fun onMagicPortionClick() {
        confirmItemUse(GameItemType.MagicPortion)
    }

    @OnClick(R.id.btn_pig)
    fun onPigClick() {
        confirmItemUse(GameItemType.Pig)
    }

    private fun initGameResources() {
        gameConfig = GameConfig
        // Uses the profile's next level, so the preview board shown behind the main popup matches
        // the level the player will start.
        puzzleLevel = PuzzleLevelManager.getPuzzleLevel(MyProfile.mpProfile.nextGameLevel)
        obstacle = puzzleLevel.obstacle
        endPlusPos = Point(getDp2px(318f), getDp2px(65f))

        plusTimeBitmap = BitmapFactory.decodeResource(resources, R.drawable.pg_time_plus)
        plusTimeOffset = getDp2px(7f)

        feverSideLeft = BitmapFactory.decodeResource(resources, R.drawable.img_fever_side_l)
        feverSideRight = BitmapFactory.decodeResource(resources, R.drawable.img_fever_side_r)
    }

    override fun onDestroy() {
        // The board is destroyed before super.onDestroy. Then the observer, the ad adapter and the
        // shared game resources and sound pool are released.
        puzzleLayerView.destroy()
        super.onDestroy()

        EventDispatcher.unregisterObserver(88, this)
        closeVideoAdAdapter()

        GameResManager.clearAll()
        GameSoundPool.close()
    }

    override fun onViewSizeChanged(view: SizeCheckFrameLayout, w: Int, h: Int, oldw: Int, oldh: Int) {
        // Layout passes with zero height are ignored, so the scale never comes from an empty size.
        if (h > 0) {
            updateScale(w.toFloat(), h.toFloat())
        }
    }

    /**
     * True whenever no ad is playing; closeVideoAdAdapter checks it so close is only called on an
     * adapter that was started.
     */
    private var videoAdapterClosed = true
    private var videoAdAdapter: VideoAdAdapter? = null

    /**
     * Picks the ad network from RawData.current.gameAd: "tapjoy", "adcolony" or "admob", with the
     * Facebook adapter for any other value. Every branch leaves the adapter marked closed until
     * startVideoAd runs.
     */
    private fun initVideoAdapters() {
        val rawData = RawData.current
        if (rawData.gameAd == "tapjoy") {
            val tapjoyAdVideoAdtapter = TapjoyVideoAdAdapter("GameVideo")
            videoAdAdapter = tapjoyAdVideoAdtapter
            videoAdAdapter?.init(this, null)
            videoAdapterClosed = true
        } else if (rawData.gameAd == "adcolony") {
            val adcolonyAdAdapter = AdColonyVideoAdAdapter(
                "YOUR_ADCOLONY_APP_ID", "YOUR_ADCOLONY_ZONE_ID")
            videoAdAdapter = adcolonyAdAdapter
            videoAdAdapter?.init(this, null)
            videoAdapterClosed = true
        } else if (rawData.gameAd == "admob") {
            val admobVideoAdAdapter = AdmobVideoAdAdapter(
                "YOUR_ADMOB_AD_UNIT_ID", "GAME")
            videoAdAdapter = admobVideoAdAdapter
            videoAdAdapter?.init(this, null)
            videoAdapterClosed = true
        } else {
            val facebookVideoAdAdapter = FacebookVideoAdAdapter(
                "YOUR_FACEBOOK_PLACEMENT_ID")
            videoAdAdapter = facebookVideoAdAdapter
            videoAdAdapter?.init(this, null)
            videoAdapterClosed = true
        }
    }

    private fun startVideoAd() {
        // Closes any ad still open before starting a new one; the loading popup is hidden again in
        // onVideoAdResult.
        closeVideoAdAdapter()
        showLoadingPopupView()
        videoAdapterClosed = false
        videoAdAdapter?.start(this, this)
    }

    private fun closeVideoAdAdapter() {
        if (!videoAdapterClosed) {
            videoAdAdapter?.close()
            videoAdapterClosed = true
        }
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    override fun onContentViewPause() {
        // Adding PAUSE_ACTIVITY stops the timer and the board only if the game was fully running,
        // with pauseState 0.
        super.onContentViewPause()

        AppConfig.isImportantActivityResumed = false
        addPauseState(PAUSE_ACTIVITY)

        videoAdAdapter?.onPause()
        puzzleLayerView.stopBGM()

        GameSoundPool.stopSound("pg_sound_fever")
    }

    override fun onContentViewResume() {
        // Removing PAUSE_ACTIVITY resumes play only if no other flag remains. A start postponed by
        // startPlay runs here.
        super.onContentViewResume()

        AppConfig.isImportantActivityResumed = true
        removePauseState(PAUSE_ACTIVITY)

        videoAdAdapter?.onResume()

        if (isWaitingStart) {
            isWaitingStart = false
            startPlay()
        }

        puzzleLayerView.startBGM()

        if (needReloadGameData) {
            requestGetGameData(false)
        }

        // Resumes the fever loop sound that onContentViewPause stopped.
        if (isFeverMode())
            GameSoundPool.playSound("pg_sound_fever", 100, 0L)
    }

    private fun addPauseState(state: Int) {
        // handlePauseGame runs only on the change away from 0. For example, adding EFFECT to 0
        // pauses, while adding POPUP to 4 only records the bit.
        val wasPlaying = (pauseState == 0)

        pauseState = pauseState or state
        if (wasPlaying) {
            handlePauseGame()
        }
    }

    private fun removePauseState(state: Int) {
        // Nothing to clear at 0; otherwise handleResumeGame runs only when the last bit is
        // removed. From 6, removing 4 leaves 2 and nothing resumes; from 4, removing 4 resumes.
        if (pauseState == 0) {
            return
        }
        pauseState = pauseState and state.inv()
        if (pauseState == 0) {
            handleResumeGame()
        }
    }

    /**
     * The panel is scaled by width, with height never scaled more than width, while the background
     * fills the screen on each axis. With 2 px/dp on a 720x1600 screen, the design size is
     * 720x1280, so the panel gets 1.0 x 1.0 and the background 1.0 x 1.25.
     */
    private fun updateScale(w: Float, h: Float) {
        val bigWidth = getDp2px(360f)
        val bigHeight = getDp2px(640f)

        var scaleX = w / bigWidth
        var scaleY = h / bigHeight
        if (scaleY > scaleX)
            scaleY = scaleX

        layerGamePanel.scaleX = scaleX      // 패널 영역은 너비기준
        layerGamePanel.scaleY = scaleY

        scaleX = w / getDp2px(360f)
        scaleY = h / getDp2px(640f)
        layerBG.scaleX = scaleX      // BG 영역은 화면 크기 기준
        layerBG.scaleY = scaleY
    }

    private fun initPuzzleLayer() {
        // Before layout the view has no size, so the board cannot be built yet.
        val w = puzzleLayerView.width
        val h = puzzleLayerView.height
        if (w == 0 || h == 0) {     // view가 붙지 않았으면?
            // Tries again after a 1 ms delay until the view has a size, and stops if the activity
            // has been destroyed.
            DelayCommand(1L).listener { cmd ->
                if (isActivityDestroyed) {
                    return@listener
                }
                initPuzzleLayer()
            }.execute()
            return
        }

        // Exactly five cell images are used, and each one must load, or the !! throws.
        val puzzleIds = GameDataManager.getPuzzleImageList()
        val puzzleBitmaps = arrayOf(ImageUtil.loadBitmapFromResource(this, puzzleIds[0])!!,
            ImageUtil.loadBitmapFromResource(this, puzzleIds[1])!!,
            ImageUtil.loadBitmapFromResource(this, puzzleIds[2])!!,
            ImageUtil.loadBitmapFromResource(this, puzzleIds[3])!!,
            ImageUtil.loadBitmapFromResource(this, puzzleIds[4])!!
        )
        val selectedPuzzleBitmap = BitmapFactory.decodeResource(
            resources, R.drawable.img_cell_selected)

        // Board margins (left, top, right, bottom) and per-cell insets, in pixels converted from
        // dp.
        val paddingRect = Rect(getDp2px(47.5f), getDp2px(166f),
            getDp2px(47.5f), getDp2px(77f))
        val cellPadding = Rect(getDp2px(2f), getDp2px(1f), getDp2px(2f), getDp2px(3f))

        // Builds a 5 by 7 grid of cells and then registers this activity for board callbacks.
        puzzleLayerView.initControls(w, h, 5, 7, puzzleBitmaps,
            selectedPuzzleBitmap, paddingRect, cellPadding)
        puzzleLayerView.listener = this
        // GAMEOVER keeps the preview board from resuming until a real game is started through
        // requestStartMission.
        addPauseState(PAUSE_GAMEOVER)
        // A preview: the level is set up but neither started nor shown.
        initGame(MyProfile.mpProfile.nextGameLevel, true, false)
        // The first load uses tag 1, so the main popup opens when the data arrives.
        requestGetGameData(true)
    }

    private fun requestGetGameData(showGameMain: Boolean) {
        // Tag 1 means the main popup is shown on success and errors offer retry or exit; tag 0 is
        // a quiet reload after command 37 or a resume.
        showLoadingPopupView()
        JSONCommand(AppInstance.getAPIUrl("GetGameData"))
            .param("updateDate", "${GameConfig.updateDate}")
            .param("lastRankDate", "${GameDataManager.lastRankDate}")
            .tag(if (showGameMain) 1 else 0).listener { cmd ->
                if (isActivityDestroyed) {
                    return@listener
                }
                hideLoadingPopupView()
                handleGetGameDataCommand(cmd as JSONCommand)
            }.execute()
    }

    private fun handleGetGameDataCommand(cmd: JSONCommand) {
        if (cmd.isFailed) {
            if (cmd.tag == 0)       // 게임 메인을 띄우지 않는 재요청의 실패는 표시하지 않음
                return
            // Retry asks again with tag 1, so a successful retry also shows the main popup; cancel
            // closes the activity.
            showConfirmMessage("", cmd.errorMsg,
                { requestGetGameData(true) },   // retry callback
                { finish() },           // cancel callback
                3)
            return
        }
        // The data is applied for both tags; only the tag decides whether the main popup follows.
        GameDataManager.updateData(cmd.getBody())
        if (cmd.tag == 1) {
            showGameMain()
        }
    }

    private fun showGameMain() {
        // The board is hidden whenever a popup takes over the screen; initGame shows it again for
        // a real start.
        layerGameBoard.visibility = View.INVISIBLE
        GameMainPopupView(this, popupController, this).show()
    }

    private fun showFailedPopup() {
        // Records the round as failed (null body, false) before the failure popup is shown.
        GameDataManager.applyCompleteResult(null, false)
        layerGameBoard.visibility = View.INVISIBLE

        GameSoundPool.playSound("pg_level_failed", 0, 0L)

        GameFailedPopupView(this, popupController,
            puzzleLevel.level, this).show()
    }

    private fun showSuccessPopup(resultBody: JSONObject) {
        // The body here already carries the score, collected and rank keys added by
        // showResultPopup.
        layerGameBoard.visibility = View.INVISIBLE

        GameSuccessPopupView(this, popupController,
            puzzleLevel.level, resultBody, this).show()
    }

    /**
     * Resets every per-game value for the given level. A preview only prepares the board behind
     * the main popup; a real start also runs the tutorial or countdown and records the level.
     */
    private fun initGame(level: Int, isPreview: Boolean, showBoard: Boolean) {
        GameDataManager.resetDayChanged()

        if (!isPreview) {
            // The order matters. START is added before GAMEOVER is removed, so pauseState goes 2,
            // 18, 16 and never reaches 0. In the other order the game would resume and the timer
            // would start before the countdown.
            addPauseState(PAUSE_START)
            removePauseState(PAUSE_GAMEOVER)
        }

        // Stops every particle and drops all effect views left from the previous game.
        clearAllParticleEffects(null)
        layerEffect.removeAllViews()

        redAlertView.visibility = View.INVISIBLE
        succssPetContainer.visibility = View.GONE

        puzzleLevel = PuzzleLevelManager.getPuzzleLevel(level)
        obstacle = puzzleLevel.obstacle

        plusAnimCount = 0
        // isTurnEnded starts true so that items and game-over checks work before the first move.
        isTurnEnded = true
        feverAchieved = false

        crcMyScore = 0
        crcMoveCount = 0
        crcCollectedCount = 0
        crcRemainFeverTime = 0L
        crcGoalScore = puzzleLevel.goalScore
        // The master item counts as held when the profile's masterGrade is above zero.
        crcHasMasterItem = MyProfile.mpProfile.masterGrade > 0
        crcTimerEffect = GameDataManager.getMyItemEffect(GameItemType.Timer)
        crcCrossEffect = GameDataManager.getMyItemEffect(GameItemType.Cross)
        crcComboEffect = GameDataManager.getMyItemEffect(GameItemType.Combo)

        crcTotalTime = puzzleLevel.time
        // Example: 3 failures in a row add 3000 ms to a 60000 ms level, giving 63000 ms, unless
        // getFailBonusTime's cap or maxRemainTime below lowers it.
        val bonusTime = getFailBonusTime()      // 연속 실패 1회마다 1초씩 플러스
        if (bonusTime > 0) {
            crcTotalTime += bonusTime
            if (Logger.canLog) Logger.writeLog(Logger.TAG_GAME, "Fail Bonus Time : ${bonusTime}ms")
        }
        // A maxRemainTime of 0 means no cap.
        if (gameConfig.maxRemainTime != 0L && crcTotalTime > gameConfig.maxRemainTime)
            crcTotalTime = gameConfig.maxRemainTime

        crcRemainTime = crcTotalTime
        crcStartClock = SystemClock.elapsedRealtime()

        // All crc fields have been written above, so the stored value is refreshed once here.
        updateGameCRC()

        tvGameLevel.text = puzzleLevel.level.toString()

        updateMyScore()

        updateRemainTime()

        givMaster.isSelected = crcHasMasterItem
        givTimer.isSelected = crcTimerEffect > 0
        givCross.isSelected = crcCrossEffect > 0
        givCombo.isSelected = crcComboEffect > 0

        // The board is started and paused at once; it only runs after handleResumeGame calls
        // resumeGame.
        puzzleLayerView.startGame(System.currentTimeMillis().toInt())
        puzzleLayerView.pauseGame()
        ivGoalPuzzle.setImageBitmap(puzzleLayerView.puzzleBitmaps[0])

        gamePetControl.resetEvent = "puzzle_ready"
        gamePetControl.setResInfo("pet", GameDataManager.todayPetId)

        tvGoalPuzzle.text = "$crcCollectedCount/${puzzleLevel.goalPuzzle}"

        // Only Poison1 and Question levels get a board decoration and an obstacle cell at the
        // start; ice comes later from the timer in decreaseTime.
        when (obstacle) {
            PuzzleState.Poison1 -> {
                puzzleLayerView.addBoardDecoView(R.drawable.img_board_poison)
                puzzleLayerView.makeObstaclePuzzle(PuzzleState.Poison1, false)
            }
            PuzzleState.Question -> {
                puzzleLayerView.addBoardDecoView(R.drawable.img_board_question)
                puzzleLayerView.makeObstaclePuzzle(PuzzleState.Question, false)
            }
            else -> {}
        }

        updateCollectedPuzzleCount()

        layerGameBoard.visibility = if (showBoard) View.VISIBLE else View.INVISIBLE

        if (!isPreview) {
            // Event 86 is broadcast with 0 only for real starts.
            EventDispatcher.dispatchEvent(86, 0)

            ExclamationMngr.resetExclamation(ExclamationData.ExclamationType.Game)

            // After a tutorial popup, only command 10001 (popup closed) starts the countdown.
            if (GameTutorialPopupView.needShowPopup(level)) {
                GameTutorialPopupView(this, popupController, puzzleLevel.level,
                    { cmd ->
                        if (cmd.commandId == 10001)
                            delayStart()
                    }).show()
            } else {
                delayStart()
            }

            GameDataManager.setLastPlayedLevel(puzzleLevel.level, true)
        }
    }

    private fun delayStart() {
        // Shows the start image, starts play 2 s later unless the activity is gone by then, and
        // plays the start sound 500 ms in.
        tvStart.visibility = View.VISIBLE
        AnimUtil.moveAndHideView(true, tvStart, -5f, 0f, 200L, 400L)
        DelayCommand(2000L).listener { cmd ->
            if (isActivityDestroyed) {
                return@listener
            }
            startPlay()
        }.execute()
        GameSoundPool.playSound("pg_level_start", 0, 500L)
    }

    private fun startPlay() {
        // If the activity is paused, the start is postponed through isWaitingStart and run again
        // from onContentViewResume.
        if (isActivityPaused) {
            isWaitingStart = true
            return
        }

        if (!checkGameCRC()) {
            return
        }

        // Remaining time starts from the full total, whatever happened to it during the countdown.
        crcRemainTime = crcTotalTime

        // Ice is made only if enough time remains after it starts. With time 60000,
        // iceStartTimePos 0.5 and iceMinTime 20000, 30000 + 20000 <= 60000 holds. With a 62000 ms
        // total and a 5 s Timer effect, remainIceTime is 0.5 * 67000 = 33500 ms.
        val totalTime = puzzleLevel.time
        val iceStartTime = (totalTime * gameConfig.iceStartTimePos).toLong()
        val makeIce = (iceStartTime + gameConfig.iceMinTime <= totalTime)
        val addTimeEffect = (crcTimerEffect * 1000f).toLong()
        val totalRemainTime = crcTotalTime + addTimeEffect
        // When no ice is wanted, a year's worth of milliseconds is used instead, so the ice
        // countdown in decreaseTime is out of reach.
        remainIceTime = if (makeIce) (gameConfig.iceStartTimePos * totalRemainTime).toLong() else 365L * 24L * 3600L * 1000L

        updateGameCRC()

        AnimUtil.moveAndHideView(false, tvStart, 5f, 0f, 200L, 0L)

        // EFFECT is added first, so removing START below leaves 4 and play waits. The Timer
        // seconds are added when the flying bonus lands, and animatePlusTime's end handler then
        // clears EFFECT, because isTurnEnded is still true.
        if (crcTimerEffect > 0) {
            addPauseState(PAUSE_EFFECT)
            val posX = getDp2px(99f)
            val posY = getDp2px(577f)
            addRemainTime(crcTimerEffect.toInt(), posX, posY)
            givTimer.setApplied("")
        }

        removePauseState(PAUSE_START)
    }

    private fun getFailBonusTime(): Long {
        // One second per failure in a row, capped by maxFailBonusTime: 4 failures give 4000 ms, or
        // the cap if that is lower.
        val time = GameDataManager.succesiveFailCount * 1000L
        if (time > gameConfig.maxFailBonusTime)
            return gameConfig.maxFailBonusTime
        return time
    }

    override fun onPuzzleTurnStarted() {
        // A turn blocks game over, the item buttons and the bonus-animation resume until
        // onPuzzleTurnEnded; PAUSE_EFFECT holds while the board resolves the move.
        isTurnEnded = false
        crcMoveCount++
        updateGameCRC()
        addPauseState(PAUSE_EFFECT)
    }

    override fun onPuzzleTurnEnded(maxCombo: Int) {
        // A random cat or dog voice plays after any turn with a combo above 1.
        if (maxCombo > 1) {
            GameSoundPool.playSound(
                if (AppInstance.getRandomInt(2) == 0) "pg_game_cat" else "pg_game_dog", 0, 0L)
        }
        isTurnEnded = true
        // checkGameSuccss runs first. When it reports success, or time is already up, no obstacle
        // or ice countdown advances.
        if (!isGameOver() && !checkGameSuccss()) {
            when (obstacle) {
                PuzzleState.Poison1 -> {
                    // nextObstacleTime is a turn countdown for poison; at exactly 0 the board is
                    // asked for a new poison cell, and rotting runs every turn.
                    nextObstacleTime--
                    if (nextObstacleTime == 0L) {
                        puzzleLayerView.needPoison = true
                    }
                    puzzleLayerView.makeRotten()
                }
                else -> {}
            }

            // 남은 아이스 턴 체크
            if (remainIceTime == 0L) {
                // The per-turn ice countdown starts only after the timed ice has fired and set
                // remainIceTime to 0.
                remainIceTurn--
                if (remainIceTurn == 0L) {
                    puzzleLayerView.makeObstaclePuzzle(PuzzleState.Ice, true)
                }
            }
        }

        // While bonus times are still flying, PAUSE_EFFECT stays set; the last animation to end
        // clears it instead.
        if (plusAnimCount == 0)
            removePauseState(PAUSE_EFFECT)
    }

    override fun isFeverMode(): Boolean {
        return crcRemainFeverTime > 0L
    }

    override fun onPuzzleCalcScore(currentCombo: Int, matches: ArrayList<PuzzleMatch>,
                                   matchScore: Int, puzzleCount: Int): Int {
        var add = 0
        if (crcComboEffect > 0 && currentCombo > 1) {
            add += (matchScore * (crcComboEffect - 1)).toInt()
        }

        var plusCross = 0
        if (crcCrossEffect > 0 && matches.size > 1) {
            plusCross += (matchScore * (crcCrossEffect - 1)).toInt()
        }

        return matchScore + add + plusCross
    }

    private fun addRemainTime(second: Int, posX: Int, posY: Int) {
        // Seconds become milliseconds in a PlusTime stored as the view's tag. The time is only
        // added when the flying animation ends, not here.
        val plusTime = PlusTime(second * 1000L, posX, posY)
        val tvPlusTime = BMFontTextView(this)
        tvPlusTime.fontInfo = GameResManager.getBMFontInfo(GameResManager.BMFONT_ADD_TIME)
        tvPlusTime.text = "+$second"
        tvPlusTime.tag = plusTime
        val lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        layerEffect.addView(tvPlusTime, lp)
        animatePlusTime(tvPlusTime)
    }

    override fun onPuzzleFindMatches(comboCount: Int, matches: ArrayList<PuzzleMatch>,
                                     score: Int, puzzleCount: Int, puzzleType: PuzzleColor,
                                     isRottenMatch: Boolean, matchPosX: Int, matchPosY: Int) {
        // A checksum mismatch finishes the activity, and the match is then ignored.
        if (!checkGameCRC()) {
            return
        }
        crcMyScore += score
        updateGameCRC()

        updateMyScore()

        // Several matches in one move earn one second per match, for example +3 s for 3 matches,
        // flying from the match position.
        if (matches.size > 1) {
            addRemainTime(matches.size, matchPosX, matchPosY)
        }

        // Only Red cells count toward the goal puzzle; crossing goalPuzzle starts fever once per
        // game.
        if (puzzleType == PuzzleColor.Red) {
            crcCollectedCount += puzzleCount
            updateGameCRC()
            updateCollectedPuzzleCount()
            if (!feverAchieved) {
                if (crcCollectedCount >= puzzleLevel.goalPuzzle)
                    startFeverMode()
            }
        }

        if (matches.size > 1) {
            if (crcCrossEffect > 0) {
                givCross.setApplied("x${"%.1f".format(crcCrossEffect)}")
            }
            // Sound names cap at 9 matches and 6 combos: 12 matches play pg_cross_9 and combo 8
            // plays pg_combo_6.
            val soundId = "pg_cross_${if (matches.size <= 9) matches.size else 9}"
            GameSoundPool.playSound(soundId, 0, 0L)
        }

        if (comboCount > 1 && crcComboEffect > 0) {
            // The displayed multiplier is comboCount times the effect, for example "x4.5" for
            // combo 3 at 1.5.
            val text = "x${"%.1f".format(comboCount * crcComboEffect)}"
            givCombo.setApplied(text)
        }
        if (score < 0 && comboCount == 1) {
            GameSoundPool.playSound("pg_combo_minus", 0, 0L)
        } else {
            val soundId = "pg_combo_${if (comboCount <= 6) comboCount else 6}"
            GameSoundPool.playSound(soundId, 0, 0L)
        }

        // Pet reaction by score: up to 400 low, up to 1200 medium, above that high.
        if (score <= 400) {
            gamePetControl.playNewScenarioByEvent("puzzle_l_score", true)
        } else if (score <= 1200) {
            gamePetControl.playNewScenarioByEvent("puzzle_m_score", true)
        } else {
            gamePetControl.playNewScenarioByEvent("puzzle_h_score", true)
        }

        GameSoundPool.playSound("pg_drop", 0, 600L)

        // Analytics are reported only for combos of 7 or more and for 8 or more matches.
        if (comboCount >= 7) {
            AnalyticsManager.reportEvent("game_combo$comboCount")
        }
        if (matches.size >= 8){
            AnalyticsManager.reportEvent("game_cross${matches.size}")
        }
    }

    private fun animatePlusTime(tvPlusTime: View) {
        // The count goes up before the animation starts, so PAUSE_EFFECT cannot be cleared until
        // this bonus has landed.
        plusAnimCount++

        val viewSize = DisplayUtil.getViewSize(tvPlusTime)
        val plusTime = tvPlusTime.tag as PlusTime
        tvPlusTime.pivotX = (viewSize.x / 2).toFloat()
        tvPlusTime.pivotY = (viewSize.y / 2).toFloat()

        tvPlusTime.x = (plusTime.posX - viewSize.x / 2).toFloat()
        tvPlusTime.y = (plusTime.posY - viewSize.y / 2).toFloat()

        // x follows the accelerating animated value while y follows the linear elapsed fraction,
        // so the path curves toward endPlusPos. Scale shrinks from 2 to 1 on the way.
        val animator = ValueAnimator()
        animator.addUpdateListener { animation ->
            val w = tvPlusTime!!.width
            val h = tvPlusTime!!.height
            val targetX = endPlusPos!!.x
            val targetY = endPlusPos!!.y
            val scale = animation.animatedValue as Float
            val timePerc = animation.currentPlayTime.toFloat() / PLUS_ANIM_TIME
            tvPlusTime!!.x = (plusTime.posX + scale * (targetX - plusTime.posX) - w / 2).toFloat()
            tvPlusTime!!.y = (plusTime.posY + timePerc * (targetY - plusTime.posY) - h / 2).toFloat()

            val zoom = 2f - scale
            tvPlusTime!!.scaleX = zoom
            tvPlusTime!!.scaleY = zoom
        }
        animator.addListener(object : AnimUtil.ObjAnimatorListener(null) {
            override fun onAnimationEnd(animation: Animator) {
                // On landing the bonus is added to the remaining time and the flying view is
                // discarded. PAUSE_EFFECT is cleared only when the turn has ended and no other
                // bonus is still flying; then the static "+N" text rises at the target.
                plusAnimCount--
                crcRemainTime += (tvPlusTime.tag as PlusTime).time
                updateGameCRC()
                GarbageViewManager.addGarbageView(tvPlusTime)
                updateRemainTime()

                if (isTurnEnded && plusAnimCount == 0)
                    removePauseState(PAUSE_EFFECT)

                val animPlusTime = tvPlusTime.tag as PlusTime
                showPlusTimeView(animPlusTime.time)
            }
        })
        animator.setTarget(tvPlusTime)
        animator.interpolator = AccelerateInterpolator()
        animator.duration = PLUS_ANIM_TIME
        animator.setFloatValues(0f, 1f)
        animator.start()

        GameSoundPool.playSound("pg_plus_time", 0, 0L)
    }

    /**
     * Removes the rising text straight from layerEffect when its fade ends; the other callbacks
     * are unused.
     */
    private inner class PlusTimeAnimationListener(private val layer: View) : Animation.AnimationListener {

        override fun onAnimationEnd(animation: Animation) {
            layerEffect.removeView(layer)
        }

        override fun onAnimationRepeat(animation: Animation) {

        }

        override fun onAnimationStart(animation: Animation) {

        }
    }

    private fun showPlusTimeView(time: Long) {
        // Label text is whole seconds: 3000 ms shows "+3".
        val tvPlusTime = BMFontTextView(this)
        tvPlusTime.fontInfo = GameResManager.getBMFontInfo(GameResManager.BMFONT_ADD_TIME)
        tvPlusTime.text = "+${(time / 1000).toInt()}"

        val viewSize = DisplayUtil.getViewSize(tvPlusTime)
        val x = endPlusPos!!.x - viewSize.x / 2
        val y = endPlusPos!!.y - viewSize.y / 2
        val lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        lp.setMargins(x, y, 0, 0)
        layerEffect.addView(tvPlusTime, lp)

        // Over 2 s the text moves up by its own height while fading out; the fade's listener
        // removes the view.
        val aset = AnimationSet(true)
        aset.duration = 2000
        val trans = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f)
        aset.addAnimation(trans)
        val alpha = AlphaAnimation(1f, 0f)
        alpha.setAnimationListener(PlusTimeAnimationListener(tvPlusTime))
        aset.addAnimation(alpha)
        tvPlusTime.startAnimation(aset)
    }

    override fun onPuzzleObstacleAdded(obstacle: PuzzleState, poisonPuzzle: PuzzleCell) {
        // Sets the next obstacle timing whenever the board reports an added obstacle. For
        // Question, with 40000 ms remaining and a span of 15000, the next question is requested
        // once remaining time drops below 25000.
        when (obstacle) {
            PuzzleState.Poison1 -> {
                nextObstacleTime = gameConfig.getObstacleSpan(obstacle, puzzleLevel.level)
                // Smog appears only while the game is not over.
                if (!isGameOver())
                    addSmogParticle(poisonPuzzle)
            }
            PuzzleState.Question -> {
                nextObstacleTime = crcRemainTime - gameConfig.getObstacleSpan(obstacle, puzzleLevel.level)
            }
            PuzzleState.Ice -> {
                remainIceTurn = gameConfig.getObstacleSpan(PuzzleState.Ice, puzzleLevel.level)
            }
            else -> {}
        }
    }

    override fun onPuzzleEffectStarted() {
        // Board effects hold PAUSE_EFFECT until onPuzzleEffectEnded, which also stops the magic
        // potion particles.
        addPauseState(PAUSE_EFFECT)
    }

    override fun onPuzzleEffectEnded() {
        removePauseState(PAUSE_EFFECT)
        clearAllParticleEffects("portion")
    }

    private fun addSmogParticle(poisonPuzzle: PuzzleCell) {
        // The y coordinate is taken from the bottom of the effect layer, so the cell center's y is
        // subtracted from the layer height.
        val pt = Point()
        puzzleLayerView.getPuzzleCellCenterPos(poisonPuzzle, pt)

        val view = ParticleView(this)
        view.load(this, GameResManager.getParticleInfo(GameResManager.PARTICLE_SMOG))
        layerEffect.addView(view, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT))
        view.start(pt.x, layerEffect.height - pt.y)
        view.tag = "smog"

        GameSoundPool.playSound("pg_new_poison", 0, 0L)
    }

    private fun updateMyScore() {
        tvMyScore.text = String.format("%d", crcMyScore)
        tvGoalScore.text = "/$crcGoalScore"
    }

    private fun updateRemainTime() {
        // Rounds up to whole seconds: 1500 ms shows 2, 1 ms shows 1, 0 shows 0, and negative
        // values show "0".
        tvSpirit.text = if (crcRemainTime < 0) "0" else "${(crcRemainTime + 999) / 1000}"
    }

    private fun startTimer() {
        // One tick every 100 ms. The display is refreshed on each tick, but time is taken and the
        // loop continues only while isPlayingGame holds.
        stopTimer()
        timer = DelayCommand(100L).listener { cmd ->
            updateRemainTime()
            if (isPlayingGame()) {
                decreaseTime()
                startTimer()
            }
        }.execute()
    }

    private fun stopTimer() {
        // The field is cleared before cancel, so startTimer can always arm a fresh command.
        timer?.let { tm ->
            timer = null
            tm.cancel()
        }
    }

    private fun decreaseTime() {
        // The real elapsed time since the last tick is subtracted, not a fixed 100 ms, so late
        // ticks do not slow the clock.
        val curClock = SystemClock.elapsedRealtime()
        val timeDiff = curClock - crcStartClock
        crcRemainTime -= timeDiff
        crcStartClock = curClock
        updateGameCRC()

        // Fever ends at or below zero; otherwise the bar shows its share of the remaining fever
        // time.
        if (crcRemainFeverTime > 0) {
            crcRemainFeverTime -= timeDiff
            updateGameCRC()
            if (crcRemainFeverTime <= 0L) {
                stopFeverMode()
            } else {
                updateFeverRemainTime()
            }
        }

        // When the ice countdown runs out it is pinned to 0, which starts the per-turn ice
        // countdown in onPuzzleTurnEnded; ice wind and the first ice cell appear at the same time.
        if (remainIceTime > 0L) {
            remainIceTime -= timeDiff
            if (remainIceTime <= 0L) {
                remainIceTime = 0L
                blowIceWind()
                puzzleLayerView.makeObstaclePuzzle(PuzzleState.Ice, true)
            }
        }

        // Below firstRedAlertTime the alert flashes at once and then every redAlertGap ms; above
        // it the countdown is reset to 0.
        if (crcRemainTime < gameConfig.firstRedAlertTime) {
            remainRedAlertTime -= timeDiff
            if (remainRedAlertTime <= 0L) {
                remainRedAlertTime = gameConfig.redAlertGap
                showRedAlert()
            }
        } else {
            remainRedAlertTime = 0L
        }

        // For Question levels the flag is raised once remaining time passes the threshold set in
        // onPuzzleObstacleAdded.
        if (obstacle == PuzzleState.Question && crcRemainTime < nextObstacleTime) {
            puzzleLayerView.needQuestion = true
        }

        // Time running out only ends the game between turns. If doGameOver fails its checks, the
        // activity is already finishing and no popup is shown.
        if (isTurnEnded && crcRemainTime <= 0L) {
            if (!doGameOver())
                return
            showFailedPopup()
        }
    }

    private fun blowIceWind() {
        // Adds the ice board decoration and two snow particle emitters tagged "snow", which
        // doGameOver later stops.
        puzzleLayerView.addBoardDecoView(R.drawable.img_board_ice)
        val pview = ParticleView(this)
        pview.load(this, GameResManager.getParticleInfo(GameResManager.PARTICLE_SLOW_SNOW))
        layerEffect.addView(pview, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT))
        pview.start(DisplayUtil.getDisplayWidth(false) * 2 / 3, DisplayUtil.getDisplayHeight(false))
        pview.tag = "snow"

        val cview = ParticleView(this)
        cview.load(this, GameResManager.getParticleInfo(GameResManager.PARTICLE_FAST_SNOW))
        layerEffect.addView(cview, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT))
        cview.start(DisplayUtil.getDisplayWidth(false), DisplayUtil.getDisplayHeight(false))
        cview.tag = "snow"

        GameSoundPool.playSound("pg_snow", 0, 0L)
    }

    private fun calcGameCRC(): Int {
        // XORs all crc fields. Longs are cut to Int, and effects are multiplied by 10 before
        // truncating, so 1.5 contributes 15. Any change to the field list must be made here, or
        // the check will fail.
        var crc = crcGoalScore xor 0
        crc = crc xor crcMyScore
        crc = crc xor crcTotalTime.toInt()
        crc = crc xor crcRemainTime.toInt()
        crc = crc xor crcMoveCount
        crc = crc xor crcStartClock.toInt()
        crc = crc xor (if (crcHasMasterItem) 1 else 0)
        crc = crc xor (crcTimerEffect * 10).toInt()
        crc = crc xor (crcCrossEffect * 10).toInt()
        crc = crc xor (crcComboEffect * 10).toInt()
        crc = crc xor crcCollectedCount
        crc = crc xor crcRemainFeverTime.toInt()
        return crc
    }

    private fun updateGameCRC() {
        gameCRC = calcGameCRC()
    }

    private fun checkGameCRC(): Boolean {
        // A mismatch means a crc field was changed without updateGameCRC; the activity closes.
        if (gameCRC != calcGameCRC()) {
            finish()
            return false
        }
        return true
    }

    private fun checkConfigCRC(): Boolean {
        if (!GameConfig.checkCRC()) {
            finish()
            return false
        }
        return true
    }

    private fun checkAllCRC(): Boolean {
        // Runs the game check and then the config check; either failure finishes the activity.
        if (checkGameCRC() && checkConfigCRC()) {
            return true
        }
        finish()
        return false
    }

    private fun checkGameSuccss(): Boolean {
        // Below the goal score nothing happens. At or above it, true is returned even if
        // doGameOver's checks fail, so onPuzzleTurnEnded skips obstacle work while the activity
        // closes.
        if (crcMyScore < crcGoalScore) {
            return false
        }
        if (!doGameOver())
            return true
        requestCompleteMission()
        return true
    }

    private fun doGameOver(): Boolean {
        // Returns false only when a checksum failed and the activity is finishing. A second call
        // after game over returns true without repeating the cleanup.
        if (!checkAllCRC()) {
            return false
        }
        if (isGameOver()) {
            return true
        }
        // Snow and fever visuals stop and GAMEOVER pauses the timer and board.
        clearAllParticleEffects("snow")
        stopFeverMode()
        addPauseState(PAUSE_GAMEOVER)
        return true
    }

    private fun requestCompleteMission() {
        // Returns silently when no mission exists for the level. Mismatched mission or level
        // checksums finish the activity instead of sending.
        val mission = GameDataManager.getGameMission(puzzleLevel.level) ?: return
        if (!mission.checkCRC() || !puzzleLevel.checkCRC()) {
            finish()
            return
        }
        showLoadingPopupView()

        // Each remaining second, rounded up, is worth 100 points: 5200 points with 12300 ms left
        // gives 13 s and a final score of 6500.
        val remainSecond = ((crcRemainTime + 999) / 1000).toInt()
        val finalScore = crcMyScore + remainSecond * 100
        val member = MyProfile.memberUid
        val missionNo = "${mission.missionNo}"
        val totalScore = "$finalScore"
        val totalCollect = "$crcCollectedCount"
        val playSecond = "${((crcTotalTime - crcRemainTime) / 1000).toInt()}"
        val moveCount = "$crcMoveCount"
        val items = getUsedItems()
        val grade = "${MyProfile.mpProfile.masterGrade}"

        // Unix time in seconds, sent as a parameter and also included in the signature.
        val time = "${System.currentTimeMillis() / 1000L}"
        // The signature is an MD5 of these values joined in this exact order plus a fixed suffix;
        // changing the order or any value changes the signature.
        val check = member + missionNo + totalScore + totalCollect + playSecond + moveCount +
                items + grade + time + "YOUR_SIGNATURE_SALT"
        val signature = DigestUtil.getMD5String(check)

        // Compared with the stored high score before applyCompleteResult updates it.
        val isBest = finalScore > GameDataManager.myHighScore
        JSONCommand(AppInstance.getAPIUrl("CompleteMission"))
            .param("missionNo", missionNo)
            .param("score", totalScore)
            .param("target", totalCollect)
            .param("second", playSecond)
            .param("move", moveCount)
            .param("item", items)
            .param("grade", grade)
            .param("time", time)
            .param("signature", signature)
            .param("isBest", if (isBest) "Y" else "N")
            .listener { cmd ->
                if (isActivityDestroyed) {
                    return@listener
                }
                hideLoadingPopupView()
                handleCompleteMissionCommand(cmd as JSONCommand)
            }.execute()
    }

    private fun getUsedItems(): String {
        // Comma-joined ids of the held upgrade items, in Timer, Cross, Combo order. Only Timer and
        // Combo gives "timerId,comboId"; no items gives an empty string.
        val items = StringBuffer()
        if (crcTimerEffect > 0) {
            if (items.isNotEmpty())
                items.append(",")
            items.append(GameDataManager.getItemId(GameItemType.Timer))
        }
        if (crcCrossEffect > 0) {
            if (items.isNotEmpty())
                items.append(",")
            items.append(GameDataManager.getItemId(GameItemType.Cross))
        }
        if (crcComboEffect > 0) {
            if (items.isNotEmpty())
                items.append(",")
            items.append(GameDataManager.getItemId(GameItemType.Combo))
        }
        return items.toString()
    }

    private fun handleCompleteMissionCommand(cmd: JSONCommand) {
        // Retrying sends the request again, with a new time and signature.
        if (cmd.isFailed) {
            showConfirmMessage("",
                cmd.errorMsg,
                { requestCompleteMission() },
                { finish() },
                3)
            return
        }

        // The clear animation starts first; the score count-up and result popup follow from the
        // pet's second action.
        showPetAction(cmd.getBody())

        val params = Bundle()
        params.putString("fb_level", "${MyProfile.mpProfile.gameLevel}")
        val fbLogger = AppEventsLogger.newLogger(this)
        fbLogger.logEvent("fb_mobile_level_achieved", params)
    }

    private fun animateRemainTimeScore() {
        // Nothing runs until a success body is stored. Remaining seconds times 100 are counted
        // into the score over 500 ms, and the result popup opens when the count-up ends.
        resultData?.let { result ->
            val remainScore = ((crcRemainTime + 999) / 1000).toInt() * 100
            if (remainScore > 0) {
                GameSoundPool.playSound("pg_score_up", 0, 0L)
                tvMyScore.setAnimatedScore(crcMyScore + remainScore, 0L, 500L) {
                    showResultPopup(result)
                }
                tvSpirit.setAnimatedScore(0, 0L, 500L, null)
            } else {
                tvSpirit.text = "0"
                showResultPopup(result)
            }
        }
    }

    private fun showPetAction(data: JSONObject?) {
        // A non-null body plays the pet's "event" action; a null body plays "puzzle_fail". If the
        // pet has no event action, the method returns after adding the pet.
        GameSoundPool.playSound("pg_level_clear", 0, 0L)
        resultData = data
        val clearPet = data != null

        succssPetContainer.visibility = View.VISIBLE
        val pet = PetControl(this, false)
        succssPetContainer.addView(pet,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        pet.isTouchable = false
        pet.canMove = false
        pet.isDraggable = false
        pet.needCache = false
        if (clearPet) {
            val actionId = gamePetControl.objResource?.getObjActionByCategory(
                "event")?.actionId ?: return
            pet.fixedActionId = actionId
        } else {
            pet.resetEvent = "puzzle_fail"
        }
        // Before layout the container height is estimated from the display minus the status bar.
        // The pet is scaled by height over 1230, so 1845 px gives 1.5.
        var svHeight = succssPetContainer.height
        if (svHeight == 0) {
            svHeight = DisplayUtil.getDisplayHeight(false) - DisplayUtil.getStatusBarHeight()
        }
        val scale = svHeight / 1230f
        pet.changeBaseImageScale(scale)
        pet.moveObjPosition(Point(DisplayUtil.getDisplayWidth(false) / 2, svHeight / 2), true)
        pet.scenarioEvent = object : OnObjScenarioEvent {
            var isFirstAction = true

            // The first action is the one set up here and is ignored. The next action change hides
            // the pet and starts the score count-up, but only when a result body exists.
            override fun onObjPlayNewAction(objControl: ObjControl, action: ObjAction) {
                resultData ?: return

                if (isFirstAction) {
                    isFirstAction = false
                } else {
                    hidePetAction()
                    animateRemainTimeScore()
                }
            }

            override fun onObjPlayNewScenario(objControl: ObjControl, scenario: Scenario) {
            }

            override fun onObjHasNoScenario(objControl: ObjControl, scenarioEvent: String) {
            }
        }
        val objId = gamePetControl.objId
        pet.setResInfo("pet", objId!!)
    }

    private fun hidePetAction() {
        // Every child is cast to PetControl and destroyed before the container is cleared and
        // hidden.
        val count = succssPetContainer.childCount
        for (i in 0..count - 1) {
            val ctrl = succssPetContainer.getChildAt(i) as PetControl
            ctrl.destroy()
        }
        succssPetContainer.removeAllViews()
        succssPetContainer.visibility = View.GONE
    }

    private fun showResultPopup(body: JSONObject) {
        // Rank and best score are read before applyCompleteResult and again after it, giving the
        // rank difference and the new-best flag. Extra keys are then written into the body for the
        // popup.
        val curRank = GameDataManager.myRank
        val lastBestScore = GameDataManager.myHighScore

        GameDataManager.applyCompleteResult(body, true)
        val rankDiff = GameDataManager.myRank - curRank
        val isBest = GameDataManager.myHighScore > lastBestScore

        val remainScore = ((crcRemainTime + 999) / 1000).toInt() * 100
        try {
            body.put("score", crcMyScore + remainScore)
            body.put("collected", crcCollectedCount)
            if (crcCollectedCount >= puzzleLevel.goalPuzzle)
                // "Y" when the goal puzzle count was reached, whether or not fever ran.
                body.put("mammaSusccess", "Y")
            else
                body.put("mammaSusccess", "N")
            if (rankDiff > 0) {
                body.put("rankup", "$rankDiff")
            }
            if (isBest) {
                body.put("highscore", "Y")
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        showSuccessPopup(body)

        if (isBest) {
            val params = Bundle()
            params.putString("fb_description", "${crcMyScore + remainScore}")
            val fbLogger = AppEventsLogger.newLogger(this)
            fbLogger.logEvent("fb_mobile_achievement_unlocked", params)
        }
    }

    private fun handlePauseGame() {
        // Stops the clock and the board and updates the buttons; elapsed time is not subtracted
        // here.
        stopTimer()
        puzzleLayerView.pauseGame()
        updateControlEnable()
    }

    private fun handleResumeGame() {
        if (!checkGameCRC()) {     // 정상적인 밸런스가 깨진경우
            return
        }

        // Resetting the clock here keeps paused time out of crcRemainTime; the new clock is a crc
        // field, so the checksum is refreshed.
        crcStartClock = SystemClock.elapsedRealtime()
        updateGameCRC()

        startTimer()
        puzzleLayerView.resumeGame()
        updateControlEnable()
    }

    override fun onUICommand(uiCommand: UICommand) {
        // Commands from the game popups. 29 starts a level, 30 and 32 buy items, 33 and 34 handle
        // video ads, 35 uses an item, 36 reopens the main popup, 37 reloads data and 10001 reports
        // a closed popup.
        when (uiCommand.commandId) {
            29 -> {     // 미션 시작
                requestStartMission(uiCommand.intParam1)
            }
            30 -> {     // 아이템 구매
                confirmBuyGameItem(uiCommand.objParam as GameItemType)
            }
            31 -> {
                finish()
            }
            32 -> {     // 무제한 구매
                confirmBuyGameItem(GameItemType.Unlimited)
            }
            33 -> {     // 동영상 광고 시작
                startVideoAd()
            }
            34 -> {
                GameVideoPopupView(this, popupController, this).show()
            }
            35 -> {     // 아이템 사용
                handleUseItem(uiCommand.objParam as GameItemType)
            }
            36 -> {
                showGameMain()
            }
            37 -> {     // 게임 데이터 재요청
                // A reload that arrives while paused is kept for onContentViewResume.
                if (isActivityPaused)
                    needReloadGameData = true
                else
                    requestGetGameData(false)
            }
            10001 -> {  // 팝업 닫힘
                handleClosePopup(uiCommand.objParam as LightPopupView?, uiCommand.intParam1)
            }
        }
    }

    private fun requestStartMission(level: Int) {
        // The level rides along as the command tag and is passed to initGame when the mission
        // starts.
        showLoadingPopupView()
        JSONCommand(AppInstance.getAPIUrl("StartMission"))
            .param("today", GameDataManager.today.toString())
            .tag(level)
            .listener { cmd ->
                if (isActivityDestroyed) {
                    return@listener
                }
                hideLoadingPopupView()
                handleStartMissionCommand(cmd as JSONCommand)
            }.execute()
    }

    private fun handleStartMissionCommand(cmd: JSONCommand) {
        if (cmd.isFailed) {
            // On failure the message is shown and event 89 is broadcast with null; no game starts.
            showMessage(cmd.errorMsg)
            EventDispatcher.dispatchEvent(89, null)
            return
        }
        GameDataManager.updateStartMissionResult(cmd.getBody())
        initGame(cmd.tag, false, true)

        AnalyticsManager.reportEvent("game_start")
    }

    private fun confirmBuyGameItem(itemType: GameItemType) {
        // Prices are for the next level of the item. If the cookies are too few, the store is
        // offered instead of a purchase.
        val itemInfo = GameDataManager.getItemInfo(itemType) ?: return
        buyingItem = itemType
        val level = GameDataManager.getMyItemLevel(itemType)
        val price = itemInfo.getCost(level + 1)

        if (price > MyProfile.mpProfile.cookieCount) {
            showConfirmMessage(getString(R.string.menu_alert_no_cookie), {
                showCookieStore()
            }, null)
            return
        }

        var body: String? = null
        // Upgrade and in-game items ask for confirmation with the price; any other type, such as
        // Unlimited, is bought without asking.
        when(buyingItem) {
            GameItemType.Timer, GameItemType.Combo, GameItemType.Cross -> {
                body = String.format(getString(R.string.game_ui_confirm_buy_upgrade_item), getCommaNum(price))
            }
            GameItemType.Pig, GameItemType.MagicPortion -> {
                body = String.format(getString(R.string.game_ui_confirm_buy_ingame_item), getCommaNum(price))
            }
            else -> {}
        }
        if (body == null)
            requestBuyGameitem()
        else {
            showConfirmMessage(body, { requestBuyGameitem() }, null)
        }
    }

    private fun requestBuyGameitem() {
        // The success message is built before sending and carried in the command's data, so
        // handleBuyItemCommand can show it.
        val item = buyingItem ?: return
        val itemInfo = GameDataManager.getItemInfo(item) ?: return

        val body = getBuyGameItemMessage(item)
        showLoadingPopupView()
        JSONCommand(AppInstance.getAPIUrl("BuyGameItem"))
            .param("itemId", itemInfo.itemId)
            .data(body)
            .listener { cmd ->
                if (isActivityDestroyed) {
                    return@listener
                }
                hideLoadingPopupView()
                handleBuyItemCommand(cmd as JSONCommand)
            }.execute()
    }

    private fun getBuyGameItemMessage(itemType: GameItemType): String {
        // Unlimited returns its own recharge message using its level-1 effect as an Int. Other
        // items put their name, passed through EulRulFormatter.apply, into the purchase template.
        val itemName =
            when (itemType) {
                GameItemType.Timer -> getString(R.string.game_ui_item_name_timer)
                GameItemType.Combo -> getString(R.string.game_ui_item_name_combo)
                GameItemType.Cross -> getString(R.string.game_ui_item_name_cross)
                GameItemType.MagicPortion -> getString(R.string.game_ui_item_name_magic_portion)
                GameItemType.Pig -> getString(R.string.game_ui_item_name_pig)
                GameItemType.Unlimited -> {
                    return String.format(getString(R.string.game_ui_game_recharged),
                        GameDataManager.getItemInfo(itemType)!!.getEffect(1).toInt())
                }
                else -> " "
            }
        val messageTemplate = getString(R.string.game_ui_item_purchased)
        val putjosa = EulRulFormatter.apply(itemName)
        return String.format(messageTemplate, putjosa, "")
    }

    private fun handleBuyItemCommand(cmd: JSONCommand) {
        if (cmd.isFailed) {
            showMessage(cmd.errorMsg)
            return
        }
        val itemType = buyingItem ?: return

        // The cookie count changes only when the reply contains "cookie"; Unlimited also adds the
        // item from the body.
        GameDataManager.updateMyItems(JSONUtil.getJsonString(cmd.getBody(), "items"), true)
        if (cmd.getBody().has("cookie"))
            MyProfile.mpProfile.cookieCount = JSONUtil.getJsonInt(cmd.getBody(), "cookie", MyProfile.mpProfile.cookieCount)
        if (buyingItem == GameItemType.Unlimited) {
            GameDataManager.addUnlimitedItem(cmd.getBody())
        }

        val message = cmd.data as String
        showMessage(message)
        // Tracking is best-effort: any exception is swallowed, and the cost is read at the item's
        // level after updateMyItems has applied the reply.
        try {
            AnalyticsManager.reportEvent("gamebuyitem_$buyingItem")

            val itemInfo = GameDataManager.getItemInfo(itemType) ?: return
            val level = GameDataManager.getMyItemLevel(itemType)
            AppInstance.trackCookieEvent("game_item_$buyingItem", itemInfo.getCost(level))
        } catch (e: Throwable) {
        }
    }

    private fun showCookieStore() {
        val intent = Intent(this, MyCookieActivity::class.java)
        startActivity(intent)
    }

    private fun updateCollectedPuzzleCount() {
        // During fever the bar shows fever time instead, so collected progress is not drawn.
        if (crcRemainFeverTime != 0L) {
            return
        }

        // The share is capped at 1. With 30 of 40 the weights are 0.75 and 0.25; with 50 of 40
        // they are 1 and 0.
        val perc = crcCollectedCount.toFloat() / puzzleLevel.goalPuzzle
        val percCount = if (perc > 1f) 1f else perc

        val weight1 = (viewProgress1!!.layoutParams as LinearLayout.LayoutParams)
        if (percCount == 1f) {
            weight1.weight = 1f
        } else {
            weight1.weight = percCount
        }
        viewProgress1!!.layoutParams = weight1

        val weight2 = (viewProgress2!!.layoutParams as LinearLayout.LayoutParams)
        if (percCount == 1f) {
            weight2.weight = 0f
        } else {
            weight2.weight = 1 - percCount
        }
        viewProgress2!!.layoutParams = weight2
        tvGoalPuzzle.text = "$crcCollectedCount/${puzzleLevel.goalPuzzle}"
    }

    private fun updateFeverRemainTime() {
        // Remaining fever over the full fever time, capped at 1. With 4000 of 8000 ms both weights
        // are 0.5.
        val per = (crcRemainFeverTime.toFloat() / gameConfig.feverTime).let { if (it > 1f) 1f else it }

        val weight1 = (viewProgress1!!.layoutParams as LinearLayout.LayoutParams)
        if (per == 1f) {
            weight1.weight = 1f
        } else
            weight1.weight = per
        viewProgress1!!.layoutParams = weight1

        val weight2 = (viewProgress2!!.layoutParams as LinearLayout.LayoutParams)
        if (per == 1f) {
            weight2.weight = 0f
        } else
            weight2.weight = 1 - per
        viewProgress2!!.layoutParams = weight2
    }

    override fun onVideoAdResult(succeeded: Boolean, noAd: Boolean) {
        if (isActivityDestroyed) {
            return
        }
        hideLoadingPopupView()
        // A failed ad shows the no-ad message when noAd is set and a server error otherwise;
        // success shows nothing here.
        if (!succeeded) {
            showMessage(getString(if (noAd) R.string.mycookie_alert_no_video_ad else R.string.json_err_server_error))
        }
    }

    override fun onEventDispatched(eventId: Int, param: Any?) {
        if (eventId == 88) {
            val itemType = param as GameItemType
            confirmItemUse(itemType)
        }
    }

    private fun showRedAlert() {
        // Fades in over 200 ms, then out over 800 ms, then hides. fillAfter holds each end alpha,
        // so the animation is cleared before the next stage.
        redAlertView.visibility = View.VISIBLE
        fadeAnimation(redAlertView, true, 200) {
            redAlertView.clearAnimation()
            fadeAnimation(redAlertView, false, 800) {
                redAlertView.clearAnimation()
                redAlertView.visibility = View.INVISIBLE
            }
        }
        GameSoundPool.playSound("pg_warning", 0, 0L)
    }

    private fun fadeAnimation(target: View?, show: Boolean, duration: Long, listener: OnViewAnimationEnd) {
        // Fades 0 to 1 when showing and 1 to 0 when hiding; the end is reported through the nested
        // FadeAnimationListener.
        val anim = AlphaAnimation(if (show) 0f else 1f, if (show) 1f else 0f)
        anim.duration = duration
        anim.fillAfter = true
        anim.setAnimationListener(FadeAnimationListener(listener))
        target!!.startAnimation(anim)
    }

    /**
     * Only the end event is used; it calls the callback given to fadeAnimation.
     */
    private inner class FadeAnimationListener(listener: OnViewAnimationEnd)  : Animation.AnimationListener {
        val listener = listener

        override fun onAnimationEnd(animation: Animation?) {
            listener?.onViewAnimationEnd()
        }

        override fun onAnimationRepeat(animation: Animation?) {

        }

        override fun onAnimationStart(animation: Animation?) {

        }
    }

    private fun applyMagicPortion() {
        // The particle's y is taken from the bottom, so the board center is subtracted from the
        // view height. It is tagged "portion" so onPuzzleEffectEnded can stop it.
        val pview = ParticleView(this)
        pview.load(this, GameResManager.getParticleInfo(GameResManager.PARTICLE_PORTION))
        layerEffect.addView(pview, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT))
        pview.start(puzzleLayerView.width / 2,
            puzzleLayerView.height - puzzleLayerView.getPuzzleBoardCenterY())
        pview.tag = "portion"
        puzzleLayerView.applyMagicPortion()
        GameSoundPool.playSound("pg_portion_particle", 0, 0L)
        GameSoundPool.playSound("pg_portion_effect", 0, 700L)
    }

    private fun confirmItemUse(itemType: GameItemType) {
        // PAUSE_POPUP is set before either popup opens; handleClosePopup clears it. With no items
        // left the description popup opens, otherwise the use popup.
        addPauseState(PAUSE_POPUP)

        if (GameDataManager.getMyItemCount(itemType) <= 0)
            GameItemDescPopupView(this, popupController, itemType, this).show()
        else
            GameItemUsePopupView(this, popupController, itemType, this).show()
    }

    private fun applyPig() {
        // PAUSE_EFFECT is set before the board crashes one random puzzle type; the board's effect
        // callbacks handle the pause from there.
        addPauseState(PAUSE_EFFECT)
        puzzleLayerView.crashRandomPuzzleType()
        GameSoundPool.playSound("pg_effect_pig", 0, 500L)
    }

    private fun updateControlEnable() {
        // Items are usable only when nothing is paused and no turn is being resolved.
        val enabled = ((pauseState == 0) && isTurnEnded)
        btnMagicPortion.isEnabled = enabled
        btnPig.isEnabled = enabled
    }

    private fun handleUseItem(itemType: GameItemType) {
        // The item type rides in the command data, so the reply handler knows which effect to
        // apply.
        showLoadingPopupView()
        JSONCommand(AppInstance.getAPIUrl("UseGameItem"))
            .param("itemId", GameDataManager.getItemId(itemType))
            .data(itemType)
            .listener { cmd ->
                if (isActivityDestroyed) {
                    return@listener
                }
                hideLoadingPopupView()
                handleUseItemCommand(cmd as JSONCommand)
            }.execute()
    }

    private fun handleUseItemCommand(cmd: JSONCommand) {
        if (cmd.isFailed) {
            showMessage(cmd.errorMsg)
            return
        }

        val body = cmd.getBody()
        // The server's item list is applied before the effect runs. Event 87 is then broadcast,
        // and only the magic potion and Pig have in-game effects.
        val items = JSONUtil.getJsonString(body, "items", "")!!
        GameDataManager.updateMyItems(items, true)
        EventDispatcher.dispatchEvent(87, null)

        val itemType = cmd.data as GameItemType
        when(itemType) {
            GameItemType.MagicPortion -> {
                applyMagicPortion()
            }
            GameItemType.Pig -> {
                applyPig()
            }
            else -> {}
        }

        AnalyticsManager.reportEvent("game_use_item_$itemType")
    }

    private fun handleClosePopup(popupView: LightPopupView?, closeResult: Int) {
        // The use popup always releases PAUSE_POPUP. The description popup releases it unless
        // closed with result -1, which leaves the game paused.
        if (popupView is GameItemUsePopupView) {
            removePauseState(PAUSE_POPUP)
        } else if (popupView is GameItemDescPopupView) {
            if (closeResult != -1) {
                removePauseState(PAUSE_POPUP)
            }
        }
    }

    private inner class FeverTextAnimationListener(private val feverText: View?) : Animation.AnimationListener {
        /**
         * Starts the second fever-text stage, unless the activity is paused when the first ends;
         * then the second stage is not started.
         */
        override fun onAnimationEnd(animation: Animation) {
            if (isActivityPaused) {
                return
            }
            finishFeverTextAnimation(feverText!!)
        }

        override fun onAnimationRepeat(animation: Animation) {

        }

        override fun onAnimationStart(animation: Animation) {

        }
    }

    private class FinishFeverTextAnimationListener(private val feverText: View) : Animation.AnimationListener {
        override fun onAnimationEnd(animation: Animation) {
            GarbageViewManager.addGarbageView(feverText)
        }

        override fun onAnimationRepeat(animation: Animation) {

        }

        override fun onAnimationStart(animation: Animation) {

        }
    }

    private fun startFeverTextAnimation(feverText: View) {
        // First stage: the text rises 3.8 of its own heights in 200 ms, slowing down, and the
        // voice line plays.
        val aset = AnimationSet(true)
        aset.duration = 200
        aset.interpolator = DecelerateInterpolator()
        val trans = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -3.8f)
        trans.setAnimationListener(FeverTextAnimationListener(feverText))
        aset.addAnimation(trans)
        feverText.startAnimation(aset)

        GameSoundPool.playSound("pg_fever_voice", 0, 0L)
    }

    internal fun finishFeverTextAnimation(feverText: View) {
        // Second stage: after a 500 ms delay the text moves from -3.8 to -8.2 heights in 200 ms
        // and is then discarded.
        val aset = AnimationSet(true)
        aset.interpolator = AccelerateInterpolator()
        val trans = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, -3.8f, Animation.RELATIVE_TO_SELF, -8.2f)
        trans.setAnimationListener(FinishFeverTextAnimationListener(feverText))
        trans.startOffset = 500L
        trans.duration = 200
        aset.addAnimation(trans)
        feverText.startAnimation(aset)
    }

    private fun startFeverMode() {
        // Fever lasts feverTime ms, is counted down in decreaseTime, and is marked achieved so it
        // fires once per game.
        crcRemainFeverTime = gameConfig.feverTime
        updateGameCRC()
        feverAchieved = true
        feverBack!!.visibility = View.VISIBLE
        val feverText = ImageView(this)
        feverText.setImageResource(R.drawable.txt_fever)
        val lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        tvSpirit.setPadding(0, 0, getDp2px(20f), 0)
        lp.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        layerEffect.addView(feverText, lp)
        startFeverTextAnimation(feverText)

        val sideLeft = ImageView(this)
        sideLeft.setImageBitmap(feverSideLeft)
        sideLeft.scaleType = ImageView.ScaleType.CENTER_CROP
        val lpSideLeft = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT)
        // Side images and particles are tagged "fever" so stopFeverMode can remove or stop them
        // through clearAllParticleEffects.
        sideLeft.tag = "fever"
        layerEffect.addView(sideLeft, lpSideLeft)
        animateFeverSideLeft(sideLeft)

        // 오른쪽 이미지
        val sideRight = ImageView(this)
        sideRight.setImageBitmap(feverSideRight)
        sideRight.scaleType = ImageView.ScaleType.CENTER_CROP
        val lpSideRight = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT)
        lpSideRight.gravity = Gravity.RIGHT
        sideRight.tag = "fever"
        layerEffect.addView(sideRight, lpSideRight)
        animateFeverSideRight(sideRight)

        val feverParticle = GameResManager.getParticleInfo(GameResManager.PARTICLE_FEVER)

        // 상단 좌측  파티클
        val pview = ParticleView(this)
        pview.load(this, feverParticle)
        layerEffect.addView(pview, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT))
        pview.start(getDp2px(20f), getDp2px(0f))
        pview.tag = "fever"

        // 상단 우측 파티클
        val pview2 = ParticleView(this)
        pview2.load(this, feverParticle)
        layerEffect.addView(pview2, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT))
        pview2.start(getDp2px(340f), getDp2px(0f))
        pview2.tag = "fever"

        // 게이지바 색상 변경
        viewProgress1.setBackgroundResource(R.drawable.bg_game_progress_red)
        updateFeverRemainTime()

        GameSoundPool.playSound("pg_sound_fever", 100, 0L)

        gamePetControl.playNewScenarioByEvent("startFever", true)
    }

    // 피버 사이드 이미지가 피버 동안 바깥쪽과 제자리 사이를 반복 이동
    private inner class FeverSideLeftAnimationListener(private val side: View, private val toOrigin: Boolean) :
        Animation.AnimationListener {
        /**
         * toOrigin true means the return slide just ended and the outward slide starts again;
         * false means the reverse.
         */
        override fun onAnimationEnd(animation: Animation) {
            if (toOrigin) animateFeverSideLeft(side) else animateFeverSideLeft2(side)
        }

        override fun onAnimationRepeat(animation: Animation) {

        }

        override fun onAnimationStart(animation: Animation) {

        }
    }

    private inner class FeverSideRightAnimationListener(private val side: View, private val toOrigin: Boolean) :
        Animation.AnimationListener {
        /**
         * Same ping-pong as the left listener, using the right-side animations.
         */
        override fun onAnimationEnd(animation: Animation) {
            if (toOrigin) animateFeverSideRight(side) else animateFeverSideRight2(side)
        }

        override fun onAnimationRepeat(animation: Animation) {

        }

        override fun onAnimationStart(animation: Animation) {

        }
    }

    internal fun animateFeverSideLeft(view: View) {
        // Each slide first checks the fever time, so the loop stops after stopFeverMode sets it to
        // 0. This one moves from 0 to half the view's width to the left in 500 ms.
        if (crcRemainFeverTime == 0L) {
            return
        }
        val trans = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -0.5f,
            Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f)
        trans.duration = 500L
        trans.setAnimationListener(FeverSideLeftAnimationListener(view, false))
        view.startAnimation(trans)
    }

    internal fun animateFeverSideLeft2(view: View) {
        // Return slide from half a width to the left back to 0.
        if (crcRemainFeverTime == 0L) {
            return
        }
        val trans = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, -0.5f, Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f)
        trans.duration = 500L
        trans.setAnimationListener(FeverSideLeftAnimationListener(view, true))
        view.startAnimation(trans)
    }

    fun animateFeverSideRight(view: View) {
        // Moves from 0 to half the view's width to the right in 500 ms.
        if (crcRemainFeverTime == 0L) {
            return
        }
        val trans = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f)
        trans.duration = 500L
        trans.setAnimationListener(FeverSideRightAnimationListener(view, false))
        view.startAnimation(trans)
    }

    internal fun animateFeverSideRight2(view: View) {
        // Return slide from half a width to the right back to 0.
        if (crcRemainFeverTime == 0L) {
            return
        }
        val trans = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f)
        trans.duration = 500L
        trans.setAnimationListener(FeverSideRightAnimationListener(view, true))
        view.startAnimation(trans)
    }

    private fun stopFeverMode() {
        // Ending fever sets the time to 0, which stops the side loops. It restores the normal bar
        // with collected progress and removes the fever visuals and sound.
        crcRemainFeverTime = 0L
        updateGameCRC()
        feverBack.visibility = View.GONE
        viewProgress1.setBackgroundResource(R.drawable.bg_game_progress)
        updateCollectedPuzzleCount()
        clearAllParticleEffects("fever")
        GameSoundPool.stopSound("pg_sound_fever")
    }

    private fun clearAllParticleEffects(tag: String?) {
        // A null tag stops every particle emitter but removes no other views. A given tag stops
        // the particles with that tag and discards the non-particle views that carry it.
        val count = layerEffect.childCount
        for (i in 0..count - 1) {
            val view = layerEffect.getChildAt(i)
            if (view is ParticleView) {
                if (tag == null || tag == view.tag)
                    view.stopGenerate()
            } else if (tag != null && tag == view.tag) {
                GarbageViewManager.addGarbageView(view)
            }
        }
    }

    /**
     * Bonus time in ms and the pixel point it starts flying from.
     */
    inner class PlusTime(var time: Long, var posX: Int, var posY: Int)

    // 뒤로가기 관련
    override fun onBackPressed() {
        /**
         * An open popup gets the back key first. During play it asks to quit, or starts fever when
         * isFeverTest is set. The key is ignored while a game is starting; otherwise the default
         * handling runs.
         */
        if (popupController.hasPopupView()) {
            super.onBackPressed()
            return
        }

        if (isPlayingGame()) {
            if (gameConfig.isFeverTest) {
                startFeverMode()
                return
            }
            addPauseState(PAUSE_POPUP)
            showConfirmMessage(getString(R.string.game_ui_exit_confirm), {
                // Quitting ends the game, records it as failed, releases the popup pause and
                // returns to the main popup.
                doGameOver()
                GameDataManager.applyCompleteResult(null, false)
                removePauseState(PAUSE_POPUP)
                showGameMain()
            }, {
                removePauseState(PAUSE_POPUP)
            }).buttonText(PopupButtonType.OK, R.string.common_button_exit)
            return
        }
        if (isGameStarting()) {
            return
        }

        super.onBackPressed()
    }

    override fun getContentLayoutId(): Int {
        return R.layout.activity_time_mode
    }

    override fun getScreenName(): String {
        return "퍼즐판"
    }

    companion object {
        /**
         * Flight time of a time bonus in ms. The pause values below are single bits combined in
         * pauseState.
         */
        private val PLUS_ANIM_TIME = 400L

        private val PAUSE_ACTIVITY = 1
        private val PAUSE_GAMEOVER = 2
        private val PAUSE_EFFECT = 4
        private val PAUSE_POPUP = 8
        private val PAUSE_START = 16
    }
}
