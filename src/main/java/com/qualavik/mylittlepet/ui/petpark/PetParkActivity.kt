/*
 * Shows a scrolling list of adoptable pets under a header banner, two pets per row, then walks the
 * user through follow-up steps once the list arrives. handleOnUserDataReady sends a
 * GetPetInfoCommand, and its result, routed by tag through onCommandCompleted, fills petItems from
 * local RawData and loads the banner. It then tries to claim an event gift, and only when no gift
 * request is sent does it go on to pending in-app purchases and then a one-time resource download
 * check. Each cell's PetControl reports back through onObjResourceReady, which fills in the pet
 * name and places the pet. onScroll slides the action bar and fades and scales the banner as the
 * list moves.
 */
package com.qualavik.mylittlepet.ui.petpark

import android.graphics.Point
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.content.Intent

import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.billing.MyPurchase
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.OnCommandCompletedListener
import com.qualavik.appframework.pattern.OnUICommandListener
import com.qualavik.appframework.popup.PopupButtonType
import com.qualavik.appframework.util.AppUtil
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.appframework.util.getDp2px
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.Logger
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.appframework.util.singleClick
import com.qualavik.appframework.util.StringUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.base.BaseAppActivity
import com.qualavik.mylittlepet.commands.GetPetInfoCommand
import com.qualavik.mylittlepet.data.RawDataPet
import com.qualavik.mylittlepet.data.UserPetInfo
import com.qualavik.mylittlepet.global.AppConfig
import com.qualavik.mylittlepet.global.Constants
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.global.RawData
import com.qualavik.mylittlepet.pet.ObjControlBase
import com.qualavik.mylittlepet.pet.ObjResManager
import com.qualavik.mylittlepet.pet.OnObjResourceReadyEvent
import com.qualavik.mylittlepet.pet.PetControl
import com.qualavik.mylittlepet.pet.PetInfo
import com.qualavik.mylittlepet.ui.popups.DownloadResPopupView
import com.qualavik.mylittlepet.ui.popups.RewardPopupView
import com.qualavik.mylittlepet.util.setTextView
import com.bumptech.glide.Glide

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

/**
 * Acts as the resource callback for every cell's PetControl, as the completion listener for each
 * tagged command it sends, and as the list's scroll listener.
 */
class PetParkActivity : BaseAppActivity(), OnObjResourceReadyEvent, OnCommandCompletedListener, AbsListView.OnScrollListener {

    /**
     * Tags put on commands so onCommandCompleted can pick the handler; each value must stay
     * distinct.
     */
    companion object {
        private const val CID_GET_PET_INFO = 1
        private const val CID_SYNC_PURCHASE_INFO = 2
        private const val CID_SET_PET_NAME = 3
    }

    /**
     * Bound by connectViewIds in initContentView, so none of these may be touched before that
     * runs.
     */
    @SetViewId(R.id.iv_banner)
    lateinit var ivBanner : ImageView
    @SetViewId(R.id.fl_action_bar)
    lateinit var actionBarPanel : View
    @SetViewId(R.id.list_view)
    lateinit var listView : ListView
    @SetViewId(R.id.tv_cookie_count)
    lateinit var tvCookieCount : TextView

    /**
     * Filled from the pet-info response's linkUrl. Empty means banner taps do nothing, and a
     * "pet:" prefix opens that pet's detail page.
     */
    var bannerLinkUrl = ""
    /**
     * Starts true so the first resume reloads all user data; later resumes only refresh the cookie
     * label.
     */
    var needReload = true

    /**
     * One params object reused on every scroll; it is null until initContentView, and onScroll
     * returns early while it is null.
     */
    var actionBarParams : FrameLayout.LayoutParams? = null
    /**
     * Holds the banner height in pixels. It is the action bar's top margin when the list is
     * unscrolled, and also the scroll distance over which the banner fades out fully.
     */
    var minActionBarMargin = 0
    var adapter : ArrayAdapter<RawDataPet>? = null
    /**
     * Optional uid from the launching intent, passed on to PetDetailActivity on item taps only
     * when present.
     */
    var targetUid : String? = null

    /**
     * Pets shown in the grid, in server order, with ids unknown to local RawData dropped; cleared
     * and refilled by each updateList.
     */
    var petItems = ArrayList<RawDataPet>()

    /**
     * Makes the download prompt run at most once; it is reset only from the failed-download retry
     * so that checkNeedDownloadResource can run again.
     */
    var resDownloadChecked = false
    /**
     * Non-null while the download popup is open. The 10001 handler finishes the activity only
     * while it is set, and the 38 handler clears it first.
     */
    var downloadResPopupView : DownloadResPopupView? = null

    override fun getContentLayoutId() : Int
    {
        return R.layout.activity_petpark
    }

    override fun preOnCreate(savedInstanceState : Bundle?)
    {
        super.preOnCreate(savedInstanceState)

        // Read before the content view is built, so handleItemClick can forward it later.
        targetUid = intent.getStringExtra("targetUid")
    }

    override fun initContentView()
    {
        connectViewIds()

        // 배너 세로 크기 계산
        val bannerHeight = AppConfig.vpToPixel(354f)
        // The banner height is converted once via AppConfig.vpToPixel and reused as
        // minActionBarMargin and for the banner row height, so the three stay in step.
        var bannerParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (bannerHeight))
        ivBanner.layoutParams = bannerParams

        // ActionBar 패널 이동 가능한 영역 계산
        actionBarPanel = findViewById(R.id.fl_action_bar)
        // The action bar is 54dp tall; its top margin is applied later in onScroll.
        actionBarParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 54f.getDp2px())
        minActionBarMargin = bannerHeight

        // Scroll callbacks drive the action bar and banner effects in onScroll.
        listView.setOnScrollListener(this)

        updateMyCookie()
    }

    override fun getScreenName() = "pet_park"

    /**
     * Runs whatever the value of succeeded. It refreshes the cookie display and then requests the
     * pet list, which starts the whole post-load chain.
     */
    override fun handleOnUserDataReady(succeeded: Boolean) {
        super.handleOnUserDataReady(succeeded)

        // 과자 개수 갱신
        updateMyCookie()

        // 펫정보 받아오기
        requestPetInfos()
    }

    @OnClick(R.id.btn_close)
    fun onCloseClick()
    {
        finish()
    }

    @OnClick(R.id.fl_cookie_count)
    fun onCookieClick()
    {
        startMyCookieActivity()
    }

    // 이벤트 선물 보상 팝업 표시

    private fun showSpecialGift(specialGiftData : JSONObject)
    {
        val rewardView = RewardPopupView(this, popupController, specialGiftData, false)
        // Command 1 opens PetDetailActivity for the pet id in objParam, with intParam1 as the
        // action id; 10001 reloads the pet list.
        rewardView.listener = OnUICommandListener { command ->
            when(command.commandId) {
                1 -> showPetActions(command.objParam as String, command.intParam1)
                10001 -> requestPetInfos()
            }
        }

        rewardView.show()
    }

    private fun showPetActions(petId : String, actions: Int)
    {
        val intent = Intent(this, PetDetailActivity::class.java)
        intent.putExtra("petId", petId)
        intent.putExtra("actionId", actions)
        startActivity(intent)
    }

    private fun updateMyProfile(loginData : JSONObject)
    {
        // Stores the response as login data in MyProfile, then re-reads the cookie count so the
        // label matches it.
        MyProfile.setLoginData(loginData, false)
        updateMyCookie()
    }

    override fun onContentViewResume()
    {
        super.onContentViewResume()

        // 재로딩이 필요한 경우, 데이터 전체 재갱신
        if(needReload) {
            // Cleared before the request, so later resumes (for example, returning from a detail
            // page) only refresh the cookie label.
            needReload = false
            requestAllUserData(true, 191)
        }
        else {
            // 과자 개수 표현 갱신
            updateMyCookie()
        }
    }

    /*
        펫유치 목록 요청 및 처리
     */

    private fun requestPetInfos()
    {
        // onCommandCompleted hides this popup when the command returns.
        showLoadingPopupView()

        val command = GetPetInfoCommand(false)
        // The tag routes the result to handleGetPetInfoCommnad.
        command.tag(CID_GET_PET_INFO).listener(this).execute()
    }

    internal fun executeBannerLink()
    {
        if(bannerLinkUrl.isEmpty()) return

        if(bannerLinkUrl.startsWith("pet:")) {
            // substring(4) strips the four-character "pet:" prefix, so "pet:abc" opens pet "abc".
            val petId = bannerLinkUrl.substring(4)
            val intent = Intent(this, PetDetailActivity::class.java)
            intent.putExtra("petId", petId)
            startActivity(intent)
        }
        else {
            // Any other non-empty link goes to AppUtil.executeUrl.
            AppUtil.executeUrl(this, bannerLinkUrl)
        }
    }

    private fun startMyCookieActivity()
    {
        val intent = Intent(this, MyCookieActivity::class.java)
        intent.putExtra("hidePetPark", true)
        startActivity(intent)
    }

    private fun updateMyCookie()
    {
        // StringUtil adds thousands separators; for example, 12000 shows as "12,000".
        tvCookieCount.text = StringUtil.getCommaNumber(MyProfile.mpProfile.cookieCount)
    }

    private fun updateList(listData : JSONObject)
    {
        // The adapter is built with no backing items. getCount and getView read petItems directly,
        // so petItems must be filled before the list draws, and notifyDataSetChanged is enough
        // after it changes.
        adapter = object : ArrayAdapter<RawDataPet>(this, 0) {
            override fun getViewTypeCount(): Int {
                return 2
            }

            override fun getCount(): Int {
                // Row 0 is the banner and every other row holds two pets. For example, 5 pets give
                // (5+1)/2 = 3 pet rows plus the banner, 4 rows in all; 0 pets give the banner row
                // only.
                return (petItems.size + 1) / 2 + 1      // 첫번째 아이템은 배너
            }

            override fun getItemViewType(position: Int): Int {
                // Two view types keep recycled banner frames and pet rows apart, so cv in getView
                // always matches the kind of row.
                if(position == 0) return 0
                return 1
            }

            override fun getView(position: Int, cv : View?, parent: ViewGroup): View? {
                // 첫번째 아이템은 배너
                if(position == 0) {
                    var bannerView = cv
                    if(bannerView == null) {
                        val frameView = FrameLayout(context)
                        val clickView = View(context)
                        // The banner row is an empty spacer as tall as the banner plus the 54dp
                        // action bar, so pet rows start below both, and taps on it run
                        // executeBannerLink.
                        val bannerHeight = minActionBarMargin + 54f.getDp2px()
                        frameView.addView(clickView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, bannerHeight))
                        // 배너 클릭 가능하도록
                        clickView.setOnClickListener { executeBannerLink() }
                        bannerView = frameView
                    }
                    return bannerView
                }

                // List view cell
                val itemView = cv ?: safeInflate(R.layout.row_petpark_list, parent)

                // Row p shows petItems (p-1)*2 and (p-1)*2+1; for example, row 3 shows items 4 and
                // 5. The left index always exists because getCount rounds up.
                val itemIndex = (position -1) * 2
                val leftInfo = petItems[itemIndex + 0]
                val leftLayout = itemView.findViewById<View>(R.id.fl_left_container)
                initItemContainer(leftLayout, leftInfo)

                val rightIndex = itemIndex + 1
                val rightInfo: RawDataPet? = if (rightIndex >= petItems.size) null else petItems[rightIndex]
                val rightLayout = itemView.findViewById<View>(R.id.fl_right_container)

                // With an odd pet count, the last row's right slot is made INVISIBLE rather than
                // GONE, so it keeps its space in the layout.
                if (rightInfo != null) {
                    rightLayout.visibility = View.VISIBLE
                    initItemContainer(rightLayout, rightInfo)
                } else {
                    rightLayout.visibility = View.INVISIBLE
                }

                // Only the first pet row gets top padding, equal to its bottom padding. Later rows
                // use 0 at the top, so the gap between rows is one bottom padding. Side and bottom
                // values are read back from the view, so recycled rows keep them.
                val padding = itemView.paddingBottom
                val hpad = itemView.paddingLeft
                if(position == 1) {
                    itemView.setPadding(hpad, padding, hpad, padding)
                }
                else {
                    itemView.setPadding(hpad, 0, hpad, padding)
                }

                return itemView
            }
        }

        // Cleared before parsing; the new adapter is attached to the list only after petItems is
        // refilled.
        petItems.clear()

        // 서버에서 전달된 펫 목록 데이터를 파싱
        val jsPets = JSONUtil.getJsonArray(listData, "pets") ?: JSONArray()
        val petCount = jsPets.length()
        for(i in 0 ..< petCount) {
            val jsPet = JSONUtil.getJsonObject(jsPets, i)!!
            val petId = JSONUtil.getJsonString(jsPet, "id", "")!!
            // Only ids that RawData.current knows are kept. Unknown ids are skipped, so fewer pets
            // can show than the array holds.
            val localPetData = RawData.current.findPetData(petId)
            if(localPetData != null)
                petItems.add(localPetData)
        }

        listView.adapter = adapter
    }

    fun initItemContainer(layout : View, itemInfo: RawDataPet)
    {
        if(Logger.canLog) Logger.writeLog("initItemContainer : " + itemInfo.objId)

        // The pet is kept as the cell's tag, and the click handler reads the tag, so a recycled
        // cell opens the pet it shows now.
        layout.tag = itemInfo

        layout.singleClick { v -> handleItemClick(v.tag as RawDataPet) }

        val hasHeart = itemInfo.heartCnt > 0

        // 우선 펫 이름은 "로딩중"으로 표시
        ControlUtil.setTextView(layout, R.id.tv_row_title, getString(R.string.common_ui_loading))

        // 한정 여부 처리
        val isLimit = itemInfo.isLimit
        layout.findViewById<View>(R.id.iv_pet_tag_limited).visibility = if(isLimit) View.VISIBLE else View.GONE

        // 펫 태그 표시: Special/Hot 중 하나만
        val isSpecial = itemInfo.isSpecial
        val isHot = itemInfo.isHot
        layout.findViewById<View>(R.id.iv_pet_tag_special).visibility = if(isSpecial) View.VISIBLE else View.GONE
        // Special wins over Hot: when both are set, only the special tag shows.
        layout.findViewById<View>(R.id.iv_pet_tag_hot).visibility = if(!isSpecial && isHot) View.VISIBLE else View.GONE

        // New 항목은 한정과 겹칠 수 있음
        val isNew = itemInfo.isNew
        layout.findViewById<View>(R.id.tv_pet_tag_new).visibility = if(isNew) View.VISIBLE else View.GONE
        // The short divider shows only when the New label and the limited tag are both visible.
        layout.findViewById<View>(R.id.view_short_line).visibility = if(isNew && isLimit) View.VISIBLE else View.GONE

        // 하트가 없을 때만 이벤트 펫 표시
        val showEventMark = !hasHeart && itemInfo.isEvent()
        layout.findViewById<View>(R.id.iv_event_tag).visibility = if(showEventMark) View.VISIBLE else View.GONE

        val ivHeart = layout.findViewById<View>(R.id.iv_heart_pet) as ImageView
        ivHeart.visibility = if(hasHeart) View.VISIBLE else View.GONE
        if(hasHeart) {
            // Started on every bind, so recycled cells keep the heart animating.
            val anim = ivHeart.drawable as AnimationDrawable
            anim.start()
        }

        // 하트가 없는 무료 펫이면 과자 가격 표시
        if(!hasHeart && !itemInfo.isPaid && itemInfo.socialPoint <= 0) {
            var costText = ""

            if(itemInfo.cookieCost > 0) {
                val format = getString(R.string.store_ui_cookie_count)
                costText = String.format(format, StringUtil.getCommaNumber(itemInfo.cookieCost))
            }

            ControlUtil.setTextView(layout, R.id.tv_cookie_cost, costText)
            layout.findViewById<View>(R.id.tv_cookie_cost).visibility = View.VISIBLE
        }
        else {
            layout.findViewById<View>(R.id.tv_cookie_cost).visibility = View.GONE
        }

        // 펫 등장 처리
        val petControl = layout.findViewById<View>(R.id.pet_control) as PetControl
        // clearAll(true) drops whatever a recycled cell held before. resourceEvent points
        // readiness at this activity, and the flags keep the pet fixed and not touchable.
        // setResInfo comes last, after they are all set.
        petControl.clearAll(true)
        petControl.resourceEvent = this
        petControl.canMove = false
        petControl.isFixedPosition = true
        petControl.ignorePositionOffset = false
        petControl.isTouchable = false
        petControl.needCache = false
        petControl.setResInfo("pet", itemInfo.objId)

        // 태그 애니메이션 재생 처리
        val ivTag = layout.findViewById<View>(R.id.iv_tag_anim) as ImageView
        // Cells with neither tag hide the tag animation and return early.
        if(!isHot && !isSpecial) {
            ivTag.visibility = View.GONE
            return
        }

        ivTag.visibility = View.VISIBLE
        // Any error from setImageResource is swallowed, and the animation starts only when a
        // drawable is present.
        try {
            if(isSpecial)
                ivTag.setImageResource(R.drawable.tag_speical_anim)
            else
                ivTag.setImageResource(R.drawable.tag_hot_anim)

        }
        catch (t : Throwable) {}
        val anim = ivTag.drawable as AnimationDrawable?
        anim?.start()
    }

    /*
        펫 재생 처리
     */

    override fun onObjResourceReady(objControl: ObjControlBase)
    {
        // Resource loads can finish after the activity is destroyed; such callbacks are ignored.
        if(isActivityDestroyed) return

        // 객체의 부모에 텍스트 정보가 있음
        val itemView = objControl.parent.parent as View
        val resInfo = objControl.objResource!!
        val petInfo = resInfo.objInfo as PetInfo

        if(Logger.canLog) Logger.writeLog("onObjResourceReady : " + objControl.objId + "(" + petInfo.name + ")")

        // 텍스트 정보 표시(펫 이름)
        ControlUtil.setTextView(itemView, R.id.tv_row_title, petInfo.name)

        // 객체 등장시키기. 위치 계산
        val image = ObjResManager.loadPetImage(this, resInfo, "stand", true)
        // With no stand image, the pet keeps its fixed position and is not moved.
        if(image == null) return

        (objControl as PetControl).isFixedPosition = false

        val imgHeight = image.height
        // The image height is treated as dp and converted. For example, at density 2, 96dp is
        // 192px and a 100-high image gives 200/4 = 50, so the margin is 142.
        val marginBottom = 96f.getDp2px() - imgHeight.toFloat().getDp2px() / 4      // 96dp에서 이미지 높이의 1/4만큼 뺀 위치

        // One cell is half the screen width minus 15dp of padding on each side, and the pet is
        // centered at half of that. For example, 1080px at density 3 gives (1080-90)/2 = 495, so x
        // is 247.
        val itemWidth = (DisplayUtil.getDisplayWidth(false) - (15f * 2).getDp2px()) / 2
        val offset = Point(itemWidth/2, marginBottom)

        objControl.moveObjPosition(offset, true)
    }

    /**
     * A failed load leaves the cell showing the loading title.
     */
    override fun onObjResourceFailed(objControl: ObjControlBase)
    {
    }

    override fun onCommandCompleted(command : Command)
    {
        // Every request this activity sends with this listener first shows the loading popup, so
        // it is hidden here once for all of them.
        if(isActivityDestroyed) return
        hideLoadingPopupView()

        val jsonCommand = command as JSONCommand
        // When checkNeedUpdate returns true, no tag handler runs.
        if(checkNeedUpdate(jsonCommand))
            return

        when(command.tag) {
            CID_GET_PET_INFO -> handleGetPetInfoCommnad(jsonCommand)
            CID_SYNC_PURCHASE_INFO -> handleSyncPurchaseInfoCommand(jsonCommand)
            CID_SET_PET_NAME -> handleSetPetNameCommand(jsonCommand)
        }
    }

    private fun handleSetPetNameCommand(command : JSONCommand)
    {
        if(command.isFailed) {
            showMessage(command.errorMsg)
        }
        else {
            // 응답에 pets 정보가 없으면 로컬 데이터로 처리
            if(command.getBody().length() == 0 || JSONUtil.getJsonObject(command.getBody(), "pets") == null) {
                if(namingPetInfo != null)
                    namingPetInfo!!.name = command.data as String
                MyProfile.mpPets.saveToFile(true)
            }
            else
                updateMyProfile(command.getBody())
            showMessage(getString(R.string.park_alert_adopt_completed))
        }
    }

    /**
     * The pet being named. showUnnamedPetPopup sets it, and the SetPetName send and result both
     * read it.
     */
    var namingPetInfo : UserPetInfo? = null

    fun showUnnamedPetPopup(petInfo: UserPetInfo)
    {
        // Stored before the popup, because sendSetPetNameRequest reads its objId.
        namingPetInfo = petInfo

        // 펫 이름 짓기
        val title = ""
        val middleMessage = Constants.getUnnamedPetAlertMessage(petInfo)

        val initialValue = ""
        val hintValue = getString(R.string.myroom_ui_pet_name)

        showEditMessage(middleMessage, title, initialValue, hintValue) { text ->
            sendSetPetNameRequest(text)
        }
    }

    var receivedPetName : String? = null

    private fun sendSetPetNameRequest(petName: String)
    {
        receivedPetName = petName

        showLoadingPopupView()

        val command = JSONCommand(AppInstance.getAPIUrl("SetPetName"))
        MyProfile.addUserDataSerial(command, 1, false)
        // Requires namingPetInfo to be set, which showUnnamedPetPopup does before this can run.
        command.param("petUid", namingPetInfo!!.objId)
        command.param("name", petName)
        // The name also travels as command data, so handleSetPetNameCommand can apply it locally.
        command.data(petName).tag(CID_SET_PET_NAME).listener(this).execute()
    }

    private fun handleGetPetInfoCommnad(command : JSONCommand)
    {
        if(command.isFailed) {
            // On failure the user can retry the request or close the park; the chain stops here
            // either way.
            showConfirmMessage("", command.errorMsg, { requestPetInfos() }, { finish() }, 3)
            return
        }

        // 펫 목록 리스트 갱신
        updateList(command.getBody())

        // 배너 새로 로딩
        val banner = JSONUtil.getJsonString(command.getBody(), "banner", "")!!
        // Missing keys give empty strings, and an empty linkUrl makes banner taps do nothing.
        bannerLinkUrl = JSONUtil.getJsonString(command.getBody(), "linkUrl", "")!!

        // Glide shows default_banner until the image loads.
        Glide.with(ivBanner).load(banner).placeholder(R.drawable.default_banner).into(ivBanner)

        // The purchase and download checks run only when no gift request was sent; the gift path
        // does not go on to them.
        if(!checkSpecialGift(command.getBody())) {
            // 다음 단계: 미완료 결제 확인
            checkInnompletedPurchase()
        }
    }

    /*
        이벤트 선물 처리
     */

    private fun checkSpecialGift(body : JSONObject) : Boolean
    {
        val eventGift = JSONUtil.getJsonObject(body, "eventGift")
            ?: return false

        return requestReceiveSurpirseGift(eventGift)
    }

    private fun requestReceiveSurpirseGift(item : JSONObject) : Boolean
    {
        // 최근 처리된 eventUid와 동일하면 중단
        val eventUid = JSONUtil.getJsonString(item, "eventUid")
        // A gift with no eventUid, or with the uid saved after the last successful claim, is
        // skipped, so each event is claimed once per stored preference.
        if(eventUid == null || eventUid == PrefUtil.getStrValue("LastSpecialGiftUid", null))
            return false

        showLoadingPopupView()

        // 보상 처리 요청
        val command = JSONCommand(AppInstance.getAPIUrl("GetSpecialReward"))
        MyProfile.addUserDataSerial(command, 191, false)
        command.param("eventUid", eventUid)
        command.data(item)          // 결과값 처리할 때 eventUid 쓰기 위해 넣어줌
            .listener{result ->
            if(isActivityDestroyed) return@listener

            // The gift request uses its own listener, so onCommandCompleted does not see it and
            // the loading popup is hidden here.
            hideLoadingPopupView()
            if(result.isFailed) {
                showMessage(result.errorMsg)
                return@listener
            }

            val body = (result as JSONCommand).getBody()

            // 보상 받아와서 UserData 갱신
            updateMyProfile(body)

            // 이후로는 같은 정보 들어온 경우 확인 창 뜨지 않도록
            val jsResult = result.data as JSONObject
            // The uid is read back from the request data, not from the response body, which is why
            // item was attached.
            val eventUidRet = JSONUtil.getJsonString(jsResult, "eventUid")!!
            // Saved only after a successful response, so a failed claim is offered again on the
            // next load.
            PrefUtil.setStrValue("LastSpecialGiftUid", eventUidRet)

            // 획득 처리
            val rewardList = JSONUtil.getJsonObject(body, "reward")
            if (rewardList != null)
                showSpecialGift(rewardList)

        }.execute()

        // True means a request was sent, which stops handleGetPetInfoCommnad from starting the
        // purchase check.
        return true
    }

    /************************************************************
     * 인앱결제 처리
     ************************************************************/

    var ignoreIncompletePurchase = false

    private fun checkInnompletedPurchase()
    {
        if(currentInAppAdapter == null) {
            // With no adapter yet, in-app billing is set up and this method re-enters from its
            // callback.
            initInAppModule(true) { checkInnompletedPurchase() }
            return
        }

        val inAppAdapter = currentInAppAdapter ?: return
        // The ignore flag is set when the user picks later. In that case, or with no pending
        // purchases, the chain moves on to the download check.
        if(ignoreIncompletePurchase || inAppAdapter.myPurchases.isEmpty()) {
            checkNeedDownloadResource()
            return
        }

        // complete 플래그가 있으면 바로 동기화 처리
        if(intent.getBooleanExtra("complete", false)) {
            intent.removeExtra("complete")
            sendIncompletedSyncPurchaseInfo()
            return
        }

        // 구매가 덜 된 상태가 있으면 확인 창 표시
        val message = getString(R.string.park_alert_has_incomplete_transaction)
        // OK syncs the purchase and Cancel only sets the ignore flag; Cancel does not go on to the
        // download check here.
        val confirmView = showConfirmMessage("", message, { sendIncompletedSyncPurchaseInfo() }, {ignoreIncompletePurchase = true})
        confirmView.buttonText(PopupButtonType.OK, getString(R.string.common_button_complete))
        confirmView.buttonText(PopupButtonType.Cancel, getString(R.string.common_button_later))
    }

    private fun checkNeedDownloadResource() : Boolean
    {
        // Runs once; later calls return false at once until the flag is reset.
        if(resDownloadChecked) return false
        resDownloadChecked = true

        if(!ObjResManager.needResDonwload) return false

        // 리소스 다운로드 팝업 표시
        val popupView = DownloadResPopupView(this, popupController) { command ->
            when(command.commandId) {
                // Command 38 with intParam1 0 redraws the list. Any other value offers a retry
                // that clears the flag and redraws only when no new popup was shown.
                38 -> {
                    downloadResPopupView = null
                    if(command.intParam1 == 0) {
                        reloadList()
                    }
                    else {
                        showConfirmMessage(getString(R.string.etc_alert_download_res_failed), {
                            resDownloadChecked = false
                            if(!checkNeedDownloadResource())
                                reloadList()
                        }, null)
                    }
                }
                // Finishes the activity only while the popup reference is still set.
                10001 -> {
                    if(downloadResPopupView != null) {
                        downloadResPopupView = null
                        finish()
                    }
                }
            }
        }
        downloadResPopupView = popupView
        popupView.show()
        return true
    }

    private fun reloadList()
    {
        // Redraws rows from the current petItems without a new request.
        adapter?.notifyDataSetChanged()
    }

    private fun sendIncompletedSyncPurchaseInfo()
    {
        val inAppAdapter = currentInAppAdapter ?: return
        // Only the first pending purchase is synced on each call.
        if(inAppAdapter.myPurchases.isEmpty()) return

        val purchaseData = (inAppAdapter.myPurchases[0] as MyPurchase).purchaseData
        val productId = (inAppAdapter.myPurchases[0] as MyPurchase).productId

        showLoadingPopupView()

        // 전달받은 productId에 따라서 PetId 구해오기
        // cookie_ 또는 package 로 시작하지 않으면 productId에서 petId 추출
        var petId : String? = null
        val isCookieBuy = productId.startsWith("cookie_")
        val isPetPackageBuy = productId.startsWith("package")
        if(!isCookieBuy && !isPetPackageBuy)
            // For example, a product id "abcd1234" gives petId "1234". cookie_ ids send itemId
            // instead, and package ids send neither.
            petId = productId.substring(4)

        // 구매 보상 동기화 요청
        val command = JSONCommand(AppInstance.getAPIUrl("SyncPurchaseInfo"))
        MyProfile.addUserDataSerial(command, 0, false)
        if(petId != null)
            command.param("petId", petId)
        if(isCookieBuy)
            command.param("itemId", productId)
        // Each key of the stored purchase data is copied into the request as a string parameter.
        for(key in purchaseData.keys()) {
            val value = JSONUtil.getJsonString(purchaseData, key, "")!!
            command.param(key, value)
        }

        command.tag(CID_SYNC_PURCHASE_INFO).listener(this).execute()
    }

    private fun handleSyncPurchaseInfoCommand(command : JSONCommand)
    {
        // Error code 211 is handled like success and goes on to consume. Other failures show the
        // message, then run the purchase check again.
        if(command.isFailed && command.errorCode != 211) {
            showMessage(command.errorMsg) { checkInnompletedPurchase() }
            return
        }

        // Profile 및 입양펫 갱신
        updateMyProfile(command.getBody())

        // 구매 완료(Consume) 처리
        consumePurchase()
    }

    private fun consumePurchase()
    {
        val inAppAdapter = currentInAppAdapter
        if(inAppAdapter != null) {
            // 구매 완료(Consume) 처리
            showLoadingPopupView()
            // Consumes the purchase at index 0, the same one that was synced.
            inAppAdapter.consumePurchase(0) { _, succeeded ->
                handleConsumeResult(succeeded)
            }
        }
    }

    private fun handleConsumeResult(succeeded : Boolean)
    {
        hideLoadingPopupView()

        if(succeeded) {
            // 이름이 없는 펫이 있으면 이름 입력 팝업, 없으면 완료 메시지 표시
            val unnamedPetInfo = MyProfile.mpPets.getUnnamedPetInfo()
            if(unnamedPetInfo == null) {
                showMessage(getString(R.string.park_alert_consume_completed))
                return
            }

            showUnnamedPetPopup(unnamedPetInfo)
        }
        else {
            // Retry calls consumePurchase again without syncing again.
            showConfirmMessage("", getString(R.string.park_alert_retry_transaction), { consumePurchase() }, null, 3)
        }
    }

    private fun handleItemClick(rawData : RawDataPet)
    {
        // 개별 펫 페이지 열기
        val intent = Intent(this, PetDetailActivity::class.java)
        intent.putExtra("petId", rawData.objId)
        if(targetUid != null)
            intent.putExtra("targetUid", targetUid)

        startActivity(intent)
    }

    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
        // nothing to do
    }

    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {

        // With no items there is no child to measure.
        if(totalItemCount == 0) return
        val apbp = actionBarParams ?: return

        val listView = listView
        val firstChild = listView.getChildAt(0)
        val firstItemTop = firstChild.top
        // Approximate scroll distance: the first visible position times the first child's height,
        // plus how far that child has scrolled off. For example, position 0 with top -100 gives
        // 100.
        val scrollY = (listView.firstVisiblePosition * firstChild.height - firstItemTop)

        // 액션바 위쪽 여백
        val maxOffset = minActionBarMargin

        // For example, with a 600px banner and scrollY 100, the margin is 500; at scrollY 600 or
        // more the action bar stays at the top with margin 0.
        var marginBottom = maxOffset - scrollY
        if(marginBottom < 0) marginBottom = 0

        apbp.setMargins(0, marginBottom, 0, 0)
        // Setting layoutParams again makes the new margin take effect.
        actionBarPanel.layoutParams = apbp

        // The ratio is capped at 1. At scrollY 300 of 600, alpha is 0.5 and scale 1.25; at 600 or
        // more, alpha is 0 and scale 1.5.
        val percent = scrollY.toFloat() / maxOffset.toFloat()

        var ratio = percent
        if(ratio > 1f) ratio = 1f

        val alpha = 1 - ratio
        val scale = 1 + (0.5f * ratio)
        ivBanner.alpha = alpha
        ivBanner.scaleX = scale
        ivBanner.scaleY = scale
    }
}
