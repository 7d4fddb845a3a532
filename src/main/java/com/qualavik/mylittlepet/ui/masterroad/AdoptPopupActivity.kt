/*
 * Shows a popup of candidate pets in a pager and walks the user through adopting one, either by an
 * in-app purchase or by paying cookies reduced by the pet's already-recorded actions. It first
 * waits for the in-app module to load product prices, then fetches pet info, and only after that
 * rebuilds the pager with prices and free-unlock flags from the profile's road state. A buy runs
 * as a chain of callbacks: server check, optional store purchase, SyncPurchaseInfo request,
 * purchase consumption, then a naming prompt and SetPetName request. Command results come back
 * through onCommandCompleted and are routed by tag, so each request must set one of the CID tags.
 * Shared fields such as selectPetId, rawData, actions, orderId, consumeMessage and unnamedPetInfo
 * carry state between these steps, so onClick must fill them before any buy starts.
 */
package com.qualavik.mylittlepet.ui.masterroad

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.billing.MyPurchase
import com.qualavik.appframework.data.formatter.EulRulFormatter
import com.qualavik.appframework.data.formatter.EunNunFormatter
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.OnCommandCompletedListener
import com.qualavik.appframework.pattern.OnEventDispatchedListener
import com.qualavik.appframework.pattern.OnUICommandListener
import com.qualavik.appframework.pattern.UICommand
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.popup.PopupButtonType
import com.qualavik.appframework.util.getDp2px
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.Logger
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
import com.qualavik.mylittlepet.pet.ObjAction
import com.qualavik.mylittlepet.pet.ObjResManager
import com.qualavik.mylittlepet.pet.ObjResource
import com.qualavik.mylittlepet.pet.PetInfo
import com.qualavik.mylittlepet.ui.main.MainActivity
import com.qualavik.mylittlepet.ui.offerwall.OfferwallActivity
import com.qualavik.mylittlepet.ui.petpark.MyCookieActivity
import com.qualavik.mylittlepet.ui.petpark.NoActionDialogPopupView
import com.qualavik.mylittlepet.ui.popups.NewBadgePopupView
import com.facebook.appevents.AppEventsLogger
import org.json.JSONObject

@SuppressLint("NonConstantResourceId")
class AdoptPopupActivity : BaseAppActivity(), OnEventDispatchedListener, View.OnClickListener, OnCommandCompletedListener, OnUICommandListener {
    /**
     * Tags attached to outgoing commands so onCommandCompleted can tell which handler gets the
     * reply.
     */
    companion object {
        private const val CID_BUY_PET = 1
        private const val CID_SET_PET_NAME = 3
        private const val CID_GET_PET_INFO = 4
    }

    @SetViewId(R.id.view_pager)
    lateinit var viewPager: ViewPager
    @SetViewId(R.id.tv_message)
    lateinit var tvMessage: TextView
    /**
     * Comma-separated pet id list from the "pets" extra; pager pages, product ids and the
     * road-state alignment are all indexed by its split order.
     */
    lateinit var petIds: String
    var rawData: RawDataPet? = null
    var objResource: ObjResource? = null
    var petInfo: PetInfo? = null
    var unnamedPetInfo: UserPetInfo? = null
    var actions = arrayOf<ObjAction>()
    var hasPetInfo = false
    var state:String? = null
    /**
     * Zero means no order is in flight; sendBuyPetRequest sets it once from server time and
     * completeBuyPet resets it, so retries of the same buy resend the same id.
     */
    var orderId: Long = 0
    var selectPetId:String? = null
    var buyPetName: String? = null
    /**
     * When non-null after a buy, completeBuyPet shows this text instead of the naming prompt.
     */
    var consumeMessage: String? = null
    var buyPetByInApp = false

    override fun preOnCreate(savedInstanceState: Bundle?) {
        super.preOnCreate(savedInstanceState)
        intent.let {
            petIds = it.getStringExtra("pets") ?: ""
            state = it.getStringExtra("state")
        }
    }

    /**
     * Returning false holds back content setup until the in-app module has loaded products for
     * every listed pet; its completion callback retries the setup so prices are available when the
     * pager is first bound.
     */
    override fun preInitContentView(savedInstanceState: Bundle?): Boolean {
        if (!super.preInitContentView(savedInstanceState)) return false
        if (inAppInitialized) return true
        val petIdSet = petIds.split(",").map {
            Constants.getProductId(it)
        }
        initInAppModule(true, petIdSet) {
            tryExecuteInitContentView()
        }
        return false
    }

    override fun initContentView() {
        connectViewIds()
        initUI()
        updatePrice()
        EventDispatcher.apply {
            registerObserver(25, this@AdoptPopupActivity)
            registerObserver(82, this@AdoptPopupActivity)
            registerObserver(98, this@AdoptPopupActivity)
        }
        reportFBEvent()
    }

    override fun getScreenName(): String {
        return "AdoptPopupActivity"
    }

    override fun getContentLayoutId(): Int {
        return R.layout.popup_mission_adopt
    }

    override fun onContentViewResume() {
        super.onContentViewResume()
        reloadData()
    }

    /**
     * Skipped while a loading popup is up so a resume during a request does not start a second
     * one; the first pass fetches pet info, later passes refresh the full user data.
     */
    fun reloadData() {
        if (popupController.getLoadingPopupView() != null) return
        if (!hasPetInfo) {
            requestPetInfo()
        } else {
            requestAllUserData(true, 191)
        }
    }

    @SuppressLint("StringFormatInvalid")
    private fun initUI() {
        // An empty string is formatted when the resource manager has no names for these ids.
        val names = EulRulFormatter.apply(ObjResManager.getPetNames(petIds) ?: "")
        val message = resources.getString(R.string.mission_adopt_message, names)
        tvMessage.text = message
        viewPager.let {
            it.setPadding(getDp2px(25f), 0, getDp2px(25f), getDp2px(20f))
            it.clipToPadding = false
            it.pageMargin = getDp2px(12f)
        }
    }

    @OnClick(R.id.btn_close)
    fun onCloseClick() {
        finish()
    }

    /**
     * Unregisters the same three event ids registered in initContentView so the dispatcher holds
     * no reference to a finished activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventDispatcher.apply {
            unregisterObserver(25, this@AdoptPopupActivity)
            unregisterObserver(82, this@AdoptPopupActivity)
            unregisterObserver(98, this@AdoptPopupActivity)
        }
    }

    /**
     * Pager buttons carry the pet id in their tag; untagged views and pets without a loadable
     * resource are ignored, and the fields set here feed every later price and buy step.
     */
    override fun onClick(v: View) {
        val tag = v.tag as String? ?: return
        selectPetId = tag
        rawData = RawData.current.findPetData(tag)
        objResource = ObjResManager.loadObjResource(this, "pet", tag) ?: return
        petInfo = objResource!!.objInfo as PetInfo
        actions = objResource!!.getActionsByType(ObjAction.ActionType.General).requireNoNulls()
        // The money button goes to the in-app purchase path; any other tagged button goes to the
        // cookie path.
        if (v.id == R.id.btn_money) {
            handleAdoptPetClick(true)
        } else {
            handleFreeAdoptPetClick(false, true)
        }
    }

    /**
     * Order of checks: an unnamed pet already owned blocks adoption, then a cookie shortfall opens
     * the no-action popup, otherwise a confirm message priced in cookies leads to startBuy(false).
     */
    fun handleFreeAdoptPetClick(isChecked: Boolean, checkNoNamePet: Boolean) {
        val rawData = rawData ?: return
        val selectPetId = selectPetId ?: return
        if (checkNoNamePet && MyProfile.mpPets.getUnnamedPetInfo() != null) {
            val view = showConfirmMessage(getString(R.string.pet_alert_has_no_name_pet), {
                startMyRoom(null)
            }, null)
            view.buttonText(PopupButtonType.OK, getString(R.string.pet_button_check_my_room))
        } else if (getInsufficientCookieCount() > 0) {
            val popup = NoActionDialogPopupView(this, popupController as LightPopupViewController, objResource!!, this as OnUICommandListener)
            popup.show()
        } else {
            val freePoint = getFreePoint(true)
            val haveCookieCount = StringUtil.getCommaNumber(getActionCookieCount())
            // This equals the sale-reduced cost; with cookieCost 100, 4 actions and 3 recorded, it
            // is 100 - 75 = 25, and it is 0 once every action is recorded.
            val remainBuyCookie = rawData.cookieCost - getActionCookieCount()
            val commaBuyCookie = StringUtil.getCommaNumber(remainBuyCookie)
            val message = if (remainBuyCookie == 0) {
                getString(R.string.pet_alert_confirm_buy_with_cookie_full)
            } else if (MyProfile.mpPets.hasPetId(selectPetId)) {
                val pn = EunNunFormatter.apply(petInfo?.name ?: "")
                String.format(getString(R.string.pet_alert_confirm_buy_with_cookie_mine), pn, "", commaBuyCookie)
            } else if (freePoint == 0) {
                String.format(getString(R.string.pet_alert_confirm_buy_with_cookie_empty), commaBuyCookie)
            } else {
                String.format(getString(R.string.pet_alert_confirm_buy_with_cookie), freePoint, haveCookieCount, commaBuyCookie)
            }
            showConfirmMessage(message, {
                startBuy(false)
            }, null)
        }
    }

    /**
     * For social-point pets this is the profile's social point; otherwise it counts general
     * actions already recorded for the selected pet, e.g. 4 actions with 1 unrecorded gives 3.
     */
    fun getFreePoint(forPrice: Boolean): Int {
        if (rawData!!.socialPoint > 0) {
            return MyProfile.mpProfile.socialPoint
        }
        val cnt = actions.size
        var unwatchedCnt = 0
        for (i in 0 until cnt) {
            if (!MyProfile.mpActions.hasPetAction(selectPetId!!, actions[i].actionId)) {
                unwatchedCnt++
            }
        }
        return cnt - unwatchedCnt
    }

    fun getMaxFreePoint(): Int {
        return if (rawData!!.socialPoint > 0) rawData!!.socialPoint else actions.size
    }

    fun getCookieCost(): Int {
        return rawData!!.cookieCost
    }

    /**
     * Part of the cost still due after the discount, using integer division: cost 100, max 4, free
     * 3 gives 100 * 1 / 4 = 25.
     */
    fun getSaledCookieCost(): Int {
        return getCookieCost() * (getMaxFreePoint() - getFreePoint(true)) / getMaxFreePoint()
    }

    /**
     * Cookies covered by recorded actions, i.e. the discount itself; with the numbers above, 100 -
     * 25 = 75.
     */
    fun getActionCookieCount(): Int {
        return getCookieCost() - getSaledCookieCost()
    }

    fun getRemainActionCookieCount(): Int {
        return getCookieCost() - getActionCookieCount()
    }

    /**
     * Compares the still-due cookies with the player's balance, e.g. 25 due and 10 held gives 15;
     * 0 means the player can pay.
     */
    fun getInsufficientCookieCount(): Int {
        val remainCookie = getRemainActionCookieCount()
        val haveCookie = MyProfile.mpProfile.cookieCount
        return if (haveCookie >= remainCookie) 0 else remainCookie - haveCookie
    }

    fun handleGetPetInfo(jcmd:JSONCommand)
    {
        // A failed pet-info fetch closes the popup once the message is dismissed, since prices
        // cannot be shown without it.
        if (!jcmd.isSucceeded) {
            showMessage(jcmd.errorMsg) {finish()}
        } else {
            hasPetInfo = true
            // the pages were bound before the sale info came: bound again with its cookie prices
            updatePrice()
            reloadData()
        }
    }

    /**
     * Reports a content view for the page currently shown, with that product's store price and
     * currency; any failure, such as no adapter yet, is swallowed so analytics never breaks the
     * screen.
     */
    fun reportFBEvent() {
        try {
            val viewedPetId = petIds.split(",")[viewPager.currentItem]
            val productId = Constants.getProductId(viewedPetId)
            val params = Bundle()
            params.putString("fb_content_type", "product")
            params.putString("fb_content_id", viewedPetId)
            params.putString("fb_currency", currentInAppAdapter!!.getItemPriceCurrency(productId))
            val logger = AppEventsLogger.newLogger(this)
            logger.logEvent("fb_mobile_content_view", currentInAppAdapter!!.getItemPriceDouble(productId), params)
        } catch (ignored: Throwable) {
        }
    }

    private fun requestPetInfo()
    {
        if (Logger.canLog) Logger.writeLog("showProgress-requestPetInfo")
        showLoadingPopupView()
        GetPetInfoCommand(false).tag(CID_GET_PET_INFO).listener(this).execute()
    }

    /**
     * Event 98 passes a pager button through onClick, the same way a direct tap does.
     */
    override fun onEventDispatched(eventId: Int, param: Any?) {
        when (eventId) {
            82 -> requestAllUserData(true, 191)
            98 -> onClick(param as View)
        }

    }

    /**
     * Replies that arrive after the activity is destroyed are dropped; otherwise the loading popup
     * is hidden before routing by tag, and a required update stops all handling.
     */
    override fun onCommandCompleted(cmd: Command) {
        if (isActivityDestroyed) return
        if (Logger.canLog) Logger.writeLog("hideProgress-commandCompleted")
        hideLoadingPopupView()
        val jcmd = cmd as JSONCommand
        if (checkNeedUpdate(jcmd)) return
        when (cmd.tag) {
            CID_GET_PET_INFO -> {
                handleGetPetInfo(jcmd)
            }
            CID_SET_PET_NAME -> {
                handleSetPetNameCommand(jcmd)
            }
            CID_BUY_PET -> {
                handleBuyPetCommand(jcmd)
            }
        }
    }

    /**
     * On failure the user can retry with the last requested name; on success the local pet record
     * is brought up to date before the adopt-finished step.
     */
    fun handleSetPetNameCommand(jcmd: JSONCommand) {
        if (!jcmd.isSucceeded) {
            showConfirmMessage("", jcmd.errorMsg, {
                sendSetPetNameRequest(buyPetName)
            }, null, 3)
        } else {
            val petObj = jcmd.getBody()
            // Without a "pets" block only the name changed, so it is copied from the command's
            // data (the requested name) and saved locally; with one the whole profile is replaced
            // and the pet is looked up again by uid.
            if (JSONUtil.getJsonObject(petObj, "pets") == null) {
                // store pet info
                unnamedPetInfo!!.name = jcmd.data as String
                MyProfile.mpPets.saveToFile(true)
            } else {
                updateMyProfile(jcmd.getBody())
                unnamedPetInfo = MyProfile.mpPets.findMyPetInfoFromPetUid(unnamedPetInfo!!.objId)
            }
            handleSetPetName()
        }

    }

    /**
     * Marks the new pet as just adopted and puts it at home; when three or more pets are already
     * home, the first one found is sent away first to make room.
     */
    fun setBuyPetDefault() {
        if (unnamedPetInfo == null) return
        unnamedPetInfo!!.setNewAdopted(true)
        if (MyProfile.mpPets.getHomePetCount() >= 3) {
            val old = MyProfile.mpPets.getFirstHomePetInfo(true)
            if (old != null) MyProfile.mpPets.setIsPetAtHome(old.objId, false)
        }
        MyProfile.mpPets.setIsPetAtHome(unnamedPetInfo!!.objId, true)
    }

    fun startMyRoom(petUid: String?) {
        val intent = MainActivity.getMainMenuIntent(this, "myroom")
        if (petUid != null) intent.putExtra("newPetUid", petUid)
        startActivity(intent)
    }

    fun handleSetPetName() {
        setBuyPetDefault()
        // Pets with five or fewer badges get the new-badge popup; otherwise a finished message
        // leads to the my-room screen focused on the new pet.
        if (MyProfile.mpPets.getMyBadgeCount(unnamedPetInfo!!.petId) <= 5) {
            val popup = NewBadgePopupView(this, popupController as LightPopupViewController, unnamedPetInfo!!.petId, unnamedPetInfo!!.objId, false)
            popup.show()
        } else {
            val roomName = MyProfile.mpRooms.getDefaultRoomInfo().roomName
            val msg = String.format(getString(R.string.pet_alert_adopt_finished), roomName)
            showMessage(msg) {
                startMyRoom(unnamedPetInfo!!.objId)
            }.buttonText(PopupButtonType.OK, getString(R.string.popup_ui_goto_see))
        }
    }

    /**
     * Error 211 goes straight to consuming the store purchase with the server's message, so that
     * message is shown afterwards instead of the naming prompt; other errors offer a retry that
     * resends the first pending purchase, or a non-store request when none is pending.
     */
    fun handleBuyPetCommand(jcmd: JSONCommand) {
        if (jcmd.isFailed) {
            if (jcmd.errorCode == 211) {
                consumePurchaseItem(jcmd.errorMsg)
            } else {
                showMessage("", jcmd.errorMsg, {
                    if (currentInAppAdapter != null && currentInAppAdapter!!.myPurchases.isNotEmpty()) {
                        sendBuyPetRequest((currentInAppAdapter!!.myPurchases[0] as MyPurchase).purchaseData)
                    } else {
                        sendBuyPetRequest(null)
                    }
                }, 3)
            }
        } else {
            updateMyProfile(jcmd.getBody())
            consumePurchaseItem(null)
            // report to Facebook
            val price = jcmd.data as Int?
            if (price != null) {
                try {
                    val params = Bundle()
                    params.putString("fb_content_type", "product")
                    params.putString("fb_content_id", "pet")
                    val logger = AppEventsLogger.newLogger(this)
                    logger.logEvent("fb_mobile_spent_credits", price.toFloat(), params)
                } catch (ignored: Throwable) {
                }
            }
        }
    }

    fun updateMyProfile(loginData: JSONObject?) {
        loginData?.let {
            MyProfile.setLoginData(loginData, false)
        }
    }

    /**
     * Builds the SyncPurchaseInfo request; without store data the type is chosen by precedence
     * heart, then social point, then cookie, and with store data each key is copied as a string
     * parameter.
     */
    fun sendBuyPetRequest(purchaseData: JSONObject?) {
        if (orderId == 0L) orderId = AppConfig.getCurrentServerTime()
        if (Logger.canLog) Logger.writeLog("showProgress-sendBuyPetRequest")
        showLoadingPopupView()
        // Cleared so a message from an earlier failed consume cannot replace the naming prompt of
        // this buy.
        consumeMessage = null
        val jcmd = JSONCommand(AppInstance.getAPIUrl("SyncPurchaseInfo"))
        MyProfile.addUserDataSerial(jcmd, 0, false)
        var hasOrderId = false
        if (purchaseData == null) {
            if (rawData!!.heartCnt > 0) { // can adopt by heart
                jcmd.param("type", "H")
            } else if (rawData!!.socialPoint > 0) {
                jcmd.param("type", "S")
            } else {
                jcmd.param("type", "C")
                jcmd.data(rawData!!.cookieCost)
            }
        } else {
            val it = purchaseData.keys()
            while (it.hasNext()) {
                val key = it.next()
                if ("orderId" == key) hasOrderId = true
                val value = JSONUtil.getJsonString(purchaseData, key, "")!!
                jcmd.param(key, value)
            }
            // Store data lacking an orderId gets the locally kept one, so the server sees the same
            // id across retries.
            if (!hasOrderId) {
                jcmd.param("orderId", orderId.toString())
            }
        }
        jcmd.param("petId", petInfo?.objId ?: "")
        jcmd.tag(CID_BUY_PET).listener(this).execute()
    }

    /**
     * Rebuilds the pager and opens the first pet whose road-state flag is '0', but only when the
     * state has one character per pet; e.g. pets "a,b,c" with state "110" open page 2, else page
     * 0.
     */
    fun updatePrice() {
        val petIdArray = petIds.split(",")
        var selectIndex = 0
        val state = MyProfile.mpProfile.roadProc.state
        if (petIdArray.size - state.length == 0) {
            val index = state.indexOf("0")
            if (index != -1) selectIndex = index
        }
        val fragmentManager = supportFragmentManager
        viewPager.adapter = AdoptAdapter(fragmentManager)
        viewPager.setCurrentItem(selectIndex, true)
    }

    private fun handleAdoptPetClick(checkNoNamePet: Boolean) {
        // A pending store purchase must be finished first; the dialog offers to complete it in the
        // pet park.
        if (!checkIncompletePurchase()) return
        if (checkNoNamePet && MyProfile.mpPets.getUnnamedPetInfo() != null) {
            val view = showConfirmMessage(getString(R.string.pet_alert_has_no_name_pet), {
                startMyRoom(null)
            }, null)
            view.buttonText(PopupButtonType.OK, getString(R.string.pet_button_check_my_room))
        } else {
            startBuy(true)
        }
    }

    /**
     * The flag is read later by callInAppRequest, after the async server check, to pick the store
     * or non-store path.
     */
    private fun startBuy(byInApp: Boolean) {
        buyPetByInApp = byInApp
        checkServer()
    }

    private fun checkServer() {
        if (Logger.canLog) Logger.writeLog("showProgress-checkServer")
        showLoadingPopupView()
        val jcmd = JSONCommand(AppInstance.getAPIUrl("CheckServer"))
        jcmd.listener { cmd ->
            if (Logger.canLog) Logger.writeLog("hideProgress-checkServer")
            hideLoadingPopupView()
            val jcmd2 = cmd as JSONCommand
            // Same update check as onCommandCompleted, since this command uses its own listener
            // instead of the activity.
            if (checkNeedUpdate(jcmd2)) return@listener
            if (cmd.isFailed) {
                showMessage(jcmd2.errorMsg)
            } else {
                callInAppRequest()
            }
        }.execute()
    }

    private fun callInAppRequest() {
        if (!buyPetByInApp) {
            sendBuyPetRequest(null)
            return
        }
        if (Logger.canLog) Logger.writeLog("showProgress-callInAppRequest")
        showLoadingPopupView()
        // On a successful store purchase the first pending purchase's data is sent to the server;
        // the loading popup is left up for that request.
        currentInAppAdapter?.requestPurchase(this, Constants.getProductId(selectPetId!!), "") { adapter, isSucceeded ->
            if (isSucceeded) {
                sendBuyPetRequest((currentInAppAdapter!!.myPurchases[0] as MyPurchase).purchaseData);
            }
        }
    }

    private fun startMyCookieActivity() {
        startActivity(Intent(this, MyCookieActivity::class.java))
    }

    private fun checkIncompletePurchase(): Boolean {
        if (currentInAppAdapter != null && currentInAppAdapter!!.myPurchases.isNotEmpty()) {
            val msg = getString(R.string.park_alert_has_incomplete_transaction)
            val dlg = showConfirmMessage("", msg, { showPetPark() }, null)
            dlg.buttonText(PopupButtonType.OK, getString(R.string.common_button_complete))
            dlg.buttonText(PopupButtonType.Cancel, getString(R.string.common_button_later))
            return false
        }
        return true
    }

    /**
     * Final step of a buy: clears the order id so the next buy gets a new one, then either shows
     * the stored consume message or asks for a name.
     */
    private fun completeBuyPet() {
        // adopt done
        orderId = 0
        if (consumeMessage != null) {
            showMessage(consumeMessage!!)
            consumeMessage = null
        } else {
            inputPetName()
        }
    }

    /**
     * Nothing is asked when the profile has no unnamed pet; names are limited to 8 characters.
     */
    private fun inputPetName() {
        unnamedPetInfo = MyProfile.mpPets.getUnnamedPetInfo()
        if (unnamedPetInfo == null) return
        showEditMessage(getString(R.string.myroom_ui_pet_name),
                getString(R.string.pet_alert_name_new_pet), "", "",
                {text -> sendSetPetNameRequest(text) })
                .maxLength(8)
    }

    /**
     * A failed consume lets the user retry with the same stored message or close the popup.
     */
    private fun handleInAppConsumeResult(success: Boolean) {
        if (Logger.canLog) Logger.writeLog(Logger.TAG_IAB, "handleInAppConsumeResult")
        if (Logger.canLog) Logger.writeLog("hideProgress-consumePurchaseItem")
        hideLoadingPopupView()
        if (success) { // consume success
            completeBuyPet()
        } else {
            showConfirmMessage("", getString(R.string.common_alert_error_userinfo),
                    { consumePurchaseItem(consumeMessage) },
                    { finish() },
                    3)
        }
    }

    /**
     * The name is kept so a failed request can be retried, and it is also attached as command data
     * for the reply handler to copy into the local record.
     */
    private fun sendSetPetNameRequest(petName: String?) {
        buyPetName = petName
        if (Logger.canLog) Logger.writeLog("showProgress-sendSetPetNameRequest")
        showLoadingPopupView()
        val jcmd = JSONCommand(AppInstance.getAPIUrl("SetPetName"))
        MyProfile.addUserDataSerial(jcmd, 1, false)
        if (petName != null) {
            jcmd.param("name", petName)
        }
        jcmd.param("petUid", unnamedPetInfo!!.objId).tag(CID_SET_PET_NAME).data(petName).listener(this).execute()
    }

    /**
     * The message is stored before consuming so completeBuyPet can show it; with no pending store
     * purchase, as on cookie buys, the buy completes at once.
     */
    private fun consumePurchaseItem(errMsg: String?) {
        if (Logger.canLog) Logger.writeLog(Logger.TAG_IAB, "consumePurchaseItem Called : $errMsg")
        consumeMessage = errMsg
        if (currentInAppAdapter!!.myPurchases.isEmpty()) {
            if (Logger.canLog) Logger.writeLog(Logger.TAG_IAB, "No consume info")
            completeBuyPet()
            return
        }
        if (Logger.canLog) Logger.writeLog("showProgress-consumePurchaseItem")
        showLoadingPopupView()
        currentInAppAdapter!!.consumePurchase(0) { _, success -> handleInAppConsumeResult(success) }
    }

    private fun showPetPark() {
        val intent = MainActivity.getMainMenuIntent(this, "petpark")
        intent.putExtra("complete", true)
        startActivity(intent)
    }

    private fun showFreeOfferWall() {
        startActivity(Intent(this, OfferwallActivity::class.java))
    }

    /**
     * Receives commands from popups given this activity as listener, such as the no-action dialog
     * opened on a cookie shortfall.
     */
    override fun onUICommand(uiCommand: UICommand) {
        when (uiCommand.commandId) {
            3 -> showMessage(uiCommand.objParam as String?)
            12 -> showFreeOfferWall()
            18 -> startMyCookieActivity()
        }
    }

    /**
     * The road state covers the last state.length pages; pages before that are never free-open,
     * and each later page reads its own state character.
     */
    private inner class AdoptAdapter internal constructor(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        override fun getCount(): Int {
            return petIds.split(",").size
        }

        override fun getItem(position: Int): Fragment {
            val petId = petIds.split(",")[position]
            val productId = Constants.getProductId(petId)
            val state = MyProfile.mpProfile.roadProc.state
            val petCount = count
            // E.g. 3 pets with state "01": page 0 comes before the state, page 1 reads '0', page 2
            // reads '1' and is marked free-open.
            return if (state.isEmpty() || position < petCount - state.length) {
                val itemPrice = currentInAppAdapter!!.getItemPrice(productId)
                AdoptFragment.newInstance(false, petId, itemPrice ?: "")
            } else {
                val isFreeOpen = state[position - (petCount - state.length)] == '1'
                val itemPrice = currentInAppAdapter!!.getItemPrice(productId)
                AdoptFragment.newInstance(isFreeOpen, petId, itemPrice ?: "")
            }
        }
    }
}
