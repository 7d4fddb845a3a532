/*
 * Hosts a pet room screen for one of three viewers (the owner, a best friend or a friend) and
 * swaps the bottom panel between play, pet menu, edit and empty modes. The host type supplied by
 * the subclass decides which buttons show and which actions are allowed. setUIMode removes the old
 * panel, inflates the layout for the new mode and wires its controls. reloadRoomControls rebuilds
 * the room objects through initRoomControls, which restores the saved pet selection and scroll
 * position once. Feeding and toy-use requests are kept as managed commands tagged with the CID
 * constants; onCommandCompleted routes their results, and while one is pending the matching
 * buttons are dimmed. Voice mode, capture mode and menu visibility are flags that back presses and
 * pauses unwind in a fixed order.
 */
package com.qualavik.mylittlepet.ui.main

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.AnimationDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.format.DateUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.DecelerateInterpolator
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.FileProvider

import com.qualavik.appframework.analytics.AnalyticsManager
import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.data.formatter.EulRulFormatter
import com.qualavik.appframework.data.formatter.IGaFormatter
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.OnCommandCompletedListener
import com.qualavik.appframework.pattern.UICommand
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.AnimUtil
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.appframework.util.AppUtil
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.appframework.util.dp2px
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.Logger
import com.qualavik.appframework.util.MyTime
import com.qualavik.appframework.util.singleClick
import com.qualavik.appframework.util.StringUtil
import com.qualavik.mylittlepet.trackCookieEvent
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.commands.PetActionGifCommand
import com.qualavik.mylittlepet.data.MString
import com.qualavik.mylittlepet.data.MyItemInfo
import com.qualavik.mylittlepet.data.PlayingToy
import com.qualavik.mylittlepet.data.Problem
import com.qualavik.mylittlepet.data.RawDataItem
import com.qualavik.mylittlepet.data.UserPetInfo
import com.qualavik.mylittlepet.data.UserRoomInfo
import com.qualavik.mylittlepet.global.AppConfig
import com.qualavik.mylittlepet.global.EditRoomManager
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.global.ProblemManager
import com.qualavik.mylittlepet.global.RawData
import com.qualavik.mylittlepet.global.SoundManager
import com.qualavik.mylittlepet.global.SpeechSessionMngr
import com.qualavik.mylittlepet.pet.ItemCategory
import com.qualavik.mylittlepet.pet.ItemControl
import com.qualavik.mylittlepet.pet.ObjControlBase
import com.qualavik.mylittlepet.pet.ObjResManager
import com.qualavik.mylittlepet.pet.PetControl
import com.qualavik.mylittlepet.ui.controls.HorizontalScrollViewEx
import com.qualavik.mylittlepet.ui.friend.FriendListActivity
import com.qualavik.mylittlepet.ui.petpark.MyCookieActivity
import com.qualavik.mylittlepet.ui.petpark.ToyStoreActivity
import com.qualavik.mylittlepet.ui.popups.SendMyPetActionPopupView
import com.qualavik.mylittlepet.ui.popups.VoiceCommandPopupDialog
import com.qualavik.mylittlepet.util.TimeUtil
import com.qualavik.mylittlepet.util.setTextView
import com.qualavik.mylittlepet.voice.SpeechType

import java.io.File

/**
 * Subclasses supply the host type and the hooks below. Command results arrive through
 * onCommandCompleted, and scroll view size changes trigger a deferred room rebuild.
 */
abstract class BaseUserRoomActivity : BasePetRoomActivity(), OnCommandCompletedListener, HorizontalScrollViewEx.OnViewSizeChangedListener {
    companion object {
        /**
         * Tag that marks feeding requests among the managed commands; isInFeeding and
         * onCommandCompleted both match on it.
         */
        private const val CID_FEED : Int = 3
        /**
         * Tag that marks toy-use requests; isInRequestingItemUse and onCommandCompleted match on
         * it.
         */
        private const val CID_USE_ITEM : Int = 8
    }

    /**
     * Me shows every own-room menu. BestFriend can play toys and use the pet menu, except the
     * hello button. Friend is read-only: it cannot receive hearts or play toys, its pets are
     * inactive and the pet menu buttons are disabled.
     */
    enum class HostType {
        Me, BestFriend, Friend
    }

    /**
     * The ordinal is what gets saved and restored through values()[ordinal], so reordering the
     * entries would change which mode a saved screen comes back in. Empty inflates no bottom
     * panel.
     */
    enum class UIMode {
        Play, PetMenu, Edit, Empty
    }

    /**
     * Each hook is called from this class: the profile and like-layer updates run during setup,
     * the log, room picker and profile run from clicks, reloadUserData runs from the invalid-data
     * popup, and checkNeedRebuildUI runs on every resume.
     */
    protected abstract fun getHostType() : HostType
    protected abstract fun updateLikeLayer()
    protected abstract fun showUserLog()
    protected abstract fun showSelectRoomPopupView()
    protected abstract fun showUserProfile()
    protected abstract fun reloadUserData()
    protected abstract fun checkNeedRebuildUI()
    protected abstract fun canShowUserLog(): Boolean

    override fun getContentLayoutId() = R.layout.activity_new_my_room

    protected open fun checkNeedDownloadResource(): Boolean = false
    var resDownloadChecked: Boolean = false

    @SetViewId(R.id.btn_main_cookie) lateinit var btnMainCookie: TextView
    @SetViewId(R.id.btn_deco) lateinit var btnDeco: View
    @SetViewId(R.id.layer_my_room_button) lateinit var layerMyRoomButton: View
    @SetViewId(R.id.btn_log) lateinit var btnLog: View
    @SetViewId(R.id.btn_mound) lateinit var btnMound: View
    @SetViewId(R.id.btn_chatbot) lateinit var btnChatbot: View
    @SetViewId(R.id.ivChatbotNew) lateinit var ivChatbotNew: View
    @SetViewId(R.id.btn_pet_park) lateinit var btnPetPark: View
    @SetViewId(R.id.btn_pet_cafe) lateinit var btnPetCafe: View
    @SetViewId(R.id.btn_branch) lateinit var btnBranch: View
    @SetViewId(R.id.iv_new_pet_cafe) lateinit var ivNewPetCafe: ImageView
    @SetViewId(R.id.btn_road) lateinit var btnRoad: ImageView
    @SetViewId(R.id.iv_new_road) lateinit var ivNewRoad: ImageView
    @SetViewId(R.id.iv_default_room) lateinit var ivDefaultRoom: ImageView
    @SetViewId(R.id.iv_heart_ani) lateinit var ivHeartAni: ImageView
    @SetViewId(R.id.layer_like) lateinit var layerLike: View
    @SetViewId(R.id.tv_like_friend) lateinit var tvLikeFriend: TextView
    @SetViewId(R.id.tv_like_desc) lateinit var tvLikeDesc: TextView
    @SetViewId(R.id.layer_like_balloon) lateinit var layerLikeBalloon: View
    @SetViewId(R.id.layer_capture_panel) lateinit var capturePanel: LinearLayout
    @SetViewId(R.id.btn_capture) lateinit var btnCapture: View
    @SetViewId(R.id.tv_minus_n) lateinit var tvMinusN: TextView
    @SetViewId(R.id.iv_my_profile) lateinit var ivMyProfile: ImageView
    @SetViewId(R.id.iv_master_grade) lateinit var ivMasterGrade: ImageView
    @SetViewId(R.id.tv_my_nickname) lateinit var tvMyNickname: TextView
    @SetViewId(R.id.tv_heart_count) lateinit var tvHeartCount: TextView
    @SetViewId(R.id.tv_edit_heart) lateinit var tvEditHeart: TextView
    @SetViewId(R.id.tv_my_room_name) lateinit var tvMyRoomName: TextView
    @SetViewId(R.id.view_bg_my_room_button) lateinit var vBGMyRoomButton: View
    @SetViewId(R.id.tv_new_deco) lateinit var tvNewDeco: View
    @SetViewId(R.id.tv_new_log) lateinit var tvNewLog: View
    @SetViewId(R.id.iv_chance_anim) lateinit var ivChanceAnim: ImageView
    @SetViewId(R.id.layer_chance) lateinit var layerChance: View
    @SetViewId(R.id.tv_chance_remain_time) lateinit var tvChanceRemainTime: TextView
    @SetViewId(R.id.iv_like) lateinit var ivLike: ImageView
    @SetViewId(R.id.layer_profile_panel) lateinit var layerProfilePanel: View
    @SetViewId(R.id.tv_chance_name) lateinit var tvChanceName: TextView
    @SetViewId(R.id.layer_func_menu) lateinit var layerFuncMenu: View
    @SetViewId(R.id.layer_pet_action) lateinit var layerPetAction: FrameLayout

    @SetViewId(R.id.tv_toast_message) lateinit var tvToastMessage: TextView

    /**
     * The currently inflated bottom panel. It is null in Empty mode and before the first
     * setUIMode, and most panel helpers return early when it is null.
     */
    protected var modePanel: FrameLayout? = null

    /**
     * Stays null until initControls runs setUIMode. saveContentState dereferences it with !!, so
     * state must not be saved before setup.
     */
    protected var uiMode : UIMode? = null
    override fun isEditingMode(): Boolean = uiMode == UIMode.Edit
    /**
     * In friend rooms the extra balloon is never shown; in other rooms it always is.
     */
    override fun getExtBalloonPossibility(): Float = if (getHostType() == HostType.Friend) 0f else 1f
    /**
     * Starts true only in the owner's room. onContentViewResume also sets it when the stored
     * profile reports it needs an update.
     */
    protected var needUpdateProfile : Boolean = false
    /**
     * handleScreenOff sets this after tearing down the room objects, onContentViewResume rebuilds
     * when it is set, and reloadRoomControls clears it.
     */
    protected var needReloadObjs : Boolean = false

    private var tvRecognizedText : TextView? = null
    protected var isCapturing : Boolean = false

    /**
     * Blocks a second UseItem request while one is in flight. handleUseItemCommand clears it on
     * both success and failure.
     */
    private var isRequestingUseItem : Boolean = false

    // 펫 케어 관련 객체
    private var isVoiceMode : Boolean = false

    protected open fun initEditControls() {}

    /**
     * Prefers the room flagged as default and falls back to the first room. It returns -1 when
     * there are no rooms. For example, rooms numbered 4 and 7 with only 7 marked default give 7.
     */
    private fun getDefaultRoomNo() : Int {
        val roomList = roomInfos
        if (roomList.size == 0)
            return -1
        val roomInfo = roomList.firstOrNull { it.isDefault } ?: roomList[0]
        return roomInfo.roomNo
    }
    private fun getInitialRoomNo() : Int {
        // The "roomNo" intent extra wins; the default room number is used only when the extra is
        // absent.
        return intent.getIntExtra("roomNo", getDefaultRoomNo())
    }

    private fun getInitialUIMode() : UIMode {
        // A stored -1 means nothing was saved, so the host's default mode is used. Because
        // saveContentState never stores PetMenu, a restored mode is never the pet menu.
        onCreateBundle?.let {
            val savedValue = it.getInt("uiMode", -1)
            if (savedValue != -1) {
                return UIMode.values()[savedValue]
            }
        }
        return getDefaultMode()
    }

    /**
     * Holds the bundle from creation until the first initRoomControls takes it, so saved selection
     * and scroll are applied exactly once. While it is held, needDelayActivityResult reports true.
     */
    private var pendingSavedState : Bundle? = null
    override fun preOnCreate(savedInstanceState: Bundle?) {
        super.preOnCreate(savedInstanceState)
        pendingSavedState = savedInstanceState
    }

    /**
     * If the annotated views did not bind, the activity finishes before any controls are built.
     * Observers 27 and 74 stay registered for the whole life of the activity until onDestroy,
     * unlike the ones tied to resume and pause.
     */
    override fun initContentView() {
        super.initContentView()

        connectViewIds()
        if (!checkConnectViewIds()) {
            isContentViewReady = false
            finish()
            return
        }

        if (Logger.canLog) {
            Logger.writeLog("handleOnCreate")
        }

        EventDispatcher.registerObserver(27, this)
        EventDispatcher.registerObserver(74, this)
        needUpdateProfile = getHostType() == HostType.Me

        initControls()
    }

    /**
     * Hides the capture panel, the minus label and the like layer, then makes this activity the
     * size listener so the room is built once the scroll view gets a height. The mode is forced so
     * the panel is inflated even though no previous mode exists.
     */
    protected fun initControls() {
        if (Logger.canLog) {
            Logger.writeLog("handleOnCreate")
        }

        capturePanel.visibility = View.GONE
        tvMinusN.visibility = View.GONE

        layerLike.visibility = View.GONE
        scrollView.onViewSizeListener = this

        setUIMode(getInitialUIMode(), true)
        updateUserProfile()
        updateLikeLayer()
    }

    /**
     * Reading a lateinit view throws if binding failed. In that case the binding is rerun in debug
     * mode, the debug output is stored as a Problem under the key "annotation", and the problem is
     * reported.
     */
    private fun checkConnectViewIds() : Boolean {
        try {
            capturePanel.isEnabled
            return true
        } catch (t: Throwable) {
            AnnotationUtil.startDebug()
            AnnotationUtil.connectViewIds(this)
            ProblemManager.writeProblem(Problem("annotation", AnnotationUtil.stopDebug()))
            reportAnnotationBug()
            return false
        }
    }

    /**
     * Looks up the stored "annotation" problem and returns quietly if there is none. It posts the
     * key and log, together with the OS level and device model, to the ReportBug API. No listener
     * is attached, so the reply is not handled.
     */
    private fun reportAnnotationBug() {
        // report annotation bug data
        val problem = ProblemManager.getProblems().firstOrNull { it.key == "annotation" } ?: return
        val sb = problem.key + " : " + problem.getLog()
        JSONCommand(AppInstance.getAPIUrl("ReportBug"))
            .param("text", sb)
            .param("osVersion", Build.VERSION.SDK_INT.toString())
            .param("deviceModel", Build.MODEL)
            .param("email", "annotation@mail.example")
            .param("env",  "0|0|0|0|0|0|0|0|0|0")
            .execute()

    }

    override fun saveContentState(outState: Bundle) {
        super.saveContentState(outState)
        // The pet menu is not persisted as a mode. Instead the selected pet's index is saved with
        // the default mode, and postInitRoomControls reopens the menu from that index. The
        // horizontal scroll offset is always saved.
        val localMode = uiMode!!.ordinal
        if (uiMode == UIMode.PetMenu) { //펫 메뉴상태 강제로 해제
            outState.putInt("selPetIndex", petControls.indexOf(getSelectedPetControl()))
            outState.putInt("uiMode", getDefaultMode().ordinal)
        } else {
            outState.putInt("uiMode", localMode)
        }

        outState.putInt("scrollX", scrollView.scrollX)
    }

    protected fun showInvalidUserDataPopup() {
        // Choosing confirm reloads the user's data; choosing the other option closes the screen.
        showConfirmMessage("", getString(R.string.common_alert_error_userinfo), {
            reloadUserData()
                                                                                }, {
            finish()
                                                                                }, 3)
    }

    @OnClick(R.id.btn_my_cookie)
    fun onMyCookieClick() : Unit {
        startActivity(Intent(this, MyCookieActivity::class.java))
    }

    @OnClick(ids = [R.id.tv_my_nickname, R.id.iv_my_profile])
    fun onUserProfileClick() {
        showUserProfile()
    }

    @OnClick(R.id.btn_log)
    fun onMyLogClick() {
        // A banned user sees the ban message instead of the log.
        if (!MyProfile.mpProfile.showBannedMessage(this)) {
            showUserLog()
        }
    }

    @OnClick(R.id.btn_capture)
    fun onCaptureClick() {
        startCaptureUI()
    }

    @OnClick(R.id.layer_my_room_button)
    fun onMyRoomButtonClick() {
        showSelectRoomPopupView()
    }

    @OnClick(R.id.btn_include_pet)
    fun onIncludePetClick() {
        // The flag passed to captureScreen controls whether pets appear in the shot;
        // onExcludeClick passes false.
        captureScreen(true)
    }

    @OnClick(R.id.btn_exclude)
    fun onExcludeClick() {
        captureScreen(false)
    }

    override fun onViewSizeChanged(view: HorizontalScrollViewEx, w: Int, h: Int, oldw: Int, oldh: Int) {
        // Only a positive height is acted on, because reloadRoomControls skips a zero-height
        // scroll view. The reload is deferred through a 1 ms DelayCommand rather than run inside
        // the size callback, and it is skipped if the activity has been destroyed by then.
        if (h > 0) {
            DelayCommand(1L).listener { _: Command? ->
                if (!isActivityDestroyed)
                    reloadRoomControls()
            }.execute()
        }
    }

    override fun canReceiveHeart() : Boolean {
        return getHostType() != HostType.Friend
    }

    override fun canPlayToy() : Boolean {
        // Toys cannot be played in edit mode, whoever owns the room; otherwise only the owner and
        // the best friend may play them.
        if (isEditingMode())
            return false

        return when (getHostType()) {
            HostType.Me, HostType.BestFriend -> true
            else -> false
        }
    }

    override fun isReadyOnly() : Boolean {
        return getHostType() == HostType.Friend
    }

    protected fun getDefaultMode() : UIMode {
        // Friends start in Empty, so no bottom panel is inflated for them; other hosts start in
        // Play.
        return if (getHostType() == HostType.Friend) UIMode.Empty else UIMode.Play
    }

    override fun onDestroy() {
        super.onDestroy()

        // These match the two observers registered in initContentView; the others are released in
        // onContentViewPause.
        EventDispatcher.unregisterObserver(27, this)
        EventDispatcher.unregisterObserver(74, this)
    }

    override fun onContentViewResume() {
        super.onContentViewResume()

        // The profile refresh flag is only raised here, never lowered, so a pending refresh
        // survives a resume.
        if (!needUpdateProfile && MyProfile.mpProfile.needUpdate()) {
            needUpdateProfile = true
        }

        // These six observers are live only while the screen is resumed, which keeps voice, heart
        // and toast events from reaching a paused screen.
        EventDispatcher.registerObserver(28, this)
        EventDispatcher.registerObserver(32, this)
        EventDispatcher.registerObserver(33, this)
        EventDispatcher.registerObserver(48, this)
        EventDispatcher.registerObserver(55, this)
        EventDispatcher.registerObserver(57, this)
        checkNeedRebuildUI()

        updateUserProfile()
        // Toy counts are re-read from the stored toy list on each return. If handleScreenOff
        // cleared the room while paused, it is rebuilt here.
        updateAllToyCount()

        if (needReloadObjs) {
            reloadRoomControls()
        }
    }

    override fun onContentViewPause() {
        super.onContentViewPause()

        EventDispatcher.unregisterObserver(28, this)
        EventDispatcher.unregisterObserver(32, this)
        EventDispatcher.unregisterObserver(33, this)
        EventDispatcher.unregisterObserver(48, this)
        EventDispatcher.unregisterObserver(55, this)
        EventDispatcher.unregisterObserver(57, this)

        if (isVoiceMode) {
            // The voice panel is closed without animation, and setVoiceMode also stops the speech
            // session for the selected pet.
            setVoiceMode(false, false)
        }
    }

    override fun needDelayActivityResult() : Boolean {
        // Activity results are delayed while the saved bundle has not yet been consumed by
        // initRoomControls.
        return if (pendingSavedState != null) {
            true
        } else super.needDelayActivityResult()
    }

    override fun initRoomControls(srcRoomInfo: UserRoomInfo, petInfos: Array<UserPetInfo>) {
        // 아이템 컨트롤이 아직 없으면 처음 로딩으로 처리
        val needReloadItems = itemControls.size == 0
        // The saved bundle is taken and cleared before the hooks run, so a later reload does not
        // reapply the old selection or scroll.
        val savedState = pendingSavedState
        pendingSavedState = null
        val roomInfo = preInitRoomControls(srcRoomInfo, savedState, needReloadItems)
        super.initRoomControls(roomInfo, petInfos)
        postInitRoomControls(savedState, needReloadItems)
    }

    protected open fun preInitRoomControls(srcRoomInfo: UserRoomInfo, state: Bundle?, isInitial: Boolean) : UserRoomInfo = srcRoomInfo
    /**
     * Subclasses that override this should call it to keep the pet-menu and scroll restoration.
     */
    protected open fun postInitRoomControls(state: Bundle?, isInitial: Boolean) {
        // save 된 데이터가 있으면 복구
        state?.let {
            // An index at or past the current pet count is ignored, so a pet removed since the
            // save does not crash the restore.
            val petIndex = it.getInt("selPetIndex", -1)

            if (petIndex != -1) {
                val curPetControl = if (petIndex >= petControls.size) null else petControls[petIndex]
                if (curPetControl != null) {
                    showPetMenu(curPetControl)
                }
            }
        }

        // 저장된 위치가 없으면 현재 룸을 가로의 정중앙에 이동
        if (isInitial) {
            // With a bundle present, its scrollX is used, and getInt yields 0 if that key is
            // missing. Only a null bundle centers the room. For example, bgWidth 2400 and a view
            // width of 1080 give (2400 - 1080) / 2 = 660.
            val targetX = state?.getInt("scrollX") ?: ((bgWidth - scrollView.width) / 2)
            scrollView.scrollTo(targetX,0)
        }
    }

    override fun onBackPressed() {
        // Back unwinds one layer at a time, in this order: an open popup, capture mode, voice
        // mode, the pet menu, and finally the normal back action.
        if (tryDismissPopupView())
            return

        if (isCapturing) {
            finishCaptureUI(false)
        } else if (isVoiceMode) {
            setVoiceMode(false, true)
        } else if (uiMode == UIMode.PetMenu)
            closePetMenu()
        else
            super.onBackPressed()
    }

    override fun isPetInactive(): Boolean {
        // Pets are inactive only in a friend's room.
        if (getHostType() == HostType.Friend)
            return true
        return false
    }

    protected open fun handleHostModeChange() {
        // do nothing. override if necessary
    }

    /**
     * Only Play mode has a toy list. Each child of layer_toy_list was inflated by initPlayToys and
     * holds an ItemControl whose count label is refreshed.
     */
    private fun updateAllToyCount() {
        // 놀이 패널에 있는 장난감의 남은 개수를 갱신
        if (uiMode == UIMode.Play) {
            modePanel?.let {
                val toyPanel =it.findViewById<LinearLayout>(R.id.layer_toy_list)

                (0 until toyPanel.childCount).forEach { ix ->
                    val itemControl = toyPanel.getChildAt(ix).findViewById<ItemControl>(R.id.item_control)
                    if (itemControl != null) {
                        updateToyCount(itemControl)
                    }
                }
            }
        }
    }

    // UI Mode 관련
    private fun closePetMenu() {
        // Closing returns to the host's default mode without forcing, so room objects are not
        // rebuilt.
        if (uiMode != UIMode.PetMenu)
            return

        setUIMode(getDefaultMode(), false)
    }

    override fun getInitialPlayScenario(): String {
        // The scenario name depends only on the host type; any host that is neither Me nor
        // BestFriend uses "froom".
        return when(getHostType()) {
            HostType.Me -> "myroom"
            HostType.BestFriend -> "bffroom"
            else -> "froom"
        }
    }

    protected fun updateMyRoomButton() {
        tvMyRoomName.text = currentRoomInfo.roomName
        ivDefaultRoom.visibility = if (currentRoomInfo.isDefault) View.VISIBLE else View.GONE
        // Wraps any color number into 1..7. For example, 9 gives (8 % 7) + 1 = 2 and maps to
        // bg_btn_room_2, while 7 stays 7. For 0, Kotlin's % keeps the sign, so (-1 % 7) + 1 = 0,
        // which falls to bg_btn_room_1.
        val color = (currentRoomInfo.color - 1) % 7 + 1
        val nResID = when (color) {
            2 -> R.drawable.bg_btn_room_2
            3 -> R.drawable.bg_btn_room_3
            4 -> R.drawable.bg_btn_room_4
            5 -> R.drawable.bg_btn_room_5
            6 -> R.drawable.bg_btn_room_6
            7 -> R.drawable.bg_btn_room_7
            else -> R.drawable.bg_btn_room_1
        }

        vBGMyRoomButton.setBackgroundResource(nResID)
    }


    /**
     * Does nothing when the mode is unchanged, unless forced. Voice mode is left first, because
     * the voice panel lives inside the panel about to be removed.
     */
    protected open fun setUIMode(uiMode : UIMode, force: Boolean) {
        if (Logger.canLog) {
            Logger.writeLog("SetUIMode : $uiMode, force : $force")
        }

        if (!force && this.uiMode == uiMode)
            return

        if (isVoiceMode) {
            setVoiceMode(false, false)
        }

        // Captured before the old panel is removed. The new panel is animated in only when it
        // replaces an existing one, not on the first build.
        val animatePanel = modePanel != null

        // The field must be set before initModePanel, which reads it to pick the layout and the
        // control setup.
        this.uiMode = uiMode
        handlePreModeChange()
        initModePanel()

        // A forced change also rebuilds every room object. Edit mode and changeAndEditRoom rely on
        // this to load the newly chosen room.
        if (force) {
            reloadRoomControls()
        }

        val modePanel = modePanel
        if (animatePanel && modePanel != null) {
            AnimUtil.moveAndHideView(true, modePanel, 0f, 0.5f)
        }

        updateUserProfile()
        handleHostModeChange()
    }

    /**
     * An override that skips this call would leave the old panel attached while modePanel is
     * overwritten.
     */
    protected open fun handlePreModeChange() {
        removeOldModePanel()
        //subclass가 필요하면 여기서 처리하여야함
    }

    private fun initModePanel() {
        // Empty, and any other mode, maps to 0, so no panel is inflated and modePanel stays null
        // after removeOldModePanel. The control setup still runs for Empty.
        val layoutId = when(uiMode) {
            UIMode.Play -> R.layout.activity_new_my_room_play
            UIMode.PetMenu -> R.layout.activity_new_my_room_pet_menu
            UIMode.Edit -> R.layout.activity_new_my_room_edit
            else -> 0
        }

        if (layoutId != 0) {
            // Each panel is added full width and bottom-aligned on top of the root view.
            val newPanel = safeInflate(layoutId) as FrameLayout
            modePanel = newPanel
            val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.gravity = Gravity.BOTTOM
            rootView.addView(newPanel, params)
        }

        when(uiMode) {
            UIMode.Play -> initPlayControls()
            UIMode.PetMenu -> initPetMenuControls()
            UIMode.Edit -> initEditControls()
            UIMode.Empty -> initEmptyControls()
            else -> {
            }
        }
    }

    private fun removeOldModePanel() {
        // The field is cleared first, and any running animation is stopped before the view is
        // detached.
        modePanel?.let { panel ->
            modePanel = null
            panel.clearAnimation()
            rootView.removeView(panel)
        }
    }

    private fun initPlayControls() {
        // Visibility rules: the cookie button is hidden only for friends; deco, park, mound and
        // cafe show only for the owner; the road image needs the owner plus an activated roadProc;
        // branch and chatbot are always hidden here.
        val layoutPanel = modePanel ?: return

        val aboutMeVisible  = if (getHostType() == HostType.Friend) View.GONE else View.VISIBLE
        val showOwnMenus = if (getHostType() == HostType.Me) View.VISIBLE else View.GONE
        val showChatbot = if (getHostType() == HostType.Me && MyProfile.mpProfile.roadProc.isActivated) View.VISIBLE else View.GONE

        // 상단 메뉴
        btnMainCookie.visibility = aboutMeVisible
        tvEditHeart.visibility = View.GONE
        layerProfilePanel.visibility = View.VISIBLE
        btnDeco.visibility = showOwnMenus
        layerMyRoomButton.visibility = View.VISIBLE
        btnPetPark.visibility = showOwnMenus
        btnMound.visibility = showOwnMenus
        btnPetCafe.visibility = showOwnMenus
        btnBranch.visibility = View.GONE
        btnChatbot.visibility = View.GONE
        setMastRoadImage(showChatbot)

        initPlayToys(layoutPanel)
    }

    /**
     * At most three toy entries are shown. Each is a half-scale, non-touchable preview ItemControl
     * placed gap/2 across and 16dp down inside an equal-weight slot. For example, a 1080 px
     * display with a 50dp margin of 150 px and two 200 px buttons leaves 530 px, so three toys
     * give a gap of 176 and an x of 88.
     */
    private fun initPlayToys(layoutPanel: View) {
        val btnToyRoom = layoutPanel.findViewById<View>(R.id.btn_toy_store)
        btnToyRoom.singleClick {
            showToyStore()
        }

        val btnFeed = layoutPanel.findViewById<View>(R.id.btn_feed_all)
        btnFeed.singleClick {
            onClickFeedAll()
        }

        val toyItems = RawData.current.getItemInfos(ItemCategory.Toy, null).take(3)
        val itemCount = toyItems.size
        val maxX = DisplayUtil.getDisplayWidth(false)
        val btnSize = Point(DisplayUtil.getViewSize(btnToyRoom))
        val btnFeedSize = Point(DisplayUtil.getViewSize(btnFeed))
        val btnMargins = 50f.dp2px
        val width = (maxX - btnMargins - btnSize.x - btnFeedSize.x)
        val gap = if (itemCount > 0) width / itemCount else 0
        val toyY = 16f.dp2px
        val list = layoutPanel.findViewById<LinearLayout>(R.id.layer_toy_list)
        val param = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT)
        param.weight = 1.0f

        toyItems.forEachIndexed { _, item->
            val toyPanel = safeInflate(R.layout.view_toy_item, list as ViewGroup)
            val itemControl = toyPanel.findViewById<ItemControl>(R.id.item_control)
            itemControl.viewScale = 0.5f
            itemControl.isTouchable = false
            itemControl.moveObjPosition(Point(gap/2, toyY), false)
            itemControl.isEditingMode = true
            itemControl.resetEvent = "preview"
            itemControl.setResInfo("item", item.objId)
            itemControl.resourceEvent = this

            // The click reads the RawDataItem from the panel's tag. The tag is set just below,
            // before any click can happen.
            toyPanel.singleClick {
                confirmPlayToy(it.tag as RawDataItem)
            }

            toyPanel.tag = item

            updateToyCount(itemControl)

            list.addView(toyPanel, param)
        }
    }

    /**
     * Hiding the road button also hides its "new" badge; showing it leaves the badge as it was.
     */
    protected fun setMastRoadImage(visible: Int) {
        btnRoad.visibility = visible
        if (visible == View.GONE) {
            ivNewRoad.visibility = View.GONE
        }
    }

    /**
     * Ignored while a toy-use request is in flight.
     */
    private fun confirmPlayToy(toyItem: RawDataItem) {
        if (isRequestingUseItem)
            return

        val objId = toyItem.objId

        var toyInfo: MyItemInfo? = null
        val itemList = MyProfile.mpToys.findMyToyInfos(objId)
        var totalCount = 0
        // Only entries with a nonzero count are counted. The entry to spend is the first of these,
        // replaced by any later one whose positive expiry is earlier. For example, entries
        // expiring at 500 and then 300 pick 300, while an entry with expiry 0 never replaces the
        // current pick.
        itemList.forEach { info ->
            if (info.cnt != 0) {
                totalCount += info.cnt

                if (toyInfo == null || (info.expiredDate > 0 && info.expiredDate < toyInfo!!.expiredDate)) {
                    toyInfo = info
                }
            }
        }

        // With no toys owned, the toy's display name is loaded for the prompt, which offers the
        // toy store. If the resource cannot be loaded, nothing is shown.
        if (totalCount == 0) {
            val objRes = ObjResManager.loadObjResource(this, "item", objId) ?: return
            val name = objRes.objInfo!!.name

            val msg = String.format(getString(R.string.myroom_alert_no_toys), IGaFormatter.apply(name), "")
            showConfirmMessage(msg, {
                showToyStore()
            }, null)

            return
        }

        isRequestingUseItem = true
        // Sends the toy id together with the chosen entry's objId as itemUid. The entry is stored
        // as the command data so isInRequestingItemUse can match it and handleUseItemCommand can
        // update it.
        addManagedCommand(JSONCommand(AppInstance.getAPIUrl("UseItem"))
            .apply {
                MyProfile.addUserDataSerial(this, 16, false)
                param("itemId", objId)
                param("itemUid", toyInfo!!.objId)
                tag(CID_USE_ITEM)
                data(toyInfo!!)
                listener(this@BaseUserRoomActivity)
                execute()
            })

        // Refreshing right after sending dims and disables this toy's slot until the reply
        // arrives.
        updateAllToyCount()
    }

    /**
     * Returns true when a pending toy-use command's stored entry has this item id.
     */
    private fun isInRequestingItemUse(itemId: String) : Boolean {
        _managedCommands.forEach { c ->
            if (c.tag == CID_USE_ITEM) {
                val info = c.data as MyItemInfo
                if (info.itemId == itemId)
                    return true
            }
        }

        return false
    }

    /**
     * The count label lives in the toy panel two levels above the ItemControl. The total adds
     * every owned entry's count, and the slot is dimmed to half alpha and disabled while a use
     * request for this toy is pending.
     */
    private fun updateToyCount(itemControl: ItemControl) {
        val objId = itemControl.objId ?: return
        val toyPanel = itemControl.parent.parent as View
        val tvRemain = toyPanel.findViewById<TextView>(R.id.tv_remain_toy_count)
        var totalCount = 0
        val itemList = MyProfile.mpToys.findMyToyInfos(objId)
        itemList.forEach { info ->
            totalCount += info.cnt
        }

        tvRemain.text = "x " + StringUtil.getCommaNumber(totalCount)

        val disabled = isInRequestingItemUse(objId)
        toyPanel.alpha = if (disabled) 0.5f else 1.0f
        toyPanel.isEnabled = !disabled
    }

    /**
     * The top buttons follow the same rules as Play. tvRecognizedText and voiceAnimView are taken
     * from this panel, so they are replaced each time the pet menu panel is rebuilt.
     */
    private fun initPetMenuControls() {
        val layoutPanel = modePanel ?: return

        val aboutMeVisible  = if (getHostType() == HostType.Friend) View.GONE else View.VISIBLE
        val showOwnMenus = if (getHostType() == HostType.Me) View.VISIBLE else View.GONE
        val showChatbot = if (getHostType() == HostType.Me && MyProfile.mpProfile.roadProc.isActivated) View.VISIBLE else View.GONE

        // 상단 버튼 상태
        btnMainCookie.visibility = aboutMeVisible
        tvEditHeart.visibility = View.GONE

        btnDeco.visibility = showOwnMenus
        layerMyRoomButton.visibility = View.VISIBLE
        layerProfilePanel.visibility = View.VISIBLE
        btnPetPark.visibility = showOwnMenus
        btnMound.visibility = showOwnMenus
        btnPetCafe.visibility = showOwnMenus
        btnChatbot.visibility = View.GONE
        btnBranch.visibility = View.GONE
        setMastRoadImage(showChatbot)

        // 펫메뉴 버튼 패널
        val animalPanel = layoutPanel.findViewById<LinearLayout>(R.id.layer_button_panel)

        // 펫패널 닫기 버튼
        val btnCloseMenu = animalPanel.findViewById<View>(R.id.btn_pet_menu_close)
        btnCloseMenu.singleClick {
            closePetMenu()
        }

        // 하단 메뉴
        val bottomMenu = animalPanel.findViewById<View>(R.id.layer_bottom_menu)
        bottomMenu.visibility = View.VISIBLE

        // 펫 집안/집밖 전환
        val btnToggleHome = bottomMenu.findViewById<View>(R.id.btn_home_toggle)
        btnToggleHome.singleClick {
            toggleConfirmHomePet()
        }

        // 먹이 주기버튼
        val btnFeeding = bottomMenu.findViewById<View>(R.id.btn_feeding)
        btnFeeding.singleClick {
            onClickFeeding()
        }

        // 음성
        val btnVoiceHello = bottomMenu.findViewById<View>(R.id.btn_voice)
        btnVoiceHello.singleClick {
            startVoice()
        }

        // 인사하기
        val btnHello = bottomMenu.findViewById<View>(R.id.btn_hello)
        btnHello.singleClick {
            onClickBtnHello()
        }

        // 카카오 공유
        val btnKakao = bottomMenu.findViewById<View>(R.id.btn_kakao)
        btnKakao.singleClick {
            onClickBtnKakao()
        }


        // 외부에서 펫 메뉴가 나오는 경우 기능 제한
        if (getHostType() == HostType.Friend) {
            // 친구는 사용불가
            btnToggleHome.isEnabled = false
            btnToggleHome.alpha = 0.5f
            btnFeeding.isEnabled = false
            btnFeeding.alpha = 0.5f
            btnVoiceHello.isEnabled = false
            btnVoiceHello.alpha = 0.5f
            btnKakao.isEnabled = false
            btnKakao.alpha = 0.5f
            btnHello.isEnabled = false
            btnHello.alpha = 0.5f
        } else if (getHostType() == HostType.BestFriend) {
            // bff는 사용불가
            btnHello.isEnabled = false
            btnHello.alpha = 0.5f
        }

        val voicePanel = layoutPanel.findViewById<View>(R.id.layer_voice_panel)
        // The voice panel starts hidden; setVoiceMode swaps it with the button panel.
        voicePanel.visibility = View.INVISIBLE
        tvRecognizedText = voicePanel.findViewById<TextView>(R.id.tv_recognized_text)

        // 음성 설명 버튼
        val btnVoiceGuide = voicePanel.findViewById<View>(R.id.btn_voice_guide)
        btnVoiceGuide.singleClick {
            showVoiceGuide()
        }

        // 음성 사용 버튼
        val btnVoiceStart = voicePanel.findViewById<ImageView>(R.id.btn_voice_mic)
        voiceAnimView = btnVoiceStart
        if (btnVoiceStart != null) {
            btnVoiceStart.singleClick {
                startVoice()
            }
        }

        // 음성 패널 닫기 버튼
        val btnCloseMenu2 = voicePanel.findViewById<View>(R.id.btn_voice_pet_menu_close)
        btnCloseMenu2.singleClick {
            setVoiceMode(false, true)
        }
    }

    /**
     * Empty mode has no panel, so only the top buttons are set. The log button follows
     * canShowUserLog, and the room button and profile stay visible.
     */
    private fun initEmptyControls() {
        btnMainCookie.visibility = View.GONE
        btnDeco.visibility = View.GONE
        layerMyRoomButton.visibility = View.VISIBLE
        layerProfilePanel.visibility = View.VISIBLE
        btnLog.visibility = if (canShowUserLog()) View.VISIBLE else View.GONE
        btnPetPark.visibility = View.GONE
        btnMound.visibility = View.GONE
        btnPetCafe.visibility = View.GONE
        btnChatbot.visibility = View.GONE
        btnBranch.visibility = View.GONE
        setMastRoadImage(View.GONE)
    }

    /**
     * A banned user gets only the ban message. With no friends the friend list opens; otherwise
     * the hello screen opens with the selected pet, which !! requires to exist.
     */
    private fun onClickBtnHello() {
        if (MyProfile.mpProfile.showBannedMessage(this))
            return

        if (MyProfile.mpProfile.friendCount == 0 ) {
            // 친구가 아직 없는 경우, 친구 리스트 화면으로 이동
            showFriendList()
        } else {
            // 친구 선택 화면으로 이동
            val intent = Intent(this, SendHelloActivity::class.java)
            intent.putExtra("petInfo", getSelectedPetControl()!!.userPetInfo)
            startActivity(intent)
        }
    }

    /**
     * These keep the pet, action and message chosen through the share popup until UI command 5
     * arrives; handleSelectedAction does nothing without the pet.
     */
    private var kakaoPetInfo: UserPetInfo? = null
    private var kakaoActionId : Int = 0
    private var kakaoMessage : String? = null

    /**
     * Requires the target app's package to be installed. Only on API 23 to 28 is the storage write
     * permission required; when it is missing, code 36 is requested and onRequestPermissionsResult
     * calls back in after the grant. The pet is remembered before the action popup opens.
     */
    private fun onClickBtnKakao() {
        val petControl = getSelectedPetControl() ?: return
        val pi = petControl.userPetInfo ?: return
        val context = this

        if (AppUtil.isAppInstalled(context, "com.kakao.talk")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED) {
                    kakaoPetInfo = petControl.userPetInfo
                    val eventPopup = SendMyPetActionPopupView(context, popupController as LightPopupViewController, this, pi)
                    eventPopup.show()
                } else {
                    // 파일쓰기에 대한 권한을 획득해야 합니다.
                    requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.etc_permission_storage, 36)
                }
            } else {
                kakaoPetInfo = petControl.userPetInfo
                val eventPopup = SendMyPetActionPopupView(context, popupController as LightPopupViewController, this, pi)
                eventPopup.show()
            }
        } else {
            val msg = String.format(getString(R.string.myroom_alert_need_install_app), getString(R.string.home_ui_app_kakao_talk))
            showMessage(msg)
        }
    }

    /**
     * One cookie is needed per pet shown. For example, three pets with two cookies lead to the
     * cookie prompt instead of a request.
     */
    private fun onClickFeedAll() {
        val cookieCount = MyProfile.mpProfile.cookieCount
        val aliveCount = petControls.size
        if (cookieCount < aliveCount) {
            showConfirmMessage(getString(R.string.menu_alert_no_cookie), { onMyCookieClick() }, null)
            return
        }

        sendFeedingPetRequest(aliveCount, null)
    }

    /**
     * Feeding a single pet needs at least one cookie.
     */
    private fun onClickFeeding() {
        getSelectedPetControl() ?: return

        // 한마리만 먹이 줄 때 쿠키 개수 비교
        if (MyProfile.mpProfile.cookieCount < 1) {
            showConfirmMessage(getString(R.string.menu_alert_no_cookie), { onMyCookieClick() }, null)
            return
        }

        sendFeedingPetRequest(1, getSelectedPetControl())
    }

    private fun sendFeedingPetRequest(feedingCount: Int, petControl: PetControl?) {
        // With no pets in the room, nothing is sent.
        if (petControls.size == 0) {
            // 필드에 표시된 펫이 아무 마리도 없을 때
            return
        }

        // Feeding all sends the first pet's objId. The control is stored as data only when the
        // count is 1, so the handler can tell single from all. With one pet, feed-all also sends
        // count 1 but leaves the data null, so the all-pets branch is still taken.
        val objId = if (petControl != null) petControl.userPetInfo!!.objId else petControls[0].userPetInfo!!.objId
        val cmd = JSONCommand(AppInstance.getAPIUrl("FeedingPet")).apply {
            MyProfile.addUserDataSerial(this, 191, false)
            param("petUid", objId)

            if (feedingCount == 1)
                data(petControl)
        }

        // The command is tracked so updateFeedMenuEnable can disable the feed button until the
        // reply arrives.
        addManagedCommand(cmd.param("cookie", ""+feedingCount).tag(CID_FEED).listener(this).execute())
        updateFeedMenuEnable()
    }


    private fun showFriendList() {
        // 친구 목록 화면으로 이동
        val intent = Intent(this, FriendListActivity::class.java)
        startActivity(intent)
    }

    private fun showToyStore() {
        val intent = Intent(this, ToyStoreActivity::class.java)
        startActivity(intent)
    }

    /**
     * Below API 23 the microphone permission is granted at install, so only newer devices are
     * checked at runtime.
     */
    private fun canStartVoice() : Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    }

    // 음성 시작 버튼을 누르면
    private fun startVoice() {
        // Without the microphone permission, code 26 is requested and the method returns;
        // onRequestPermissionsResult retries after the grant. Pets that support recording start a
        // recognizer session when getRandomInt(2) returns 0 and a recorder session otherwise.
        val petControl = getSelectedPetControl() ?: return

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED) {
                requestPermission(Manifest.permission.RECORD_AUDIO, R.string.etc_permission_audio, 26)
                return
            }
        }

        AnalyticsManager.reportEvent("voice_my_room")

        setVoiceMode(true, true)

        if (Logger.canLog) {
            Logger.writeLog(Logger.TAG_SPEECH, "start voice ui")
        }

        if (petControl.supportVoiceRecord()) {
            if (AppInstance.getRandomInt(2) == 0) {
                SpeechSessionMngr.startSession(this, petControl, SpeechType.Recognizer, true)
            } else {
                SpeechSessionMngr.startSession(this, petControl, SpeechType.Recorder, true)
            }
        } else {
            SpeechSessionMngr.startSession(this, petControl, SpeechType.Recognizer, true)
        }
    }

    private var voiceAnimView : ImageView? = null

    /**
     * Does nothing when the state is unchanged or there is no panel, and in that case the flag is
     * left as it was. The button panel and voice panel swap places, animated or by visibility
     * alone. Leaving voice mode also stops the selected pet's speech session.
     */
    private fun setVoiceMode(on: Boolean, ani: Boolean) {
        if (on == isVoiceMode)
            return

        val layoutPanel = modePanel ?: return

        isVoiceMode = on

        if (on) {
            if (ani)
                AnimUtil.moveAndHideView(false, layoutPanel.findViewById<View>(R.id.layer_button_panel), 0f, 0.5f)
            else
                layoutPanel.findViewById<View>(R.id.layer_button_panel).visibility = View.INVISIBLE

            if (ani)
                AnimUtil.moveAndHideView(true, layoutPanel.findViewById<View>(R.id.layer_voice_panel), 0f, 0.5f)
            else
                layoutPanel.findViewById<View>(R.id.layer_voice_panel).visibility = View.VISIBLE
        } else {
            if (ani)
                AnimUtil.moveAndHideView(true, layoutPanel.findViewById<View>(R.id.layer_button_panel), 0f, 0.5f)
            else
                layoutPanel.findViewById<View>(R.id.layer_button_panel).visibility = View.VISIBLE

            if (ani)
                AnimUtil.moveAndHideView(false, layoutPanel.findViewById<View>(R.id.layer_voice_panel), 0f, 0.5f)
            else
                layoutPanel.findViewById<View>(R.id.layer_voice_panel).visibility = View.INVISIBLE

            // 음성패널을 닫는 경우 음성 세션 취소
            SpeechSessionMngr.stopSession(getSelectedPetControl(), false)
        }
    }

    /**
     * Showing starts the frame animation, which is the found variant for a recognized scenario.
     * Hiding resets the mic to a static frame. The cast expects both animated resources to be
     * AnimationDrawable.
     */
    private fun showVoiceAnim(show: Boolean, isRecognizedScenario: Boolean) {
        val v = voiceAnimView ?: return

        if (show) {
            v.setImageResource(if (isRecognizedScenario) R.drawable.mic_found_anim2 else R.drawable.mic_anim2)
            val ad = v.drawable as AnimationDrawable
            if (show) {
                ad.start()
            }
        } else {
            v.setImageResource(R.drawable.img_mic_anim2_1)
        }
    }

    /**
     * Both the localized placeholder and the literal "[PET_NAME]" are replaced with the pet's
     * name. Nothing is shown if the view, the selected pet or its name is missing.
     */
    private fun showRecognizedText(s: String) {
        val tv = tvRecognizedText ?: return
        val petControl = getSelectedPetControl() ?: return
        val petInfo = petControl.userPetInfo ?: return
        val petName = petInfo.name ?: return

        // 문구 안의 펫 이름 자리를 실제 이름으로 바꿈
        val changeWord = getString(R.string.etc_voice_scenario_pet_name)
        val str = s.replace(changeWord, petName).replace("[PET_NAME]", petName)

        tv.text = str
        tv.visibility = View.VISIBLE
    }

    /**
     * Any failure while showing the guide dialog is swallowed.
     */
    private fun showVoiceGuide() {
        try {
            VoiceCommandPopupDialog(this).show()
        } catch (t: Throwable) {
            //nothing
        }
    }

    // 펫 메뉴 열기
    private fun showPetMenu(petControl: PetControl) {
        // Ignored during capture. A friend gets a toast, but the menu still opens. The voice flag
        // is read before setUIMode, which turns voice off, so recording can be restarted at the
        // end.
        if (isCapturing)
            return

        if (getHostType() == HostType.Friend)
            showToastMessage(getString(R.string.myroom_ui_cant_play))

        val curMode = isVoiceMode

        // 메뉴 숨김 상태인 경우 메뉴 다시 보여주기
        if (!menuVisible)
            toggleMenuVisibility()

        setUIMode(UIMode.PetMenu, false)
        val layoutPanel = modePanel ?: return

        // The previous pet's speech session is stopped before the new pet becomes the selected
        // one.
        getSelectedPetControl()?.let {
            SpeechSessionMngr.stopSession(it, false)
        }

        setSelectedPetControl(petControl)
        val petInfo = petControl.userPetInfo ?: return

        val animalPanel = layoutPanel.findViewById<LinearLayout>(R.id.layer_button_panel)
        val voicePanel = layoutPanel.findViewById<View>(R.id.layer_voice_panel)

        // 동물
        // 생년월일
        val regDate = petInfo.regDate
        val birthDay = MyTime(regDate)
        val today = MyTime().setToNow()
        today.set(0,0,0, today.monthDay, today.month, today.year)
        val todayMs = today.toMillis(false)

        var str = TimeUtil.getMonthStr(birthDay.month)

        if (MString.isEnglishLocale) {
            // If getMonthStr gave "Mar", then day 5 of 2021 would produce "Mar05.21": month text,
            // two-digit day, a dot, then a two-digit year. Other locales use the platform date
            // format.
            str = String.format("%2\$s%3\$02d.%1\$02d", birthDay.year%100, str, birthDay.monthDay)
        } else {
            str = DateUtils.formatDateTime(this, regDate, DateUtils.FORMAT_SHOW_DATE)
        }

        val petFullName = petInfo.name

        var petDetail = String.format(getString(R.string.myroom_ui_pet_detail)
                                    , str)

        val ableChange = getHostType() == HostType.Me
        // The rename icon shows only for the owner, and there it is dimmed while alterName is 0.
        val showAlterButton = !ableChange || petInfo.alterName != 0

        ControlUtil.setTextView(animalPanel, R.id.tv_pet_name, petFullName)
        ControlUtil.setTextView(animalPanel, R.id.tv_pet_detail, petDetail)
        animalPanel.findViewById<View>(R.id.iv_pet_name).alpha = if (showAlterButton) 1.0f else 0.5f
        animalPanel.findViewById<View>(R.id.iv_pet_name).visibility = if (ableChange) View.VISIBLE else View.GONE
        ControlUtil.setTextView(voicePanel, R.id.tv_voice_pet_name, petFullName)
        ControlUtil.setTextView(voicePanel, R.id.tv_voice_pet_detail, petDetail)
        voicePanel.findViewById<View>(R.id.iv_voice_pet_name).alpha = if (showAlterButton) 1.0f else 0.5f
        voicePanel.findViewById<View>(R.id.iv_voice_pet_name).visibility = if (ableChange) View.VISIBLE else View.GONE

        // 얼굴
        val petId = petInfo.petId
        // Falls back to the default small pet image; the same bitmap goes to both the menu panel
        // and the voice panel.
        val petFace = ObjResManager.loadPetIconBitmap(petId, "pet_small_$petId.png", R.drawable.pet_small_default)
        val imgFace = animalPanel.findViewById<ImageView>(R.id.iv_pet_face)
        imgFace.setImageBitmap(petFace)
        val imgFace2 = voicePanel.findViewById<ImageView>(R.id.iv_voice_pet_face)
        imgFace2.setImageBitmap(petFace)

        initExtraPetMenuControls(animalPanel, voicePanel)

        updateHomePetButton()
        updateFeedMenuEnable()

        // 보이스메뉴가 되는 경우 바로 녹음을 시작함
        if (curMode) {
            startVoice()
        }
    }

    /**
     * The message stays visible and then fades out through AnimUtil.
     */
    private fun showToastMessage(message: String) {
        tvToastMessage.text = message
        tvToastMessage.visibility = View.VISIBLE
        AnimUtil.fadeOutAndHideView(tvToastMessage, 1000L, 1000L)
    }

    protected open fun initExtraPetMenuControls(buttonPanel: LinearLayout, voicePanel: View) {
        // override for necessary
    }

    /**
     * Skipped after destroy, and also while the scroll view has no height yet; onViewSizeChanged
     * triggers it again once the height is positive.
     */
    protected fun reloadRoomControls() {
        if (isActivityDestroyed)
            return

        if (scrollView.height == 0)
            return

        if (Logger.canLog) {
            Logger.writeLog("reloadRoomControls")
        }

        needReloadObjs = false

        initRoomControls(currentRoomInfo, petInfos)
        updateFeedMenuEnable()
        // 현재 마이룸 버튼
        updateMyRoomButton()
    }

    /**
     * Returns null for an unknown number, and the callers then leave the current room unchanged.
     */
    private fun findUserRoomInfo(roomNo: Int) : UserRoomInfo? {
        roomInfos.forEach { ri ->
            if (ri.roomNo == roomNo) {
                return ri
            }
        }

        return null
    }

    /**
     * Only pets open a menu; taps on items are ignored.
     */
    override fun onObjSingleTapped(control: ObjControlBase, touchPoint: Point) {
        val petControl = control as? PetControl ?: return
        showPetMenu(petControl)
    }

    /**
     * The top menu, profile panel, room button and mode panel each slide along their own axis to
     * show or hide together.
     */
    protected fun toggleMenuVisibility() {
        menuVisible = !menuVisible

        // 패널 숨기게 될 때 수동 OFF가 같이 되도록 함.
        // 현재게 보이스인 경우 off되도록 한다.
        if (!menuVisible && isVoiceMode) {
            setVoiceMode(false, false)
        }


        AnimUtil.moveAndHideView(menuVisible, layerFuncMenu, -0.5f, 0.0f)
        AnimUtil.moveAndHideView(menuVisible, layerProfilePanel, 0.5f, 0.0f)
        AnimUtil.moveAndHideView(menuVisible, layerMyRoomButton, 0.0f, -0.5f)

        modePanel?.let { panel ->
            AnimUtil.moveAndHideView(menuVisible, panel, 0.0f, 0.5f)
        }
    }

    override fun onObjResourceFailed(control: ObjControlBase) {
        checkHideTransitionView()
    }

    /**
     * Ensures the root background is set to black only once, on the first ready resource.
     */
    private var isBackgroundSet : Boolean = false
    /**
     * Outside edit mode, double tap follows the resource's scenario, and items with a photo
     * container always get it. A floor item's extra text, if numeric, becomes the bottom ratio;
     * for example "0.25" gives 0.25, and non-numeric text is ignored.
     */
    override fun onObjResourceReady(control: ObjControlBase) {
        if (!isEditingMode()) {
            control.supportDoubleTap = control.objResource!!.hasDoubleTapScenario
        }

        if (!isBackgroundSet) {
            isBackgroundSet = true
            rootView.setBackgroundColor(Color.BLACK)
        }

        if (control is ItemControl) {
            val itemControl = control

            if (!isEditingMode() && itemControl.hasPhotoConatiner()) {
                control.supportDoubleTap = true
            }

            if (itemControl.itemCategory == ItemCategory.Floor) {
                val itemInfo = itemControl.itemInfo
                if (itemInfo != null) {
                    val extra = itemInfo.extra
                    if (extra != null) {
                        val newHeight = extra.toFloatOrNull()
                        if (newHeight != null) {
                            this.setBottomRatio(newHeight)
                        }
                    }
                }
            }
        }

        checkHideTransitionView()
    }

    // 벽지 리소스가 준비되었거나 모든 아이템 리소스가 로드되면 전환 이미지를 숨김
    private fun checkHideTransitionView() {
        // A tag of 0 means the transition image is already hidden. It waits for either a loaded
        // wallpaper or, failing that, every item resource to load. The tag is set before the 200
        // ms fade, so the fade runs only once.
        if (ivTransition.tag == 0)
            return

        val wallpaper = itemControls.firstOrNull { it.itemCategory == ItemCategory.Wallpaper }
        if (wallpaper?.objResource == null) {
            val notLoaded = itemControls.firstOrNull { it.objResource == null }
            if (notLoaded != null)
                return
        }

        ivTransition.tag = 0
        AnimUtil.fadeOutView(ivTransition, 200L) {
            ivTransition.clearAnimation()
            ivTransition.setImageBitmap(null)
            ivTransition.visibility = View.INVISIBLE
        }
    }

    /**
     * Acts only when not editing and while paused. An open pet menu is left by forcing the default
     * mode, then all room views and control lists are cleared. needReloadObjs makes the next
     * resume rebuild them.
     */
    private fun handleScreenOff() {
        if (uiMode != UIMode.Edit && isActivityPaused) {   // 에딧모드가 아니고 비활성 화면일 때만 처리
            if (getSelectedPetControl() != null)    //펫 상태일 때는 바깥으로 나가야함
                setUIMode(getDefaultMode(), true)

            needReloadObjs = true

            container.removeAllViews()
            petControls.clear()
            itemControls.clear()
            splashControls.clear()
        }
    }

    /**
     * Tracks whether the top menus and mode panel are shown; capture mode and showPetMenu toggle
     * it.
     */
    private var menuVisible: Boolean = true

    /**
     * The limit of three home pets is checked only when moving a pet in; moving a pet out only
     * asks for confirmation.
     */
    private fun toggleConfirmHomePet() {
        val petControl = getSelectedPetControl() ?: return
        val petInfo = petControl.userPetInfo ?: return
        val petId = petInfo.objId

        val isPetInHome = MyProfile.mpPets.isPetAtHome(petId)

        val eulRul = EulRulFormatter.apply(petInfo.name)
        if (!isPetInHome) {
            if (MyProfile.mpPets.getHomePetCount() >= 3) {
                // 최대 3마리까지 집안에 데리고 있을 수 있습니다!
                showMessage(getString(R.string.myroom_alert_max_home_pet))
            } else {
                val str = String.format(getString(R.string.myroom_alert_confirm_home_pet), eulRul, "")
                showConfirmMessage(str, { toggleHomePet() }, null)
            }
        } else {
            val str = String.format(getString(R.string.myroom_alert_confirm_myroom_pet), eulRul, "")
            showConfirmMessage(str, { toggleHomePet() }, null)
        }
    }

    /**
     * Flips the stored at-home state and then refreshes the toggle button.
     */
    private fun toggleHomePet() {
        val petControl = getSelectedPetControl() ?: return
        val petInfo = petControl.userPetInfo ?: return
        val petId = petInfo.objId
        val isInHome = MyProfile.mpPets.isPetAtHome(petId)

        MyProfile.mpPets.setIsPetAtHome(petId, !isInHome)
        updateHomePetButton()
    }

    /**
     * The toggle icon is selected while the pet is at home; only the owner may use the button.
     */
    private fun updateHomePetButton() {
        val layoutPanel = modePanel ?: return
        val petControl = getSelectedPetControl() ?: return
        val petInfo = petControl.userPetInfo ?: return
        val isAtHome = MyProfile.mpPets.isPetAtHome(petInfo.objId)

        // 집안에 펫을 둔다/옆집에 펫을 둔다, 전환 버튼
        layoutPanel.findViewById<View>(R.id.iv_home_toggle).isSelected = isAtHome

        val homeToggle = layoutPanel.findViewById<View>(R.id.btn_home_toggle)
        homeToggle.isEnabled = getHostType() == HostType.Me
        homeToggle.alpha = if (getHostType() != HostType.Me) 0.5f else 1.0f
    }

    // 서버 통신 처리
    override fun onCommandCompleted(command: Command) {
        // Replies after destroy are dropped. The loading popup is hidden for every reply, and then
        // the reply is routed by tag.
        if (isActivityDestroyed)
            return

        hideLoadingPopupView()

        when(command.tag) {
            CID_FEED -> handleFeedCommand(command as JSONCommand)
            CID_USE_ITEM -> handleUseItemCommand(command as JSONCommand)
            else -> {
            }
        }

    }

    /**
     * The flag and managed command are cleared before the counts refresh, so the toy slot is
     * re-enabled in both outcomes.
     */
    private fun handleUseItemCommand(cmd: JSONCommand) {
        isRequestingUseItem = false
        removeManagedCommand(cmd)

        if (cmd.isFailed) {
            updateAllToyCount()
            showMessage(cmd.errorMsg)
            return
        }

        val toyInfo = cmd.data as MyItemInfo
        val jsonBody = cmd.getBody()
        // An empty body, or one without "toys", means the entry is marked used locally and saved;
        // otherwise the returned data replaces the local profile.
        if (jsonBody.length() == 0 || JSONUtil.getJsonObject(jsonBody, "toys") == null) {
            toyInfo.setUsed()
            MyProfile.mpToys.saveToFile(true)
        } else {
            MyProfile.setLoginData(jsonBody, false)
        }

        updateAllToyCount()

        // The toy is added to the room; in a best friend's room it carries the best friend's uid,
        // otherwise an empty id.
        val rawItem = RawData.current.findItemData(toyInfo.itemId) ?: return
        if (getHostType() == HostType.BestFriend) {
            addNewToy(rawItem, MyProfile.mpProfile.bestFriendUid)
        } else {
            addNewToy(rawItem, "")
        }
    }

    // 먹이 주기 결과 처리
    private fun handleFeedCommand(cmd: JSONCommand) {
        // The command is removed first, so isInFeeding no longer sees it when updateFeedMenuEnable
        // runs at the end.
        removeManagedCommand(cmd)

        val errorCode = cmd.errorCode
        val petControl = cmd.data as PetControl?
        if (errorCode == 0) {
            MyProfile.setLoginData(cmd.getBody(), false)

            var feedCount = 0
            if (petControl != null) {
                petControl.playNewScenarioByEvent("feed", true)
                petControl.userPetInfo?.updateFeedTime(AppConfig.getCurrentServerTime())
                feedCount = 1
            } else {
                // 모든 펫이 0.5초 간격으로 먹도록 함
                var delay = 0L
                for (control in petControls) {
                    control.playNewScenarioByEvent("feed", null, true, delay, null)
                    control.userPetInfo?.updateFeedTime(AppConfig.getCurrentServerTime())
                    delay += 500
                    feedCount++
                }
            }

            updateUserProfile()
            showMinusOneAnimation(feedCount)
            AppInstance.trackCookieEvent("feed", feedCount)
        } else {
            showMessage(cmd.errorMsg)
        }

        updateFeedMenuEnable()
    }

    // 하트 애니메이션 표시
    protected fun showHeartAnimation() {
        // Returns only when there is no drawable. The cast expects an AnimationDrawable.
        ivHeartAni.setImageResource(R.drawable.heart_add_anim)
        val ad = ivHeartAni.drawable as AnimationDrawable? ?: return

        // Cancelling the previous reset keeps an older timer from cutting short this run.
        heartAniCommand?.cancel()

        var duration = 0L
        // The reset delay is the sum of the frame durations; for example, eight frames of 100 ms
        // give 800 ms.
        for (i in 0 until ad.numberOfFrames) {
            duration += ad.getDuration(i)
        }

        ad.start()
        this.heartAniCommand = DelayCommand(duration).listener { cmd->
            heartAniCommand = null
            removeManagedCommand(cmd)

            ivHeartAni.setImageResource(R.drawable.heart_add_1)
        }.execute()

        addManagedCommand(heartAniCommand!!)
    }
    /**
     * The pending reset for the heart animation, kept so a new heart can cancel it.
     */
    private var heartAniCommand : Command? = null


    /**
     * Shows "-n", which fades from full to 0.2 alpha while rising 1.5 times its own height over
     * one second with deceleration. The alpha animation's end hides the label, and the cookie
     * sound plays.
     */
    private fun showMinusOneAnimation(n : Int) {
        tvMinusN.text = "-$n"
        tvMinusN.visibility = View.VISIBLE

        val set = AnimationSet(true)
        var aa: Animation = AlphaAnimation(1.0f, 0.2f)

        set.duration = 1000
        set.interpolator = DecelerateInterpolator()

        aa.duration = 1000.toLong()
        set.addAnimation(aa)

        val minusView = tvMinusN
        aa.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                minusView.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }
        })

        aa = TranslateAnimation(
                                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.5f
                               )
        aa.duration = 1000 .toLong()
        set.addAnimation(aa)

        tvMinusN.startAnimation(set)

        SoundManager.playSound(null, "[use_cookie.ogg]", 0)
    }

    /**
     * Friend rooms are skipped. Play uses the feed-all button and the pet menu uses the single
     * feed button. The button is enabled when pets exist and no feed is pending for the selected
     * pet.
     */
    protected fun updateFeedMenuEnable() {
        val layoutPanel = modePanel ?: return

        // 친구 방에서는 처리하지 않음
        if (getHostType() == HostType.Friend) {
            return
        }

        val feedBtn : View? = when(uiMode) {
            UIMode.Play -> layoutPanel.findViewById<View>(R.id.btn_feed_all)
            UIMode.PetMenu -> layoutPanel.findViewById<View>(R.id.btn_feeding)
            else -> null
        }

        if (feedBtn != null) {
            val enable = petControls.isNotEmpty() && !isInFeeding(getSelectedPetControl())
            feedBtn.isEnabled = enable
            feedBtn.alpha = if (enable) 1.0f else 0.5f
        }
    }

    /**
     * With no pet given, any pending feed counts. Otherwise only a feed stored with the same pet
     * objId counts, and feed-all commands, which carry null data, are skipped. So a pending
     * feed-all leaves a selected pet's button enabled.
     */
    private fun isInFeeding(petControl: PetControl?) : Boolean {
        val objId = petControl?.userPetInfo?.objId ?: ""

        _managedCommands.forEach {
            val cmd = it
            if (cmd.tag == CID_FEED) {
                if (petControl == null)
                    return true

                val feedPetInfo = (cmd.data as PetControl?)?.userPetInfo ?: return@forEach
                if (objId == feedPetInfo.objId)
                    return true
            }
        }
        return false
    }


    /**
     * -1 means no room has been picked yet. An unknown number falls back to the first room, so at
     * least one room must exist.
     */
    protected fun selectInitialRoom() {
        if (selectedRoomNo == -1)
            selectedRoomNo = getInitialRoomNo()

        val rooms = roomInfos
        var userRoomInfo = rooms.firstOrNull {ri -> ri.roomNo == selectedRoomNo}
        if (userRoomInfo == null)
            userRoomInfo = rooms[0]

        currentRoomInfo = userRoomInfo
        selectedRoomNo = currentRoomInfo.roomNo
    }

    /**
     * The base version refreshes only the room button; subclasses extend it.
     */
    protected open fun updateUserProfile() {
        updateMyRoomButton()
    }

    override fun onUICommand(cmd: UICommand) {
        // 22 switches to the room number in intParam1. 5 carries the chosen action id and message
        // from the share popup.
        when (cmd.commandId) {
            12 -> showFreeOfferWall()
            22 -> {
                changeRoomNo(cmd.intParam1)
            }
            // 펫 액션 공유
            5 -> handleSelectedAction(cmd.intParam1, cmd.objParam as String)
            else -> super.onUICommand(cmd)
        }

    }

    /**
     * In edit mode, unsaved changes ask first, and the switch goes through changeAndEditRoom.
     * Otherwise the room changes in place, the pet menu closes and the objects reload.
     */
    protected fun changeRoomNo(roomNo: Int) {
        val oldFixMode = uiMode

        if (oldFixMode == UIMode.Edit) {
            if (EditRoomManager.isModified()) {
                showConfirmMessage(getString(R.string.myroom_alert_change_room_deco), { changeAndEditRoom(roomNo)}, null)
            } else {
                changeAndEditRoom(roomNo)
            }
        } else {
            currentRoomInfo = findUserRoomInfo(roomNo) ?: return
            selectedRoomNo = currentRoomInfo.roomNo
            closePetMenu()
            reloadRoomControls()
            updateMyRoomButton()
            updateLikeLayer()
        }
    }

    /**
     * Forcing Edit rebuilds the edit panel and room objects for the new room.
     */
    private fun changeAndEditRoom(newRoomNo: Int) {
        currentRoomInfo = findUserRoomInfo(newRoomNo) ?: return
        selectedRoomNo = currentRoomInfo.roomNo
        setUIMode(UIMode.Edit, true)
        updateMyRoomButton()
    }

    //캡쳐관련 로직
    private fun hasWriteStoragePermission() : Boolean {
        // Only API 23 to 28 need the runtime write permission; everywhere else this returns true.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) &&
            (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            return false
        }

        return true
    }

    /**
     * Without the permission, code 35 is requested, and onRequestPermissionsResult restarts
     * capture after the grant. The menus are hidden so they stay out of the shot.
     */
    override fun startCaptureUI() {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) &&
            (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            // 파일쓰기에 대한 권한을 획득해야 합니다.
            requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.etc_permission_storage, 35)
            return
        }

        isCapturing = true


        // 캡쳐 메뉴상태에선 메뉴를 숨겨야 함!
        if (menuVisible) {
            toggleMenuVisibility()
        }

        AnimUtil.moveAndHideView(true, capturePanel, 0f, 0.5f)
    }

    /**
     * The menus are restored only if capture hid them; the caller chooses whether the room objects
     * reload.
     */
    override fun finishCaptureUI(needReloadPet: Boolean) {
        if (!isCapturing)
            return

        isCapturing = false

        AnimUtil.moveAndHideView(false, capturePanel, 0f, 0.5f)

        if (!menuVisible) {
            toggleMenuVisibility()
        }

        if (needReloadPet)
            this.reloadRoomControls()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Each code retries its action after rechecking the permission itself instead of reading
        // grantResults.
        when (requestCode) {
            26 -> if (canStartVoice()) { startVoice() }
            35 -> if (hasWriteStoragePermission()) { startCaptureUI() }
            36 -> if (hasWriteStoragePermission()) { onClickBtnKakao() }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }


    /**
     * Voice events update the mic animation and the recognized text. Event 27 tears down a paused
     * room, 48 plays the heart animation only for the owner, and 57 shows its string as a toast.
     */
    override fun onEventDispatched(eventId: Int, param: Any?) {
        when(eventId) {
            // 이벤트 리소스의 UI 관련 리스너를 위함
            31 -> executePetUICommand(param as HashMap<String, Any?>)

            74 -> showVoiceAnim(false, false)

            // 인식된 문구 숨기고 음성 애니메이션 표시
            32 -> {
                val tvRecognizedText = this.tvRecognizedText ?: return
                tvRecognizedText.clearAnimation()
                tvRecognizedText.visibility = View.INVISIBLE
                showVoiceAnim(true, false)

            }

            33 -> showVoiceAnim(false, false)

            // 문구 시나리오를 인식해 ui를 표시
            55 -> {
                showVoiceAnim(true, true)
                val t = param as ArrayList<String>
                showRecognizedText(t[0])
            }

            28 -> showRecognizedText(param as String) // 녹음 결과를 보여주기

            53 -> {
                handlePlayToyFinished(param as PlayingToy)
            }

            27 -> handleScreenOff()

            48 -> {
                if (getHostType() == HostType.Me) {
                    showHeartAnimation()
                    updateUserProfile()
                }
            }

            57 -> showToastMessage(param as String)
        }
    }

    /**
     * Below API 24 a file URI is sent directly; from API 24 the file is wrapped by FileProvider
     * using the authority package name plus ".provider". Any failure, including no app to receive
     * it, shows the install message.
     */
    private fun shareWithPackage(filename: String, packageName: String, appName: String) {
        try {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "image/gif"
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(filename)))
            } else {
                shareIntent.putExtra(
                    Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(this, this.packageName + ".provider", File(filename))
                )
            }

            shareIntent.setPackage(packageName)
            startActivity(shareIntent)
        } catch (t: Throwable) {
            val msg = String.format(
                getString(R.string.myroom_alert_need_install_app), appName)
            showMessage(msg)
        }
    }

    /**
     * Same as the file variant, but for a content URI that already exists.
     */
    private fun shareWithPackage(uri: Uri, packageName: String, appName: String) {
        try {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "image/gif"
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri)

            shareIntent.setPackage(packageName)
            startActivity(shareIntent)
        } catch (t: Throwable) {
            val msg = String.format(getString(R.string.myroom_alert_need_install_app), appName)
            showMessage(msg)
        }
    }

    /**
     * The capture buttons are hidden before the base capture runs, so they are not captured.
     */
    override fun captureScreen(includePet : Boolean) {
        // hide button
        capturePanel.visibility = View.GONE

        super.captureScreen(includePet)
    }

    /**
     * Builds a GIF of the chosen action for the remembered pet. A URI result is shared if present,
     * otherwise the file path. A failed build shows the storage message, and results after destroy
     * are ignored.
     */
    private fun handleSelectedAction(actionId: Int, message: String) {
        val petInfo = kakaoPetInfo ?: return

        kakaoActionId = actionId
        kakaoMessage = message
        val petId = petInfo.petId

        showLoadingPopupView()

        val petRes = ObjResManager.loadObjResource(this, "pet", petId) ?: return
        val action = petRes.getObjActionById(kakaoActionId) ?: return

        PetActionGifCommand(petId, action, message).listener { cmd ->
            if (!isActivityDestroyed) {
                hideLoadingPopupView()

                if (cmd.isFailed) {
                    val errorMsg = getString(R.string.myroom_alert_insufficient_storage)
                    showMessage(errorMsg)
                } else {
                    cmd as PetActionGifCommand
                    val uri = cmd.uri
                    if (uri != null) {
                        shareWithPackage(uri, "com.kakao.talk", getString(R.string.home_ui_app_kakao_talk))
                    } else {
                        shareWithPackage(cmd.filename, "com.kakao.talk", getString(R.string.home_ui_app_kakao_talk))
                    }

                }
            }
        }.execute()
    }
}
