/*
 * Runs the owner's own room screen. It routes the room buttons to other screens and keeps the
 * profile, cookie, chance and "new" badges current. It also runs an ordered chain of startup
 * popups through checkPopups(), and that chain re-runs on resume, when user data is ready, and
 * when certain popups close. The pet naming, receiving and renaming flows share namingPetInfo: an
 * edit popup collects a name, a JSONCommand sends it, the handler updates MyProfile, and
 * completeAdoptedPet may lead to showPetAction playing an adoption animation in a separate layer.
 * Two self-rescheduling DelayCommand timers drive the hourly scenario event and the chance banner
 * refresh, and both are cancelled on destroy.
 */
package com.qualavik.mylittlepet.ui.main

import android.content.Intent
import android.graphics.Point
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.UICommand
import com.qualavik.appframework.popup.EditDialogPopupView
import com.qualavik.appframework.popup.PopupButtonType
import com.qualavik.appframework.util.AppUtil
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.appframework.util.getDp2px
import com.qualavik.appframework.util.FileUtil
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.MyTime
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.appframework.util.singleClick
import com.qualavik.appframework.util.StringUtil
import com.qualavik.appframework.util.getToHtml
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.chatbot.ui.ChatbotListActivity
import com.qualavik.mylittlepet.data.ExclamationData
import com.qualavik.mylittlepet.data.Problem
import com.qualavik.mylittlepet.data.UserPetInfo
import com.qualavik.mylittlepet.global.AchievementManager
import com.qualavik.mylittlepet.global.AppConfig
import com.qualavik.mylittlepet.global.ChanceManager
import com.qualavik.mylittlepet.global.Constants
import com.qualavik.mylittlepet.global.ExclamationMngr
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.global.addUserDataSerial
import com.qualavik.mylittlepet.global.NotiPopupManager
import com.qualavik.mylittlepet.global.ProblemManager
import com.qualavik.mylittlepet.global.RawData
import com.qualavik.mylittlepet.global.VisitingPetManager
import com.qualavik.mylittlepet.pet.ItemControl
import com.qualavik.mylittlepet.pet.ObjAction
import com.qualavik.mylittlepet.pet.ObjControl
import com.qualavik.mylittlepet.pet.ObjControlBase
import com.qualavik.mylittlepet.pet.ObjResManager
import com.qualavik.mylittlepet.pet.OnObjScenarioEvent
import com.qualavik.mylittlepet.pet.PetControl
import com.qualavik.mylittlepet.pet.PetInfo
import com.qualavik.mylittlepet.pet.Scenario
import com.qualavik.mylittlepet.ui.friend.UserLogActivity
import com.qualavik.mylittlepet.ui.friend.UserProfileActivity
import com.qualavik.mylittlepet.ui.masterroad.RoadActivity
import com.qualavik.mylittlepet.ui.masterroad.RoadStartActivity
import com.qualavik.mylittlepet.ui.offerwall.CookieChanceActivity
import com.qualavik.mylittlepet.ui.petcafe.ArticleListActivity
import com.qualavik.mylittlepet.ui.petcafe.ArticleMediaData
import com.qualavik.mylittlepet.ui.petcafe.PhotoViewActivity
import com.qualavik.mylittlepet.ui.petpark.PetParkActivity
import com.qualavik.mylittlepet.ui.popups.NewBadgePopupView
import com.qualavik.mylittlepet.ui.popups.NoticePopupDialog
import com.qualavik.mylittlepet.util.BranchUtil
import com.qualavik.mylittlepet.util.setMasterGrade
import com.qualavik.mylittlepet.util.setTextView

import java.io.File
import java.io.Serializable
import java.util.ArrayList
import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

/**
 * Base for the owner's room. getHostType() returns Me here, so the Me-only branches below pass
 * unless a subclass overrides it again. Subclasses can take a slot early in the popup chain by
 * overriding checkIntent().
 */
abstract class MyRoomActivity : BaseUserRoomActivity() {
    /**
     * Kind of chance banner currently shown. None is only the starting value, so the first
     * updateChanceInfo call always counts as a change and loads the banner animation.
     */
    enum class MainChanceType {
        None,
        MainPetChance,
        MainPetChance2,
        MainCookieChance
    }

    /**
     * Consumed once by checkPopups, which clears the flag before trying showRoadPopup.
     */
    protected var needMasterRoadPopup: Boolean = false
    /**
     * Pet that is currently being named, received, renamed or animated. The popups and rename set
     * it, the request senders and showPetAction read it, and hidePetActionLayer clears it.
     */
    private var namingPetInfo: UserPetInfo? = null
    /**
     * Snapshot of MyProfile.memberUid taken in initContentView and setUIMode. isMemberUidChanged
     * compares against it to detect an account switch.
     */
    private var lastMemberUid: String? = null
    /**
     * Set by event 99 to force the road animation on the next startAnim, which clears it again.
     */
    private var isPushMasterRoad = false

    /**
     * Pet uid taken from the launching or new intent. checkNewPetActionPopup consumes it and sets
     * it back to null.
     */
    private var newPetUid: String? = null
    private var chanceType: MainChanceType = MainChanceType.None
    /**
     * Pending top-of-hour DelayCommand. It is non-null only while scheduled, and its listener
     * nulls it before firing.
     */
    private var hourChangeCommand: Command? = null
    /**
     * Pending chance-banner refresh, replaced on every updateChanceInfo.
     */
    private var chanceTimer: Command? = null
    private var receivedPetName: String? = null
    /**
     * These four flags are one-shot per activity instance. Once set, their checks return false
     * until the activity is recreated, unlike the PrefUtil-backed checks, which persist.
     */
    private var roadPopupChecked = false
    private var reviewPopupChecked = false
    private var attendanceChecked = false
    private var noticePopupChecked = false
    /**
     * Non-null only while the popup is open. checkNewPetsPopups treats either one as already
     * shown, and startAnim skips the road animation while either is open.
     */
    private var unNamedPopup: EditDialogPopupView? = null
    private var friendGiftPopup: EditDialogPopupView? = null
    /**
     * Set by event 49 and consumed on the next resume by checkHelloSentPets.
     */
    private var helloSentPet: UserPetInfo? = null
    private var isRecoverConfirmed = false
    /**
     * Chooses what the branch button opens. updateYoutubeAndBranchButton flips it on every content
     * build.
     */
    private var isYoutube = false;

    override fun getToyMemberUid(): String = ""

    override fun getHostType(): HostType = HostType.Me

    override fun canShowUserLog(): Boolean {
        return true
    }

    override fun preOnCreate(savedInstanceState: Bundle?) {
        super.preOnCreate(savedInstanceState)
        // Read before the content exists so that checkNewPetActionPopup, reached through
        // checkPopups after resume, can find the uid.
        newPetUid = intent.getStringExtra("newPetUid")
    }

    override fun initContentView() {
        super.initContentView()
        lastMemberUid = MyProfile.memberUid;
        updateYoutubeAndBranchButton();
        // Runs only once per process because of the companion flag.
        checkAvailableSpace()

        // These observers stay registered for the whole activity lifetime, so a sent hello (49), a
        // new room (60) and the road events (93, 99) reach the activity even while it is paused.
        // They are removed in onDestroy.
        EventDispatcher.registerObserver(49, this)
        EventDispatcher.registerObserver(60, this)
        EventDispatcher.registerObserver(93, this)
        EventDispatcher.registerObserver(99, this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventDispatcher.unregisterObserver(49, this)
        EventDispatcher.unregisterObserver(60, this)
        EventDispatcher.unregisterObserver(93, this)
        EventDispatcher.unregisterObserver(99, this)
        // Cancelling both timers keeps their listeners from touching views after destruction.
        stopHourChangeTimer()
        stopChanceTimer()
    }

    override fun onContentViewResume() {
        super.onContentViewResume()
        // These observers are active only while the content is visible and are removed again in
        // onContentViewPause.
        EventDispatcher.registerObserver(51, this)
        EventDispatcher.registerObserver(25, this)
        EventDispatcher.registerObserver(21, this)
        EventDispatcher.registerObserver(54, this)
        EventDispatcher.registerObserver(1027, this)
        // startHourChangeTimer stops any running timer first, so repeated resumes never stack
        // timers.
        startHourChangeTimer()
        startAnim()
        // The hello from a sent pet plays before the popup chain, which may cover the room.
        checkHelloSentPets()
        checkPopups()
        checkNewIcons()
    }

    override fun onContentViewPause() {
        super.onContentViewPause()
        EventDispatcher.unregisterObserver(51, this)
        EventDispatcher.unregisterObserver(25, this)
        EventDispatcher.unregisterObserver(21, this)
        EventDispatcher.unregisterObserver(54, this)
        EventDispatcher.unregisterObserver(1027, this)
        // The field is cleared before closing so that checkNewPetsPopups does not treat the popup
        // as still open. If the same pet is still pending on the next pass, the popup is shown
        // again.
        friendGiftPopup?.let {
            friendGiftPopup = null
            it.closePopupView()
        }
        unNamedPopup?.let {
            unNamedPopup = null
            it.closePopupView()
        }
        // Only the chance timer stops on pause. The next updateChanceInfo call starts it again.
        stopChanceTimer()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        newPetUid = intent.getStringExtra("newPetUid")
        // A fresh intent's new pet goes straight to the adoption animation without running the
        // rest of the popup chain.
        checkNewPetActionPopup()
    }

    /**
     * If the content has not been built yet, it is built now. Otherwise the profile and badges
     * refresh, the room reloads when flagged or when the pet count no longer matches, and the
     * popup chain runs again.
     */
    override fun handleOnUserDataReady(succeeded: Boolean) {
        super.handleOnUserDataReady(succeeded)

        if (!isContentViewReady) {
            tryExecuteInitContentView()
        } else {
            updateUserProfile()
            checkNewIcons()
            if (needReloadObjs || isPetCountMiss()) {
                refreshCurrentRoomInfos(false)
                reloadRoomControls()
            }
            checkPopups()
        }
    }

    /**
     * True only when the given uid matches the pet in the current naming or animation flow. It is
     * false when no pet is being named.
     */
    override fun isNamingPet(petUid : String) : Boolean {
        namingPetInfo?.let {
            return it.objId == petUid
        }
        return false
    }

    /**
     * Hook for subclasses. Returning true stops checkPopups right after the recovery check.
     */
    protected open fun checkIntent(): Boolean {
        return false
    }

    @OnClick(R.id.btn_park)
    fun onPetParkClick() {
        startActivity(Intent(this, PetParkActivity::class.java))
    }

    @OnClick(R.id.btn_cafe)
    fun onPetCafeClick() {
        // Banned users get the message and stay in the room.
        if (MyProfile.mpProfile.showBannedMessage(this))
            return;

        startActivity(Intent(this, ArticleListActivity::class.java))
    }

    @OnClick(R.id.btn_mound)
    fun onMoundClick() {
        val intent = Intent(this, MoundActivity::class.java)
        startActivity(intent)
    }

    @OnClick(R.id.layer_chance)
    fun onChanceLayerClick() {
        showChancePopup()
    }

    @OnClick(R.id.btn_branch)
    fun onBranchClick() {
        // isYoutube alternates on each content build, so the same button switches between the
        // channel link and the branch application.
        if (isYoutube) {
            AppUtil.executeUrl(this, "https://www.youtube.com/channel/example-channel");
        } else {
            BranchUtil.openBranchApplication(this, "");
        }
    }

    @OnClick(R.id.btn_chatbot)
    fun onChatbotClick() {
        val intent = Intent(this, ChatbotListActivity::class.java)
        startActivity(intent)
    }


    @OnClick(R.id.btn_road)
    fun onRoadClick() {
        // After the first click, startAnim keeps animating the road button only when the goal is
        // reached or a push arrives.
        if (!PrefUtil.getBoolValue("road_btn_clicked", false)) {
            PrefUtil.setBoolValue("road_btn_clicked", true)
        }

        stopAnim()

        showRoadPopup();
    }

    override fun setUIMode(uiMode: UIMode, force: Boolean) {
        // The snapshot is taken before super rebuilds the UI, so isMemberUidChanged reads false
        // for the new mode.
        lastMemberUid = MyProfile.memberUid
        super.setUIMode(uiMode, force)
    }

    /**
     * Walks the checks in fixed priority order and stops at the first one that shows something or
     * blocks, returning true. Later checks wait for the next pass: a resume, user data becoming
     * ready, or a popup dismissal that calls back. For example, with an attendance reward and
     * notices both pending, only the attendance screen opens. The notices show on the next pass,
     * because attendanceChecked then makes that step return false.
     */
    private fun checkPopups(): Boolean {
        // Edit mode or a popup already on screen blocks the whole chain.
        if (isEditingMode())
            return true

        if (popupController.hasPopupView())
            return true

        if( checkRecoveryPopup() )
            return true;

        if (checkIntent())
            return true;

        // A full data reload is requested here. handleOnUserDataReady runs the chain again when
        // the reload completes.
        if (checkNeedReloadUserData())
            return true

        if (needMasterRoadPopup) {
            // The flag is cleared first, so an inactive road (showRoadPopup returns false) falls
            // through to the next check instead of retrying forever.
            needMasterRoadPopup = false
            if (showRoadPopup())
                return true
        }

        if (checkAttendanceReward())
            return true

        if (checkNoticePopup())
            return true

        if (checkShowFirstChancePopup())
            return true

        if (checkPlayHello())
            return true

        if (checkNewPetsPopups())
            return true

        if (checkNewPetActionPopup())
            return true

        if (checkRoadPopup())
            return true

        if (checkReviewConfirm())
            return true

        return false
    }

    /**
     * An account switch resets the selected room and forces the default mode. Otherwise, a
     * mismatch between the drawn pets and the pets in the profile reloads only the controls.
     */
    override fun checkNeedRebuildUI() {
        if (isMemberUidChanged()) {
            refreshCurrentRoomInfos(true)
            setUIMode(getDefaultMode(), true)
        } else if (isPetCountMiss()) { // 펫 카운트가 서버의 카운트와 다르면 펫 리로드
            refreshCurrentRoomInfos(false)
            reloadRoomControls()
        }
    }

    override fun reloadUserData() {
        requestAllUserData(true, -1)
    }

    override fun showUserProfile() {
        startActivity(Intent(this, UserProfileActivity::class.java))
    }

    override fun showUserLog() {
        startActivity(Intent(this, UserLogActivity::class.java))
    }

    override fun showSelectRoomPopupView() {
        val popupView = SelectMyRoomPopupView(this, popupController, this, currentRoomInfo.color)
        popupView.show()
    }

    /**
     * The local profile views update before the shared ones in super.
     */
    override fun updateUserProfile() {
        updateMyProfile()
        super.updateUserProfile()
    }

    private fun updateMyProfile() {
        // The nickname, master grade, both heart labels, the cookie count with comma grouping, and
        // the profile image all come from MyProfile.mpProfile.
        val nickName = MyProfile.mpProfile.getNickname(false)

        tvMyNickname.text = nickName
        ControlUtil.setMasterGrade(ivMasterGrade, MyProfile.mpProfile.masterGrade)

        tvHeartCount.text = MyProfile.mpProfile.getHeartCountString()
        tvEditHeart.text = MyProfile.mpProfile.getHeartCountString()

        btnMainCookie.text = StringUtil.getCommaNumber(MyProfile.mpProfile.cookieCount)

        val profileImage: String = MyProfile.mpProfile.profileImage
        Constants.setProfileImage(ivMyProfile, profileImage)

        // Also refreshes the chance banner, which restarts the chance timer.
        updateChanceInfo()
    }

    override fun updateCookieCount() {
        updateMyProfile();
    }

    private fun isMemberUidChanged(): Boolean {
        // Applies to the owner host only. A lastMemberUid still null before initContentView counts
        // as changed whenever a uid exists.
        return getHostType() == HostType.Me && lastMemberUid != MyProfile.memberUid
    }

    /**
     * Returns true after starting the reload, so the chain stops until the fresh data arrives.
     */
    private fun checkNeedReloadUserData(): Boolean {
        // 이 값을 true로 세팅하면 checkPopups()에서 데이터를 다시 로딩한다.
        if (!needUpdateProfile)
            return false

        needUpdateProfile = false
        requestAllUserData(true, -1)
        return true
    }

    /**
     * Increments the stored counter at most once per activity instance. The rating prompt appears
     * only when the count is exactly 9, so a stored 8 becomes 9 and shows it, while counts of 10
     * and above never do. The increment is saved even if the message string is empty.
     */
    private fun checkReviewConfirm(): Boolean {
        if (reviewPopupChecked)
            return false;

        reviewPopupChecked = true;
        // 리뷰 확인 횟수를 1 올린다. (로컬) 9회째인 경우 팝업 띄우기
        var checkCount = PrefUtil.getConfigLong("app.reivew.check.count", 0) + 1;
        PrefUtil.setConfigLong("app.reivew.check.count", checkCount)

        if (checkCount == 9L) {
            val message = getString(R.string.myroom_ui_confirm_rate)
            if (StringUtil.isEmpty(message))
                return false

            showConfirmMessage(message,
                { command -> executeMarketLink() },
                null
            )
                    .buttonText(PopupButtonType.OK, getString(R.string.common_button_rate))
                    .buttonText(PopupButtonType.Cancel, getString(R.string.common_button_later))

            return true
        }
        return false
    }

    /**
     * Checks four chance triggers in order. The last two store the value they last showed for in
     * PrefUtil, so each new value triggers exactly one popup. For example, with 0 stored and a
     * package end date X, the popup shows and X is stored; on the next pass with the same X, this
     * check is skipped.
     */
    private fun checkShowFirstChancePopup(): Boolean {
        if (ChanceManager.currentChanceType == ChanceManager.ChanceType.PetChance
            && PrefUtil.getBoolValue("chance.pet.first", true)
        ) {
            // The first-time flag is cleared before showing, so the pet chance intro appears once
            // per install.
            PrefUtil.setBoolValue("chance.pet.first", false)
            showChancePopup()
            return true
        }

        if (ChanceManager.checkNeedMyRoomPopup()) {
            showChancePopup()
            return true
        }

        if (MyProfile.mpProfile.showPackage) {
            var endDate = PrefUtil.getLongValue("chance.package.discount", 0L)
            if (MyProfile.mpProfile.getPackageEndDate() != endDate) {
                PrefUtil.setLongValue("chance.package.discount", MyProfile.mpProfile.getPackageEndDate())
                showPackageChancePopup()
                return true
            }
        }

        if (MyProfile.mpProfile.isPetChance2Avail()) {
            var beginDate = PrefUtil.getLongValue("chance.pet.vip", 0L)
            if (MyProfile.mpProfile.pc2BeginDate != beginDate) {
                PrefUtil.setLongValue("chance.pet.vip", MyProfile.mpProfile.pc2BeginDate)
                showChancePopup()
                return true
            }
        }

        return false
    }

    private fun showPackageChancePopup() {
        PackageChancePopupView(this, popupController, this)
            .show()
    }

    private fun showChancePopup() {
        // needCookieChancePopup is cleared even when the early return below skips the popup.
        ChanceManager.needCookieChancePopup = false

        if (!MyProfile.hasAccount)
            return

        // Priority is pet chance, then pet chance 2, then the cookie chance screen, matching the
        // order used in updateChanceInfo.
        if (ChanceManager.currentChanceType == ChanceManager.ChanceType.PetChance) {
            // 펫찬스 중이면 펫찬스 팝업
            PetChancePopupView(this, popupController, this, false)
                .show()
        } else if (MyProfile.mpProfile.isPetChance2Avail()) {
            // 펫찬스2가 가능하면 펫찬스2 팝업
            PetChancePopupView(this, popupController, this, true)
                .show()
        } else {
            // 둘다 아니면 쿠키찬스
            val intent = Intent(this, CookieChanceActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Runs only while a reward for today is pending. The flag is set only when the attendance
     * screen actually launches, so a later pass can still catch a reward that becomes available.
     */
    private fun checkAttendanceReward(): Boolean {
        if (attendanceChecked)
            return false

        if (!MyProfile.mpProfile.hasTodayAttReward())
            return false

        attendanceChecked = true;
        startActivity(Intent(this, AttendanceCheckActivity::class.java))
        return true;
    }

    /**
     * Marked as checked even when the list is empty. Dismissing the dialog runs the chain again,
     * which now passes this step.
     */
    private fun checkNoticePopup(): Boolean {
        if (noticePopupChecked)
            return false
        noticePopupChecked = true

        val list = NotiPopupManager.getAvailNotiPopup()
        if (list.isEmpty())
            return false

        val popup = NoticePopupDialog(this, list)
        popup.setOnDismissListener { di -> checkPopups() }
        popup.show()
        return true;
    }

    /**
     * Skipped when the road is inactive or completed, when showRoadPopup already ran in this
     * instance, or when the hideRoadDate timestamp falls within today. A stored 0 means the road
     * was never hidden.
     */
    private fun checkRoadPopup(): Boolean {
        if (!MyProfile.mpProfile.roadProc.isActivated)
            return false

        if (MyProfile.mpProfile.roadProc.isCompleted)
            return false

        if (roadPopupChecked)
            return false

        val hideTime = PrefUtil.getLongValue("hideRoadDate", 0L);
        if (hideTime != 0L) {
            if ( DateUtils.isToday(hideTime)) {
                return false;
            }
        }

        showRoadPopup()
        return true
    }

    /**
     * Refreshes the "new" markers for the log, decoration, pet cafe, master road and chatbot
     * buttons from profile data and preferences.
     */
    protected fun checkNewIcons() {
        val bNewLog: Boolean = MyProfile.mpUserActionData.hasNewLog()
        tvNewLog.setVisibility(if (bNewLog) View.VISIBLE else View.GONE)

        // The decoration badge stays visible until the "deco" achievement is achieved.
        val notCompleteAchieve = !AchievementManager.isAchieved("deco")
        tvNewDeco.setVisibility(if (notCompleteAchieve) View.VISIBLE else View.GONE)

        val bPetCafeNoti: Boolean = MyProfile.mpUserActionData.hasPetCafeNoti
        ivNewPetCafe.setVisibility(if (bPetCafeNoti) View.VISIBLE else View.GONE)

        // 마스터로드 활성화 여부에 따라 아이콘 표시
        val bMastRoad = MyProfile.mpProfile.roadProc.isActivated
        setMastRoadImage(if(bMastRoad) View.VISIBLE else View.GONE)

        // The latest-article check runs only while the cafe badge is hidden.
        if (!bPetCafeNoti)
            MyProfile.mpUserActionData.checkLastPetCafeArticle()

        // 챗봇 new 아이콘 노출
        var isNewChatbot = PrefUtil.getBoolValue("chatbot.new", true);
        ivChatbotNew.setVisibility(if (isNewChatbot) View.VISIBLE else View.GONE)
    }

    /**
     * An open naming popup counts as shown, so the chain stops. A friend gift pet takes priority
     * over an unnamed pet.
     */
    private fun checkNewPetsPopups(): Boolean {
        if (unNamedPopup != null || friendGiftPopup != null)
            return true

        val friendPet = MyProfile.mpPets.getFriendGiftPet()
        friendPet?.let {
            showFriendGiftPopup(it)
            return true
        }

        val unnamedPet = MyProfile.mpPets.getUnnamedPetInfo()
        unnamedPet?.let {
            showUnnamedPetPopup(it)
            return true
        }
        return false
    }

    /**
     * Asks once per activity instance when the profile carries a recovery uid. OK sends the
     * recovery request, and Later continues the popup chain.
     */
    private fun checkRecoveryPopup() : Boolean {
        if (MyProfile.mpProfile.recoveryUid.isNotEmpty() && !isRecoverConfirmed) {
            isRecoverConfirmed = true;
            showConfirmMessage(getString(R.string.etc_alert_recovery),
                {command-> sendRecoveryRequest() },
                {command-> checkPopups() })
                    .buttonText(PopupButtonType.OK, R.string.etc_button_recovery)
                    .buttonText(PopupButtonType.Cancel, R.string.common_button_later)
            return true;
        }
        return false
    }

    /**
     * Takes the next received hello. A street pet's hello is removed and skipped, returning false
     * so the chain continues. Any other hello opens PlayHelloActivity with that pet.
     */
    private fun checkPlayHello(): Boolean {
        if (getHostType() != HostType.Me || uiMode == UIMode.Edit)
            return false

        val petInfo = VisitingPetManager.getRemainReceivedHello() ?: return false

        if (petInfo.isStreetPet) {
            VisitingPetManager.removeReceivedHello(petInfo)
            return false
        }

        val intent = Intent(this, PlayHelloActivity::class.java)
        intent.putExtra("petInfo", petInfo)
        startActivity(intent)

        return true
    }

    /**
     * The default prompt uses the pet's resource name, or the generic pet string when the resource
     * or its name is missing.
     */
    private fun showUnnamedPetPopup(unnamedPet: UserPetInfo) {
        namingPetInfo = unnamedPet
        val objResource = ObjResManager.loadObjResource(this, "pet", unnamedPet.petId)
        val petName = objResource?.objInfo?.name ?: getString(R.string.common_ui_pet)
        val defaultMessage = String.format(getString(R.string.myroom_alert_input_pet_name), petName)

        // The confirm lambda sets namingPetInfo again before sending, because other flows such as
        // hidePetActionLayer may clear or replace it while the popup is open.
        unNamedPopup = showEditMessage("", defaultMessage, "", getString(R.string.myroom_ui_pet_name) ,
            { name ->
                this.namingPetInfo = unnamedPet;
                sendSetPetNameRequest(name)
                unNamedPopup = null
            } ).onCancel{
                unNamedPopup = null
            }
    }

    /**
     * Same pattern as the unnamed popup, but the confirmed name goes to the ReceivePet request.
     */
    private fun showFriendGiftPopup(friendPet: UserPetInfo) {
        namingPetInfo = friendPet

        friendGiftPopup = showEditMessage("", Constants.getUnnamedPetAlertMessage(friendPet), "", getString(R.string.myroom_ui_pet_name) ,
            {name->
                this.namingPetInfo = friendPet;
                sendReceivePetRequest(name)
                friendGiftPopup = null
            })
                .onCancel { friendGiftPopup = null }
    }

    /**
     * Does nothing when no pet is being named. The pet is marked newly adopted before the request,
     * and the response goes through the same handler as SetPetName.
     */
    private fun sendReceivePetRequest(petName: String) {
        val namingPetInfo = namingPetInfo ?: return
        receivedPetName = petName

        namingPetInfo.setNewAdopted(true)
        showLoadingPopupView()
        JSONCommand(AppInstance.getAPIUrl("ReceivePet")).addUserDataSerial(1, false)
            .param("petUid", namingPetInfo.objId).param("name", petName).data(petName)
            .listener { command ->
                if (isActivityDestroyed)
                    return@listener

                hideLoadingPopupView()
                handleSetPetNameCommand(command as JSONCommand)
            }
            .execute()
    }

    /**
     * Reads the stored flag (default true), negates it and writes it back, so the value alternates
     * between content builds. On a first run, the default true yields isYoutube = false and stores
     * false. The next build reads false and yields true.
     */
    private fun updateYoutubeAndBranchButton() {
        var parentButton = btnBranch as ViewGroup
        isYoutube = !PrefUtil.getConfigBool("youtube_branch", true);
        PrefUtil.setConfigBool("youtube_branch", isYoutube);
        // The branch button's first child is cast to ImageView to swap its icon.
        parentButton.getChildAt(0).let { ivBranch ->
            (ivBranch as ImageView).setImageResource( if (isYoutube) R.drawable.btn_myroom_youtube else  R.drawable.icon_branch)
        }
    }

    private fun checkAvailableSpace() {
        if(checkedAvailSpace)
            return
        checkedAvailSpace = true

        // 임시 파일을 만들어 여유 공간 확인
        val tempPath = "$filesDir/SPC.dat"
        // Tries to create a 30 * 1024 * 1024 = 31,457,280-byte file. Failure shows a toast and
        // records a NO_SPACE problem, and the file is deleted in both cases.
        if( !FileUtil.createEmptyFile(tempPath, 30L * 1024 * 1024) ) {
            Toast.makeText(this, getString(R.string.etc_toast_insufficient_storage), Toast.LENGTH_LONG).show()
            // 디버깅용으로 알려 줄 필요가 있는 경우 로컬에 기록
            ProblemManager.writeProblem(Problem("NO_SPACE", "Insufficient Storage"))
        }
        File(tempPath).delete()
    }

    private fun startHourChangeTimer() {
        stopHourChangeTimer()

        var nTimer = 0L

        // toMillis keeps the current moment, and the later steps compute the next top of the hour.
        val currentTime = MyTime().setToNow()
        val toMillis = currentTime.toMillis(/* ignoreDaylightSavings */ true)

        // Passing 0 for the first two fields while keeping hour, day, month and year gives the
        // start of the current hour. Adding 3,600,000 ms then gives the next hour.
        currentTime.set(0, 0, currentTime.hour, currentTime.monthDay, currentTime.month, currentTime.year)
        currentTime.set(currentTime.toMillis(true) + 60 * 60 * 1000)
        // One extra second makes the event fire just after the hour changes, so
        // fireHourChangeEvent reads the new hour. At 14:37:20, for example, the target is
        // 15:00:00, and the delay is 1,360,000 + 1,000 = 1,361,000 ms.
        nTimer = currentTime.toMillis(true) - toMillis + 1000

        hourChangeCommand = DelayCommand(nTimer)
            .listener { result ->
                hourChangeCommand = null
                fireHourChangeEvent()
            }.execute()
    }

    private fun stopHourChangeTimer() {
        hourChangeCommand?.let {
            hourChangeCommand = null;
            it.cancel();
        }
    }

    private fun fireHourChangeEvent() {
        val currentTime = MyTime().setToNow()
        // The event id is the day of week and the hour joined by an underscore, such as "3_15".
        val eventId = "${currentTime.getDayOfWeek()}_${currentTime.hour}"
        val events = arrayOf(eventId)

        // 각각의 실행중인 Control마다 이벤트 실행
        for (i in 0 until container.childCount) {
            // Only ObjControl children that are not stopped receive the hourChange scenario event.
            val child = container.getChildAt(i);
            if (child is ObjControl) {
                if (!child.isPlayStopped)
                    child.playNewScenarioByEvent("hourChange", events, true, null);
            }
        }

        // 다음 타이머가 실행될 수 있도록
        startHourChangeTimer()
    }


    /**
     * Single-shot. updateChanceInfo calls it again each time, which forms a polling loop of 1 s
     * for the pet chances and 5 s for the cookie chance.
     */
    private fun startChanceTimer(delay: Long) {
        stopChanceTimer()
        chanceTimer = DelayCommand(delay)
            .listener { result -> updateChanceInfo() }
            .execute()
    }

    private fun stopChanceTimer() {
        chanceTimer?.let {
            chanceTimer = null
            it.cancel()
        }
    }

    /**
     * The banner is hidden in editing mode. The animation and title reload only when the chance
     * type changed, while the remaining time is redrawn on every tick.
     */
    private fun updatePetChanceInfo(bChanged : Boolean) {
        layerChance.visibility = if (isEditingMode()) View.GONE else View.VISIBLE
        if (bChanged) {
            ivChanceAnim.setImageResource(R.drawable.anim_pet_chance)

            val ad = ivChanceAnim.drawable as AnimationDrawable
            ad.start()

            tvChanceName.text = getString(R.string.myroom_ui_title_pet_chance)
        }

        val procString: String = MyProfile.mpProfile.pcProc
        // Remaining milliseconds are divided by 3,600,000 to get whole hours, then split into days
        // and hours. For example, 100 hours becomes 4 days and 4 hours.
        val remainHours: Long = (ChanceManager.getRemainChanceTime(AppConfig.getCurrentServerTime()) / 3600000L)
        val nDay = (remainHours / 24).toInt()
        val nHour = (remainHours - nDay * 24).toInt()

        val message: String = String.format(getString(R.string.myroom_ui_chance_remain), nDay, nHour, procString)
        tvChanceRemainTime.text = getToHtml(message)
    }

    private fun updatePetChance2Info(bChanged : Boolean) {
        layerChance.visibility = if (isEditingMode()) View.GONE else View.VISIBLE
        if (bChanged) {
            ivChanceAnim.setImageResource(R.drawable.anim_pet_chance_2)

            val ad = ivChanceAnim.drawable as AnimationDrawable
            ad.start()

            tvChanceName.text = getString(R.string.myroom_ui_title_pet_chance_2)
        }

        val procString: String = MyProfile.mpProfile.pc2Proc
        // Pet chance 2 ends 24 hours after pc2BeginDate. With 5.5 hours left, integer division
        // gives 5 hours, shown as 0 days and 5 hours.
        val remainHours: Long = ((MyProfile.mpProfile.pc2BeginDate + (1000 * 60 * 60 * 24) - AppConfig.getCurrentServerTime()) / (1000 * 60 * 60)).toLong()
        val nDay = (remainHours / 24).toInt()
        val nHour = (remainHours - nDay * 24).toInt()
        val message = String.format(getString(R.string.myroom_ui_chance_remain), nDay, nHour, procString)
        tvChanceRemainTime.text = getToHtml(message)
    }

    /**
     * Unlike the pet chance banners, the title is set on every tick.
     */
    private fun updateCookieChanceInfo(bChanged: Boolean) {
        layerChance.visibility = if (isEditingMode()) View.GONE else View.VISIBLE
        if (bChanged) {
            ivChanceAnim.setImageResource(RawData.current.cookieChanceRewardAnimResId)

            val ad = ivChanceAnim.drawable as AnimationDrawable
            ad.start()
        }

        tvChanceName.text = getString(R.string.myroom_ui_title_cookie_chance)

        val procString: String = MyProfile.mpProfile.c2Proc
        if (procString.isNotEmpty()) {
            // A non-empty c2Proc is split on "/" and its first two parts are shown as "a/b", so it
            // must contain at least one slash.
            val list = procString.split("/")
            val message = String.format("%s/%s", list[0], list[1])
            tvChanceRemainTime.text = message
        }
    }

    /**
     * Picks the banner by the same priority as showChancePopup. The new type is compared with the
     * previous chanceType, so the animation restarts only on a switch. Then the next refresh is
     * scheduled.
     */
    private fun updateChanceInfo() {
        stopChanceTimer()

        var changeType = MainChanceType.MainCookieChance
        var bNewChance = false;

        if (ChanceManager.currentChanceType == ChanceManager.ChanceType.PetChance) {
            changeType = MainChanceType.MainPetChance
            bNewChance = changeType != chanceType;
            chanceType = changeType;
            updatePetChanceInfo(bNewChance)
            startChanceTimer(1000 * 1)
        } else if (MyProfile.mpProfile.isPetChance2Avail()) {
            changeType = MainChanceType.MainPetChance2
            bNewChance = changeType != chanceType;
            chanceType = changeType;
            updatePetChance2Info(bNewChance)
            startChanceTimer(1000 * 1)
        } else {
            changeType = MainChanceType.MainCookieChance
            bNewChance = changeType != chanceType;
            chanceType = changeType;
            updateCookieChanceInfo(bNewChance);
            startChanceTimer(1000 * 5)
        }

    }



    /**
     * Only the owner outside edit mode compares the drawn pet controls with the visible pets of
     * the current room. Edit mode and other hosts never report a mismatch.
     */
    private fun isPetCountMiss() : Boolean {
        if (getHostType() == HostType.Me && uiMode != UIMode.Edit) {
            // 실제 보여줘야 할 펫 컨트롤 개수와 현재 화면의 개수 비교, 불일치시 확인
            return petControls.size != MyProfile.mpPets.getVisiblePetInfos(currentRoomInfo.roomNo).size
        }
        return false
    }

    /**
     * Skipped while a naming popup is open. An inactive road hides the icon. Otherwise the button
     * animates and shows its badge when it was never clicked, when the current stage's goal is
     * reached, or when a push set isPushMasterRoad.
     */
    private fun startAnim() {

        if( unNamedPopup != null || friendGiftPopup != null) // 네이밍 펫 팝업이 있으면 마스터로드 애니메이션 생략
            return

        var mpRoadInfo = MyProfile.mpProfile.roadProc
        if ( !mpRoadInfo.isActivated ) { // 마스터로드 비활성화시 아이콘 숨김
                setMastRoadImage(View.GONE)
            return;
        }

        var currentCount : Boolean = false;
        if ( mpRoadInfo.stage > 0 )
            // Type "A" (case-insensitive) needs state and goal to be equal strings. Other types
            // compare them as integers with state >= goal, so "12" against "10" counts as reached.
            // Stage 0 or below never counts.
            currentCount = if("A".equals(mpRoadInfo.type,true)) mpRoadInfo.state == mpRoadInfo.goal else mpRoadInfo.state.toInt() >= mpRoadInfo.goal.toInt()

        if( !(PrefUtil.getBoolValue("road_btn_clicked", false)) || currentCount== true || isPushMasterRoad) {
            // A button drawable that is not an AnimationDrawable is ignored by the catch, and the
            // badge stays as it was.
            try {
                isPushMasterRoad = false

                val animDrawable = btnRoad.drawable as AnimationDrawable
                animDrawable?.start()

                ivNewRoad.visibility = View.VISIBLE
            } catch (t: Throwable) {
            }
        } else {
            ivNewRoad.visibility = View.GONE
        }
    }

    private fun stopAnim()
    {
        try {
            val animDrawable = btnRoad.drawable as AnimationDrawable
            animDrawable?.stop()

            ivNewRoad.visibility = View.GONE
        } catch (t: Throwable) {
        }
    }

    /**
     * The uid is consumed whether or not it matches. An unknown uid returns false and is dropped,
     * and a known one becomes namingPetInfo and plays the adoption animation.
     */
    private fun checkNewPetActionPopup(): Boolean {
        val newPetUid = this.newPetUid ?: return false
        namingPetInfo = MyProfile.mpPets.findMyPetInfoFromPetUid(newPetUid)
        this.newPetUid = null
        if (namingPetInfo != null) {
            showPetAction()
            return true
        }
        return false
    }

    /**
     * Plays the "hello" scenario once on the control showing the pet that sent it. If no control
     * shows that pet, the hello is dropped.
     */
    private fun checkHelloSentPets() {
        val helloSentPet = helloSentPet ?: return
        val petUid = helloSentPet.objId
        this.helloSentPet = null
        var petControl: PetControl? = null
        for (pc in petControls) {
            if (petUid == pc.userPetInfo?.objId) {
                petControl = pc
                break
            }
        }
        if (petControl != null)
            petControl.playNewScenarioByEvent("hello", true)
    }

    /**
     * Reloads the room and pet lists from MyProfile. A member change resets the selected room to
     * -1 before selectInitialRoom chooses again.
     */
    protected fun refreshCurrentRoomInfos(isMemberChanged: Boolean) {
        roomInfos = MyProfile.mpRooms.myRoomInfos
        petInfos = MyProfile.mpPets.getMyPetInfos()

        if (isMemberChanged)
            selectedRoomNo = -1

        selectInitialRoom()
    }

    /**
     * roadPopupChecked is set even when the road is inactive. A road that is neither started nor
     * completed opens the start screen, and every other active road opens the road screen.
     */
    private fun showRoadPopup(): Boolean {
        roadPopupChecked = true;
        val roadProc = MyProfile.mpProfile.roadProc;
        if (!roadProc.isActivated)
            return false

        if (!roadProc.isStarted && !roadProc.isCompleted)
            startRoadStartActivity()
        else {
            startRoadActivity()
        }
        return true;
    }

    private fun startRoadActivity() {
        startActivity(Intent(this, RoadActivity::class.java));
    }

    private fun startRoadStartActivity() {
        startActivity(Intent(this, RoadStartActivity::class.java));
    }

    private fun handleSendHello(petInfo: UserPetInfo) {
        helloSentPet = petInfo
    }

    /**
     * Puts the pet at home first. With 5 or fewer badges for this pet, a badge popup shows, and
     * its command 10001 moves on to the next pending naming popup. Otherwise a message appears. In
     * the default room it is followed by the adoption animation. In any other room, the activity
     * switches to the default room before animating, and newPetUid is cleared.
     */
    private fun completeAdoptedPet(petId: String, petUid: String) {
        setReceivedPetDefault()

        if (MyProfile.mpPets.getMyBadgeCount(petId) <= 5) {
            // 획득 횟수가 적은 경우에는 아래의 Popup 표시
            val popupView = NewBadgePopupView(this, popupController, petId, petUid, true)
            popupView.listener { command ->
                if (command.commandId == 10001)
                    checkNewPetsPopups()
            }
            popupView.show();
        } else {
            if (currentRoomInfo.isDefault) {
                showMessage(getString(R.string.park_alert_adopt_completed),
                    { command -> showPetAction() })
            } else {
                val template = getString(R.string.park_alert_adopt_completed_defaultroom)
                val message = String.format(template, MyProfile.mpRooms.getDefaultRoomInfo().roomName)
                showMessage(message,
                    { v->
                        newPetUid = null
                        changeRoomNo(MyProfile.mpRooms.getDefaultRoomInfo().roomNo)
                        showPetAction()
                    })
            }
        }
    }

    /**
     * Works only in PetMenu mode with a selected pet. The control's pet info is replaced by the
     * fresh MyProfile copy, and the name labels of both the button panel and the voice panel are
     * updated.
     */
    private fun updatePetName() {
        if (uiMode != UIMode.PetMenu) return
        val panel = modePanel ?: return
        val pc = getSelectedPetControl() ?: return
        val petInfo = pc.userPetInfo ?: return
        val renewedPetInfo = MyProfile.mpPets.findMyPetInfoFromPetUid(petInfo.objId) ?: return

        pc.userPetInfo = renewedPetInfo

        val layerNormal = panel.findViewById<View>(R.id.layer_button_panel)
        val layerVoice = panel.findViewById<View>(R.id.layer_voice_panel)
        ControlUtil.setTextView(layerNormal, R.id.tv_pet_name, renewedPetInfo.name)
        ControlUtil.setTextView(layerVoice, R.id.tv_voice_pet_name, renewedPetInfo.name)
    }

    /**
     * Keeps at most three home pets. At 3 or more, the pet from getFirstHomePetInfo(true) leaves
     * home before the received pet is put at home, so 3 stays 3. If that lookup finds nothing, the
     * received pet is not moved home either.
     */
    private fun setReceivedPetDefault() {
        val petInfo = namingPetInfo
        if (petInfo == null) return

        if (MyProfile.mpPets.getHomePetCount() >= 3) {
            val firstPet = MyProfile.mpPets.getFirstHomePetInfo(true)
            if (firstPet == null) return
            MyProfile.mpPets.setIsPetAtHome(firstPet.objId, false)
        }
        MyProfile.mpPets.setIsPetAtHome(petInfo.objId, true)
    }

    /**
     * A chick uses action 6, and any other pet uses its "event" category action. When the resource
     * or the action is missing, nothing plays and namingPetInfo remains set. The pet's room
     * control is removed so the pet is not drawn twice, and hidePetActionLayer reloads the
     * controls to bring it back.
     */
    private fun showPetAction() {
        val petInfo = namingPetInfo ?: return
        val petId = petInfo.petId

        // 분양 직후 연출: 병아리는 6번 액션, 그 외에는 event 카테고리의 액션 사용
        var parentRes = ObjResManager.loadObjResource(this, "pet", petId) ?: return

        var action: ObjAction?
        if (PetInfo.isChick(petId))
            action = parentRes.getObjActionById(6)
        else
            action = parentRes.getObjActionByCategory("event")

        if (action == null) return

        ExclamationMngr.resetExclamation(ExclamationData.ExclamationType.Adoption)

        val petUid = petInfo.objId
        for (pc in petControls) {
            if (petUid == pc.userPetInfo?.objId) {
                petControls.remove(pc)
                overlapCheckControls.remove(pc)
                container.removeView(pc)
                break
            }
        }

        try {
            layerPetAction.removeAllViews()
            layerPetAction.visibility = View.VISIBLE
            val pc = PetControl(this, false)
            layerPetAction.addView(pc)
            pc.isTouchable = false

            // 스크롤뷰 높이를 기준으로 화면 가운데에 배치
            val nPos = scrollView.height
            // Before the scroll view is laid out its height is 0, so the display height minus 25dp
            // is used. The pet is placed at the horizontal centre and half that height.
            val nY = if (nPos == 0) DisplayUtil.getDisplayHeight(false) - getDp2px(25f) else nPos
            // Scales the pet to the background height, so a bgHeight of 1920 gives a scale of 1.5.
            pc.changeBaseImageScale(bgHeight / 1280.0f)
            pc.moveObjPosition(Point(DisplayUtil.getDisplayWidth(false) / 2, nY / 2), true)
            pc.fixedActionId = action.actionId

            // The first onObjPlayNewAction is the fixed adoption action itself. The next one means
            // that action has ended, so the animation layer closes.
            pc.scenarioEvent = object : OnObjScenarioEvent {
                var bFirst = true
                override fun onObjPlayNewAction(control: ObjControl, action: ObjAction) {
                    if (bFirst) {
                        bFirst = false
                    } else {
                        hidePetActionLayer()
                    }
                }
                override fun onObjPlayNewScenario(control: ObjControl, scenario: Scenario) {}
                override fun onObjHasNoScenario(control: ObjControl, scenarioEvent: String) {}
            }

            if (PetInfo.isChick(petInfo.petId)) // 알인경우 커스텀 세팅으로 강제 알 파라미터 전달
            {
                var customParam : HashMap<String, Boolean> = HashMap<String, Boolean>();
                customParam["egg"] = true

                // The egg state is registered for this uid before setResInfo below loads the pet.
                PetControl.setInitialState(petInfo.objId , customParam)
            }

            pc.setResInfo("pet", petInfo.petId)
        } catch (t: Throwable) {
            hidePetActionLayer()
        }
    }

    /**
     * Ends the adoption flow. It clears the naming pet, removes the intent extra so the animation
     * is not replayed, reloads the room controls and badges, and shows the next pending naming
     * popup.
     */
    private fun hidePetActionLayer() {
        namingPetInfo = null
        layerPetAction.removeAllViews()
        layerPetAction.visibility = View.GONE
        intent.removeExtra("newPetUid")
        reloadRoomControls()
        checkNewIcons()
        checkNewPetsPopups()
    }

    /**
     * Returns silently when no pet is being named. The typed name travels as command data, so the
     * handler can apply it locally.
     */
    private fun sendSetPetNameRequest(petName: String) {
        val petInfo = namingPetInfo ?: return
        receivedPetName = petName

        showLoadingPopupView()
        JSONCommand(AppInstance.getAPIUrl("SetPetName")).addUserDataSerial(1, false)
            .param("petUid", petInfo.objId).param("name", petName).data(petName)
            .listener { command ->
                if (isActivityDestroyed)
                    return@listener

                hideLoadingPopupView()
                handleSetPetNameCommand(command as JSONCommand)
            }
            .execute()
    }

    /**
     * On failure, only the error is shown and namingPetInfo stays set. On success, an empty body
     * or a body without "pets" applies the name locally and saves it. Otherwise the server data
     * replaces the login data, and namingPetInfo is looked up again because the old object is no
     * longer the profile's copy. completeAdoptedPet still uses the ids of the old object, which
     * are the same pet.
     */
    private fun handleSetPetNameCommand(command: JSONCommand) {
        if (command.isFailed) {
            showMessage(command.errorMsg)
        } else {
            val petInfo = namingPetInfo ?: return
            val jsonBody = command.getBody()
            if (jsonBody.length() == 0 || JSONUtil.getJsonObject(jsonBody, "pets") == null) {
                val newPetName = command.data as String
                petInfo.name = newPetName
                MyProfile.mpPets.saveToFile(true)
            } else {
                MyProfile.setLoginData(jsonBody, false)
                namingPetInfo = MyProfile.mpPets.findMyPetInfoFromPetUid(petInfo.objId)
            }
            updateUserProfile()
            completeAdoptedPet(petInfo.petId, petInfo.objId)
        }
    }

    /**
     * No serial is added to this request, unlike the pet requests.
     */
    private fun sendRecoveryRequest() {
        showLoadingPopupView()
        JSONCommand(AppInstance.getAPIUrl("RecoveryMember"))
            .param("recoveryUid", MyProfile.mpProfile.recoveryUid)
            .listener{
                command ->
                if (isActivityDestroyed)
                    return@listener

                hideLoadingPopupView()
                handleRecoveryMemberCommand(command as JSONCommand)
            }.execute()
    }

    /**
     * On success, the member uid switches, login data reloads, and rooms are rebuilt as for a new
     * member. Event 15 is dispatched, the default UI mode is forced, and the chain runs again,
     * with isRecoverConfirmed keeping the prompt from returning. On failure, the confirm dialog
     * offers a retry.
     */
    private fun handleRecoveryMemberCommand(command: JSONCommand) {
        if (command.isSucceeded) {
            // A missing memberUid yields an empty string, never null.
            var memUid = JSONUtil.getJsonString(command.getBody(), "memberUid", "")!!
            MyProfile.mpProfile.changeMemberUid(memUid);
            MyProfile.setLoginData(command.getBody(),true)
            refreshCurrentRoomInfos(true);
            EventDispatcher.dispatchEvent(15,null)
            setUIMode(getDefaultMode(), true)
            checkPopups();
        } else {
            showConfirmMessage("", command.errorMsg,
                { view -> sendRecoveryRequest() },
                null,
                3)
        }
    }

    /**
     * Moves one pet into the current room. The UserPetInfo rides along as command data for the
     * handler.
     */
    private fun requestMovePet(petInfo: UserPetInfo) {
        showLoadingPopupView()
        val command = JSONCommand(AppInstance.getAPIUrl("MovePet"))
        MyProfile.addUserDataSerial(command, 33, false)
        command.param("petUids", petInfo.objId)
            .param("roomNo", currentRoomInfo.roomNo.toString())
            .data(petInfo)
            .listener { result ->
                if (isActivityDestroyed)
                    return@listener

                hideLoadingPopupView();
                handleMovePetCommand(result as JSONCommand)
            }
            .execute()
    }

    /**
     * A response without "pets" only sets the room number locally and saves it. Otherwise the
     * server data is loaded. Either way, event 59 carries the pet and the room lists refresh, and
     * the pet control is added only outside edit mode.
     */
    private fun handleMovePetCommand(result: JSONCommand) {
        if (result.isFailed) {
            showMessage(result.errorMsg)
        } else {
            var petInfo = result.data as UserPetInfo
            val jsonBody = result.getBody()

            if (jsonBody.length() == 0 || JSONUtil.getJsonObject(jsonBody, "pets") == null) {
                petInfo.roomNo = currentRoomInfo.roomNo
                MyProfile.mpPets.saveToFile(true)
            } else {
                MyProfile.setLoginData(result.getBody(), false)
            }
            EventDispatcher.dispatchEvent(59, petInfo)
            refreshCurrentRoomInfos(false)

            if ( uiMode != UIMode.Edit ) {
                addPet(petInfo, Point())
                updateFeedMenuEnable()
            }

        }
    }

    /**
     * Tapping the pet name on either panel opens the rename prompt.
     */
    override fun initExtraPetMenuControls(buttonPanel: LinearLayout, voicePanel: View) {
        buttonPanel.findViewById<View>(R.id.layer_pet_name).singleClick {
            confirmRenamePet()
        }
        voicePanel.findViewById<View>(R.id.layer_voice_pet_name).singleClick {
            confirmRenamePet()
        }
    }

    /**
     * Works only for the owner with a selected pet. A pet whose alterName is 0 gets the
     * already-renamed message instead of the prompt.
     */
    private fun confirmRenamePet() {
        if (getSelectedPetControl() == null || getHostType() != HostType.Me)
            return

        val petInfo = getSelectedPetControl()!!.userPetInfo ?: return

        if (petInfo.alterName == 0) {
            showMessage(getString(R.string.myroom_already_renamed))
            return
        }
        val templateMessage = getString(R.string.myroom_alert_input_new_name)
        val defaultMessage = String.format(templateMessage, petInfo.name)
        showEditMessage("", defaultMessage, "", getString(R.string.myroom_ui_pet_name),
        { name ->
            requestRenamePet(petInfo, name)
         }
        ).buttonText(PopupButtonType.OK, getString(R.string.common_button_modify))
    }

    /**
     * The handler applies the result to whichever pet control is selected when the response
     * arrives.
     */
    private fun requestRenamePet(petInfo: UserPetInfo, name: String) {
        this.namingPetInfo = petInfo;
        showLoadingPopupView()
        JSONCommand(AppInstance.getAPIUrl("SetPetName")).addUserDataSerial(1, false)
            .param("petUid", petInfo.objId).param("name", name).data(name)
            .listener { result ->
                if (isActivityDestroyed)
                    return@listener

                hideLoadingPopupView()
                handleRenamePetCommand(result as JSONCommand)
            }.execute()
    }

    /**
     * Unlike handleSetPetNameCommand, only a missing "pets" object selects the local update path.
     * The profile and the pet menu labels then refresh before the confirmation.
     */
    private fun handleRenamePetCommand(result: JSONCommand) {
        if (result.isFailed) {
            showMessage(result.errorMsg)
        } else {
            var pc = getSelectedPetControl()?:return
            var petInfo = pc.userPetInfo?:return

            val jsonBody = result.getBody()
            if( JSONUtil.getJsonObject(jsonBody, "pets") == null ) {
                val newPetName = result.data as String
                petInfo.name = newPetName
                MyProfile.mpPets.saveToFile(true)
            } else {
                MyProfile.setLoginData(jsonBody, false)
            }
            updateUserProfile()
            updatePetName()
            showMessage(getString(R.string.myroom_renamed))
        }
    }

    override fun onEventDispatched(eventId: Int, param: Any?) {
        when (eventId) {
            49 -> handleSendHello(param as UserPetInfo)
            60 -> handleNewRoomEvent()
            25 -> updateUserProfile()
            21 -> checkPlayHello()
            // Event 65 shares the badge refresh, although this class registers only 51, 54 and
            // 1027 for it.
            51, 54, 65, 1027 -> checkNewIcons()
            93 -> startRoadActivity()
            99 -> {
                isPushMasterRoad = true
                startAnim()
            }
            else -> super.onEventDispatched(eventId, param)
        }
    }

    /**
     * Refreshes the room lists only for the owner outside edit mode.
     */
    private fun handleNewRoomEvent() {
        if (getHostType() != HostType.Me || uiMode == UIMode.Edit)
            return

        refreshCurrentRoomInfos(false)
    }

    /**
     * Outside editing mode, double-tapping an item with a photo container and non-empty itemData
     * opens the photo viewer. The item data is wrapped as a single photo entry, and myContent is
     * true for the owner.
     */
    override fun onObjDoubleTapped(objControl: ObjControlBase, pt: Point) {
        super.onObjDoubleTapped(objControl, pt)

        if (isEditingMode())
            return
        if (objControl !is ItemControl)
            return
        if (!objControl.hasPhotoConatiner())
            return
        val itemInfo = objControl.userItemInfo ?: return
        val container = itemInfo.itemData
        if (StringUtil.isEmpty(container))
            return

        // photoContainer의 사진은 photoList로 보여주므로 임시 mediaData를 만들어서 전달
        val mediaData = JSONObject()
        // JSONObject.put throws only for invalid values. Any exception is printed, and the viewer
        // still opens.
        try {
            mediaData.put("mediaUid", "0")
            mediaData.put("mediaType", "P")
            mediaData.put("mediaUrl", container)
            mediaData.put("mediaCaption", "")
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val intent = Intent(this, PhotoViewActivity::class.java)
        intent.putExtra("myContent", getHostType() == HostType.Me)
        val photoList = ArrayList<ArticleMediaData?>()
        photoList.add(ArticleMediaData(mediaData))
        intent.putExtra("photoList", photoList as Serializable)
        startActivity(intent)
    }


    /**
     * The own room never shows the like layer.
     */
    override fun updateLikeLayer() {
        layerLike.visibility = View.GONE
    }

    override fun onUICommand(uiCommand: UICommand) {
        // Command 27 reloads the current room from the profile and returns silently when that room
        // no longer exists. Command 10001 reloads the objects if flagged and refreshes the room
        // button.
        when (uiCommand.commandId) {
            18 -> onMyCookieClick()
            23 -> handleCallPets()
            24 -> requestMovePet(uiCommand.objParam as UserPetInfo)
            27 -> {
                val newRoomInfo = MyProfile.mpRooms.findMyRoomByNo(currentRoomInfo.roomNo) ?: return
                currentRoomInfo = newRoomInfo
                updateMyRoomButton()
            }
            10001 -> {
                if (needReloadObjs)
                    reloadRoomControls()
                updateMyRoomButton()
                // Only the chance and package popups resume the popup chain when they close, once
                // the closing popup has left the controller (it is still there during this command).
                if( uiCommand.objParam is PetChancePopupView || uiCommand.objParam is PackageChancePopupView)
                    window.decorView.post { checkPopups() }
            }
            else -> super.onUICommand(uiCommand)
        }
    }

    /**
     * Opens the popup for calling pets into the current room. Its result arrives as command 24,
     * which requestMovePet handles.
     */
    private fun handleCallPets() {
        MovePetPopupView(this, popupController, this, currentRoomInfo.roomNo).show()
    }

    companion object {
        // 가용 공간 체크는 프로세스 당 한번만
        private var checkedAvailSpace = false
    }
}
