/*
 * Runs a chat screen with one chatbot character, whose Doctor object comes from the launching
 * intent or from saved state, and connects a chat list adapter, a text and voice input box, a
 * drag-open chat menu and a toolbar of stage buttons. Typed or selected text goes through
 * getInputText and sendUserMessage into a HellopetChatCommand built on the adapter. While that
 * command is pending, userChatCommand stays non-null, and isSending and isSendBlocked then hold
 * back every send path and dim the send and reload buttons. Stage buttons pass through
 * checkLimitPopup, which checks a love point threshold and shows a first-use guide, before the
 * doctor's stage changes; applyChatStage and updateCoolTime then rebuild toolbar visibility from
 * the current stage and the cooldown flag. EventDispatcher observers added in initContentView and
 * onContentViewResume feed back list, stage, love point and menu events, and each group must be
 * removed in the matching onDestroy or onContentViewPause.
 */
package com.qualavik.mylittlepet.chatbot.ui

import android.Manifest
import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.speech.RecognizerIntent
import android.text.Editable
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.BounceInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.qualavik.appframework.analytics.AnalyticsManager
import com.qualavik.appframework.annotation.Data
import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.controls.OnViewSizeChangedListener
import com.qualavik.appframework.controls.SizeCheckFrameLayout
import com.qualavik.appframework.data.types.IntData
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.OnEventDispatchedListener
import com.qualavik.appframework.pattern.ThreadCommand
import com.qualavik.appframework.photo.PhotoSelector
import com.qualavik.appframework.popup.PopupButtonType
import com.qualavik.appframework.util.AnimUtil
import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.appframework.util.FileUtil
import com.qualavik.appframework.util.ImageUtil
import com.qualavik.appframework.util.Logger
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.appframework.util.SimpleTextWatcher
import com.qualavik.appframework.util.StringUtil
import com.qualavik.appframework.util.dp2px
import com.qualavik.multiphotoselector.MultiPhotoSelector
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.base.BaseAppActivity
import com.qualavik.mylittlepet.chatbot.command.HellopetChatCommand
import com.qualavik.mylittlepet.chatbot.command.UpdateLovePointsCommand
import com.qualavik.mylittlepet.chatbot.data.ChatbotRawData
import com.qualavik.mylittlepet.chatbot.data.CooltimeManager
import com.qualavik.mylittlepet.chatbot.data.Doctor
import com.qualavik.mylittlepet.chatbot.data.ScheduleManager
import com.qualavik.mylittlepet.chatbot.data.StageType
import com.qualavik.mylittlepet.chatbot.db.AddChatCommand
import com.qualavik.mylittlepet.chatbot.db.Chat
import com.qualavik.mylittlepet.chatbot.db.ChatRoom
import com.qualavik.mylittlepet.chatbot.db.RemoveChatCommand
import com.qualavik.mylittlepet.chatbot.db.RemoveChatRoomCommand
import com.qualavik.mylittlepet.chatbot.db.ResetUnreadCommand
import com.qualavik.mylittlepet.global.AppConfig
import com.qualavik.mylittlepet.global.Constants
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.global.WordManager
import com.qualavik.mylittlepet.pet.ObjAction
import com.qualavik.mylittlepet.pet.ObjControl
import com.qualavik.mylittlepet.pet.ObjResManager
import com.qualavik.mylittlepet.pet.OnObjScenarioEvent
import com.qualavik.mylittlepet.pet.PetControl
import com.qualavik.mylittlepet.pet.PetInfo
import com.qualavik.mylittlepet.pet.Scenario
import com.qualavik.mylittlepet.ui.controls.HeaderRecyclerView
import com.qualavik.mylittlepet.ui.petcafe.WriteArticleActivity
import java.util.Locale

/**
 * Implements OnEventDispatchedListener so that onEventDispatched receives every numbered event
 * this activity registers for, both the lifetime group and the resume-time group.
 */
class DoctorActivity:BaseAppActivity(), OnEventDispatchedListener {
    @SetViewId(R.id.resizeCheckLayout)
    lateinit var resizeCheckLayout: SizeCheckFrameLayout

    @SetViewId(R.id.rootView)
    lateinit var rootView: FrameLayout

    @SetViewId(R.id.layer_nav_bar)
    lateinit var flNavBar: FrameLayout

    @SetViewId(R.id.btnConsult)
    lateinit var btnConsult: TextView

    /**
     * Stays hidden until showPetAction makes it visible and adds a PetControl child to it.
     */
    @SetViewId(R.id.flAction)
    lateinit var flAction: FrameLayout
    @SetViewId(R.id.btnSaveChat)
    lateinit var btnSaveChat: View
    @SetViewId(R.id.btnShareChat)
    lateinit var btnShareChat: View
    @SetViewId(R.id.btnEpisode)
    lateinit var btnEpisode: View
    /**
     * Shows "selected/max" while capture mode is on, and is hidden in every other case.
     */
    @SetViewId(R.id.tvSelCount)
    lateinit var tvSelCount: TextView

    /**
     * The "2" views are a floating copy of the love point pill. They appear only while the keypad
     * is up, via tryShowLovePoint2, and hideLovePoint2 removes them.
     */
    @SetViewId(R.id.tvHeart2)
    lateinit var tvHeart2: TextView
    @SetViewId(R.id.tvLovePoint2)
    lateinit var tvLovePoint2: TextView
    @SetViewId(R.id.llLovePoint2)
    lateinit var llLovePoint2:View
    @SetViewId(R.id.btnGame)
    lateinit var btnGame: TextView

    /**
     * initDefaultChatbot shows llDef or llNonDef depending on whether the doctor id is one of the
     * default chatbot ids.
     */
    @SetViewId(R.id.llDef)
    lateinit var llDef:View
    @SetViewId(R.id.llNonDef)
    lateinit var llNonDef:View

    @SetViewId(R.id.tvStage)
    lateinit var tvStage: TextView

    @SetViewId(R.id.llLovePoint)
    lateinit var llLovePoint:View

    /**
     * updateControlState disables this button and drops it to half alpha while a user chat command
     * is pending.
     */
    @SetViewId(R.id.btnReload)
    lateinit var btnReload:View

    @SetViewId(R.id.tvCoolTime)
    lateinit var tvCoolTime:TextView

    /**
     * updateCoolTime hides these quick buttons while the cooldown is active and restores them when
     * it ends.
     */
    @SetViewId(R.id.btnD)
    lateinit var btnD:TextView
    @SetViewId(R.id.btnO)
    lateinit var btnO:TextView

    @SetViewId(R.id.btnStudy)
    lateinit var btnStudy:TextView
    @SetViewId(R.id.btnPraise)
    lateinit var btnPraise:TextView

    @SetViewId(R.id.btnS)
    lateinit var btnS:TextView
    @SetViewId(R.id.btnInfo)
    lateinit var btnInfo:View
    @SetViewId(R.id.btnTopicChange)
    lateinit var btnTopicChange: TextView
    @SetViewId(R.id.btnSituation)
    lateinit var btnSituation: TextView
    @SetViewId(R.id.btnTopic)
    lateinit var btnTopic:TextView

    /**
     * Holds the custom background decoded from getBGFilename(). vWhiteFilter and the inverted
     * toolbar colors are switched on only while a bitmap is set here.
     */
    @SetViewId(R.id.ivBGImage)
    lateinit var ivBGImage:ImageView

    @SetViewId(R.id.tvLovePoint)
    lateinit var tvLovePoint:TextView

    @SetViewId(R.id.tvHeart)
    lateinit var tvHeart:TextView

    @SetViewId(R.id.tvInputBlock)
    lateinit var tvInputBlock:TextView

    /**
     * Hidden for default chatbots and during capture mode. When capture mode ends, setCaptureMode
     * restores it based on isDefChatbot().
     */
    @SetViewId(R.id.vToolBarScroll)
    lateinit var vToolBarScroll:View

    /**
     * initListView attaches flNavBar as this list's header view and adds 50dp of top padding.
     */
    @SetViewId(R.id.chatListView)
    lateinit var chatListView: HeaderRecyclerView

    @SetViewId(R.id.llHeaderTool)
    lateinit var llHeaderTool:View


    /**
     * Opened either by a tap through onMenuClick or by a drag gesture on btnShowChatMenu. Its
     * visibility and isShowing both feed checkExit and tryShowLovePoint2.
     */
    @SetViewId(R.id.vChatMenu)
    lateinit var vChatMenu: ChatMenuView

    @SetViewId(R.id.tvDefTitle)
    lateinit var tvDefTitle:TextView

    @SetViewId(R.id.vWhiteFilter)
    lateinit var vWhiteFilter:View

    @SetViewId(R.id.llCapture)
    lateinit var llCapture: View

    @SetViewId(R.id.clInput)
    lateinit var clInput: View

    @SetViewId(R.id.etChat)
    lateinit var etChat: EditText

    @SetViewId(R.id.llEdit)
    lateinit var llEdit: LinearLayout

    @SetViewId(R.id.llToolBar)
    lateinit var llToolBar: LinearLayout

    @SetViewId(R.id.btnSend)
    lateinit var btnSend:View

    @SetViewId(R.id.btnShowChatMenu)
    lateinit var btnShowChatMenu: View

    /**
     * Assigned in onCreate before super.onCreate runs, so anything the base class starts from
     * there already sees it. Most methods return early or use !! when it is null.
     */
    private var doctor: Doctor? = null

    /**
     * The doctor id also serves as the chat room id. Bot messages use it as both the room and the
     * sender argument of Chat.
     */
    private val roomId: String
        get() = doctor?.id ?: ""

    /**
     * Falls back to stage_chat when there is no doctor. applyChatStage treats stage_chat as the
     * non-special toolbar layout.
     */
    private val curStage: StageType
        get() = doctor?.curStage ?: StageType.stage_chat

    /**
     * Bound under the "DOCTOR_QUESTION_COUNT" key when connectDataBinds() runs in initContentView.
     */
    @Data("DOCTOR_QUESTION_COUNT")
    var questionCount:IntData = IntData(0)

    /**
     * Prefers the saved instance copy over the intent extra, so a recreated activity keeps the
     * doctor state written by onSaveInstanceState. Both paths require a "doctor" Parcelable, and
     * the !! throws if it is missing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            doctor = savedInstanceState.getParcelable<Doctor>("doctor")!!
        } else {
            doctor = intent.getParcelableExtra<Doctor>("doctor")!!
        }
        super.onCreate(savedInstanceState)
    }

    /**
     * Builds the whole screen in a fixed order. Views and data binds come first, then the stored
     * stage, then the adapter, then the controls that read the adapter and the stage.
     */
    override fun initContentView() {
        connectViewIds()
        connectDataBinds()
        val doctor = this.doctor ?: return
        try {
            // The stage is stored per doctor as an enum ordinal, with stage_chat's ordinal as the
            // default. For example, a stored 3 selects StageType.values()[3]. An out-of-range
            // ordinal throws inside the try, and curStage then keeps the value the Parcelable
            // carried.
            val ordStage = PrefUtil.getIntValue("doctor.stage." + doctor.id, StageType.stage_chat.ordinal)
            doctor.curStage =  StageType.values()[ordStage] 
        } catch (_:Throwable) {
        }
        // Called after the stored stage has been applied, so the prompt starts from the restored
        // stage.
        doctor.doctorPrompt.startChat()

        // Only non-default chatbots stamp lastChatTime with server time and run
        // UpdateLovePointsCommand. Default chatbots skip love points entirely.
        if (!Constants.isDefaultChatbotId(doctor.id)) {
            doctor.lastChatTime = AppConfig.getCurrentServerTime()
            UpdateLovePointsCommand(doctor.id).execute()
        }

        updateBGColor()

        // Must run before updateLovePoint, applyChatStage and the other steps that follow, because
        // later paths such as updateCaptureControls and startNewSession return early while adapter
        // is null.
        initListView()
        initEditView()
        initSizeChecker()
        initCaptureControls()
        loadBGImage()
        initChatMenuButton()
        updateLovePoint()
        // applyChatStage runs before updateCoolTime. When cooling, updateCoolTime then hides
        // everything except the selected stage button that applyChatStage chose.
        applyChatStage()
        updateCoolTime()
        initDefaultChatbot()

        // These three observers stay registered for the whole activity lifetime and are removed in
        // onDestroy. The six in onContentViewResume are active only while the content is resumed.
        EventDispatcher.registerObserver(1009, this)
        EventDispatcher.registerObserver(1017, this)
        EventDispatcher.registerObserver(1001, this)
        AnalyticsManager.reportEvent("chat_start", null)
    }

    /**
     * Writes the same "doctor" key that onCreate reads back, including any changes to stage, names
     * and times made during this session.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("doctor", doctor)
    }

    /**
     * Detaches the adapter, cancels any pending user chat and stops the heart animator before the
     * observers are removed. A command listener that still fires sees isActivityDestroyed and
     * skips UI updates.
     */
    override fun onDestroy() {
        super.onDestroy()
        adapter?.notifyDetach()
        cancelUserChatCommand()
        stopHeartAnimation()
        EventDispatcher.unregisterObserver(1009, this)
        EventDispatcher.unregisterObserver(1017, this)
        EventDispatcher.unregisterObserver(1001, this)

        // Asks ScheduleManager to build a plan for this doctor each time the screen is destroyed.
        tryMakePlan()
    }

    override fun getContentLayoutId(): Int {
        return R.layout.activity_doctor
    }

    /**
     * Menu, stage, session, question and menu-command events are handled only while the content is
     * resumed, so popups shown from them never open over a paused screen.
     */
    override fun onContentViewResume() {
        super.onContentViewResume()
        EventDispatcher.registerObserver(1005, this)
        EventDispatcher.registerObserver(1018, this)
        EventDispatcher.registerObserver(1020, this)
        EventDispatcher.registerObserver(1016, this)
        EventDispatcher.registerObserver(1019, this)
        EventDispatcher.registerObserver(1014, this)
    }

    override fun onContentViewPause() {
        super.onContentViewPause()
        EventDispatcher.unregisterObserver(1005, this)
        EventDispatcher.unregisterObserver(1018, this)
        EventDispatcher.unregisterObserver(1020, this)
        EventDispatcher.unregisterObserver(1016, this)
        EventDispatcher.unregisterObserver(1019, this)
        EventDispatcher.unregisterObserver(1014, this)

        // Hides the keyboard 300 ms after pausing, using a managed timer rather than immediately.
        addManagedTimer(300, 0, null) {
            hideIme()
        }
    }

    override fun getScreenName(): String {
        return "DoctorActivity"
    }

    /**
     * An open popup takes the back press first. After that, checkExit may use it up for capture
     * mode, the chat menu or a pending send before the default back handling runs.
     */
    override fun onBackPressed() {
        if (tryDismissPopupView()) return
        if (!checkExit()) super.onBackPressed()
    }

    /**
     * Raw screen coordinates of the last ACTION_DOWN, recorded in dispatchTouchEvent.
     * handleShowChatMenu places EditMenuPopupView at this point.
     */
    private var touchX = 0f
    private var touchY:Float = 0f

    /**
     * Set and cleared only by the keypad handlers that the size checker calls. tryShowLovePoint2
     * needs it to be true.
     */
    private var hasKeypad = false
    /**
     * Switches between the default and non-default headers and toolbars, and puts the doctor's
     * nickname in the default title.
     */
    private fun initDefaultChatbot()
    {
        val isDefChat = isDefChatbot()
        llHeaderTool.visibility = if (isDefChat) View.INVISIBLE else View.VISIBLE
        vToolBarScroll.visibility = if (isDefChat) View.GONE else View.VISIBLE
        llNonDef.visibility = if (isDefChat) View.GONE else View.VISIBLE
        llDef.visibility = if (isDefChat) View.VISIBLE else View.GONE
        tvDefTitle.text = doctor!!.nickname
    }

    /**
     * Records the touch position after the normal dispatch and never changes its result, so every
     * view still gets the event unchanged.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val ret = super.dispatchTouchEvent(ev)
        // ACTION_MASK strips the pointer index bits, so only a first-finger down counts as
        // ACTION_DOWN. Secondary-finger downs arrive as ACTION_POINTER_DOWN.
        val ac = ev.action and MotionEvent.ACTION_MASK
        if (ac == MotionEvent.ACTION_DOWN) {
            touchX = ev.rawX
            touchY = ev.rawY
        }
        return ret
    }

    /**
     * Capture controls start hidden. setCaptureMode is the only place that shows them.
     */
    private fun initCaptureControls()
    {
        llCapture.visibility = View.GONE
        tvSelCount.visibility = View.GONE
    }

    /**
     * The base class gets the first chance to handle the result. After that this method always
     * returns true. Only the first URI is used: it is decoded on a worker thread and saved as a
     * JPEG at quality 90 to the per-doctor background path. On the main thread the listener then
     * hides the loading popup and reloads the background.
     */
    override fun handleOnSelectPhotoResult(selector: PhotoSelector, reqId: Int, isSucceeded: Boolean, photoUries: Array<Uri>?): Boolean {
        if (super.handleOnSelectPhotoResult(selector, reqId, isSucceeded, photoUries)) return true
        if (!isSucceeded) return true

        if (photoUries != null) {
            val photoUri = photoUries[0]
            if (photoUri != null) {
                showLoadingPopupView()
                ThreadCommand().threadProc{
                    val cmd = it
                    val afterBitmap = ImageUtil.decodeBitmapFromUri(this, photoUri, 1280, 1280)
                    if (afterBitmap != null) {
                        val outputPath = getBGFilename()
                        val dirpath = FileUtil.extractFilePath(outputPath)
                        // The no-media marker is written only when makeDirectory reports success,
                        // which keeps the saved backgrounds out of gallery scans of that folder.
                        if (FileUtil.makeDirectory(dirpath)) {
                            FileUtil.createNoMediaFile(dirpath)
                        }

                        if (!ImageUtil.saveBitmapToJpg(afterBitmap, outputPath, 90)) {
                            // Records -1 as the command's error code when the JPEG write fails.
                            // The listener reloads the background only when isSucceeded holds.
                            cmd.errorCode(-1)
                        }
                    }
                }.listener{
                    // The worker can finish after the activity is gone, so all UI work is skipped
                    // once isActivityDestroyed is true.
                    if (!isActivityDestroyed) {
                        val cmd = it
                        hideLoadingPopupView()
                        if (cmd.isSucceeded) {
                            loadBGImage()
                        }
                    }
                }.execute()

            }
        }
        return true
    }

    /**
     * The count is lastSelectedPos minus firstSelectedPos, which treats the last position as
     * exclusive. With first 2 and last 7 the label reads "5/MAX_SEL_COUNT", the same number of
     * items that subList(2, 7) later gives the capture popup.
     */
    private fun updateSelCount()
    {
        val adapter = this.adapter ?: return
        val firstPos = adapter.firstSelectedPos
        val lastPos = adapter.lastSelectedPos
        val count = lastPos - firstPos

        tvSelCount.text = "$count/${DoctorChatListAdapter.MAX_SEL_COUNT}"
    }

    /**
     * All three capture actions are enabled together, and only when at least one chat is selected.
     * Disabled buttons drop to half alpha.
     */
    private fun updateCaptureControls()
    {
        val adapter = this.adapter ?: return
        val enabled = if (adapter.getSelectedCount() > 0) true else false

        btnSaveChat.isEnabled = enabled
        btnSaveChat.alpha = if (enabled) 1.0f else 0.5f
        btnShareChat.isEnabled = enabled
        btnShareChat.alpha = if (enabled) 1.0f else 0.5f
        btnEpisode.isEnabled = enabled
        btnEpisode.alpha = if (enabled) 1.0f else 0.5f
        updateSelCount()
    }

    /**
     * Every edit, including the programmatic setText("") after a send, rechecks the send button.
     * The first call sets up the state for the empty box.
     */
    private fun initEditView()
    {
        etChat.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                updateControlState()
            }
        })

        updateControlState()
    }

    /**
     * Delayed size events are used to tell the first layout apart from keyboard resizes. When the
     * old height is 0, the event is the first layout. Otherwise a height change at unchanged width
     * counts as the keypad only if it exceeds 150dp. At density 3 that is 450px, so a drop from
     * 2000 to 1200px means the keypad was shown.
     */
    private fun initSizeChecker()
    {
        resizeCheckLayout.setDelaySizeChangeEvent(true)
        resizeCheckLayout.setOnViewSizeListener(object : OnViewSizeChangedListener {
            override fun onViewSizeChanged(view: SizeCheckFrameLayout?, nw: Int, nh: Int, ow:Int, oh: Int) {
                if (oh == 0) {
                    // isTodayFirst is checked before updateLastTime is called, so the pet action
                    // is decided from the time stored before this visit.
                    if (doctor!!.isTodayFirst) {
                        showPetAction()
                    }
                    doctor!!.updateLastTime()
                }
                else {
                    // A width change, such as a rotation, is never treated as a keypad event, even
                    // if the height also changed.
                    if (nw == ow) {
                        if (nh > oh) {
                            if (nh > oh + 150.0f.dp2px) {
                                handleOnHideKeypad()
                            }
                        } else if (nh < oh - 150.0f.dp2px) {
                            handleOnShowKeypad()
                        }
                    }
                }
            }
        })
    }

    /**
     * Hides the nav bar header and may show the floating love point. After 700 ms it scrolls to
     * position 0, the same position handleChatAdded scrolls to after each new chat.
     */
    private fun handleOnShowKeypad()
    {
        if (Logger.canLog) Logger.writeLog("handleOnShowKeypad")
        hasKeypad = true
        chatListView.startNavBarAnimation(false)
        tryShowLovePoint2()
        addManagedTimer(700, 0, null) {
            chatListView.scrollToPosition(0)
        }
    }

    /**
     * Reverses handleOnShowKeypad: the nav bar header comes back and the floating love point is
     * hidden.
     */
    private fun handleOnHideKeypad()
    {
        if (Logger.canLog) Logger.writeLog("handleOnHideKeypad")
        hasKeypad = false
        chatListView.startNavBarAnimation(true)
        hideLovePoint2()
    }

    /**
     * Returns true when the back or close action was used up, checked in priority order: leave
     * capture mode, then close the chat menu, then warn that a reply is still being sent. It
     * returns false only when an adapter exists and none of these apply. With no adapter it
     * returns true.
     */
    private fun checkExit(): Boolean{
        val adapter = this.adapter
        if (adapter != null) {
            if (adapter.isCaptureMode()) {
                setCaptureMode(false)
            } else if (vChatMenu.visibility == View.VISIBLE && vChatMenu.isShowing) {
                vChatMenu.hide()
            } else if (isSending()) {
                showMessage( getString(R.string.doctor_confirm_exit) )
            }
            else return false
        }
        return true
    }

    /**
     * Non-null from the moment sendUserMessage executes a command until that command's listener
     * runs or cancelUserChatCommand clears it. isSending is simply whether this field is set.
     */
    private var userChatCommand: Command? = null
    private fun isSending(): Boolean{
        return userChatCommand != null
    }

    /**
     * The field is cleared before cancel() is called, so isSending already reports false if the
     * cancel leads to any callbacks.
     */
    private fun cancelUserChatCommand()
    {
        userChatCommand?.apply {
            userChatCommand = null
            cancel()
        }
    }

    /**
     * Assigned in the init block because AndroidX requires registerForActivityResult to be called
     * before the activity reaches STARTED. Registering later would throw.
     */
    private lateinit var speechLauncher: ActivityResultLauncher<Intent>
    @OnClick(R.id.btnShare)
    fun onShareClick()
    {
        confirmShareOpenChat()
    }

    /**
     * Ignored while a reply is pending. The keyboard is hidden first so the recognizer screen does
     * not open over it.
     */
    @OnClick(R.id.btnMic)
    fun onMicClick(v: View)
    {
        if (isSending()) return
        hideIme()
        startSpeechToTextActivity()
    }

    /**
     * Asks for free-form recognition in the device's default locale. launch throws when no
     * activity can handle the intent, so the catch covers devices without a recognizer. The
     * analytics event is sent only after a successful launch.
     */
    private fun startSpeechToTextActivity()
    {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault())
        try {
            speechLauncher.launch(intent)
            AnalyticsManager.reportEvent("start_voice", null)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Only RESULT_OK with at least one match changes the box. The first match replaces the current
     * selection, or is inserted at the cursor when both ends are equal: "hi |there" with the
     * cursor at 3 becomes "hi <text>there".
     */
    private fun handleSpeechResult(result:ActivityResult)
    {
        if (result.resultCode == RESULT_OK) {
            val matches: ArrayList<String> =
                result.data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)!!
            if (matches.size > 0) {
                val txt = matches[0]
                val startIndex = etChat.selectionStart
                val endIndex = etChat.selectionEnd
                etChat.text.replace(startIndex, endIndex, txt)
            }
        }
    }

    init{
        speechLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleSpeechResult(result)
        }
    }

    /**
     * Each event id assumes a fixed payload type: a Chat for 1005 and 1001, an Int for 1020 and
     * 1009, and a String for 1016 and 1014. A different payload makes the cast throw. Ids not
     * listed here are ignored.
     */
    override fun onEventDispatched(eventId: Int?, param: Any?) {
        when (eventId) {
            1005 -> handleShowChatMenu(param as Chat)
            1020 -> adapter?.newSessionId = param as Int
            1018 -> startNewSession()
            1019 -> handleOnStageChange()
            1016 -> handleQuestionSelected(param as String)
            1009 -> handleLovePointChanged(param as Int)
            1014 -> handleChatMenuCommand(param as String)
            1017 -> updateCoolTime()
            1001 -> handleChatUpdated(param as Chat)
        }
    }

    /**
     * Waits one second before refreshing the numbers and playing the heart effect. A positive
     * change plays the bounce animation, while zero or a negative change plays the minus
     * animation.
     */
    private fun handleLovePointChanged(pt: Int)
    {
        addManagedTimer(1000, 0, null) {
            updateLovePoint()
            startPointAnimation(pt > 0)
        }
    }
    /**
     * A question picked from a popup goes through the same send block check and send path as typed
     * text, but skips the bad-word check in onSendClick.
     */
    private fun handleQuestionSelected(question: String)
    {
        if (isSendBlocked()) return

        sendUserMessage(question)
    }

    /**
     * After the toolbar is refreshed, entering a special stage or stage_topic_change sends a null
     * question. That asks the bot to speak first without any user text.
     */
    private fun handleOnStageChange()
    {
        if (doctor?.curStage == null) return
        applyChatStage()
        if (isSpecialStage() || doctor?.curStage == StageType.stage_topic_change) {
            sendUserMessage(null)
        }
    }

    /**
     * The popup opens at the last recorded touch point and carries the chat as its tag. Command 39
     * deletes the chat passed back in objParam, and command 40 asks before deleting the whole
     * room.
     */
    private fun handleShowChatMenu(chat: Chat)
    {
        val view = EditMenuPopupView(this, popupController, chat.message, chat.message, touchX.toInt(), touchY.toInt(), true)
        view.setTag(chat)
        view.listener({
            if (it.commandId == 39) {
                val chat1 = it.objParam as Chat?
                deleteChat(chat1!!)
            }
            else if (it.commandId == 40) {
                confirmDeleteAll()
            }
        })
        view.show()
    }

    private fun confirmDeleteAll()
    {
        val msg = getString(R.string.chat_confirm_delete_all)
        confirmDeleteAll(msg, false)
    }

    /**
     * Both the menu's delete-all and the reload button end here. Nothing is deleted unless the
     * confirm popup's positive callback runs.
     */
    private fun confirmDeleteAll(msg: String, isReload: Boolean)
    {
        showConfirmMessage(msg, { _ ->
            deleteAllChats(isReload)
            },
            null
        )
    }

    /**
     * Removes the room, and only after that removal finishes adds the doctor's intro back as a
     * single state-4 chat with a fresh serial. The list therefore restarts with the intro, or with
     * an empty message when intro is null.
     */
    private fun deleteAllChats(isReload: Boolean)
    {
        cancelReceivingChat(false)

        val room = ChatRoom(doctor!!.id)
        RemoveChatRoomCommand(room).listener({
            var chat = Chat(roomId, roomId, 0, doctor!!.intro ?: "")
            chat.state = 4
            chat.msgId = adapter!!.generateSerial()
            AddChatCommand(chat).execute()
        }).execute()
    }

    private fun cancelReceivingChat(needLog: Boolean)
    {
    }

    private fun deleteChat(chat: Chat)
    {
        RemoveChatCommand(chat).execute()
    }

    /**
     * Uses the doctor's pastel color for the root, the nav bar, the input container's parent and
     * the status bar, so they read as one surface. It also builds the outlined pill behind the
     * floating love point.
     */
    private fun updateBGColor()
    {
        val doctor = this.doctor ?: return
        val color = doctor.pastelColor
        rootView.setBackgroundColor(color)
        flNavBar.setBackgroundColor(color)
        clInput.parent.let{
            (it as View).setBackgroundColor(color)
        }
        window.setStatusBarColor(color)

        fun getPillColor(): Int
        {
            // Pastel colors 2 and 4 get a dark stroke, and every other color gets a white one.
            // Both strokes use alpha 0xC0, which is 192/255, about 75% opacity.
            if (color == Constants.getPastelColor(2)) return 0xC0000000.toInt()
            else if (color == Constants.getPastelColor(4)) return 0xC0000000.toInt()
            else return 0xC0FFFFFF.toInt()
        }

        val pill = GradientDrawable()
        pill.setColor(color)
        // An 80dp corner radius fully rounds the ends of any pill shorter than 160dp.
        pill.cornerRadius = DisplayUtil.PixelFromDP(80.0f).toFloat()
        val strokeColor = getPillColor()
        pill.setStroke(DisplayUtil.PixelFromDP(0.65f), strokeColor)
        llLovePoint2.background = pill
    }

    /**
     * Created in initListView. The activity owns its attach and detach calls, and nearly every
     * list-dependent method returns early while it is null.
     */
    private var adapter: DoctorChatListAdapter? = null

    /**
     * Detaches any earlier adapter before replacing it. The anonymous subclass scrolls to position
     * 0 on each added chat, seeds the intro after the initial load, and refreshes capture controls
     * whenever the selection changes.
     */
    private fun initListView()
    {
        adapter?.notifyDetach()
        adapter = object : DoctorChatListAdapter(doctor!!) {
            override fun handleChatAdded(chat: Chat) {
                super.handleChatAdded(chat)
                chatListView.scrollToPosition(0)
            }
            override fun onListReloaded(isInitial: Boolean) {
                super.onListReloaded(isInitial)
                if (isInitial) {
                    initFirstItems()
                }
            }
            override fun onSelectionChange() {
                updateCaptureControls()
            }
        }

        chatListView.headerView = flNavBar
        // The list does not take touches itself, and its 50dp top padding leaves room for the nav
        // bar header.
        chatListView.isIgnoreTouch = true
        chatListView.setAdapter(adapter!!)
        chatListView.setPadding(0, 50.0f.dp2px, 0, 0)

        adapter?.requestList(true)
        adapter?.notifyAttach()
    }

    /**
     * Runs only after the initial load and only when the list is empty and the doctor has a
     * non-empty intro. The intro is stored as a state-4 chat, the same state that
     * addReceivedAIMessage gives bot messages.
     */
    private fun initFirstItems()
    {
        val adapter = this.adapter ?: return
        val doctor = this.doctor ?: return
        if (adapter.items.isEmpty()) {
            var chat:Chat?
            if (!StringUtil.isEmpty(doctor.intro) ) {
                chat = Chat(roomId, roomId, 0, doctor.intro ?: "" )
                chat.state = 4
                chat.msgId = adapter.generateSerial()
                AddChatCommand(chat).execute()
            }
        }
    }

    /**
     * Both close buttons share checkExit with the back key, so they first leave capture mode,
     * close the menu or warn about a pending send.
     */
    @OnClick(ids = [R.id.btn_nav_close, R.id.btnBack])
    fun onCloseClick(v: View)
    {
        if (!checkExit()) finish()
    }

    /**
     * The bad-word check runs on the trimmed text. When it finds anything, the message is shown
     * and the input stays in the box.
     */
    @OnClick(R.id.btnSend)
    fun onSendClick(v: View)
    {
        val question = getInputText()
        if (WordManager.checkBadWords(question).isNotEmpty()) {
            showMessage(getString(R.string.doctor_bad_words))
        }
        else {
            sendUserMessage(question)
        }
    }

    /**
     * Trims from both ends every character whose code is at most ' ', meaning ASCII spaces and
     * control characters such as \n or \t. Other whitespace, like U+3000, is kept. "  hi \n"
     * becomes "hi". An all-blank input becomes "", and the second loop then does not run, because
     * the range -1 downTo 0 is empty.
     */
    private fun getInputText(): String
    {
        var question = etChat.text.toString()

        var trimCnt = 0
        for (idx in 0 until question.length) {
            if (question[idx] <= ' ') trimCnt++
            else break
        }

        if (trimCnt > 0) question = question.substring(trimCnt)

        trimCnt = 0
        for (idx in question.length-1 downTo 0) {
            if (question[idx] <= ' ') trimCnt++
            else break
        }
        if (trimCnt > 0) question = question.substring(0, question.length-trimCnt)

        return question
    }

    /**
     * A null question asks the bot to reply without user text, and chatTag travels with the
     * command. The listener is attached before execute and clears userChatCommand when it runs.
     * Clearing the box afterwards also goes through the text watcher.
     */
    private fun sendUserMessage(question: String?, chatTag: String? = null)
    {
        checkTokenAndRun {
            val command = createChatCommand(question, chatTag)
            command.listener({
                if (!isActivityDestroyed) {
                    userChatCommand = null
                    updateControlState()
                }
            })
            command.execute()
            userChatCommand = command
            etChat.setText("")
            updateControlState()
        }
    }

    /**
     * Saves the user's chat with its prompt and unread set to 1. Only once that save succeeds does
     * it start a bot reply with a null question, which carries chatTag.
     */
    private fun sendMyPromptMessage(msg: String, prompt: String?, chatTag: String?)
    {
        checkGeneralTokenAndRun {
            val userMsg = Chat(doctor!!.id, MyProfile.mpProfile.memberUid, 1, msg)
            userMsg.setPrompt(prompt)
            userMsg.unread = 1
            etChat.setText("")
            updateControlState()
            AddChatCommand(userMsg).listener {
                val cmd = it
                if (!isActivityDestroyed && cmd.isSucceeded) {
                    sendUserMessage(null, chatTag)
                }
            }.execute()
        }
    }

    /**
     * Token checks for ordinary sends go through the general token check.
     */
    private fun checkTokenAndRun(runnable: Runnable)
    {
        checkGeneralTokenAndRun(runnable)
    }

    private fun createChatCommand(question: String?, chatTag: String?): Command
    {
        var command: HellopetChatCommand
        command = HellopetChatCommand(adapter!!, question, chatTag)
        return command
    }

    /**
     * Send is enabled only when nothing is pending and the trimmed text is non-empty. Reload is
     * disabled while a reply is pending regardless of the text.
     */
    private fun updateControlState() {
        val question = getInputText()
        val isSending = isSending()
        val enableSend = !isSending && question.isNotEmpty()
        btnSend.isEnabled = enableSend
        btnSend.alpha = if (enableSend) 1.0f else 0.5f

        btnReload.isEnabled = !isSending
        btnReload.alpha = if (isSending) 0.5f else 1.0f
    }

    /**
     * The touch listener returns true for every event, so the button never produces a normal
     * click. Press, move and release are forwarded to vChatMenu as a drag instead.
     */
    private fun initChatMenuButton()
    {
        btnShowChatMenu.setOnTouchListener{ v, event ->
            handleChatMenuButtonTouch(event)
            true
        }
    }

    /**
     * ACTION_DOWN makes the menu visible and hands it the doctor before the drag starts. A cancel
     * ends the drag the same way a release does.
     */
    private fun handleChatMenuButtonTouch(event: MotionEvent)
    {
        val ac = event.action and MotionEvent.ACTION_MASK
        when (ac) {
            MotionEvent.ACTION_DOWN -> {
                vChatMenu.visibility = View.VISIBLE
                vChatMenu.doctor = doctor
                vChatMenu.startDrag(event)
            }
            MotionEvent.ACTION_MOVE -> vChatMenu.updateDrag(event)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> vChatMenu.finishDrag(event)
        }
    }

    @OnClick(ids = [R.id.btnMenu, R.id.btnInfo])
    fun onMenuClick(v: View)
    {
        vChatMenu.visibility = View.VISIBLE
        vChatMenu.doctor = doctor
        vChatMenu.show()
    }

    @OnClick(R.id.btnCapture)
    fun onCaptureClick(v: View)
    {
        setCaptureMode(true)
    }

    /**
     * Compares the doctor id against every entry of Constants.getDefChatbotIds(). A null doctor or
     * null id counts as not default.
     */
    private fun isDefChatbot(): Boolean
    {
        val doctor = this.doctor
        if (doctor != null) {
            val doctorId = doctor.id
            if (doctorId != null) {
                val defIds = Constants.getDefChatbotIds()
                for (id in defIds) {
                    if (id == doctorId) return true
                }
            }
        }
        return false
    }

    /**
     * Hides the nav bar header on entry and shows it on exit. The input box, toolbar and capture
     * bar switch to match. On exit the toolbar stays hidden for default chatbots.
     */
    private fun setCaptureMode(capture: Boolean) {
        val adapter = this.adapter ?: return
        if (capture) chatListView.startNavBarAnimation(false)
        else chatListView.startNavBarAnimation(true)
        adapter.captureMode = capture
        if (capture) {
            clInput.visibility = View.GONE
            vToolBarScroll.visibility = View.GONE
            tvSelCount.visibility = View.VISIBLE
            llCapture.visibility = View.VISIBLE
            updateCaptureControls()
        }
        else {
            clInput.visibility = View.VISIBLE
            vToolBarScroll.visibility = if (isDefChatbot()) View.GONE else View.VISIBLE
            tvSelCount.visibility = View.GONE
            llCapture.visibility = View.GONE
        }
    }

    /**
     * Copies the selected range, with an exclusive end, into a new list before opening the capture
     * popup. Command 10001 always leaves capture mode, and the images are saved to the gallery
     * only when intParam1 is 1.
     */
    @OnClick(R.id.btnSaveChat)
    fun onSaveChatClick(v: View)
    {
        var adapter = this.adapter ?: return
        val firstPos = adapter.firstSelectedPos
        val lastPos = adapter.lastSelectedPos

        val items:MutableList<Chat> = ArrayList( adapter.items.subList(firstPos, lastPos) )
        ChatCapturePopupView(this, popupController, doctor!!, items, true)
            .listener({
                if (it.commandId == 10001) {
                    setCaptureMode(false)
                    if (it.intParam1 == 1) {
                        val popup: ChatCapturePopupView = it.objParam as ChatCapturePopupView
                        saveImages(popup.savedUris, false)
                        Toast.makeText(AppInstance.context, getString(R.string.chat_capture_guide), Toast.LENGTH_SHORT).show()
                    }
                }
            })
            .show()
    }

    /**
     * A copy of the URIs most recently passed to saveImages.
     */
    private var savingImages: ArrayList<Uri>? = null

    /**
     * Below Android 10 the method needs WRITE_EXTERNAL_STORAGE. On a retry with the permission
     * still missing it returns without saving, and when requestPermissions(38, …) returns true it
     * stops here as well. From Android 10 on it writes through ImageUtil's media URIs and needs no
     * permission.
     */
    private fun saveImages(savedImages: List<Uri>, isRetry: Boolean) {
        // 확장저장소 쓰기 권한 요청

        savingImages = java.util.ArrayList(savedImages)
        var res = true
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val perms = arrayOf<String>(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            if (isRetry && needRequestPermissions(perms)) return
            if (requestPermissions(38, perms)) return
        }

        // Stops at the first failed copy, so images before the failure stay saved and the rest are
        // skipped. A single error toast covers the whole batch.
        for (uri in savingImages!!)
        {
            val srcFilename: String?
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                srcFilename = uri.path
                val destPath = Constants.getNewExternalPhotoFilename(false, ".jpg")
                if (!FileUtil.copy(srcFilename, destPath)) {
                    res = false
                    break
                }
            } else {
                var dest = uri.path!!
                // Replaces every ".dat" in the path, so "/x/cap1.dat" becomes the display name
                // "/x/cap1.jpg" before the media URI is created.
                dest = dest.replace(".dat", ".jpg")

                val destUri = ImageUtil.createMediaUri(this, dest, "iChatbot")
                if (!ImageUtil.saveExternalImageFromUri(this, uri, destUri!!)) {
                    res = false
                    break
                }

                // Called with 0 only after the copy succeeded, which clears the pending state that
                // ImageUtil's media URI carries.
                ImageUtil.updateMediaPending(this, destUri, 0)
            }
        }

        if (!res) {
            Toast.makeText(this, getString(R.string.image_write_error),
                Toast.LENGTH_SHORT
            ).show()
        } else {
            Toast.makeText(this, getString(R.string.chat_saved),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Both the toolbar pill and the floating pill show the same explanation message.
     */
    @OnClick(ids = [R.id.llLovePoint, R.id.llLovePoint2])
    fun onPointClick(v: View) {
        showMessage( getString(R.string.lovepoint_message) )
    }
    /**
     * Both copies always get identical text, and the heart string is followed by one space before
     * the point value.
     */
    private fun updateLovePoint()
    {
        val doctor = this.doctor ?: return
        val point = doctor.lovePointStr
        val txt = doctor.heartStr + " "

        tvLovePoint.text = point
        tvHeart.text = txt

        tvLovePoint2.text = point
        tvHeart2.text = txt
    }

    /**
     * The chat menu sends commands as strings through event 1014. Strings not matched here are
     * ignored. "onCloseMenu" is the only one that can bring back the floating love point.
     */
    private fun handleChatMenuCommand(cmd: String)
    {
        if (cmd == "onOpenMenu") { // chat menu open
            hideIme()
        }
        else if (cmd == "onCloseMenu") {
            tryShowLovePoint2()
        }
        else if (cmd == "openChat") {
            confirmShareOpenChat()
        }
        else if (cmd == "chatInfo") {
            showChatbotProfile()
        }
        else if (cmd == "changeCallMe") {
            changeCallMe()
        }
        else if (cmd == "changeCallPet") {
            changeCallPet()
        }
        else if (cmd == "changeAnswerLength") {
            changeAnswerLength()
        }
        else if (cmd == "changeAnswerLang") {
            changeAnswerLang()
        }
        else if (cmd == "recharge") {
            showRechargePopup()
        }
        else if (cmd == "selectBG") {
            onBGImageClick(null)
        }
        else if (cmd == "removeAll") {
            onReloadClick(null)
        }
    }

    private fun showChatbotProfile()
    {
        DoctorInfoPopupView(this, popupController, doctor!!).show()
    }

    /**
     * Shows the current call-me value and passes the doctor's userName alongside it. Empty input
     * is allowed, and the limit is 20 characters.
     */
    private fun changeCallMe()
    {
        val doctor = this.doctor ?: return
        val oldCallMe = doctor.getCallMe(true)
        val defMyName = doctor.userName

         showEditMessage(null, getString(R.string.chat_call_me), oldCallMe, defMyName, {
              doctor.setCallMe(it)
        })
            .maxLength(20).canEmpty(true)
    }

    /**
     * Same editor as changeCallMe, for the pet's name, using the nickname as the default. A null
     * doctor falls back to "" for both values.
     */
    private fun changeCallPet()
    {
        val oldCallPet = doctor?.getCallPet(true) ?: ""
        val defPetName = doctor?.nickname ?: ""

        showEditMessage(null, getString(R.string.chat_call_pet), oldCallPet, defPetName, {
            doctor?.setCallPet(it)
        })
            .maxLength(20).canEmpty(true)
    }

    /**
     * Four answer-length choices in fixed order, shown with no initial selection (-1). The picked
     * index is passed on as a string, so the third option becomes "2".
     */
    private fun changeAnswerLength()
    {
        val listTitle = getString(R.string.profile_style_length)
        val items = ArrayList<String>()
        items.add( getString(R.string.answer_very_short) )
        items.add( getString(R.string.answer_one_line) )
        items.add( getString(R.string.answer_short) )
        items.add( getString(R.string.answer_free) )

        SelectItemPopupView(this, popupController, listTitle, items, -1, {
            doctor?.selectResLength(it.toString())
        }).show()
    }

    /**
     * After the answer language is stored on the doctor, event 1012 is sent with no payload.
     */
    private fun changeAnswerLang()
    {
        SelectLangPopupView(this, popupController, false, {
            doctor?.langAnswer = it
            EventDispatcher.dispatchEvent(1012, null)
        })
            .show()
    }

    private fun showRechargePopup() {
        NoTokenPopupView(this, popupController, null).show()
    }

    /**
     * The reload buttons and the menu's "removeAll" command all clear the chat through the same
     * confirm path, using the reload message.
     */
    @OnClick(ids = [R.id.btnReload, R.id.btnDefReload])
    fun onReloadClick(v: View?) {
        val msg = getString(R.string.chat_confirm_reload)
        confirmDeleteAll(msg, true)
    }

    /**
     * When a background file exists, choice 0 picks a new photo and any other choice deletes the
     * file and reloads, which clears the view. Without a file it goes straight to the album. The
     * picked photo returns through handleOnSelectPhotoResult.
     */
    @OnClick(R.id.btnBGImage)
    fun onBGImageClick(v: View?) {
        if (FileUtil.fileExists(getBGFilename())) {
            val items = ArrayList<String>()
            items.add(getString(R.string.chat_select_album))
            items.add(getString(R.string.chat_remove_bg))

            SelectItemPopupView(this, popupController,
                getString(R.string.chat_bg_image),
                items,
                -1,
                {
                    if (it == 0) {
                        val selector = MultiPhotoSelector(39,  39,  1, false)
                        selectPhotoFromAlbum(selector)
                    } else {
                        FileUtil.deleteFile(getBGFilename())
                        loadBGImage()
                    }
                }
            ).show()
        } else {
            val selector = MultiPhotoSelector(39,  39,  1, false)
            selectPhotoFromAlbum(selector)
        }
    }

    /**
     * One background JPEG per doctor id under the app's private files directory. Picking, deleting
     * and loading all use this path.
     */
    fun getBGFilename(): String
    {
        return "$filesDir/ChatBG/${doctor!!.id}.jpg"
    }
    /**
     * The file is decoded on a worker thread and the views are updated in the listener. A missing
     * file yields a null bitmap, which resets the image, filter, adapter inversion and toolbar
     * colors to the plain state.
     */
    private fun loadBGImage()
    {
        ThreadCommand().threadProc {
            val filename = getBGFilename()
            if (FileUtil.fileExists(filename)) {
                it.data(BitmapFactory.decodeFile(filename))
            }
        }.listener {
            val bitmap = it.data as Bitmap?
            if (bitmap != null) {
                ivBGImage.setImageBitmap(bitmap)
                vWhiteFilter.visibility = View.VISIBLE
                adapter?.invert = true
                invertTextColor(true)
            } else {
                vWhiteFilter.visibility = View.INVISIBLE
                ivBGImage.setImageBitmap(null)
                adapter?.invert = false
                invertTextColor(false)
            }

        }.execute()
    }


    /**
     * Sharing starts only after the user confirms, and the confirm button is relabeled as share.
     */
    private fun confirmShareOpenChat()
    {
        showConfirmMessage(getString(R.string.open_chat_share_confirm), {
            shareOpenChat()
        })
        .buttonText(PopupButtonType.OK, getString(R.string.common_button_share))
    }

    /**
     * Does nothing without a chatLinkId. It removes the "_<uiLang>" suffix to get the link id, so
     * "abc_en" with uiLang "en" becomes "abc". It then fills the pet name and link into the share
     * string's placeholders and opens a chooser. Any exception is swallowed.
     */
    private fun shareOpenChat() {
        AnalyticsManager.reportEvent("chat_share", null)
        val doctor = this.doctor ?: return
        try {
            val openchatId = doctor.chatLinkId ?: return
            val id = openchatId.replace("_" + ChatbotRawData.uiLang, "")
            var petName = doctor.nickname

            val shareUrl = "https://share.example/openchat_${ChatbotRawData.uiLang}/$id"

            val intent = Intent(Intent.ACTION_SEND)
            intent.setType("text/plain")

            val msg =
                getString(R.string.open_chat_share).replace("[[PET_NAME]]", petName)
                    .replace("[[OPEN_CHAT_URL]]", shareUrl)

            intent.putExtra(Intent.EXTRA_TEXT, msg)
            val shareIntent =
                Intent.createChooser(intent, getString(R.string.share_short))
            startActivity(shareIntent)
            AnalyticsManager.reportEvent("share_openchat", null)
        } catch (e: Throwable) {
        }
    }

    /**
     * Each stage button toggles. When it is selected, which means applyChatStage found its stage
     * active, a finish message resets the situation. Otherwise checkLimitPopup with the "consult"
     * key and a 60-point threshold guards the entry. A successful entry blocks sending for one
     * second.
     */
    @OnClick(R.id.btnConsult)
    fun onConsultClick(v: View) {
        if (isSendBlocked()) return

        if (v.isSelected()) {
            var msg = getString(R.string.situation_finish_consult)
            resetSituation(msg)
        } else {
            checkLimitPopup("consult", 60) {
                var msg = getString(R.string.situation_start_consult)
                doSpecialChat(msg, StageType.stage_consult)
                setBlockSend(1000)
            }
        }
    }

    /**
     * Same toggle as consult, with the "praise" key and a 90-point threshold.
     */
    @OnClick(R.id.btnPraise)
    fun onPraiseClick(v: View)
    {
        if (isSendBlocked()) return

        if (v.isSelected()) {
            var msg = getString(R.string.situation_finish_praise)
            resetSituation(msg)
        } else {
            checkLimitPopup("praise", 90) {
                var msg = getString(R.string.situation_start_praise)
                doSpecialChat(msg, StageType.stage_praise)
                setBlockSend(1000)
            }
        }
    }

    /**
     * Entry goes through TopicPopupView instead of changing the stage directly, behind an 80-point
     * threshold.
     */
    @OnClick(R.id.btnTopic)
    fun onTopicClick(v: View){
        if (isSendBlocked()) return

        if (v.isSelected()) {
            var msg = getString(R.string.situation_finish_topic)
            resetSituation(msg)
        } else {
            checkLimitPopup("topic", 80) {

                TopicPopupView(this, popupController, doctor!!)
                    .show()
            }
        }
    }

    /**
     * Opens the study situation popup behind a 70-point threshold. Like topic, it leaves the stage
     * change to the popup.
     */
    @OnClick(R.id.btnStudy)
    fun onStudyClick(v: View) {
        if (isSendBlocked()) return

        if (v.isSelected()) {
            var msg = getString(R.string.situation_finish_study)
            resetSituation(msg)
        } else {
            checkLimitPopup("study", 70) {
                SituationPopupView(this, popupController, doctor!!, SituationPopupView.SituationType.Study)
                    .show()
            }
        }
    }

    /**
     * Game and general situations both use an 80-point threshold and open SituationPopupView with
     * their own type.
     */
    @OnClick(R.id.btnGame)
    fun onGameClick(v:View) {
        if (isSendBlocked()) return

        if (v.isSelected()) {
            var msg = getString(R.string.situation_finish_game)
            resetSituation(msg)
        } else {
            checkLimitPopup("game", 80) {
                SituationPopupView(this, popupController, doctor!!, SituationPopupView.SituationType.Game)
                    .show()
            }
        }
    }

    @OnClick(R.id.btnSituation)
    fun onSituationClick(v:View) {
        if (isSendBlocked()) return

        if (v.isSelected()) {
            var msg = getString(R.string.situation_finish_situation)
            resetSituation(msg)
        } else {
            checkLimitPopup("general", 80) {
                SituationPopupView(this, popupController, doctor!!, SituationPopupView.SituationType.General)
                    .show()
            }
        }
    }

    /**
     * Tracks whether the floating pill was shown, so that hiding runs its animation only once per
     * showing.
     */
    private var isShowLovePoint2 = false

    /**
     * Shows the pill only when all of these hold: not already shown, keypad up, chat menu closed,
     * not a special stage, and not a default chatbot.
     */
    private fun tryShowLovePoint2()
    {
        if (!isShowLovePoint2 && hasKeypad && !vChatMenu.isShowing) {
            if (isSpecialStage()) return
            if (isDefChatbot()) return
            isShowLovePoint2 = true
            llLovePoint2.visibility = View.VISIBLE
            AnimUtil.moveAndHideView(true, llLovePoint2, 1.0f, 0.0f)
        }
    }

    private fun hideLovePoint2()
    {
        if (!isShowLovePoint2) return
        isShowLovePoint2 = false
        AnimUtil.moveAndHideView(false, llLovePoint2, 1.0f, 0.0f)
    }

    /**
     * The effect plays on whichever heart is visible, the floating pill's heart while it shows and
     * the toolbar heart otherwise.
     */
    private fun startPointAnimation(isPlus: Boolean)
    {
        if (isPlus) {
            if (llLovePoint2.visibility == View.VISIBLE) startHeartAnimation(tvHeart2)
            else startHeartAnimation(tvHeart)
        }
        else {
            if (llLovePoint2.visibility == View.VISIBLE) startHeartMinusAnimation(tvHeart2)
            else startHeartMinusAnimation(tvHeart)
        }
    }

    /**
     * Only the animator stored here counts as current. Both end listeners compare against it, so
     * an animator that was replaced or stopped does not hide the view.
     */
    var heartAnim: ValueAnimator? = null

    /**
     * Maps progress v from 0 to 1 onto a left-to-right path with an arc. With valueY = 2v−1 and fy
     * = 4(valueY²−1)+1: v=0 gives fy 1 and a lift of 0, while v=0.5 gives fy −3, a lift of 200dp.
     * Opacity reaches 1 by v=0.1.
     */
    class HeartUpdateListener(var view: View, var activity: DoctorActivity): ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animation: ValueAnimator?) {
            val v = animation!!.animatedValue as Float
            val fx = v
            val valueY = v*2.0f - 1.0f
            val fy = 4.0f*(valueY*valueY - 1.0f)+1.0f// -1~1
            val y = (50.0f - 50.0f*fy)*activity.resources.displayMetrics.density
            view.translationY = -y
            view.x = (view.parent as View).width*fx
            val fa = (v*10.0f).coerceAtMost(1.0f)
            view.alpha = fa
        }
    }

    /**
     * cancel() on an Animator also calls onAnimationEnd. stopHeartAnimation clears heartAnim
     * before cancelling, so that call fails the identity check and leaves the view alone.
     */
    class HeartAnimatorListener(var view:View, var activity: DoctorActivity):Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator?) {
            view.visibility = View.VISIBLE
        }

        override fun onAnimationEnd(animation: Animator?) {
            if (activity.heartAnim == animation) {
                activity.stopHeartAnimation()
                view.visibility = View.INVISIBLE
            }
        }

        override fun onAnimationCancel(animation: Animator?) {
        }

        override fun onAnimationRepeat(animation: Animator?) {
        }

    }

    /**
     * Any running heart animation is stopped first, so at most one plays. The new one runs 0→1
     * over 1 second with a bounce and is stored as current only after start().
     */
    private fun startHeartAnimation(view: View)
    {
        stopHeartAnimation()
        val va = ObjectAnimator.ofFloat( *floatArrayOf(0.0f, 1.0f) )
        va.setTarget(view)
        va.duration = 1000
        va.interpolator = BounceInterpolator()

        va.addUpdateListener(HeartUpdateListener(view, this))

        va.addListener(HeartAnimatorListener(view, this))
        va.start()
        heartAnim = va
    }

    /**
     * Moves the view down by 50dp·v while fading it from 1 to 0, pinned at x 0. At v=1 the view
     * sits 50dp lower and is invisible.
     */
    class HeartMinusUpdateListener(private var view: View, private var activity: DoctorActivity): ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animation: ValueAnimator?) {
            val v = animation!!.animatedValue as Float
            val y = (-50.0f*v)*activity.resources.displayMetrics.density
            view.translationY = -y
            view.x = 0.0f
            view.alpha = 1.0f - v
        }
    }

    class HeartMinusAnimatorListener(var view:View, var activity: DoctorActivity): Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator?) {
            view.visibility = View.VISIBLE
        }

        override fun onAnimationEnd(animation: Animator?) {
            if (activity.heartAnim == animation) {
                activity.stopHeartAnimation()
                view.visibility = View.INVISIBLE
            }
        }

        override fun onAnimationCancel(animation: Animator?) {
        }

        override fun onAnimationRepeat(animation: Animator?) {
        }

    }

    /**
     * Same setup as startHeartAnimation, but with a decelerating curve and the minus listeners.
     */
    private fun startHeartMinusAnimation(view: View) {
        stopHeartAnimation()
        val va = ObjectAnimator.ofFloat( *floatArrayOf(0.0f, 1.0f) )
        va.setTarget(view)
        va.duration = 1000
        va.interpolator = DecelerateInterpolator()

        va.addUpdateListener(HeartMinusUpdateListener(view, this))

        va.addListener(HeartMinusAnimatorListener(view, this))
        va.start()
        heartAnim = va
    }

    /**
     * The field is cleared before cancel() so the end listeners treat the cancelled animator as
     * stale.
     */
    private fun stopHeartAnimation()
    {
        heartAnim?.let{
            heartAnim = null
            it.cancel()
        }
    }

    private fun isSpecialStage(): Boolean {
        return doctor?.isSpecialStage ?: false
    }

    /**
     * Posts the doctor's current schedule text as a bot message right away and counts one use
     * toward the cooldown. No love point check or token check is involved.
     */
    @OnClick(R.id.btnS)
    fun onSClick(v: View) {
        if (isSendBlocked()) return

        addReceivedAIMessage(ScheduleManager.getSchedules(doctor!!).getNowPlanString(), false, false, null)

        CooltimeManager.addUseTime()
    }

    /**
     * Behind a 40-point threshold, sends the preset message with a hidden prompt tagged "o".
     * Sending is then blocked for one second and one cooldown use is counted.
     */
    @OnClick(R.id.btnO)
    fun onOClick(v: View) {
        if (isSendBlocked()) return

        checkLimitPopup("o", 40) {
            val prompt = getString(R.string.chat_o_prompt)
            val msg = getString(R.string.chat_o_message)
            sendMyPromptMessage(msg, prompt, "o")
            setBlockSend(1000)
            CooltimeManager.addUseTime()
        }
    }

    /**
     * Same flow as onOClick, with its own message and prompt and the tag "k".
     */
    @OnClick(R.id.btnD)
    fun onDClick(v: View) {
        if (isSendBlocked()) return

        checkLimitPopup("k", 40) {
            val msg = getString(R.string.chat_k_message)
            val prompt = getString(R.string.chat_k_prompt)
            sendMyPromptMessage(msg, prompt, "k")
            setBlockSend(1000)
            CooltimeManager.addUseTime()
        }
    }

    /**
     * With a background image, toolbar texts and the info icon turn white on the white-variant
     * button background. Without one they use dark gray 0xFF333333 on the normal background.
     * Children that are neither TextView nor ImageView are left untouched.
     */
    private fun invertTextColor(invert: Boolean)
    {
        val count = llToolBar.childCount
        var rc = R.drawable.bg_chat_button_w_selector
        for (idx in 0 until count) {
            val v = llToolBar.getChildAt(idx)
            if (v is TextView) {
                v.setTextColor(if (invert) 0xFFFFFFFF.toInt() else 0xFF333333.toInt())
                rc = if (invert) R.drawable.bg_chat_button_w_selector else R.drawable.bg_chat_button_selector
                v.setBackgroundResource(rc)
            }
            else if (v is ImageView) {
                v.setImageResource( if (invert) R.drawable.info_i_w else R.drawable.info_i )
                rc = if (invert) R.drawable.bg_chat_button_w_selector else R.drawable.bg_chat_button_selector
                v.setBackgroundResource(rc)
            }
        }
    }

    /**
     * Uses elapsedRealtime, which only moves forward and ignores wall-clock changes, so a user
     * changing the time cannot shorten the block.
     */
    private var blockSendTime: Long = 0
    private fun setBlockSend(time: Long) {
        blockSendTime = SystemClock.elapsedRealtime() + time
    }
    /**
     * Blocked while a reply is pending or before blockSendTime. setBlockSend(1000) at
     * elapsedRealtime 5000 blocks until 6000.
     */
    private fun isSendBlocked(): Boolean
    {
        return SystemClock.elapsedRealtime() < blockSendTime || isSending()
    }

    /**
     * Behind a 50-point threshold, starts a new session before switching to stage_topic_change.
     * The stage change then leads handleOnStageChange to ask the bot to speak first.
     */
    @OnClick(R.id.btnTopicChange)
    fun onTopicChange(v:View) {
        if (isSendBlocked()) return

        checkLimitPopup("say", 50) {
            startNewSession()
            doctor?.changeStage(StageType.stage_topic_change, true)
            CooltimeManager.addUseTime()
        }
    }

    /**
     * Finds the first list item with a non-zero msgId and stores msgId+1 as the new session for
     * this doctor, both in prefs and in the adapter. If the first non-zero id is 41, the session
     * becomes 42. If every id is 0, only resetKPoint runs.
     */
    private fun startNewSession() {
        val adapter = this.adapter ?: return
        for (chat in adapter.items!!)
        {
            if (chat.msgId == 0) continue

            val newSession = chat.msgId+1
            PrefUtil.setIntValue("chat.session." + doctor?.id, newSession)
            adapter.newSessionId = newSession
            break
        }
        doctor?.resetKPoint()
    }

    /**
     * Stores a state-4 bot message in this room, optionally kept out of history, and resets the
     * room's unread count once it is saved. The runnable then runs either directly or on a 0 ms
     * managed timer that skips it after destroy. The one-second send block starts right away, not
     * after the save.
     */
    private fun addReceivedAIMessage(msg: String, needDelay: Boolean, noHistory:Boolean, runnable: Runnable?)
    {
        val chat = Chat(roomId, roomId, 0, msg )
        chat.state = 4
        if (noHistory) chat.noHistory = true
        AddChatCommand(chat)
            .listener{
                ResetUnreadCommand( ChatRoom(roomId) ).execute()
                if (needDelay) {
                    addManagedTimer(0, 0, null) { c ->
                        if (!isActivityDestroyed) {
                            runnable?.run()
                        }
                    }
                } else {
                    runnable?.run()
                }
            }
            .execute()

        setBlockSend(1000)
    }

    /**
     * When general chat cannot be sent yet, the token check callback changes the stage to
     * stage_chat with false and then back to stage_topic_change with true.
     */
    private fun resetSituation(msg: String) {
        // msg 출력하고 stage_topic_change stage 진입.
        addReceivedAIMessage(msg, true, true) {
            startNewSession()
            doctor?.changeStage(StageType.stage_topic_change, true)
            if (!MyProfile.mpChat.canSendGeneralChat() ) {
                checkGeneralTokenAndRun {
                    doctor?.changeStage(StageType.stage_chat, false)
                    doctor?.changeStage(StageType.stage_topic_change, true)
                }
            }
        }
    }

    /**
     * The new session starts before the intro message is stored. The stage changes only after that
     * message is saved, so the message is already in place when the stage change event arrives.
     */
    private fun doSpecialChat(msg: String, nextStage: StageType) {
        startNewSession()
        addReceivedAIMessage(msg, false, true) {
            doctor?.changeStage(nextStage, true)
        }
    }

    /**
     * Focus is cleared before the window token is used, so the cursor does not stay in the box
     * after the keyboard closes.
     */
    private fun hideIme() {
        etChat.clearFocus()
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(etChat.windowToken, 0)
    }

    /**
     * On the first use of each key, the guide popup is shown once, and it gets the runnable only
     * when the doctor has enough points. After that, too few points shows the popup without the
     * action, and enough points runs it after the general token check. With 55 points and a
     * threshold of 60, the popup appears with no action.
     */
    private fun checkLimitPopup(specialType:String, limitPoint: Int, runnable: Runnable)
    {
        hideIme()

        val doctor = this.doctor ?: return
        // 처음 사용할 때는 안내 팝업을 먼저 보여줌
        if (PrefUtil.getBoolValue("chat.special.$specialType", true))
        {
            PrefUtil.setBoolValue("chat.special.$specialType", false)
            if (doctor.lovePoint < limitPoint) {
                NeedLovePointPopupView(this, popupController, specialType, limitPoint, null).show()
            } else {
                NeedLovePointPopupView(this, popupController, specialType, limitPoint, runnable).show()
            }
        } else if (doctor.lovePoint < limitPoint) {
            NeedLovePointPopupView(this, popupController, specialType, limitPoint, null).show()
        } else {
            checkGeneralTokenAndRun(runnable)
        }
    }


    /**
     * Default chatbots only hide the cooldown label. While cooling, the quick and info buttons are
     * hidden and only the selected stage button stays, so a running stage can still be stopped.
     * When the cooldown ends, applyChatStage recomputes the toolbar.
     */
    private fun updateCoolTime()
    {
        if (isDefChatbot()) {
            tvCoolTime.visibility = View.GONE
            return
        }

        var cooling = CooltimeManager.isCooling
        tvCoolTime.visibility = if (cooling) View.VISIBLE else View.GONE
        tvCoolTime.isSelected = true
        if (cooling) {
            btnD.visibility = View.GONE
            btnO.visibility = View.GONE
            btnS.visibility = View.GONE
            btnTopicChange.visibility = View.GONE
            btnInfo.visibility = View.GONE
            btnSituation.visibility = if (btnSituation.isSelected) View.VISIBLE else View.GONE
            btnGame.visibility = if (btnGame.isSelected) View.VISIBLE else View.GONE
            btnConsult.visibility = if (btnConsult.isSelected) View.VISIBLE else View.GONE
            btnStudy.visibility = if (btnStudy.isSelected) View.VISIBLE else View.GONE
            btnPraise.visibility = if (btnPraise.isSelected) View.VISIBLE else View.GONE
            btnTopic.visibility = if (btnTopic.isSelected) View.VISIBLE else View.GONE
        } else {
            btnD.visibility = View.VISIBLE
            btnO.visibility = View.VISIBLE
            btnS.visibility = View.VISIBLE
            btnTopicChange.visibility = View.VISIBLE
            btnInfo.visibility = View.VISIBLE
            applyChatStage()
        }
    }

    @OnClick(R.id.tvCoolTime)
    fun onCoolTimeClick(v: View)
    {
        showMessage( getString(R.string.chat_cooltime_message))
    }

    /**
     * Maps the stage to its button and title. All six selection flags are set from curStage, which
     * the toggle handlers read. Anything outside the six special stages gets the default layout:
     * situation, study, praise and consult visible, game and topic hidden, with their normal
     * labels.
     */
    private fun applyChatStage() {
        var sel: TextView? = null
        when (curStage) {
            StageType.stage_game -> {
                sel = btnGame
                tvStage.setText(R.string.chat_game)
            }

            StageType.stage_topic -> {
                sel = btnTopic
                tvStage.setText(R.string.chat_topic)
            }

            StageType.stage_study -> {
                sel = btnStudy
                tvStage.setText(R.string.chat_study)
            }

            StageType.stage_praise -> {
                sel = btnPraise
                tvStage.setText(R.string.chat_praise)
            }
            StageType.stage_consult -> {
                sel = btnConsult
                tvStage.setText(R.string.chat_consult)
            }
            StageType.stage_situation -> {
                sel = btnSituation
                tvStage.setText(R.string.chat_situation)
            }
            else -> {
            }
        }

        btnSituation.isSelected = curStage == StageType.stage_situation
        btnTopic.isSelected = curStage == StageType.stage_topic
        btnGame.isSelected = curStage == StageType.stage_game
        btnStudy.isSelected = curStage == StageType.stage_study
        btnPraise.isSelected = curStage == StageType.stage_praise
        btnConsult.isSelected = curStage == StageType.stage_consult

        var applySpecialStage = true
        // In a special stage only the selected button stays visible and its label switches to the
        // stop text. The stage title replaces the love point pill.
        if (sel != null) {
            btnTopicChange.visibility = View.GONE
            btnInfo.visibility = View.GONE
            btnSituation.visibility = if (sel == btnSituation) View.VISIBLE else View.GONE
            btnGame.visibility = if (sel == btnGame) View.VISIBLE else View.GONE
            btnTopic.visibility = if (sel == btnTopic) View.VISIBLE else View.GONE
            btnStudy.visibility = if (sel == btnStudy) View.VISIBLE else View.GONE
            btnPraise.visibility = if (sel == btnPraise) View.VISIBLE else View.GONE
            btnConsult.visibility = if (sel == btnConsult) View.VISIBLE else View.GONE

            when (sel.id) {
                R.id.btnConsult -> {
                    sel.setText(R.string.chat_stop_consult)
                }

                R.id.btnGame -> {
                    sel.setText(R.string.chat_stop_game)
                }

                R.id.btnTopic -> {
                    sel.setText(R.string.chat_stop_topic)
                }

                R.id.btnStudy -> {
                    sel.setText(R.string.chat_stop_study)
                }

                R.id.btnPraise -> {
                    sel.setText(R.string.chat_stop_praise)
                }

                R.id.btnSituation -> {
                    sel.setText(R.string.chat_stop_situation)
                }
            }
        } else {
            btnTopicChange.visibility = View.VISIBLE
            btnInfo.visibility = View.VISIBLE

            btnSituation.visibility = View.VISIBLE
            btnSituation.setText(R.string.chat_situation)

            btnGame.visibility = View.GONE
            btnGame.setText(R.string.chat_game)

            btnTopic.visibility = View.GONE
            btnTopic.setText(R.string.chat_topic)

            btnStudy.visibility = View.VISIBLE
            btnStudy.setText(R.string.chat_study)

            btnPraise.visibility = View.VISIBLE
            btnPraise.setText(R.string.chat_praise)

            btnConsult.visibility = View.VISIBLE
            btnConsult.setText(R.string.chat_consult)

            applySpecialStage = false
        }

        tvStage.visibility = if (applySpecialStage) View.VISIBLE else View.GONE
        llLovePoint.visibility = if (applySpecialStage) View.GONE else View.VISIBLE

        if (isSpecialStage()) {
            hideLovePoint2()
        } else {
            tryShowLovePoint2()
        }

        // updateCoolTime calls applyChatStage only when not cooling, and this call runs only when
        // cooling, so the two methods never call each other in a loop.
        if (CooltimeManager.isCooling) {
            updateCoolTime()
        }
    }

    /**
     * Same capture popup flow as saving. On confirmation the images and the popup's JSON data go
     * to writeEpisode instead of the gallery.
     */
    @OnClick(R.id.btnEpisode)
    fun onEpisodeClick(v: View) {
        val adapter = this.adapter ?: return
        val firstPos = adapter.firstSelectedPos
        val lastPos = adapter.lastSelectedPos

        val items:MutableList<Chat> = ArrayList( adapter.items.subList(firstPos, lastPos) )
        ChatCapturePopupView(this, popupController, doctor!!, items, true)
            .listener({
                if (it.commandId == 10001) {
                    setCaptureMode(false)
                    if (it.intParam1 == 1) {
                        val popup: ChatCapturePopupView = it.objParam as ChatCapturePopupView
                        writeEpisode(popup.savedUris, popup.getJsonData())
                    }
                }
            })
            .show()
    }

    /**
     * Same capture popup flow again. On confirmation the images are handed to shareEpisodeImages.
     */
    @OnClick(R.id.btnShareChat)
    fun onShareChatClick(v: View)
    {
        val adapter = this.adapter ?: return
        val firstPos = adapter.firstSelectedPos
        val lastPos = adapter.lastSelectedPos

        val items:MutableList<Chat> = ArrayList( adapter.items.subList(firstPos, lastPos) )
        ChatCapturePopupView(this, popupController, doctor!!, items, true)
            .listener({
                if (it.commandId == 10001) {
                    setCaptureMode(false)
                    if (it.intParam1 == 1) {
                        val popup: ChatCapturePopupView = it.objParam as ChatCapturePopupView
                        shareEpisodeImages(popup.savedUris)
                    }
                }
            })
            .show()

    }

    /**
     * Opens the article editor with the capture JSON, the images and starting text made of two
     * hashtags. A nickname of "Happy Dog" becomes "#HappyDog #<chatbot tag>" followed by a
     * newline.
     */
    private fun writeEpisode(savedImages: java.util.ArrayList<Uri>, jsonData: String) {
        val doctor = this.doctor ?: return

        val intent = Intent(this, WriteArticleActivity::class.java)
        val baseText = "#" + doctor.nickname.replace(" ","") + " #" + getString(R.string.chat_tag_chatbot) + "\n"
        intent.putExtra("jsonData", jsonData )
        intent.putExtra("text", baseText)
        intent.putParcelableArrayListExtra("images", savedImages)

        startActivity(intent)
    }

    private fun tryMakePlan()
    {
        val doctor = this.doctor ?: return
        ScheduleManager.makePlan(doctor)
    }

    /**
     * Ignores updates for other rooms. Only chats in state 4 or 2 move the doctor's lastChatTime
     * to the chat's time.
     */
    private fun handleChatUpdated(chat: Chat)
    {
        val doctor = this.doctor ?: return
        if (chat.roomId != doctor.id) {
            return
        }

        if (chat.state == 4 || chat.state == 2) {
            doctor.lastChatTime = chat.time
        }
    }

    /**
     * Plays one random "event" action of the doctor's pet once, centered over the screen. For
     * chick pets, actions 6 and 8 are left out. With no eligible action, nothing is shown.
     */
    private fun showPetAction()
    {
        val doctor = this.doctor ?: return
        val petId = doctor.petId ?: return

        val res = ObjResManager.loadObjResource(this, "pet", petId) ?: return
        val actions = res.objActions
        val validActs = ArrayList<ObjAction>()
        for (action in actions) {
            if (action.category.contains("event")) {
                if (!PetInfo.CREATOR.isChick(petId) || (action.actionId != 6 && action.actionId != 8)) {
                    validActs.add(action)
                }
            }
        }
        val targetAct = validActs.randomOrNull()
        if (targetAct == null) return

        flAction.visibility = View.VISIBLE

        val control = PetControl(applicationContext, false)
        flAction.addView(control, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        try {
            control.isTouchable = false
            // Scales the pet by the layout height over 1280, so a 2560px-tall layout draws it at
            // 2.0.
            control.changeBaseImageScale(resizeCheckLayout.height / 1280.0f)

            val pos = Point(DisplayUtil.getDisplayWidth(false)/2, resizeCheckLayout.height/2)
            control.moveObjPosition(pos, true)
            control.fixedActionId = targetAct.actionId
            // The first action is the fixed one. When the control moves on to any next action, it
            // removes itself, so only one action is ever shown.
            control.scenarioEvent = object: OnObjScenarioEvent {
                var isFirstAction = true
                override fun onObjPlayNewAction(objControl: ObjControl, objAct: ObjAction) {
                    if (isFirstAction) isFirstAction = false
                    else flAction.removeView(objControl as View)
                }

                override fun onObjPlayNewScenario(objControl: ObjControl, scenario: Scenario) {
                }

                override fun onObjHasNoScenario(objControl: ObjControl, event: String) {
                }
            }

            control.setResInfo("pet", petId)
        } catch (t: Throwable) {
            // If setting up the control throws, the half-built control is removed and flAction is
            // left visible but empty.
            flAction.removeView(control)
        }
    }
}
