/*
 * Runs the first-launch tutorial for users who have no account yet. It steps through a fixed
 * series of intro pages, lets the user pick and name one of two starting pets, and then either
 * registers a new member or links an existing Google or Facebook account. introStep holds the
 * current page, and its ordinal indexes introPages, so the enum and the array must keep the same
 * order and length. Server requests are JSONCommands tagged with the CID constants and routed
 * through onCommandCompleted. Registration and SNS sync each store memberUid and loginData and
 * then request pet info; when that succeeds, the login data is saved and the tutorial advances.
 */
package com.qualavik.mylittlepet.ui.main

import android.app.Activity
import android.graphics.Point
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.qualavik.appframework.analytics.AnalyticsManager
import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.OnCommandCompletedListener
import com.qualavik.appframework.pattern.OnUICommandListener
import com.qualavik.appframework.pattern.ThreadCommand
import com.qualavik.appframework.pattern.UICommand
import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.Logger
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.appframework.util.getDp2px
import com.qualavik.appframework.util.getToHtml
import com.qualavik.appframework.util.singleClick
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.checkReportDAU
import com.qualavik.mylittlepet.commands.GetPetInfoCommand
import com.qualavik.mylittlepet.data.RawDataPet
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.global.RawData
import com.qualavik.mylittlepet.pet.ObjAction
import com.qualavik.mylittlepet.pet.ObjControl
import com.qualavik.mylittlepet.pet.ObjControlBase
import com.qualavik.mylittlepet.pet.ObjResManager
import com.qualavik.mylittlepet.pet.OnObjResourceReadyEvent
import com.qualavik.mylittlepet.pet.OnObjScenarioEvent
import com.qualavik.mylittlepet.pet.PetControl
import com.qualavik.mylittlepet.pet.Scenario
import com.qualavik.mylittlepet.sns.SNSAccountActivity
import com.qualavik.mylittlepet.sns.SNSAccountType
import com.qualavik.mylittlepet.ui.popups.RegisterDialogPopupView
import com.qualavik.mylittlepet.ui.popups.SelectSNSPopupView
import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger
import com.tapjoy.TJConnectListener
import com.tapjoy.Tapjoy

import java.util.Hashtable

import org.json.JSONObject

class StartPetActivity : SNSAccountActivity(), OnObjResourceReadyEvent, OnCommandCompletedListener,
    OnUICommandListener {
    /**
     * Declared in page order, with Finish last; each ordinal is the index of the matching entry in
     * introPages, and selectIntroPage converts an index back with values()[index].
     */
    enum class IntroStep {
        Start,
        Pets,
        Touch,
        Voice,
        Info,
        MyRoom,
        PetCafe,
        PetPark,
        Ready,
        Select,
        Finish
    }

    /**
     * canNext controls whether the Next button is shown and whether the back key advances; only
     * the Select page sets it false, so the user must leave that page by choosing a pet.
     */
    inner class IntroPage(var layoutResId: Int, var canNext: Boolean, var balloonMessageId: Int)

    // Intro가 진행되는 단계
    // 시작 -> 펫 소개 -> 터치 -> 음성 -> 스테이터스 -> 마이 룸 -> 카페 -> 놀이터 -> 준비 -> 펫 선택 -> 종료
    private var introStep = IntroStep.Start
    /**
     * One entry per IntroStep, in the same order; adding a step means adding a page at the same
     * position, otherwise selectIntroPage shows the wrong layout or goes out of bounds.
     */
    private var introPages = arrayOf(
        IntroPage(R.layout.view_intro_page_start, true, R.string.start_intro_message_start),
        IntroPage(R.layout.view_intro_page_pets, true, R.string.start_intro_message_pets),
        IntroPage(R.layout.view_intro_page_touch, true, R.string.start_intro_message_touch),
        IntroPage(R.layout.view_intro_page_voice, true, R.string.start_intro_message_voice),
        IntroPage(R.layout.view_intro_page_info, true, R.string.start_intro_message_info),
        IntroPage(R.layout.view_intro_page_myroom, true, R.string.start_intro_message_myroom),
        IntroPage(R.layout.view_intro_page_petcafe, true, R.string.start_intro_message_petcafe),
        IntroPage(R.layout.view_intro_page_petpark, true, R.string.start_intro_message_petpark),
        IntroPage(R.layout.view_intro_page_ready, true, R.string.start_intro_message_ready),
        IntroPage(R.layout.view_intro_page_select, false, R.string.start_intro_message_select),
        IntroPage(R.layout.view_intro_page_finish, true, R.string.start_intro_message_finish)
    )

    /**
     * The lateinit view fields below are read only after connectViewIds runs at the start of
     * initContentView; reading one before it has been assigned throws.
     */
    @SetViewId(R.id.layer_pet_action)
    lateinit var petActionLayer: FrameLayout

    @SetViewId(R.id.layer_sns_panel)
    lateinit var layerSNSPanel: LinearLayout

    @SetViewId(R.id.layer_intro_body)
    lateinit var layerIntroBody: FrameLayout

    @SetViewId(R.id.layer_character)
    lateinit var layerChracter: View

    @SetViewId(R.id.tv_balloon)
    lateinit var tvBalloon: TextView

    @SetViewId(R.id.btn_next)
    lateinit var tvNext: TextView

    @SetViewId(R.id.layer_stage)
    lateinit var vLayerStage: FrameLayout

    @SetViewId(R.id.layer_menu_balloon)
    lateinit var vMenuBalloon: View

    @SetViewId(R.id.layer_bottom_buttons)
    lateinit var vBootomButtons: View

    @SetViewId(R.id.layer_hide_menu)
    lateinit var vHideMenu: View

    @SetViewId(R.id.layer_func_menu)
    lateinit var vFuncMenu: View

    @SetViewId(R.id.layer_my_profile)
    lateinit var vMyProfile: View

    /**
     * True after an SNS sync and false after a plain registration; handleGetPetInfoCommand uses it
     * to choose between the existing-account path and the new-member path.
     */
    private var snsConnected: Boolean = false
    /**
     * Set when a pet is tapped on the Select page and cleared by connectSNSAccount; while it is
     * null, sendRegisterRequest sends nothing and showPetAction plays nothing.
     */
    private var selectedPetId: String? = null
    private var myPetName: String? = null
    /**
     * Taken from the register or sync response and sent with GetPetInfo, as an empty string when
     * it is missing.
     */
    private var memberUid: String? = null
    /**
     * Response body of the register or sync call; handleGetPetInfoCommand dereferences it with !!,
     * so it must be set before pet info succeeds.
     */
    private var loginData: JSONObject? = null

    /**
     * Non-null while the naming popup is open; handleRegisterMemberCommand ignores the response
     * when it is null.
     */
    private var registerPopupView: RegisterDialogPopupView? = null
    /**
     * Indices 0 and 1 are read throughout, so the starting pet list must hold at least two
     * entries.
     */
    private lateinit var myPets: Array<RawDataPet>

    /**
     * Tags put on each outgoing command so that onCommandCompleted can tell the responses apart.
     */
    companion object {
        private const val CID_REGISTER_MEMBER = 1
        private const val CID_SYNC_EXTERNAL_AUTH = 2
        private const val CID_GET_PET_INFO = 3
    }

    override fun getContentLayoutId(): Int {
        return R.layout.activity_start_tutorial
    }

    override fun getScreenName(): String {
        return "시작화면"
    }

    override val isStartActivity: Boolean
        get() = true

    /**
     * Connects Tapjoy with the configured key and an empty option table; both listener callbacks
     * are empty, so the connection result has no effect here.
     */
    override fun preOnCreate(savedInstanceState: Bundle?) {
        super.preOnCreate(savedInstanceState)
        val hashTable = Hashtable<String, Any>()
        Tapjoy.setActivity(this)
        Tapjoy.connect(this, getString(R.string.tapjoy_key), hashTable, object : TJConnectListener {
            override fun onConnectSuccess() {
            }

            override fun onConnectFailure() {
            }

        })
    }

    /**
     * Returning false stops the setup, either when the base class refuses or when an account
     * already exists, in which case checkLoggedIn has already called finish. Otherwise it starts
     * the background load of both starting pets.
     */
    override fun preInitContentView(savedInstanceState: Bundle?): Boolean {
        if (!super.preInitContentView(savedInstanceState)) return false

        if (!checkLoggedIn()) return false

        // 기본 Pet 정보 가져오기
        myPets = RawData.current.startingPets

        LoadPetResCommand().execute()
        return true
    }

    override fun initContentView() {
        connectViewIds()

        // 메뉴 관련 뷰는 숨기고 스테이지를 화면 크기에 맞춰 확대한다.
        val layoutDefHeight = getDp2px(640f)
        val layoutDefWidth = getDp2px(360f)
        // The stage is designed at 360x640 dp, and each axis is scaled on its own to fill the
        // screen. For example, at 3 px per dp the design is 1080x1920 px, so a 1080x2160 screen
        // gives scaleX 1.0 and scaleY 1.125.
        val screenheight = DisplayUtil.getDisplayHeight(false)
        val screenWidth = DisplayUtil.getDisplayWidth(false)

        vMenuBalloon.visibility = View.GONE
        vHideMenu.visibility = View.GONE
        vFuncMenu.visibility = View.GONE
        vMyProfile.visibility = View.GONE
        vBootomButtons.visibility = View.GONE

        vLayerStage.scaleX = screenWidth.toFloat() / layoutDefWidth
        vLayerStage.scaleY = screenheight.toFloat() / layoutDefHeight

        // The tutorial always opens on the first page, Start.
        selectIntroPage(0)
    }

    @OnClick(R.id.btn_connect_sns)
    fun onConnectSNSClick() {
        showSNSSelectPopup()
    }

    @OnClick(value = R.id.btn_next, isSingle = true)
    fun onNextClick() {
        nextIntro()
    }

    /**
     * If an account appeared while the activity was in the background, this closes it; the return
     * value is not needed here.
     */
    override fun onResume() {
        super.onResume()
        // 로그인한 상태면 창 종료
        checkLoggedIn()
    }

    /**
     * The loading popup is hidden on both outcomes. A failure without an error message shows
     * nothing.
     */
    override fun handleSNSConnected(result: SNSAccountActivity.SNSRequestResult) {
        hideLoadingPopupView()

        if (Logger.canLog) Logger.writeLog("handleConnectSNSResult : $result")

        if (result.isSucceeded) {
            sendSyncExternalAuthRequest(result)
        } else {
            result.errorMsg?.let {
                showMessage(it)
            }
        }
    }

    // 내부 함수들 -------------------------------------------------------
    private fun checkLoggedIn() : Boolean {
        // Calls finish and reports false whenever MyProfile already has an account, so callers can
        // stop their own work.
        if (MyProfile.hasAccount) {
            finish()
            return false
        }
        return true
    }

    // 인트로 페이지 구성
    private fun selectIntroPage(index: Int) {
        // index must be between 0 and the last IntroStep ordinal. introStep is updated first
        // because initIntroBodyContentView branches on it.
        introStep = IntroStep.values()[index]

        // SNS 패널은 마지막 페이지에서만 숨긴다.
        layerSNSPanel.visibility = if (index < IntroStep.Finish.ordinal) View.VISIBLE else View.INVISIBLE

        // 새로운 body view를 생성해서 보여준다.
        val newBody = safeInflate(introPages[index].layoutResId)
        // The previous page body is removed so that only one page is attached; -1 for both sizes
        // is MATCH_PARENT.
        layerIntroBody.removeAllViews()
        layerIntroBody.addView(newBody, FrameLayout.LayoutParams(-1, -1))
        initIntroBodyContentView(newBody)

        // Balloon message 표시
        val balloonText = getString(introPages[index].balloonMessageId).replace("\n", "<BR/>")
        tvBalloon.text = balloonText.getToHtml()

        // Next is hidden on Select; on Finish the same button is relabelled, and clicking it goes
        // through nextIntro, which closes the activity.
        tvNext.visibility = if (introPages[index].canNext) View.VISIBLE else View.INVISIBLE
        if (introStep == IntroStep.Finish) {
            tvNext.setText(R.string.start_ui_to_my_room)
        }
    }

    /**
     * On PetCafe the cup animation is stopped; a missing view or a drawable that is not an
     * AnimationDrawable is swallowed by the catch. Every page then starts iv_tutorial_anim if the
     * layout has one.
     */
    private fun initIntroBodyContentView(contentView: View) {
        // 단계에 따른 추가 설정
        when(introStep) {
            IntroStep.PetCafe -> {
                try {
                    val animView = contentView.findViewById<ImageView>(R.id.iv_anim_cup)
                    val animDraw = animView?.drawable as AnimationDrawable
                    animDraw?.stop()
                } catch (e: Throwable) {
                }
            }
            IntroStep.Select -> {
                initIntroSelectView(contentView)
            }
            else -> {
            }
        }

        // 기본 애니메이션 시작
        val animView = contentView.findViewById<ImageView>(R.id.iv_tutorial_anim)
        animView?.let {
            try {
                val animDraw = animView.drawable as AnimationDrawable
                animDraw.start()
            } catch (e: Throwable) {
            }
        }
    }

    // 펫 선택 화면의 경우 펫 셋팅 & 터치 이벤트 필요
    private fun initIntroSelectView(contentView: View) {
        // Both pet previews get the same fixed size in pixels converted from dp, and both are made
        // immobile and untouchable.
        val defWidth = getDp2px(75.5f)
        val defHeight = getDp2px(63.5f)

        val size = Point(defWidth, defHeight)
        // 펫 컨트롤 설정
        var control = contentView.findViewById<PetControl>(R.id.pet_control_1)
        control.canMove = false
        control.isTouchable = false
        // The activity receives onObjResourceReady for this control, which fills in the pet's name
        // under it.
        control.resourceEvent = this
        control.needCache = false
        control.moveObjPosition(size, true)
        control.setResInfo("pet", myPets[0].objId)

        var petLayer = contentView.findViewById<View>(R.id.layer_first_pet)
        // Taps go to the surrounding layer, because the control itself is not touchable;
        // singleClick is used so that a quick double tap does not open two naming popups.
        petLayer.singleClick {
            inputPetName(myPets[0].objId)
        }

        control = contentView.findViewById<PetControl>(R.id.pet_control_2)
        control.canMove = false
        control.isTouchable = false
        control.resourceEvent = this
        control.needCache = false
        control.moveObjPosition(size, true)
        control.setResInfo("pet", myPets[1].objId)

        petLayer = contentView.findViewById<View>(R.id.layer_second_pet)
        petLayer.singleClick {
            inputPetName(myPets[1].objId)
        }

    }

    // 현재 페이지에서 다음으로 넘어갈 수 있는지 여부
    private fun canNextIntro() : Boolean {
        // Looks up the page by the current step's ordinal, which relies on the matching order of
        // the enum and introPages.
        return introPages[introStep.ordinal].canNext
    }

    private fun nextIntro() {
        // On the last page it stores the current time under app.start.pet.time, returns RESULT_OK
        // and closes; on any other page it opens the next page by ordinal.
        if (introStep == IntroStep.Finish) {
            PrefUtil.setConfigLong("app.start.pet.time", System.currentTimeMillis())
            setResult(Activity.RESULT_OK)
            finish()
        } else {
            selectIntroPage(introStep.ordinal + 1)
        }
    }

    /**
     * super is never called, so back never leaves the tutorial directly: it first closes an open
     * popup, otherwise it advances when the page allows, and on Select it does nothing.
     */
    override fun onBackPressed() {
        if (tryDismissPopupView()) return

        if (canNextIntro())
            nextIntro()
    }

    // Obj Resource가 준비가 되면 call됨
    override fun onObjResourceReady(objControl: ObjControlBase) {
        // Any id other than the first pet's is treated as the second pet; the !! dereferences
        // throw if the resource has no info.
        val objId = objControl.objId

        if (objId == myPets[0].objId) {
            layerIntroBody.findViewById<TextView>(R.id.text_pet_name_1).setText(objControl.objResource!!.objInfo!!.name)
        } else {
            layerIntroBody.findViewById<TextView>(R.id.text_pet_name_2).setText(objControl.objResource!!.objInfo!!.name)
        }
    }

    // 펫 이름을 가져오는 팝업 보여주기
    private fun inputPetName(petId: String) {
        selectedPetId = petId
        // 펫 이름을 입력받는 팝업
        val petRes = ObjResManager.loadObjResource(this, "pet", petId) ?: return
        val petResName = petRes.objInfo!!.name
        // An inviting member id may come from the memberUid query parameter of the launching
        // intent's data URI; without one an empty string is passed.
        val inviteUid = intent.data?.getQueryParameter("memberUid")
        registerPopupView = RegisterDialogPopupView(this, popupController, petResName, inviteUid ?: "") { newName ->
            myPetName = newName
            sendRegisterRequest()
        }
        registerPopupView?.show()
    }

    // 회원 가입 처리 ---------------------------------------------------------------------
    private fun sendRegisterRequest() {
        if (Logger.canLog) Logger.writeLog("sendRegisterRequest")

        showLoadingPopupView()
        // The elvis returns exit the whole method before execute when the pet id or the name is
        // missing.
        val command = JSONCommand(AppInstance.getAPIUrl("RegisterMember"))
            .param("petId", selectedPetId ?: return)
            .param("name", myPetName ?: return)
            .tag(CID_REGISTER_MEMBER)
            .listener(this)
        command.execute()
    }

    /**
     * Responses arriving after the activity is destroyed are dropped. Every tagged command,
     * including GetPetInfoCommand, is cast to JSONCommand, and checkNeedUpdate can stop handling
     * before the tag is dispatched.
     */
    override fun onCommandCompleted(command: Command) {
        if (isActivityDestroyed) return

        hideLoadingPopupView()

        val jsonCmd = command as JSONCommand
        if (checkNeedUpdate(jsonCmd)) return

        when (command.tag) {
            CID_REGISTER_MEMBER -> {
                handleRegisterMemberCommand(jsonCmd)
            }
            CID_SYNC_EXTERNAL_AUTH -> {
                handleSyncExternalAuthCommand(jsonCmd)
            }
            CID_GET_PET_INFO -> {
                handleGetPetInfoCommand(jsonCmd)
            }
        }
    }

    /**
     * On failure the naming popup stays open and shows the error code. On success the popup is
     * closed, memberUid is stored, the flow is marked as a plain registration and pet info is
     * requested, with the event sent to analytics and Facebook.
     */
    private fun handleRegisterMemberCommand(command: JSONCommand) {
        val popupView = registerPopupView ?: return

        if (command.isFailed) {
            val code = command.errorMsg!!
            popupView.setRegisterError(code)
            return
        }

        registerPopupView = null
        popupView.closePopupView()

        val jobj = command.getBody()
        memberUid = JSONUtil.getJsonString(jobj, "memberUid")

        snsConnected = false
        requestGetPetInfo()

        AnalyticsManager.reportEvent("register_member")
        val logger = AppEventsLogger.newLogger(this)
        logger.logEvent("register_member", null)
        loginData = jobj
    }

    private fun sendSyncExternalAuthRequest(result: SNSAccountActivity.SNSRequestResult) {
        if (Logger.canLog) Logger.writeLog("sendSyncExternalAuthRequest")

        showLoadingPopupView()
        val command = JSONCommand(AppInstance.getAPIUrl("SyncExternalAuth"))
        // A Google login also adds loginType S, and an advertising id is added only when one is
        // stored in preferences. The !! on the uid and the auth token throws if the SNS result
        // lacks them.
        MyProfile.addUserDataSerial(command, 191, false)
        val gaId = PrefUtil.getConfigString("GoogleAdId", null)
        gaId?.let {
            command.param("adid", it) // 광고 ID
        }
        if (result.snsAccountType == SNSAccountType.Google) {
            command.param("loginType", "S")
        }
        command.param("userId", result.myProfile!!.getUid()!!).param("token", result.authToken!!).param("type", result.SNSAccountTypeStr)
            .tag(CID_SYNC_EXTERNAL_AUTH)
            .listener(this)
        command.execute()
    }

    private fun requestGetPetInfo() {
        showLoadingPopupView()
        val petCommand = GetPetInfoCommand(false)
        petCommand.param("memberUid", memberUid ?: "")
            .tag(CID_GET_PET_INFO)
            .listener(this)
        petCommand.execute()
    }

    /**
     * On failure a confirm dialog offers a retry that resends the same request. On success the
     * stored loginData becomes the saved login in both branches.
     */
    private fun handleGetPetInfoCommand(command: JSONCommand) {
        if (command.isFailed) {
            showConfirmMessage("", command.errorMsg, { _ ->
                requestGetPetInfo()
            }, null, 3)
            return
        }

        if (snsConnected) {
            // 기존 계정 로그인 성공
            MyProfile.setLoginData(loginData!!, true)
            EventDispatcher.dispatchEvent(15, null)

            // Setting the step to Finish before nextIntro makes nextIntro close the activity with
            // RESULT_OK instead of showing another page.
            showMessage(getString(R.string.start_alert_loaded_existing_account)) { _ ->
                introStep = IntroStep.Finish
                nextIntro()
            }
        } else {
            // Register 성공
            if (Logger.canLog) Logger.writeLog("handleRegisterCommand Succeeded")

            MyProfile.setLoginData(loginData!!, true)
            EventDispatcher.dispatchEvent(79, null)
            EventDispatcher.dispatchEvent(15, null)

            AppInstance.checkReportDAU()

            // A new member instead sees the chosen pet's event animation, and showPetAction
            // advances to the next page when that animation is over.
            showPetAction()

            logFBRegisterEvent()
        }
    }

    private fun logFBRegisterEvent() {
        val parameters = Bundle()
        parameters.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, "basic")
        val logger = AppEventsLogger.newLogger(this)
        logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, parameters)
    }

    /**
     * On success it mirrors the registration handler, except that snsConnected is set to true, so
     * pet info takes the existing-account path.
     */
    private fun handleSyncExternalAuthCommand(command: JSONCommand) {
        if (command.isFailed) {
            showMessage(command.errorMsg)
            return
        }

        val jobj = command.getBody()
        memberUid = JSONUtil.getJsonString(jobj, "memberUid")

        snsConnected = true

        requestGetPetInfo()
        AnalyticsManager.reportEvent("sync_member")

        val logger = AppEventsLogger.newLogger(this)
        logger.logEvent("sync_member", null)
        loginData = jobj
    }


    override fun onUICommand(uiCommand: UICommand) {
        when(uiCommand.commandId) {
            // Only command 10001 from the SNS popup is handled, and intParam1 carries the clicked
            // button's id; other ids and buttons are ignored.
            10001 -> {
                if (uiCommand.intParam1 == R.id.btn_connect_google) {
                    connectSNSAccount(SNSAccountType.Google)
                } else if (uiCommand.intParam1 == R.id.btn_connect_facebook) {
                    connectSNSAccount(SNSAccountType.Facebook)
                }
            }
        }
    }

    // SNS 계정 연결 ---------------------------------------------------------------------
    private fun showSNSSelectPopup() {
        val popup = SelectSNSPopupView(this, popupController, this)
        popup.show()
    }

    private fun connectSNSAccount(accountType: SNSAccountType) {
        if (Logger.canLog) Logger.writeLog("connectSNSAccount")
        // Clears any earlier pet choice so that a later pet-info success does not play or register
        // a pet picked before the SNS login.
        myPetName = null
        selectedPetId = null
        connectSNS(accountType, false)
    }

    /**
     * Left empty, so a pet whose resource fails keeps its name label unset.
     */
    override fun onObjResourceFailed(objControl: ObjControlBase) {
    }

    /**
     * Does nothing unless a pet is selected and its resource has an action in the event category.
     * It plays that action full-screen while the intro views are hidden.
     */
    private fun showPetAction() {
        val objId = selectedPetId ?: return

        val petRes = ObjResManager.loadObjResource(this, "pet", objId) ?: return
        val introActionInfo = petRes.getObjActionByCategory("event") ?: return

        // 펫 액션 레이어를 만들고 동작 시킨다.
        petActionLayer.removeAllViews()
        petActionLayer.visibility = View.VISIBLE
        val petControl = PetControl(this, false)
        petActionLayer.addView(petControl)
        petControl.isTouchable = false
        // Assumes 1280-pixel source art for a 640 dp tall layout; at 2 px per dp the scale is
        // 1280/1280 = 1.0, and at 3 px per dp it is 1.5.
        val scale = getDp2px(640f) / 1280f
        petControl.changeBaseImageScale(scale)

        // Centres the pet in the 360x640 dp design space, which is scaled together with the stage.
        val point = Point(getDp2px(360f)/2, getDp2px(640f)/2)
        petControl.moveObjPosition(point, true)
        petControl.fixedActionId = introActionInfo.actionId
        petControl.scenarioEvent = object : OnObjScenarioEvent {
            // The first onObjPlayNewAction call is the fixed event action starting; any later call
            // means it has been replaced, so the layer is torn down, the intro views are restored
            // and the tutorial moves to the next page.
            var isFirstAction = true
            override fun onObjHasNoScenario(objControl: ObjControl, scenarioEvent: String) {
            }

            override fun onObjPlayNewScenario(objControl: ObjControl, scenario: Scenario) {
            }

            override fun onObjPlayNewAction(objControl: ObjControl, action: ObjAction) {
                if (isFirstAction) {
                    isFirstAction = false
                } else {
                    petActionLayer.removeAllViews()
                    petActionLayer.visibility = View.GONE
                    layerIntroBody.visibility = View.VISIBLE
                    layerChracter.visibility = View.VISIBLE
                    nextIntro()
                }
            }
        }
        petControl.setResInfo("pet", objId)

        // Hidden here while the pet action layer is shown; the intro body and the character are
        // made visible again once the event action has been replaced.
        layerSNSPanel.visibility = View.INVISIBLE
        layerIntroBody.visibility = View.INVISIBLE
        layerChracter.visibility = View.INVISIBLE
    }

    // LoadPetResCommand --------------------------------------------------------------------------
    // 두 개의 펫 리소스를 Load한다.
    inner class LoadPetResCommand : ThreadCommand() {
        override suspend fun handleCommandProc() {
            val context = AppInstance.context
            ObjResManager.loadObjResource(context, myPets[0].getResType(), myPets[0].objId)
            ObjResManager.loadObjResource(context, myPets[1].getResType(), myPets[1].objId)
        }
    }
}
