/*
 * Shows one pet's detail screen, lists its growth actions, and runs every way to get the pet:
 * in-app purchase, gift to a friend, free adoption with cookies or social points, adoption with
 * hearts, and buying single actions with cookies or a video ad. Startup runs in a fixed order:
 * preOnCreate loads the pet's raw data, preInitContentView waits for the object resource,
 * initContentView builds the views, and checkLoadData starts the in-app module and the pet info
 * request. A purchase goes checkServer, then callInAppRequest, then sendBuyPetRequest, then
 * handleBuyPetCommand, then consumePurchaseItem, then completeBuyPet, then the naming requests.
 * Results come back through onCommandCompleted, sorted by the CID tag. Profile events call the
 * update methods again, so the panel, the progress bar and the ad row stay in step with MyProfile.
 */
package com.qualavik.mylittlepet.ui.petpark

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Point
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.data.formatter.EulRulFormatter
import com.qualavik.appframework.data.formatter.EunNunFormatter
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.OnCommandCompletedListener
import com.qualavik.appframework.pattern.OnEventDispatchedListener
import com.qualavik.appframework.pattern.OnUICommandListener
import com.qualavik.appframework.pattern.UICommand
import com.qualavik.appframework.popup.PopupButtonType
import com.qualavik.appframework.util.AppUtil
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.appframework.util.Logger
import com.qualavik.appframework.util.MyTime
import com.qualavik.appframework.util.StringUtil
import com.qualavik.appframework.util.getDp2px
import com.qualavik.appframework.util.toHtml
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.singleClick
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.commands.GetPetInfoCommand
import com.qualavik.mylittlepet.data.HelloPetFriend
import com.qualavik.mylittlepet.data.PetGiftInfo
import com.qualavik.mylittlepet.data.RawDataPet
import com.qualavik.mylittlepet.data.UserPetInfo
import com.qualavik.mylittlepet.global.AppConfig
import com.qualavik.mylittlepet.global.Constants
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.global.RawData
import com.qualavik.mylittlepet.global.SoundManager
import com.qualavik.mylittlepet.pet.ObjAction
import com.qualavik.mylittlepet.pet.ObjControl
import com.qualavik.mylittlepet.pet.ObjResManager
import com.qualavik.mylittlepet.pet.ObjResource
import com.qualavik.mylittlepet.pet.PetControl
import com.qualavik.mylittlepet.pet.PetInfo
import com.qualavik.mylittlepet.ui.main.MainActivity
import com.qualavik.mylittlepet.ui.popups.HeartPetCongraturationPopupView
import com.qualavik.mylittlepet.ui.popups.NewBadgePopupView
import com.qualavik.mylittlepet.ui.popups.SelectFriendPopupView
import com.qualavik.mylittlepet.util.TimeUtil
import com.qualavik.mylittlepet.util.setTextView
import com.qualavik.mylittlepet.videoad.AdmobVideoAdAdapter
import com.qualavik.mylittlepet.videoad.VideoAdAdapter
import com.qualavik.mylittlepet.videoad.VideoAdAdapterListener
import com.qualavik.mylittlepet.trackCookieEvent
import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger

import org.json.JSONObject

class PetDetailActivity : BaseCookieActivity(), OnCommandCompletedListener, OnUICommandListener, OnEventDispatchedListener, AbsListView.OnScrollListener, VideoAdAdapterListener {
    /**
     * Tags set on each JSONCommand sent from this screen, so onCommandCompleted can send every
     * response to its own handler; each value must stay distinct.
     */
    companion object {
        private const val CID_BUY_PET = 1
        private const val CID_RESERVE_PET = 2
        private const val CID_SET_PET_NAME = 3
        private const val CID_GET_PET_INFO = 4
        private const val CID_BUY_ACTION = 5
    }

    /**
     * Leaves the screen with no other cleanup; onDestroy unregisters the observers and closes the
     * video ad adapter.
     */
    @OnClick(R.id.btn_close)
    fun onCloseClick() {
        finish()
    }

    @SetViewId(R.id.btn_adopt_paid)
    lateinit var btnAdoptPaid: View
    /**
     * Paid adoption asks handleAdoptPetClick to also check for an unnamed pet, so a new pet can't
     * be bought while an earlier one still needs a name.
     */
    @OnClick(R.id.btn_adopt_paid)
    fun onAdoptPaidClick() {
        handleAdoptPetClick(true)
    }

    @SetViewId(R.id.btn_send_gift)
    lateinit var btnSendGift: View
    @OnClick(R.id.btn_send_gift)
    fun onSendGiftClick() {
        handleSendGiftClick()
    }

    @SetViewId(R.id.btn_buy_free_cookie)
    lateinit var btnBuyFreeCookie: View
    @SetViewId(R.id.btn_buy_free_recommend)
    lateinit var btnBuyFreeRecommend: View
    /**
     * Both free buttons use the same free path; whether cookies or social points are spent depends
     * on rawData.socialPoint, not on which button was pressed.
     */
    @OnClick(ids = [R.id.btn_buy_free_cookie, R.id.btn_buy_free_recommend])
    fun onFreeCookieAdoptClick() {
        handleFreeAdoptPetClick(false, true)
    }

    @SetViewId(R.id.layer_heart_adopted)
    lateinit var layerHeartAdopted: ViewGroup
    @SetViewId(R.id.tv_heart_adopted_desc)
    lateinit var tvHeartAdoptedDesc: TextView

    @SetViewId(R.id.layer_adopt_with_heart)
    lateinit var layerAdoptWithHeart: ViewGroup
    /**
     * Heart adoption skips the server check and the in-app flow; sendBuyPetRequest with null data
     * sends type "H" because heartCnt is above zero.
     */
    @OnClick(R.id.btn_adopt_with_heart)
    fun onAdaoptWithHeartClick() {
        sendBuyPetRequest(null)
    }

    @SetViewId(R.id.layer_need_more_heart)
    lateinit var layerNeedMoreHeart: ViewGroup
    @SetViewId(R.id.tv_more_heart_desc_1)
    lateinit var tvMoreHeartDesc1: TextView
    @SetViewId(R.id.tv_more_heart_desc_2)
    lateinit var tvMoreHeartDesc2: TextView

    @SetViewId(R.id.layer_action_count)
    lateinit var layerActionCount: ViewGroup
    @SetViewId(R.id.view_action_progress_left)
    lateinit var vActionProgressLeft: View
    @SetViewId(R.id.view_action_progress_right)
    lateinit var vActionProgressRight: View
    @SetViewId(R.id.list_view)
    lateinit var listView: ListView
    @SetViewId(R.id.layer_control_panel)
    lateinit var controlPanel: LinearLayout

    @SetViewId(R.id.tv_my_action_count)
    lateinit var tvMyActionCount: TextView
    @SetViewId(R.id.tv_total_action_count)
    lateinit var tvTotalActionCount: TextView

    @SetViewId(R.id.layout_cookie_discount)
    lateinit var layerCookieDiscount: ViewGroup
    @SetViewId(R.id.tv_cookie_count_before_sale)
    lateinit var tvCookieCountBeforeSale: TextView
    @SetViewId(R.id.tv_cookie_count_after_sale)
    lateinit var tvCookieCountAfterSale: TextView
    @SetViewId(R.id.tv_vat_desc)
    lateinit var tvVatDesc: TextView
    @SetViewId(R.id.tv_action_free_desc)
    lateinit var tvActionFreeDesc: TextView
    @SetViewId(R.id.tv_cookie_count)
    lateinit var tvCookieCount: TextView
    @OnClick(R.id.tv_cookie_count)
    fun onCookieCountClick() {
        startMyCookieActivity()
    }

    @SetViewId(R.id.ll_event_info)
    lateinit var llEventInfo: LinearLayout
    @SetViewId(R.id.tv_event_name)
    lateinit var tvEventName: TextView

    /**
     * Inflated in initContentView and added as the list header; the pet's large control, its name,
     * its description and the spacer that reserves room for the floating control panel all live in
     * it.
     */
    private lateinit var headerView: LinearLayout
    private lateinit var objControl: ObjControl

    /**
     * The action chosen in showPetActionPopup; buyActionWithCookie and handleBuyActionCommand read
     * it later, and both do nothing while it is null.
     */
    private var buyingAction : ObjAction? = null

    /**
     * Header height plus control panel height, set in updateViewSize.
     */
    private var headerViewHeight = 0
    /**
     * Header height measured with its spacer at zero; onScroll uses it as the control panel's top
     * margin while the list sits unscrolled.
     */
    private var minControlPanelMargin = 0

    private lateinit var adapter: ArrayAdapter<ObjAction>
    /**
     * Set only by the resource callback in preInitContentView; while it is false that method
     * starts the load and blocks content setup.
     */
    private var isObjLoaded = false
    /**
     * Set once the pet info request succeeds; checkLoadData then stops asking for it again.
     */
    private var hasPetInfo = false
    private lateinit var objResource: ObjResource
    private lateinit var petId: String
    /**
     * Set when no raw data exists for petId; preInitContentView then finishes the activity before
     * any code reads the uninitialized rawData.
     */
    private var needFinish = false
    private lateinit var rawData: RawDataPet
    /**
     * The video ad row view; both video ad update methods do nothing while it is null.
     */
    var videoAdLineView : View? = null

    /**
     * Error text from a purchase the server reported with code 211; completeBuyPet shows it in
     * place of the normal success flow.
     */
    private var consumeMessage: String? = null
    var actions = arrayOf<ObjAction>()
    /**
     * Purchase order id; zero means none yet. sendBuyPetRequest fills it once, retries reuse it,
     * and completeBuyPet sets it back to zero.
     */
    private var orderId: Long = 0
    private lateinit var petInfo: PetInfo
    /**
     * The newest pet still without a name, captured in inputPetName and replaced by the server
     * copy after a naming response.
     */
    private var unnamedPetInfo: UserPetInfo? = null
    /**
     * True when the purchase must go through in-app billing even if a free adoption is possible;
     * set by startBuy.
     */
    private var buyPetByInApp = false
    /**
     * Kept so that a failed naming request can be resent with the same input.
     */
    private var buyPetName: String? = null
    /**
     * Makes the heart congratulation popup appear at most once per activity instance, even though
     * updateControlPanel runs on every profile change.
     */
    private var congraturationPopup = false
    /**
     * One params object reused on every scroll event instead of allocating a new one each time.
     */
    private val controlPanelParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    /**
     * Non-null only while a gift purchase is in progress; each adoption path resets it to null,
     * and completeBuyPet clears it when done.
     */
    private var petGiftInfo : PetGiftInfo? = null

    /**
     * Every row pet control bound in initActionContainer, each added once; getNoActionPet picks
     * among them.
     */
    private val petControls = ArrayList<PetControl>()
    private var petTouchAnimTimer : Command? = null
    private var petTouchAnimControl : PetControl? = null
    private var petTouchAnimAction : ObjAction? = null
    /**
     * Count of actions the user does not own yet; both getFreePoint and updateActionProgress
     * recount it from zero as a side effect.
     */
    private var disabledActionCount = 0

    private lateinit var videoAdAdapter : VideoAdAdapter
    private var updateCommand : Command? = null
    /**
     * True when no video ad session is open; guards closeVideoAdAdapter so close runs only once
     * per start.
     */
    private var videoAdapterClosed = true
    /**
     * True while the pet has ads (adCnt > 0) and some action is still missing; it is recomputed on
     * init, on user data and on progress updates.
     */
    var supportVideoAd = false
    private var actionDetailPopupView: PetActionPopupView? = null

    override fun getScreenName(): String = "pet_detail"

    override fun getContentLayoutId(): Int = R.layout.activity_pet_detail

    /**
     * Reads the pet id from the intent and falls back to a fixed id when the extra is missing. The
     * video ad adapter is built here, before content setup, so it exists even if the activity
     * later finishes.
     */
    override fun preOnCreate(savedInstanceState: Bundle?) {
        super.preOnCreate(savedInstanceState)
        petId = intent.getStringExtra("petId") ?: "1003"
        val rawData = RawData.current.findPetData(petId)
        if (rawData != null)
            this.rawData = rawData
        else
            needFinish = true
        videoAdAdapter = AdmobVideoAdAdapter("ca-app-pub-0000000000000000/0000000000", "ACTION").apply { init(this@PetDetailActivity, petId) }
    }

    /**
     * Returns false to hold back content setup. It finishes at once for an unknown pet, and while
     * the object resource is loading it returns false and setup resumes from the load callback.
     */
    override fun preInitContentView(savedInstanceState: Bundle?): Boolean {
        if (needFinish) {
            finish()
            return false
        }

        if (!super.preInitContentView(savedInstanceState))
            return false
        if (!isObjLoaded) {
            ObjResManager.requestObjResource(this, "pet", petId) { objResource ->
                if (objResource != null) {
                    this.isObjLoaded = true
                    this.objResource = objResource
                    // requireNoNulls throws if the resource returns any null action, so actions
                    // never holds nulls for the counting code below.
                    this.actions = objResource.getActionsByType(ObjAction.ActionType.General).requireNoNulls()
                    this.petInfo = objResource.objInfo as PetInfo
                    tryExecuteInitContentView()
                } else {
                    showLoadFailed()
                }
            }
            // Setup is paused here and continues only from the callback above; if the load fails,
            // showLoadFailed finishes the activity when its message closes.
            return false
        }
        return true
    }

    /**
     * A visible loading popup means a request is in flight; the user data refresh and the touch
     * timer restart are both skipped then.
     */
    override fun onContentViewResume() {
        super.onContentViewResume()
        if (popupController.getLoadingPopupView() != null)
            return
        requestAllUserData(true, 191)
        startPetTouchTimer()
    }

    /**
     * Stops the touch hint timer so it doesn't fire while the screen is paused;
     * onContentViewResume starts it again.
     */
    override fun onContentViewPause() {
        super.onContentViewPause()
        stopPetTouchTimer()
    }

    @SuppressLint("InflateParams")
    override fun initContentView() {
        connectViewIds()
        EventDispatcher.registerObserver(25, this)
        EventDispatcher.registerObserver(82, this)
        initAdapter()
        updateControlPanel()

        headerView = safeInflate(R.layout.activity_pet_detail_pet_info) as LinearLayout
        objControl = headerView.findViewById(R.id.pet_control)
        updateHeaderView(objResource)
        updateViewSize()
        supportVideoAd = rawData.adCnt > 0 && !hasAllPetActions()
        listView.addHeaderView(headerView)
        listView.adapter = adapter
        listView.setOnScrollListener(this)
        updateActionProgress()
        updateCookieCount()
        updatePrice()
        logFBEvent()
        // Its result is not used here; the in-app init and the pet info request run in the
        // background and answer through callbacks.
        checkLoadData()
    }

    /**
     * Returns true only when the in-app module and the pet info are both ready. If in-app is not
     * ready yet, its callback refreshes the price and then requests pet info, so the two loads run
     * one after the other.
     */
    private fun checkLoadData(): Boolean {
        if (!inAppInitialized) {
            initInAppModule(true, listOf(Constants.getProductId(petId)), { updatePrice() ; if (!hasPetInfo) requestPetInfo() })
            return false
        } else if (!hasPetInfo) {
            requestPetInfo()
            return false
        }
        return true
    }

    private fun initAdapter() {
        adapter = PetActionAdapter(this)
    }

    /**
     * Logs a viewed-content event with the product price and currency; any failure, including a
     * null in-app adapter hitting the !! checks, is swallowed, so logging never blocks the screen.
     */
    private fun logFBEvent() {
        try {
            val productId = Constants.getProductId(petId)
            val params = Bundle()
            params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product")
            params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, petId)
            params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currentInAppAdapter!!.getItemPriceCurrency(productId))
            val logger = AppEventsLogger.newLogger(this)
            logger.logEvent(AppEventsConstants.EVENT_NAME_VIEWED_CONTENT,
                    currentInAppAdapter!!.getItemPriceDouble(productId), params)
        } catch(ignored: Throwable) {

        }
    }

    private fun showLoadFailed() {
        showMessage(getString(R.string.pet_alert_res_load_failed)) { finish() }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventDispatcher.unregisterObserver(25, this)
        EventDispatcher.unregisterObserver(82, this)
        closeVideoAdAdapter()
    }

    /**
     * Returns true for pets without a limit, or for limited pets that are on sale with stock left.
     * Otherwise it shows the reservation message and returns false, and the caller stops.
     */
    private fun checkLimitAvailable() : Boolean {
        if (!rawData.isLimit) return true

        // limitRest of exactly zero counts as sold out; any other value, including a negative one,
        // passes.
        if (rawData.isInSale() && rawData.limitRest != 0)
            return true

        confirmReservePet()
        return false
    }

    private fun confirmReservePet() {
        val petName = petInfo.name

        var msg = getString(R.string.pet_alert_confirm_reserve)
        msg = String.format(msg, petName)
        showMessage(msg)
    }

    /**
     * Paid pets are never free. Social point pets need the user's points to reach the required
     * amount; other pets are free when the user holds enough cookies for the cost left after owned
     * actions.
     */
    private fun isAvailFreeAdopt(): Boolean {
        if (rawData.isPaid) return false

        return if (rawData.socialPoint > 0) {  // 펫 - 친구추천
            // 무료 포인트가 없으면 친구추천 안됨
            getFreePoint(true) >= getMaxFreePoint()
        } else {
            // 무료 쿠키로 구매할수 있는 액션이 있으면 무료쿠키 구매로 판정
            getInsufficientCookieCount() == 0
        }
    }

    /**
     * For social point pets this returns the user's social points. For other pets it returns how
     * many of this pet's actions the user owns, and it updates disabledActionCount as it counts.
     */
    private fun getFreePoint(forPrice: Boolean): Int {
        return if (rawData.socialPoint > 0) {
            MyProfile.mpProfile.socialPoint
        } else {
            disabledActionCount = 0
            val len = actions.size
            for (i in 0 until len) {
                if (!MyProfile.mpActions.hasPetAction(petId, actions[i].actionId))
                    ++disabledActionCount
            }
            len - disabledActionCount
        }
    }

    /**
     * Compares the stored action count with the general action list; it also counts as complete
     * when the stored count is higher.
     */
    private fun hasAllPetActions(): Boolean {
        return MyProfile.mpActions.getPetActionCount(petId) >= actions.size
    }

    /**
     * Social point pets use socialPoint as the maximum; other pets use their number of general
     * actions.
     */
    private fun getMaxFreePoint(): Int {
        val maxPoint = rawData.socialPoint
        return if (maxPoint > 0) maxPoint else actions.size
    }

    @Suppress("SameParameterValue")
    private fun getCookieCost(): Int {
        return rawData.cookieCost
    }

    /**
     * Cookie price still due after the owned actions are deducted, rounded down. Example: cost
     * 100, 10 actions, 4 owned gives 100*(10-4)/10 = 60. With no actions it returns 0 and avoids
     * dividing by zero.
     */
    private fun getSaledCookieCost(): Int {
        val cost = getCookieCost()
        val total = getMaxFreePoint()
        return if (total == 0) 0 else cost * (total - getFreePoint(true)) / total
    }

    /**
     * Value of the owned actions: with the example above, 100 - 60 = 40.
     */
    private fun getActionCookieCount(): Int {
        return getCookieCost() - getSaledCookieCost()
    }

    /**
     * Cost minus the owned value, which is the same as getSaledCookieCost: 100 - 40 = 60 in the
     * example above.
     */
    private fun getRemainActionCookieCount(): Int {
        return getCookieCost() - getActionCookieCount()
    }

    /**
     * How many cookies are missing, never negative. With 60 required and 50 held it returns 10;
     * with 70 held it returns 0.
     */
    private fun getInsufficientCookieCount(): Int {
        val requiredCookie = getRemainActionCookieCount()
        val hasCookie = MyProfile.mpProfile.cookieCount
        return if (hasCookie >= requiredCookie) 0 else requiredCookie - hasCookie
    }

    /**
     * Both price labels show the store price, or a no-price text when the in-app adapter is
     * missing or the item has no price yet; it runs again from the in-app init callback.
     */
    private fun updatePrice() {
        // 가격정보(번역)
        val itemId = Constants.getProductId(rawData.objId)
        val itemPrice = currentInAppAdapter?.getItemPrice(itemId)
        if (itemPrice != null) {
            ControlUtil.setTextView(this, R.id.tv_paid_price, itemPrice)
            ControlUtil.setTextView(this, R.id.tv_gift_price, itemPrice)
        } else {
            ControlUtil.setTextView(this, R.id.tv_paid_price, getString(R.string.store_ui_no_price_info))
            ControlUtil.setTextView(this, R.id.tv_gift_price, getString(R.string.store_ui_no_price_info))
        }
    }

    /**
     * Measures the control panel and the header with the spacer at zero height, so the margin is
     * the header's own height. It then sets the spacer to the panel height, which leaves room for
     * the panel that floats over the list.
     */
    private fun updateViewSize() {
        val spaceView = headerView.findViewById<View>(R.id.view_control_panel_margin)
        spaceView.layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0)
        // AT_MOST with the display width is used for both dimensions, so neither measurement is
        // capped by the real parent.
        val fixSpec = View.MeasureSpec.makeMeasureSpec(DisplayUtil.getDisplayWidth(false), View.MeasureSpec.AT_MOST)

        controlPanel.measure(fixSpec, fixSpec)
        val controlPanelHeight = controlPanel.measuredHeight
        headerView.measure(fixSpec, fixSpec)
        minControlPanelMargin = headerView.measuredHeight
        headerViewHeight = minControlPanelMargin + controlPanelHeight

        spaceView.layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, controlPanelHeight)
    }

    /**
     * Fills the header from petInfo and rawData: name with a gender icon, description, heart
     * badge, limited-sale text and link button. It then sets up the large pet control.
     */
    private fun updateHeaderView(objResource: ObjResource) {
        val name = petInfo.name
        val gender = petInfo.gender

        (headerView.findViewById<View>(R.id.text_pet_name) as TextView).apply {
            text = name
            // An empty gender sets no icon (resource 0); "M" in any case shows the male icon; any
            // other value shows the female icon.
            ControlUtil.setTextViewDrawable(this@PetDetailActivity, this, when(gender.length) {
                0 -> 0
                else -> {
                    if (gender.equals("M", true)) R.drawable.icon_male else R.drawable.icon_female
                }
            }, false)
        }
        (headerView.findViewById<View>(R.id.tv_pet_name_facebook) as TextView).setText(petInfo.name)
        headerView.findViewById<TextView>(R.id.text_pet_desc).setText(petInfo.desc)

        val isHeartPet = rawData.heartCnt > 0
        headerView.findViewById<ImageView>(R.id.iv_heart_pet).apply {
            visibility = if (isHeartPet) View.VISIBLE else View.GONE
            if (isHeartPet)
                (drawable as AnimationDrawable).start()
        }

        val isLimit = rawData.isLimit
        headerView.findViewById<View>(R.id.ll_limit_info).visibility = if (isLimit) View.VISIBLE else View.GONE

        // A limited pet counts as not on sale when it is outside its sale window or its stock is
        // exactly zero.
        val notInSale = isLimit && (!rawData.isInSale() || rawData.limitRest == 0)
        if (isLimit) {
            var desc: String
            if (notInSale) {
                // 판매전/판매종료
                val beginDate = rawData.limitBeginDate
                // Before the begin date the text shows the start time and stock; after it, with no
                // sale, the sold-out text is shown.
                if (AppConfig.getCurrentServerTime() < beginDate) {  // 판매전
                    val strBeginDate = TimeUtil.getEngTimeFormat(beginDate, false)
                    desc = getString(R.string.pet_ui_limit_info_will_sale)
                    desc = String.format(desc, EunNunFormatter.apply(name), "" , strBeginDate, "" + rawData.limitRest)
                } else {
                    // 판매종료
                    desc = getString(R.string.pet_ui_limit_info_no_sale)
                }
            } else {
                // 판매중
                desc = getString(R.string.pet_ui_limit_info_in_sale)
                desc = String.format(desc, EunNunFormatter.apply(name), "", TimeUtil.getEngTimeFormat(rawData.limitEndDate, false), "" + rawData.limitRest)
            }

            headerView.findViewById<TextView>(R.id.tv_limit_info).text = desc.toHtml
        }

        val hasLink = rawData.linkUrl.isNotEmpty()
        val btnLinkFacebook = headerView.findViewById<View>(R.id.btn_link_facebook)
        btnLinkFacebook.visibility = if (hasLink) View.VISIBLE else View.GONE
        // The click handler is set even when the button is hidden; it opens rawData.linkUrl.
        btnLinkFacebook.singleClick { AppUtil.executeUrl(this, rawData.linkUrl) }

        headerView.findViewById<View>(R.id.view_blue_line).visibility = if (hasLink) View.VISIBLE else View.GONE

        this.initPetControl(objResource)
    }

    /**
     * Sets which purchase buttons and heart layers show for the current profile. It runs on init
     * and on every profile change, so each branch sets every view it controls, not only the ones
     * it shows.
     */
    private fun updateControlPanel() {
        // 이벤트 펫
        val isEvent = rawData.isEvent()
        llEventInfo.visibility = if (isEvent) View.VISIBLE else View.GONE
        if (isEvent) {
            val endEventMillis = rawData.eventEndDate
            val myTime = MyTime(endEventMillis)
            var eventEndTime = getString(R.string.pet_ui_event_end_time)
            eventEndTime = String.format(eventEndTime, 1 + myTime.month, myTime.monthDay)
            tvEventName.text = eventEndTime

            eventEndTime = String.format(getString(R.string.pet_ui_event_end_time), TimeUtil.getEngTimeFormat(endEventMillis, false))
            tvEventName.text = eventEndTime
        }

        // 버튼 설정
        val hasRecommend = rawData.socialPoint > 0
        // The free cookie button is only for pets that are neither social point pets nor paid
        // pets.
        val hasFreeCookieBuy = !hasRecommend && !rawData.isPaid
        val isHeartPet = rawData.heartCnt > 0
        // Heart pets hide both free buttons; the recommend button shows the user's points over the
        // required points, for example "( 3 / 5 )".
        if (!isHeartPet && hasRecommend) {
            btnBuyFreeRecommend.visibility = View.VISIBLE
            val tvRecommendCount = btnBuyFreeRecommend.findViewById<TextView>(R.id.tv_recommend_count)
            val strCount = String.format("( %d / %d )", getFreePoint(true), getMaxFreePoint())
            tvRecommendCount.text = strCount
        } else {
            btnBuyFreeRecommend.visibility = View.GONE
        }

        if (!isHeartPet && hasFreeCookieBuy) {
            btnBuyFreeCookie.visibility = View.VISIBLE

            // 쿠키할인
            if (getFreePoint(true) == 0) {    // 남은 무료포인트가 없으면 가격정보 숨김
                layerCookieDiscount.visibility = View.GONE
            } else {
                layerCookieDiscount.visibility = View.VISIBLE
                tvCookieCountBeforeSale.text = String.format(getString(R.string.store_ui_cookie_count), StringUtil.getCommaNumber(getCookieCost()))
                tvCookieCountBeforeSale.visibility = View.VISIBLE

                val saleInfoSize = DisplayUtil.getViewSize(tvCookieCountBeforeSale)
                // The discount layer is set to the measured width of the original price text plus
                // one pixel, so it spans exactly that text.
                val params = LinearLayout.LayoutParams(saleInfoSize.x + 1, LayoutParams.WRAP_CONTENT)
                layerCookieDiscount.layoutParams = params
            }

            tvCookieCountAfterSale.text = String.format(getString(R.string.store_ui_cookie_count), StringUtil.getCommaNumber(getRemainActionCookieCount()))
        } else {
            btnBuyFreeCookie.visibility = View.GONE
        }

        // The paid button shows for every non-heart pet that can't be bought with free cookies,
        // social point pets included.
        btnAdoptPaid.visibility = if (!hasFreeCookieBuy && !isHeartPet) View.VISIBLE else View.GONE
        btnSendGift.visibility = if (isHeartPet) View.GONE else View.VISIBLE

        if (!isHeartPet) {
            // 일반펫
            layerAdoptWithHeart.visibility = View.GONE
            layerHeartAdopted.visibility = View.GONE
            layerNeedMoreHeart.visibility = View.GONE
            tvVatDesc.visibility = View.VISIBLE
            layerActionCount.visibility = View.VISIBLE
            tvActionFreeDesc.visibility = View.VISIBLE
        } else {
            // Heart pets have three states: already adopted, not enough hearts, or able to adopt.
            // VAT text, action count and free description are hidden in all three.
            if (MyProfile.mpPets.hasHeartPet(petId)) {
                // 하트펫 - 분양완료
                layerAdoptWithHeart.visibility = View.GONE
                layerHeartAdopted.visibility = View.VISIBLE
                layerNeedMoreHeart.visibility = View.GONE
                val neededHeart = StringUtil.getCommaNumber(rawData.heartCnt)
                tvHeartAdoptedDesc.text = String.format(getString(R.string.pet_ui_heart_adopted_desc), neededHeart, EulRulFormatter.apply(petInfo.name), "").toHtml
            } else {
                // Hearts still missing; for example heartCnt 500 with 320 hearts gives 180, which
                // shows the need-more layer. Zero or less means adoption is possible.
                val needMore = rawData.heartCnt - MyProfile.mpProfile.heart.toLong()
                if (needMore > 0) {
                    // 하트 부족
                    layerAdoptWithHeart.visibility = View.GONE
                    layerHeartAdopted.visibility = View.GONE
                    layerNeedMoreHeart.visibility = View.VISIBLE
                    tvMoreHeartDesc1.text = String.format(getString(R.string.pet_ui_more_heart_desc_1), StringUtil.getCommaNumber(rawData.heartCnt)).toHtml
                    tvMoreHeartDesc2.text = String.format(getString(R.string.pet_ui_more_heart_desc_2), StringUtil.getCommaNumber(needMore))
                } else {
                    // 하트펫 - 분양가능
                    layerAdoptWithHeart.visibility = View.VISIBLE
                    layerHeartAdopted.visibility = View.GONE
                    layerNeedMoreHeart.visibility = View.GONE

                    if (!congraturationPopup) {
                        // 하트분양 축하 팝업
                        congraturationPopup = true

                        HeartPetCongraturationPopupView(this, popupController!!, rawData.heartCnt, petInfo.name).show()
                    }
                }
            }
            tvVatDesc.visibility = View.GONE
            layerActionCount.visibility = View.GONE
            tvActionFreeDesc.visibility = View.GONE
        }

        // This line sets tvActionFreeDesc's final visibility, replacing the values set in the
        // branches above.
        tvActionFreeDesc.visibility = if (hasFreeCookieBuy) View.GONE else View.VISIBLE
    }

    override fun updateCookieCount() {
        tvCookieCount.text = StringUtil.getCommaNumber(MyProfile.mpProfile.cookieCount)
    }

    /**
     * Binds the video ad row: the text shows the required ad count, a click starts an ad, and the
     * progress and button state are refreshed.
     */
    private fun initVideoAdContainer(v: View) {
        val adCnt = rawData.adCnt
        var filmDesc = getString(R.string.pet_ui_action_video_desc)
        filmDesc = String.format(filmDesc, StringUtil.getCommaNumber(adCnt))
        ControlUtil.setTextView(v, R.id.tv_action_video_desc, filmDesc)

        v.setOnClickListener { showVideoAd() }

        updateVideoAdProgress()
    }

    /**
     * Shows the ads watched for this pet against adCnt, for example "2/5", then refreshes the
     * cooldown button.
     */
    private fun updateVideoAdProgress() {
        videoAdLineView?.let { video ->
            val adCnt = rawData.adCnt
            val adProc = MyProfile.mpProfile.getAdProc(petId)
            val strProgress = String.format("%d/%d", adProc, adCnt)
            ControlUtil.setTextView(video, R.id.tv_action_video_progress, strProgress)

            updateVideoAdButton()
        }
    }

    /**
     * Binds one action cell. A null action fills the ad cell when isAd is true, or else hides the
     * cell but keeps its space. A real action gets a fixed, non-interactive pet control, dimmed at
     * half opacity and marked selected while the user lacks the action.
     */
    fun initActionContainer(view: View, action: ObjAction?, isAd: Boolean) {
        if (action == null) {
            if (isAd)
                initVideoAdContainer(view)
            else
                view.visibility = View.INVISIBLE
            return
        }

        view.apply {
            visibility = View.VISIBLE
            setOnClickListener { handleItemClick(it) }
        }

        // 펫 컨트롤 초기화
        val petCtrl = view.findViewById<PetControl>(R.id.row_pet_control)

        petCtrl.apply {
            clearAll(true)
            isTouchable = false
            ignoreFrameScale = true
            isFixedPosition = true
            canMove = false
            ignorePositionOffset = true
            fixedActionId = action.actionId
            needCache = true
            setResInfo("pet", petInfo.objId)
            tag = action
            // The same control is added only once, even when the cell is bound again.
            if (petControls.indexOf(this) == -1)
                petControls.add(petCtrl)
        }

        val hasPetAction = MyProfile.mpActions.hasPetAction(petId, action.actionId)
        (view as ViewGroup).apply {
            getChildAt(0).alpha = if (hasPetAction) 1F else 0.5F
            isSelected = !hasPetAction
            ControlUtil.setTextView(this, R.id.tv_row_title, action.name.toString())
            tag = action
        }

        val ivTouchAnim = view.findViewById<ImageView>(R.id.iv_touch_anim)
        // The touch hint image follows petTouchAnimAction, so a rebound cell keeps or drops the
        // hint to match the current timer pick.
        if (petTouchAnimAction == action)
            ivTouchAnim.visibility = View.VISIBLE
        else
            ivTouchAnim.visibility = View.INVISIBLE
    }

    /**
     * Sets up the large header pet. Without a stand image it is centred. Otherwise it is placed at
     * half of the display width minus 162dp, and at 155dp minus a quarter of the image height. At
     * a scale of 3 on a 1080px display, x = (1080 - 486) / 2 = 297.
     */
    private fun initPetControl(objResource: ObjResource) {
        objControl.isTouchable = false

        val awakeImg = ObjResManager.loadPetImage(this, objResource, "stand", true)
        if (awakeImg == null) {
            objControl.setInitialCenter(true, 0, 0)
        } else {
            val cy = getDp2px(155F) - getDp2px(awakeImg.height.toFloat()) / 4
            val width = DisplayUtil.getDisplayWidth(false) - getDp2px(162F)
            objControl.moveObjPosition(Point(width / 2, cy), true)
        }

        objControl.canMove = false
        objControl.ignorePositionOffset = false
        objControl.needCache = true
        objControl.setResInfo("pet", petId)
        objControl.playNewScenarioByEvent("petpark", true)
    }

    /**
     * Picks a random row control whose action the user lacks, preferring controls that are still
     * playing and not already hinted. If none fits, it widens to any control with a missing
     * action, which may be the current one. It returns null when every action is owned.
     */
    private fun getNoActionPet() : PetControl? {
        val available = ArrayList<PetControl>()
        val len = petControls.size
        for (i in 0 until len) {
            val ctrl = petControls[i]
            val action = ctrl.tag as ObjAction
            if (!MyProfile.mpActions.hasPetAction(petId, action.actionId) && !ctrl.isPlayStopped && ctrl != petTouchAnimControl) {
                available += ctrl
            }
        }
        if (available.size == 0) {
            for (i in 0 until len) {
                val ctrl = petControls[i]
                val action = ctrl.tag as ObjAction
                if (!MyProfile.mpActions.hasPetAction(petId, action.actionId)) {
                    available += ctrl
                }
            }
        }

        val size = available.size
        return if (size == 0)
            null
        else available[AppInstance.getRandomInt(size)]
    }

    /**
     * The field is cleared before cancel, so a callback that runs during cancellation sees no
     * active timer.
     */
    private fun stopPetTouchTimer() {
        petTouchAnimTimer?.let {
            petTouchAnimTimer = null
            it.cancel()
        }
    }

    /**
     * Moves the touch hint to a random unowned action and reschedules itself every 5400 ms (3600
     * times 1.5). When every action is owned it hides any hint and stops rescheduling.
     */
    private fun startPetTouchTimer() {
        stopPetTouchTimer()

        // 업데이트되지 않은 성장액션의 펫을 찾기
        val petControl = getNoActionPet()
        if (petControl == null) {
            // 모든 액션을 업데이트한 경우
            petTouchAnimControl?.let {
                petTouchAnimControl = null
                petTouchAnimAction = null

                // Relies on the layout: the row container that holds iv_touch_anim is two levels
                // above the PetControl.
                val container = it.parent.parent as View
                val ivTouchAnim = container.findViewById<ImageView>(R.id.iv_touch_anim)
                ivTouchAnim.visibility = View.INVISIBLE
            }
            return
        }

        showPetTouchAnim(petControl)
        petTouchAnimTimer = DelayCommand((3600L * 1.5F).toLong()).listener {
            startPetTouchTimer()
        }.execute()
    }

    /**
     * Hides the hint on the previous control's row and starts the animated hint on the new one; it
     * does nothing when the same control is picked again.
     */
    private fun showPetTouchAnim(petControl: PetControl) {
        if (petTouchAnimControl == petControl)
            return
        petTouchAnimControl?.let {
            val container = it.parent.parent as View
            val ivTouchAnim = container.findViewById<ImageView>(R.id.iv_touch_anim)
            ivTouchAnim.visibility = View.INVISIBLE
        }

        petTouchAnimControl = petControl
        petTouchAnimAction = petControl.tag as ObjAction
        petTouchAnimControl?.let {
            val container = it.parent.parent as View
            val ivTouchAnim = container.findViewById<ImageView>(R.id.iv_touch_anim)
            // A failure to set the animation image is ignored; the safe cast below then skips
            // start() if the drawable is not an AnimationDrawable.
            try {
                ivTouchAnim.setImageResource(R.drawable.touch_action_anim)
            } catch(_: Throwable) {

            }

            (ivTouchAnim.drawable as AnimationDrawable?)?.start()
            ivTouchAnim.visibility = View.VISIBLE
        }
    }

    /**
     * Clears the tapped cell's hint and opens the purchase popup only for actions the user does
     * not own yet; tapping an owned action does nothing else.
     */
    private fun handleItemClick(contentView: View) {
        val action = contentView.tag as ObjAction
        contentView.findViewById<ImageView>(R.id.iv_touch_anim)?.visibility = View.INVISIBLE

        // 이미 액션을 한경우 -> 리턴
        if (MyProfile.mpActions.hasPetAction(petId, action.actionId))
            return

        showPetActionPopup(petId, action)
    }

    /**
     * Stores the action in buyingAction before showing the popup, because the popup's buy command
     * comes back through onUICommand and buyActionWithCookie reads that field.
     */
    fun showPetActionPopup(petId: String, action: ObjAction) {
        buyingAction = action
        actionDetailPopupView = PetActionPopupView(this@PetDetailActivity, popupController!!, petId, action, this)
        actionDetailPopupView!!.show()
    }

    /**
     * Sends popup commands to their handlers by id; ids not listed are ignored.
     */
    override fun onUICommand(uiCommand: UICommand) {
        when (uiCommand.commandId) {
            3 -> showMessage(uiCommand.objParam as String)
            4 -> handleSelectedFriend(uiCommand.objParam as HelloPetFriend)
            12 -> showFreeOfferWall()
            18 -> startMyCookieActivity()
            19 -> buyActionWithCookie()
        }
    }

    /**
     * Sends the reservation for this pet; the response returns under CID_RESERVE_PET.
     */
    private fun reservePet() {
        if (Logger.canLog) Logger.writeLog("showProgress-reservePet")
        showLoadingPopupView()

        JSONCommand(AppInstance.getAPIUrl("ReservePet"))
                .param("petId", petInfo.objId)
                .tag(CID_RESERVE_PET)
                .listener(this)
                .execute()
    }

    /**
     * Only asks for a name when the profile holds an unnamed pet; names are limited to 8
     * characters.
     */
    private fun inputPetName() {
        unnamedPetInfo = MyProfile.mpPets.getUnnamedPetInfo()
        if (unnamedPetInfo == null) return

        // 이름정하기
        showEditMessage("", getString(R.string.pet_alert_name_new_pet), "", "") { input : String -> sendSetPetNameRequest(input) }.maxLength(8)
    }

    /**
     * The name is stored in the command data as well, so handleSetPetNameCommand can apply it
     * locally when the response holds no pet list.
     */
    private fun sendSetPetNameRequest(petName: String) {
        buyPetName = petName
        if (Logger.canLog) Logger.writeLog("showProgress-sendSetPetNameRequest")
        showLoadingPopupView()

        JSONCommand(AppInstance.getAPIUrl("SetPetName")).apply {
            MyProfile.addUserDataSerial(this, 1, false)
            param("petUid",unnamedPetInfo!!.objId)
            param("name", petName)
            tag(CID_SET_PET_NAME)
            data(petName)
            listener(this@PetDetailActivity)
            execute()
        }
    }

    /**
     * Sends the adoption to the server. With null purchaseData the type is heart, social or
     * cookie, in that order of priority. For cookies the command data holds the cookies to charge,
     * which handleBuyPetCommand tracks later. With store data, every key is forwarded as a
     * parameter.
     */
    private fun sendBuyPetRequest(purchaseData: JSONObject?) {
        // The order id is made once and kept until completeBuyPet, so every retry after a failure
        // sends the same id.
        if (orderId == 0L)
            orderId = AppConfig.getCurrentServerTime()

        if (Logger.canLog) Logger.writeLog("showProgress-sendBuyPetRequest")
        showLoadingPopupView()
        // Clears any earlier message; consumePurchaseItem sets it again only if the server reports
        // code 211.
        consumeMessage = null

        JSONCommand(AppInstance.getAPIUrl("SyncPurchaseInfo")).apply {
            MyProfile.addUserDataSerial(this, 0, false)
            if (purchaseData == null) {
                if (rawData.heartCnt > 0)
                    param("type", "H")
                else if (rawData.socialPoint > 0)
                    param("type", "S")
                else {
                    param("type", "C")
                    data(rawData.cookieCost - getActionCookieCount())
                }
            }
            if (purchaseData != null) {
                var hasOrderId = false
                for (item in purchaseData.keys()) {
                    if ("orderId" == item)
                        hasOrderId = true

                    val itemData = JSONUtil.getJsonString(purchaseData, item) ?: ""
                    param(item, itemData)
                }
                // The locally made order id is added only when the store data holds none.
                if (!hasOrderId)
                    param("orderId", orderId.toString())
            } else
                param("orderId", orderId.toString())

            param("petId", petInfo.objId)
            tag(CID_BUY_PET)
            listener(this@PetDetailActivity)

            execute()
        }
    }

    /**
     * Drops responses that arrive after the activity is destroyed, always hides the loading popup
     * first, and stops when checkNeedUpdate takes over.
     */
    override fun onCommandCompleted(jsonCommand: Command) {
        if (isActivityDestroyed) return
        if (Logger.canLog) Logger.writeLog("hideProgress-commandCompleted")
        hideLoadingPopupView()

        val command = jsonCommand as JSONCommand
        if (checkNeedUpdate(command)) return

        when (command.tag) {
            CID_RESERVE_PET -> handleReservePet(command)
            CID_BUY_PET -> handleBuyPetCommand(command)
            CID_SET_PET_NAME -> handleSetPetNameCommand(command)
            CID_GET_PET_INFO -> handleGetPetInfo(command)
            CID_BUY_ACTION -> handleBuyActionCommand(command)
        }
    }

    /**
     * On success it closes the action popup, applies the returned profile, plays the cookie sound
     * and reports the cost. The reply arrives later through the profile event handling.
     */
    private fun handleBuyActionCommand(command: JSONCommand) {
        if (command.isFailed) {
            showMessage(command.errorMsg)
            return
        }

        val costForAction = rawData.costForAction
        // Returns before closing the popup if no action was chosen, so the profile in the body is
        // then not applied either.
        val buyingAction = buyingAction ?: return
        val actionName = buyingAction.name.toString()
        closeDetailPopup()
        updateMyProfile(command.getBody())

        SoundManager.playSound(null, "[use_cookie.ogg]", 0L)
        showMessage(String.format(getString(R.string.pet_alert_received_action_by_cookie), costForAction, actionName))

        AppInstance.trackCookieEvent("action", costForAction)
    }

    private fun closeDetailPopup() {
        actionDetailPopupView?.let {
            actionDetailPopupView = null

            try {
                it.closePopupView()
            } catch(ignored: Throwable) {

            }
        }
    }

    /**
     * Without pet info the screen can't work, so a failure finishes the activity when the message
     * is closed; success redraws the rows.
     */
    private fun handleGetPetInfo(command: JSONCommand) {
        if (command.isFailed) {
            showMessage(command.errorMsg) { finish() }
            return
        }
        hasPetInfo = true
        adapter.notifyDataSetChanged()
    }

    private fun handleReservePet(command: JSONCommand) {
        if (command.isFailed) {
            showMessage(command.errorMsg)
            return
        }

        val petName = petInfo.name
        val petGender = petInfo.gender
        val msg = if (StringUtil.isEmpty(petGender)) {
            val verb = getString(R.string.pet_alert_reserved_noti)
            String.format(verb, petName)
        } else {
            val genderStr = getString(if (petGender.equals("M", true)) R.string.common_ui_male else R.string.common_ui_female)
            val notiText = getString(R.string.pet_alert_reserved_noti_2)
            String.format(notiText, petName, genderStr)
        }
        showMessage(msg)
    }

    private fun updateMyProfile(loginData: JSONObject) {
        MyProfile.setLoginData(loginData, false)
    }

    /**
     * Applies the home placement, marks chick pets with the egg state, and shows either a badge
     * popup or a finished message. The message offers a jump to the room that opens on the new
     * pet.
     */
    private fun handleSetPetName() {
        val unnamedPetInfo = unnamedPetInfo ?: return
        setBuyPetDefault()

        if (PetInfo.isChick(unnamedPetInfo.petId)) {
            val args = HashMap<String, Boolean>()
            args["egg"] = true
            PetControl.setInitialState(unnamedPetInfo.objId, args)
        }

        val curBadgeCount = MyProfile.mpPets.getMyBadgeCount(unnamedPetInfo.petId)
        // A badge count of five or less is treated as a first badge and shows the badge popup
        // instead of the finished message.
        if (curBadgeCount <= 5) {
            // 뱃지를 처음 얻는 경우
            NewBadgePopupView(this@PetDetailActivity, popupController!!, unnamedPetInfo.petId, unnamedPetInfo.objId, false).show()
        } else {
            // 분양완료
            val myRoomName = MyProfile.mpRooms.getDefaultRoomInfo().roomName
            val alertMsg = String.format(getString(R.string.pet_alert_adopt_finished), myRoomName)

            showMessage(alertMsg) { startMyRoom(unnamedPetInfo.objId) }.buttonText(PopupButtonType.OK, getString(R.string.popup_ui_goto_see))
        }
    }

    /**
     * Fresh user data may change which actions are owned, so the ad flag, the rows and the
     * progress bar are all rebuilt.
     */
    override fun handleOnUserDataReady(succeeded: Boolean) {
        super.handleOnUserDataReady(succeeded)

        supportVideoAd = rawData.adCnt > 0 && !hasAllPetActions()
        adapter.notifyDataSetChanged()
        updateActionProgress()
    }

    /**
     * Sets two layout weights from the owned share, capped at 100. Example: 3 of 8 owned gives
     * 300/8 = 37, so the weights are 37 and 63 and the labels show 3 and 8. With no actions the
     * progress is 0.
     */
    private fun updateActionProgress() {
        supportVideoAd = rawData.adCnt > 0 && !hasAllPetActions()
        adapter.notifyDataSetChanged()

        disabledActionCount = 0
        val len = actions.size
        for (i in 0 until len) {
            if (!MyProfile.mpActions.hasPetAction(petId, actions[i].actionId))
                ++disabledActionCount
        }
        val petGrowProgress = len - disabledActionCount
        var progress = if (len > 0) petGrowProgress * 100 / len else 0
        if (progress > 100) progress = 100

        val params = LinearLayout.LayoutParams(0, 0)
        params.weight = progress.toFloat()
        vActionProgressLeft.layoutParams = params

        val params2 = LinearLayout.LayoutParams(0, 0)
        params2.weight = (100 - progress).toFloat()
        vActionProgressRight.layoutParams = params2
        tvMyActionCount.text = petGrowProgress.toString()
        tvTotalActionCount.text = len.toString()
    }

    /**
     * Formats the pet as "[name]", or "[name, gender]" when a gender is set, with the gender text
     * taken from the localized male or female strings.
     */
    val petInfoStr: String
        get() {
            val name = petInfo.name
            val gender = petInfo.gender

            return if (gender.isEmpty())
                "[$name]"
            else
                "[$name, ${getString(if (gender.equals("M", true)) R.string.common_ui_male else R.string.common_ui_female)}]"
        }

    /**
     * Error code 211 still goes through consumption, with the error saved for display. Other
     * errors offer a retry that resends the first pending store purchase, or a free request when
     * none is pending. Success applies the profile and then consumes.
     */
    private fun handleBuyPetCommand(command: JSONCommand) {
        if (command.isFailed) {
            if (command.errorCode == 211) { // 이미 완료된것
                consumePurchaseItem(command.errorMsg)
            } else {
                showConfirmMessage("", command.errorMsg, {
                    if (!currentInAppAdapter!!.myPurchases.isEmpty()) {
                        sendBuyPetRequest(currentInAppAdapter!!.myPurchases[0].purchaseData)
                    } else {
                        sendBuyPetRequest(null)
                    }
                }, null, 3)
            }
            return
        }
        updateMyProfile(command.getBody())
        consumePurchaseItem(null)

        // Only cookie adoptions set command data, so heart, social and in-app adoptions report no
        // cookie event.
        val cost = command.data as Int?
        if (cost != null)
            AppInstance.trackCookieEvent("pet", cost)
    }

    /**
     * If a store purchase is still pending, it offers to go to the pet park to finish it. It
     * returns true either way, so the adoption flow continues after the prompt appears.
     */
    private fun checkIncompletePurchase(): Boolean {
        if (!currentInAppAdapter!!.myPurchases.isEmpty()) {
            // 미완료 상태
            showConfirmMessage(getString(R.string.park_alert_has_incomplete_transaction), { showPetPark() }, null)
                    .buttonText(PopupButtonType.OK, getString(R.string.common_button_complete))
                    .buttonText(PopupButtonType.Cancel, getString(R.string.common_button_later))
        }
        return true
    }

    private fun showPetPark() {
        val mainMenuIntent = MainActivity.getMainMenuIntent(this, "petpark")
        mainMenuIntent.putExtra("complete", true)
        startActivity(mainMenuIntent)
    }

    @Suppress("SameParameterValue")
    private fun handleAdoptPetClick(checkNoNamePet: Boolean) {
        if (!checkIncompletePurchase()) return

        petGiftInfo = null

        if (checkNoNamePet) {
            // 이름이 지정되지 않은 펫이 있는경우 처리
            if (MyProfile.mpPets.getUnnamedPetInfo() != null) {
                showConfirmMessage(getString(R.string.pet_alert_has_no_name_pet), { startMyRoom(null) }, null)
                        .buttonText(PopupButtonType.OK, getString(R.string.pet_button_check_my_room))
                return
            }
        }

        if (!checkLimitAvailable()) return

        startBuy(true)
    }

    private fun startMyCookieActivity() {
        startActivity(Intent(this@PetDetailActivity, MyCookieActivity::class.java))
    }

    /**
     * Free adoption: checks the limit and any unnamed pet, then makes sure points or cookies are
     * enough. It then confirms with a message that fits social points, a full price, an owned pet,
     * no discount or a partial discount, and starts the free purchase.
     */
    private fun handleFreeAdoptPetClick(isPaid: Boolean, checkNoNamePet: Boolean) {
        if (!checkLimitAvailable()) return

        petGiftInfo = null

        if (checkNoNamePet) {
            // 이름이 지정되지 않은 펫이 있는경우 처리
            if (MyProfile.mpPets.getUnnamedPetInfo() != null) {
                showConfirmMessage(getString(R.string.pet_alert_has_no_name_pet), { startMyRoom(null) }, null)
                        .buttonText(PopupButtonType.OK, getString(R.string.pet_button_check_my_room))
                return
            }
        }

        if (!isPaid) {
            // 무료포인트로 구매가능한지 판단

            // 필요한 쿠키갯수가 내가 가지고 있는 쿠키갯수보다 많은 경우
            if (!isAvailFreeAdopt()) {
                // Cookie pets that fall short get the cookie purchase popup; social point pets
                // only get a message.
                if (rawData.socialPoint == 0) {
                    // 쿠키구매 유도
                    NoActionDialogPopupView(this, popupController!!, objResource, this).show()
                } else {
                    showMessage(getString(R.string.pet_alert_need_more_social_point))
                }
                return
            }
        }

        val socialPoint = rawData.socialPoint
        if (socialPoint > 0) {
            // 펫-친구추천 구매
            val petGender = petInfo.gender
            val confirmMsg : String
            if (petGender.isEmpty()) {
                val confirmMessage = getString(R.string.pet_alert_confirm_social_adopt)
                confirmMsg = String.format(confirmMessage, EulRulFormatter.apply(petInfo.name), "", socialPoint)
            } else {
                val confirmMessage = getString(R.string.pet_alert_confirm_social_adopt_2)
                confirmMsg = String.format(confirmMessage, petInfo.name, EulRulFormatter.apply(
                        getString(if (petGender.equals("M", true)) R.string.common_ui_male else R.string.common_ui_female)),
                        "", socialPoint)
            }
            showConfirmMessage(confirmMsg, { startBuy(false) }, null)
        } else {
            // 일반펫 / 쿠키펫 구매
            if (getInsufficientCookieCount() > 0) {
                // 쿠키가 부족한 경우
                NoActionDialogPopupView(this@PetDetailActivity, popupController!!, objResource, this).show()
                return
            }

            // Example message values: with cost 100, 4 of 10 actions owned, the free point is 4,
            // the owned value is 40 and the remaining cost is 60.
            val freePoint = getFreePoint(true)
            val necessaryCookieCount = StringUtil.getCommaNumber(getActionCookieCount())    // 무료포인트를 사용하고 남은 액션의 합계
            val remainCookieCount = rawData.cookieCost - getActionCookieCount()
            val remainCost = StringUtil.getCommaNumber(remainCookieCount)
            val confirmMsg: String
            // A remaining cost of zero means every action is owned, so the full text is shown. A
            // pet the user already owns takes priority over the discount texts.
            if (remainCookieCount == 0)
                confirmMsg = getString(R.string.pet_alert_confirm_buy_with_cookie_full)
            else if (MyProfile.mpPets.hasPetId(petId)) {
                confirmMsg = String.format(getString(R.string.pet_alert_confirm_buy_with_cookie_mine), EunNunFormatter.apply(petInfo.name), "", remainCost)
            }
            else if (freePoint == 0)
                confirmMsg = String.format(getString(R.string.pet_alert_confirm_buy_with_cookie_empty), remainCost)
            else
                confirmMsg = String.format(getString(R.string.pet_alert_confirm_buy_with_cookie), freePoint, necessaryCookieCount, remainCost)

            showConfirmMessage(confirmMsg, { startBuy(false) }, null)
        }
    }

    /**
     * Every purchase starts with a server check; the flag decides in callInAppRequest whether
     * billing is used.
     */
    private fun startBuy(byInApp: Boolean){
        buyPetByInApp = byInApp
        checkServer()
    }

    private fun startMyRoom(petUid: String?) {
        val mainMenuIntent = MainActivity.getMainMenuIntent(this, "myroom")
        if (petUid != null)
            mainMenuIntent.putExtra("newPetUid", petUid)
        startActivity(mainMenuIntent)
    }

    /**
     * Checks that the server is reachable before any purchase; the result is handled inline rather
     * than through onCommandCompleted, so this command carries no CID tag.
     */
    private fun checkServer() {
        if (Logger.canLog) Logger.writeLog("showProgress-checkServer")
        showLoadingPopupView()

        JSONCommand(AppInstance.getAPIUrl("CheckServer")).listener {
            if (isActivityDestroyed) return@listener
            if (Logger.canLog) Logger.writeLog("hideProgress-checkServer")
            hideLoadingPopupView()
            val command = it as JSONCommand
            if (checkNeedUpdate(command)) return@listener

            if (command.isFailed)
                showMessage(command.errorMsg)
            else
                callInAppRequest()
        }.execute()
    }

    /**
     * Without the billing flag, a pet that can be adopted free is sent straight to the server.
     * Otherwise the store purchase starts, and for a gift the developer payload is the friend uid
     * and the message joined by a comma.
     */
    private fun callInAppRequest() {
        if (isAvailFreeAdopt() && !buyPetByInApp) {
            sendBuyPetRequest(null)
        } else {
            if (Logger.canLog) Logger.writeLog("showProgress-callInAppRequest")
            showLoadingPopupView()

            val devPayload = petGiftInfo?.let { it.friendUid + "," + it.giftMessage }
            currentInAppAdapter!!.requestPurchase(this, Constants.getProductId(petId), devPayload) { _, success
                ->
                if (isActivityDestroyed) return@requestPurchase
                hideLoadingPopupView()
                handleInAppPurchaseResult(success)
            }
        }
    }

    private fun handleSendGiftClick() {
        if (!checkLimitAvailable()) return

        selectGiftFriend()
    }

    /**
     * The chosen friend returns through onUICommand id 4, which calls handleSelectedFriend.
     */
    private fun selectGiftFriend() {
        SelectFriendPopupView(this, popupController!!,this, getString(R.string.pet_alert_select_gift_friend)).show()
    }

    private fun handleSelectedFriend(friend: HelloPetFriend) {
        petGiftInfo = PetGiftInfo(friend.memberUid, friend.name)
        inputGiftMessage()
    }

    /**
     * The message is trimmed of spaces and control characters; an empty message becomes the
     * default text, up to 20 characters are allowed, and a cancel drops the gift state.
     */
    private fun inputGiftMessage() {
        val giftInfo = petGiftInfo ?: return

        val message = String.format(getString(R.string.pet_alert_input_gift_message), giftInfo.friendName)
        showEditMessage(getString(R.string.pet_alert_give_gift), message, "", getGiftDefMessage(), { msg ->
            var giftMessage : String = msg
            giftMessage = giftMessage.trim { it <= ' ' }
            giftInfo.giftMessage = if (giftMessage.isEmpty()) getGiftDefMessage() else giftMessage
            startBuy(true)
        }).onCancel { petGiftInfo = null }.canEmpty(true).maxLength(20)
    }

    private fun getGiftDefMessage(): String {
        val petName = petInfo.name
        val defMsg = getString(R.string.park_ui_default_gift_message_josa)
        return String.format(defMsg,
                EulRulFormatter.apply(petName), "")
    }

    /**
     * Event 25 refreshes the screen from the current profile; event 82 requests all user data
     * again.
     */
    override fun onEventDispatched(eventId: Int, param: Any?) {
        when(eventId) {
            25 -> handleProfileChanged()
            82 -> requestAllUserData(true, 191)
        }
    }

    /**
     * The panel is rebuilt before updateViewSize so the spacer matches the new panel height.
     */
    private fun handleProfileChanged() {
        updateCookieCount()
        updateControlPanel()
        updateViewSize()
        updateActionProgress()
        updateVideoAdProgress()
    }

    /**
     * On success it reads the first pending purchase, copies its order id into the gift info
     * (empty if missing) and sends it to the server. A failed purchase does nothing more here.
     */
    private fun handleInAppPurchaseResult(result: Boolean) {
        if (Logger.canLog) Logger.writeLog("hideProgress-handleInAppPurchaseResult")
        val iab = currentInAppAdapter ?: return

        if (result) {
            val purchaseData = iab.myPurchases[0].purchaseData
            var orderId = JSONUtil.getJsonString(purchaseData, "orderId")
            if (orderId == null) orderId = ""
            petGiftInfo?.orderId = orderId

            sendBuyPetRequest(purchaseData)
        }
    }

    /**
     * Ends a purchase: it resets the order id, then shows the saved error, the gift sent message,
     * or the naming prompt. An error or a finished gift also clears the gift state.
     */
    private fun completeBuyPet() {
        orderId = 0
        val consumeMessage = consumeMessage
        if (consumeMessage != null) {
            showMessage(consumeMessage)
            this.consumeMessage = null
            if (petGiftInfo != null)
                petGiftInfo = null

            return
        }

        if (petGiftInfo != null) {
            // 선물완료
            val petName = petInfo.name
            val msg = getString(R.string.pet_alert_sent_gift_josa)
            showMessage(String.format(msg, EulRulFormatter.apply(petName), "",
                    petGiftInfo!!.friendName))
            petGiftInfo = null
        } else
            inputPetName()
    }

    /**
     * Consumes the first pending store purchase, then completes the flow. With no pending purchase
     * it completes at once, and with no in-app adapter it stops after saving the message.
     */
    private fun consumePurchaseItem(errorMsg: String?) {
        if (Logger.canLog) Logger.writeLog(Logger.TAG_IAB, "consumePurchaseItem Called : $errorMsg")

        consumeMessage = errorMsg

        // 이루어진 결제정보가 있는경우 처리
        val iab = currentInAppAdapter ?: return
        if (iab.myPurchases.isEmpty()) {
            if (Logger.canLog) Logger.writeLog(Logger.TAG_IAB, "No consume info")
            completeBuyPet()
            return
        }

        if (Logger.canLog) Logger.writeLog("showProgress-consumePurchaseItem")
        showLoadingPopupView()

        iab.consumePurchase(0) { _, success ->
            if (isActivityDestroyed) return@consumePurchase
            hideLoadingPopupView()
            handleInAppConsumeResult(success)
        }
    }

    /**
     * On a failed consume the user can retry with the same saved message, or leave the screen.
     */
    private fun handleInAppConsumeResult(result: Boolean) {
        if (Logger.canLog) Logger.writeLog(Logger.TAG_IAB, "handleInAppConsumeResult")
        if (Logger.canLog) Logger.writeLog("hideProgress-consumePurchaseItem")
        if (result) {
            completeBuyPet()
        } else {
            showConfirmMessage("", getString(R.string.common_alert_error_userinfo),
                    { consumePurchaseItem(consumeMessage) }, { finish() }, 3)
        }
    }

    /**
     * Marks the new pet as newly adopted and puts it at home. When three or more pets are already
     * home, the first home pet is moved out first, which keeps the home count from growing past
     * that limit.
     */
    private fun setBuyPetDefault() {
        val unnamedPetInfo = unnamedPetInfo ?: return
        unnamedPetInfo.setNewAdopted(true)

        if (MyProfile.mpPets.getHomePetCount() >= 3) {
            val petInfo = MyProfile.mpPets.getFirstHomePetInfo(true)
            if (petInfo != null) {
                MyProfile.mpPets.setIsPetAtHome(petInfo.objId, false)
            }
        }
        MyProfile.mpPets.setIsPetAtHome(unnamedPetInfo.objId, true)
    }

    /**
     * A failed rename offers a retry with the stored name. A reply without a pet list renames the
     * local copy and saves it. A reply with pets applies the profile and looks the pet up again by
     * uid, so handleSetPetName works on the server copy.
     */
    private fun handleSetPetNameCommand(command: JSONCommand) {
        if (command.isFailed) {
            showConfirmMessage("", command.errorMsg, {
                if (buyPetName == null) return@showConfirmMessage
                sendSetPetNameRequest(buyPetName!!)
            }, null, 3)
            return
        }

        val profile = command.getBody()
        if (profile.length() == 0 || JSONUtil.getJsonObject(profile, "pets") == null) {
            unnamedPetInfo?.let {
                it.name = command.data as String
            }

            MyProfile.mpPets.saveToFile(true)
        } else {
            updateMyProfile(command.getBody())
            val newPetInfo = MyProfile.mpPets
            val unnamedPetInfo = unnamedPetInfo ?: return
            this.unnamedPetInfo = newPetInfo.findMyPetInfoFromPetUid(unnamedPetInfo.objId)
        }

        handleSetPetName()
    }

    private fun requestPetInfo() {
        if (Logger.canLog) Logger.writeLog("showProgress-requestPetInfo")
        showLoadingPopupView()
        GetPetInfoCommand(false).tag(CID_GET_PET_INFO).listener(this).execute()
    }

    /**
     * Keeps the control panel under the header while it scrolls, then pins it to the top. Example:
     * with a margin of 300, an offset of 120 gives a top margin of 180, and an offset of 400 gives
     * 0.
     */
    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        val listHeader = listView.getChildAt(0)

        // The offset counts rows above the first visible one as full list heights, so any scroll
        // past the header's row already pushes it past the margin.
        val top = if (listHeader == null) 0 else -listHeader.top + listView.firstVisiblePosition * view.height
        val y = if (top < minControlPanelMargin) minControlPanelMargin - top else 0
        controlPanelParams.setMargins(0, y, 0, 0)
        controlPanel.layoutParams = controlPanelParams
    }

    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {

    }

    /**
     * Checks that the user has enough cookies against a fresh copy of the raw data, then sends an
     * action purchase with a new order id from the server time. The reply returns under
     * CID_BUY_ACTION.
     */
    private fun buyActionWithCookie() {
        val buyingAction = buyingAction ?: return

        // 쿠키 갯수
        val myProfile = MyProfile.mpProfile
        val hasCookieCount = myProfile.cookieCount

        val rawData = RawData.current.findPetData(petId) ?: return

        if (rawData.costForAction > hasCookieCount) {
            // 보유하고 있는 쿠키가 적을 때
            showConfirmMessage(getString(R.string.pet_alert_need_more_cookie), { startMyCookieActivity() }, null).messageCenterAlign()
            return
        }

        if (Logger.canLog) Logger.writeLog("showProgress-SyncPurchaseInfo")
        showLoadingPopupView()

        JSONCommand(AppInstance.getAPIUrl("SyncPurchaseInfo")).apply {
            MyProfile.addUserDataSerial(this, 0, false)
            param("petId", petId)
            param("actionId", buyingAction.actionId.toString())
            param("orderId", AppConfig.getCurrentServerTime().toString())
            tag(CID_BUY_ACTION)
            listener(this@PetDetailActivity)
            execute()
        }
    }

    /**
     * Closes any open ad session before starting a new one, so only one is open at a time; the
     * loading popup stays until onVideoAdResult.
     */
    private fun showVideoAd() {
        closeVideoAdAdapter()

        if (Logger.canLog) Logger.writeLog("showProgress-showVideoAd")
        showLoadingPopupView()
        videoAdapterClosed = false
        videoAdAdapter.start(this, this, petId)
    }

    private fun closeVideoAdAdapter() {
        if (!videoAdapterClosed) {
            videoAdAdapter.close()
            videoAdapterClosed = true
        }
    }

    /**
     * While the ad cooldown runs, the button is disabled and shows the time left, refreshed every
     * 200 ms. Example: 125,400 ms left gives 125 s, shown as 2 min 5 s; under a minute only the
     * seconds are shown. It stops when the cooldown returns 0.
     */
    private fun updateVideoAdButton() {
        if (isActivityDestroyed) return

        val container = videoAdLineView ?: return

        val curServerMilli = System.currentTimeMillis()
        val cooltimeEnd = MyProfile.mpUserActionData.getVideoAdCoolTime(curServerMilli)
        if (cooltimeEnd == 0L) {
            ControlUtil.setTextView(container, R.id.tv_action_play_video, getString(R.string.spin_ui_play_video))
            container.findViewById<View>(R.id.pet_action_1).isEnabled = true
        } else {
            val secondAll = ((cooltimeEnd - curServerMilli) / 1000).toInt()
            val minute = secondAll / 60
            val second = secondAll - minute * 60

            val videoText: String = if (minute == 0) {
                val msg = getString(R.string.mycookie_ui_petspin_video_cooltime_2)
                String.format(msg, second)
            } else {
                val msg = getString(R.string.mycookie_ui_petspin_video_cooltime)
                String.format(msg, minute, second)
            }
            container.findViewById<TextView>(R.id.tv_action_play_video).text = videoText
            container.findViewById<View>(R.id.pet_action_1).isEnabled = false

            startUpdateCommand()
        }
    }

    /**
     * Cancels any pending refresh first, so only one 200 ms refresh is ever pending.
     */
    private fun startUpdateCommand() {
        stopUpdateCommand()
        updateCommand = DelayCommand(200L).listener {
            updateVideoAdButton()
        }.execute()
    }

    private fun stopUpdateCommand() {
        updateCommand?.let {
            updateCommand = null
            it.cancel()
        }
    }

    /**
     * Success shows nothing here; failure shows a no-ad message when noAd is set, or else the
     * server error text.
     */
    override fun onVideoAdResult(succeeded: Boolean, noAd: Boolean) {
        if (isActivityDestroyed) return

        if (Logger.canLog) Logger.writeLog("hideProgress-showVideoAd")
        hideLoadingPopupView()

        if (!succeeded) {
            showMessage(getString(if (noAd) R.string.mycookie_alert_no_video_ad else R.string.json_err_server_error))
        }
    }
}
