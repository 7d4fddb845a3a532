/*
 * Drives a cookie store screen that lists cookie items and pet packages, sells them through an
 * in-app billing adapter and offers rewarded video ads. On resume it loads pet info once, then
 * queries store prices and rebuilds both lists; later resumes reload all user data instead. A
 * purchase moves through requestPurchase, a SyncPurchaseInfo server call, consumePurchase and a
 * result message, with purchasingInfo holding the selected item for the whole chain. Server
 * commands report back through onCommandCompleted, which routes by the CID_ tags. Two
 * self-rescheduling DelayCommand loops refresh the package countdown and the video-ad cooltime
 * while the screen is active.
 */
package com.qualavik.mylittlepet.ui.petpark

import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.billing.MyPurchase
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.OnCommandCompletedListener
import com.qualavik.appframework.pattern.OnEventDispatchedListener
import com.qualavik.appframework.popup.PopupButtonType
import com.qualavik.appframework.util.AppUtil
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.appframework.util.dp2px
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.singleClick
import com.qualavik.appframework.util.StringUtil
import com.qualavik.appframework.util.toHtml
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.base.BaseAppActivity
import com.qualavik.mylittlepet.commands.GetPetInfoCommand
import com.qualavik.mylittlepet.data.CookieInfo
import com.qualavik.mylittlepet.data.ExclamationData
import com.qualavik.mylittlepet.data.PackageItemInfo
import com.qualavik.mylittlepet.data.UserPetInfo
import com.qualavik.mylittlepet.global.AchievementManager
import com.qualavik.mylittlepet.global.AppConfig
import com.qualavik.mylittlepet.global.Constants
import com.qualavik.mylittlepet.global.ExclamationMngr
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.global.RawData
import com.qualavik.mylittlepet.pet.ObjResManager
import com.qualavik.mylittlepet.pet.PetControl
import com.qualavik.mylittlepet.ui.main.MainActivity
import com.qualavik.mylittlepet.util.setTextView
import com.qualavik.mylittlepet.videoad.AdColonyVideoAdAdapter
import com.qualavik.mylittlepet.videoad.AdmobVideoAdAdapter
import com.qualavik.mylittlepet.videoad.TapjoyVideoAdAdapter
import com.qualavik.mylittlepet.videoad.VideoAdAdapter
import com.qualavik.mylittlepet.videoad.VideoAdAdapterListener

import org.json.JSONObject

/**
 * Listens to command completion, dispatched events and video-ad results, and all three callbacks
 * end up in this activity's own handlers.
 */
class MyCookieActivity : BaseAppActivity(),
    OnCommandCompletedListener, OnEventDispatchedListener, VideoAdAdapterListener {
    /**
     * The CID_ values are set as command tags and read back in onCommandCompleted to pick the
     * matching handler.
     */
    companion object {
        private const val CID_SYNC_PURCHASE_INFO = 1
        private const val CID_SET_PET_NAME = 2
        private const val CID_GET_PET_INFO = 3
    }

    @SetViewId(R.id.cookie_list_view)
    private lateinit var cookieListView: LinearLayout
    @SetViewId(R.id.package_list_view)
    private lateinit var packageListView: LinearLayout
    @SetViewId(R.id.iv_dog_with_cookie)
    private lateinit var ivDog: View
    @SetViewId(R.id.btn_cookie_chance)
    private lateinit var btnCookieChance: ImageButton
    @SetViewId(R.id.tv_first_chance)
    private lateinit var tvFirstChance: TextView
    @SetViewId(R.id.ad_pet_control)
    private lateinit var petControl: PetControl
    /**
     * Kept so the countdown loop in updatePackageRemainTime can find its text view; it stays null
     * until updateList builds the package header, and the loop does nothing while it is null.
     */
    private var packageHeader: View? = null

    @SetViewId(R.id.view_video_ad_separator)
    private lateinit var vAdSeparator: View
    @SetViewId(R.id.btn_admob_video_ad)
    private lateinit var btnAdmobVideoAd: View
    @SetViewId(R.id.btn_adcolony_video_ad)
    private lateinit var btnAdColonyVideoAd: View
    @SetViewId(R.id.layer_video_cooletime)
    private lateinit var layerVideoCooltime: View
    @SetViewId(R.id.layer_video_ad_buttons)
    private lateinit var layerVideoAdButtons: View
    @SetViewId(R.id.layer_video_ad)
    private lateinit var layerVideoAd: View
    @SetViewId(R.id.tv_video_ad_cooltime)
    private lateinit var tvVideoAdCooltime: TextView

    /**
     * The pending cooltime refresh; startUpdateCommand and stopUpdateCommand cancel it so only the
     * command stored here stays scheduled.
     */
    private var updateCommand: Command? = null
    /**
     * Holds the CookieInfo or PackageItemInfo being bought, from selection through the sync
     * request and the consume result; handleConsumeResult treats null as the completion of a
     * leftover purchase.
     */
    private var purchasingInfo: Any? = null
    /**
     * Becomes true after the first successful pet info load, after which resumes reload all user
     * data instead of pet info.
     */
    private var hasPetInfo: Boolean = false
    /**
     * Set only while a cookie purchase is in flight, so onContentViewResume skips its refresh and
     * reload while the billing result is still pending.
     */
    private var isPurchasing: Boolean = false
    /**
     * The unnamed pet shown in the naming popup; the SetPetName request and its handler both read
     * it.
     */
    private var namingPetInfo: UserPetInfo? = null
    private var receivedPetName: String? = null

    /**
     * Video ad adapters keyed by name; startVideoAd looks them up by the same key strings.
     */
    private val adapterHashMap: HashMap<String, VideoAdAdapter> = HashMap()
    private var currentAdapter: VideoAdAdapter? = null

    /**
     * Registers three adapters and initialises each one before the content view is built, so a
     * button tap can start one right away.
     */
    override fun preOnCreate(savedInstanceState: Bundle?) {
        super.preOnCreate(savedInstanceState)
        adapterHashMap["tapjoy"] = TapjoyVideoAdAdapter("VideoAd")
        adapterHashMap["adcolony"] = AdColonyVideoAdAdapter("ADCOLONY_APP_ID", "ADCOLONY_ZONE_ID")
        adapterHashMap["admob"] = AdmobVideoAdAdapter("ADMOB_AD_UNIT_ID", "VIDEO")
        initVideoAdapters()
    }

    override fun initContentView() {
        connectViewIds()

        updateCookieCount()
        updateList()
        // These observers must stay paired with the unregister calls in onDestroy, or the
        // dispatcher would keep calling a destroyed activity.
        EventDispatcher.registerObserver(83, this)
        EventDispatcher.registerObserver(25, this)

        // 펫 초기화
        val center = 45f.dp2px
        // The pet is shown as a fixed picture: it can't move or be touched, and it is placed at
        // the same 45dp offset on both axes.
        petControl.canMove = false
        petControl.isTouchable = false
        petControl.moveObjPosition(Point(center, center), true)
        petControl.setResInfo("pet", "2002")

        // Also starts the cooltime refresh loop when a video ad is on cooldown.
        updateVideoAdButton()
    }

    /**
     * Closing the current adapter here releases any video ad still loading or playing when the
     * screen goes away.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventDispatcher.unregisterObserver(83, this)
        EventDispatcher.unregisterObserver(25, this)
        closeVideoAdAdapter()
    }

    @OnClick(R.id.btn_close)
    fun onCloseClick() {
        finish()
    }

    @OnClick(R.id.btn_cookie_history)
    fun onHistoryClick() {
        showCookieHistory()
    }

    @OnClick(R.id.btn_agreement)
    fun onAgreementClick() {
        showAgreement()
    }

    /**
     * Starts the adapter stored under the "admob" key.
     */
    @OnClick(R.id.btn_admob_video_ad)
    fun onTapjoyClick() {
        startVideoAd("admob")
    }

    @OnClick(R.id.btn_adcolony_video_ad)
    fun onAdColonyClick() {
        startVideoAd("adcolony")
    }

    @OnClick(R.id.btn_cookie_chance)
    fun onCookieChanceClick() {
        showCookieChanceDesc()
    }

    private fun initVideoAdapters() {
        for (adapter in adapterHashMap.values) {
            adapter.init(this, null)
        }
    }

    /**
     * Until the "cookie" achievement is reached, the animated chance button and the first-chance
     * text show; afterwards the button is hidden, the dog image appears and the regular
     * description is used.
     */
    private fun updateCookieChanceButton() {
        val isFirstCookie = !AchievementManager.isAchieved("cookie")
        val firstChanceText = getString(if (isFirstCookie) R.string.mycookie_ui_first_chance_desc else R.string.mycookie_ui_cookie_desc)
        tvFirstChance.text = firstChanceText
        (btnCookieChance.drawable as AnimationDrawable).start()
        // The animation is started before the visibility is chosen, so it also runs while the
        // button is hidden.
        btnCookieChance.visibility = if (isFirstCookie) View.VISIBLE else View.GONE
        ivDog.visibility = if (isFirstCookie) View.GONE else View.VISIBLE
    }

    /**
     * Confirming the popup opens the first-buy URL; the OK button is relabelled as an event-detail
     * button.
     */
    private fun showCookieChanceDesc() {
        showMessage(getString(R.string.mycookie_alert_cookie_chance)) {
            val url = getString(R.string.etc_url_first_buy)
            AppUtil.executeUrl(applicationContext, url)
        }.buttonText(PopupButtonType.OK, getString(R.string.common_button_event_detail))
    }

    private fun showAgreement() {
        val url = getString(R.string.etc_url_refund_agreement)
        AppUtil.executeUrl(this, url)
    }

    /**
     * Storing the header before the first countdown update lets updatePackageRemainTime find its
     * text view right away.
     */
    private fun createPackageHeaderView(): View {
        val headerView = safeInflate(R.layout.view_package_header)
        packageHeader = headerView
        updatePackageRemainTime()
        return headerView
    }

    /**
     * Rewrites the remaining package time and schedules itself again 250 ms later; the chain stops
     * once the activity is paused and is restarted from onContentViewResume.
     */
    private fun updatePackageRemainTime() {
        val headerView = packageHeader ?: return
        val tvPackageRemainTime: TextView = headerView.findViewById(R.id.tv_package_remain_time)
        // Negative remaining time is clamped to zero, so an expired package shows all zeros
        // instead of negative values.
        var leftTime: Long = MyProfile.mpProfile.getPackageEndDate() - AppConfig.getCurrentServerTime()
        if (leftTime < 0) leftTime = 0
        // Splits milliseconds into days, hours, minutes and seconds; for example 93,784,000 ms
        // gives 93784 s, 1563 min, 26 h and 1 day, which reduce to 1 day, 2 h, 3 min and 4 s.
        var leftSec = (leftTime / 1000).toInt()
        val leftMin = leftSec / 60
        val leftHour = leftMin / 60
        val leftDays = leftHour / 24
        leftSec -= leftMin * 60
        val leftMinutes = leftMin - leftHour * 60
        val leftHours = leftHour - leftDays * 24
        val title = getString(R.string.mycookie_ui_package_remain_time)
        val remainTimeText = String.format(title, leftDays, leftHours, leftMinutes, leftSec)
        tvPackageRemainTime.text = remainTimeText.toHtml

        DelayCommand(250).listener {
            if (isActivityPaused) return@listener
            updatePackageRemainTime()
        }.execute()
    }

    /**
     * Fills one package row with its title, cookie and spin counts, a fixed display of the package
     * pet and its prices; the price shows "-" until queryCookiePrices has filled it.
     */
    private fun setPackageItemView(convertView: View, info: PackageItemInfo) {
        var strFormat = getString(R.string.mycookie_ui_package_title)
        var strTitle = String.format(strFormat, ObjResManager.getPetName(info.petId))
        ControlUtil.setTextView(convertView, R.id.tv_package_name, strTitle)
        strFormat = getString(R.string.mycookie_ui_package_cookie_count)
        strTitle = String.format(strFormat, StringUtil.getCommaNumber(info.cookie))
        ControlUtil.setTextView(convertView, R.id.tv_cookie_count, strTitle)
        strFormat = getString(R.string.mycookie_ui_package_spin_count)
        strTitle = String.format(strFormat, StringUtil.getCommaNumber(info.spin))
        ControlUtil.setTextView(convertView, R.id.tv_spin_count, strTitle)
        val petCtrl = convertView.findViewById<PetControl>(R.id.pet_control)
        petCtrl.canMove = false
        petCtrl.isTouchable = false
        petCtrl.isDraggable = false
        petCtrl.viewScale = 0.8f
        petCtrl.blockPetBalloon = true
        val center = (150f / 2).dp2px
        // Both coordinates are halved with integer division; at density 2 the 75dp center gives
        // 150px and x = 75, while 83.5dp gives 167px and y = 83.
        petCtrl.moveObjPosition(Point(center / 2, 83.5f.dp2px / 2), true)
        petCtrl.resetEvent = "petpark"
        petCtrl.setResInfo("pet", info.petId)
        ControlUtil.setTextView(convertView, R.id.tv_pet_name, ObjResManager.getPetName(info.petId))
        ControlUtil.setTextView(convertView, R.id.tv_org_price, StringUtil.getCommaNumber(info.orgPrice))
        ControlUtil.setTextView(convertView, R.id.tv_cookie_price, info.price)
        // The click handler reads the item back from the view tag, so it always acts on the info
        // currently bound to this view and ignores views carrying any other tag.
        convertView.tag = info
        convertView.singleClick {
            val info = it.tag as? PackageItemInfo ?: return@singleClick
            onPackageSelected(info)
        }
    }

    /**
     * Any previously started adapter is closed first so only one video ad runs at a time; an
     * unknown key returns before the loading popup is shown.
     */
    private fun startVideoAd(adapterName: String) {
        closeVideoAdAdapter()

        val adapter = adapterHashMap[adapterName] ?: return
        currentAdapter = adapter
        showLoadingPopupView()
        adapter.start(this, this)
    }

    /**
     * The field is cleared before close is called, so a second call does nothing.
     */
    private fun closeVideoAdAdapter() {
        val adapter = currentAdapter ?: return
        currentAdapter = null
        adapter.close()
    }

    /**
     * Shows the profile's cookie count with comma grouping on the history button and then
     * refreshes the first-chance state.
     */
    private fun updateCookieCount() {
        val countStr = String.format("%s", StringUtil.getCommaNumber(MyProfile.mpProfile.cookieCount))
        ControlUtil.setTextView(this, R.id.btn_cookie_history, countStr)
        updateCookieChanceButton()
    }

    private fun showCookieHistory() {
        startActivity(Intent(this, CookieHistoryActivity::class.java))
    }

    /**
     * The current ad adapter is resumed even during a purchase; everything after the isPurchasing
     * check is skipped until handlePurchaseResult clears the flag.
     */
    override fun onContentViewResume() {
        super.onContentViewResume()
        currentAdapter?.onResume()

        if (isPurchasing) return

        updateVideoAdButton()
        // Restarts the countdown loop that stopped when the activity paused.
        updatePackageRemainTime()
        handleOnResume()
    }

    private fun handleOnResume() {
        if (hasPetInfo) {
            requestAllUserData(true, 28)
        } else {
            requestPetInfos()
        }
    }

    /**
     * Cancelling the cooltime loop here keeps it from reworking views while the screen is not
     * visible.
     */
    override fun onContentViewPause() {
        super.onContentViewPause()
        currentAdapter?.onPause()

        stopUpdateCommand()
    }

    /**
     * Shows the loading popup, which onCommandCompleted hides once the command finishes.
     */
    private fun requestPetInfos() {
        showLoadingPopupView()
        GetPetInfoCommand(false).tag(CID_GET_PET_INFO).listener(this).execute()
    }

    /**
     * Every tagged command ends here; the loading popup is hidden for any result, and callbacks
     * that arrive after destruction are ignored.
     */
    override fun onCommandCompleted(command: Command) {
        if (isActivityDestroyed) return
        hideLoadingPopupView()
        when (command.tag) {
            CID_GET_PET_INFO -> handleGetPetInfoCommand(command as JSONCommand)
            CID_SYNC_PURCHASE_INFO -> handleSyncPurchaseInfoCommand(command as JSONCommand)
            CID_SET_PET_NAME -> handleSetPetNameCommand(command as JSONCommand)
        }
    }

    /**
     * On failure, the popup retries the request or closes the screen; on success, price queries
     * start.
     */
    private fun handleGetPetInfoCommand(command: JSONCommand) {
        if (command.isFailed) {
            showConfirmMessage("", command.errorMsg, {
                requestPetInfos()
            }, {
                finish()
            }, 3)
        } else {
            hasPetInfo = true
            queryCookiePrices()
        }
    }

    /**
     * After the base handling, the cookie count and video ad buttons are redrawn from the reloaded
     * user data.
     */
    override fun handleOnUserDataReady(succeeded: Boolean) {
        super.handleOnUserDataReady(succeeded)
        updateCookieCount()
        updateVideoAdButton()
    }

    /**
     * Collects the billing item ids of all cookie items and packages and asks the in-app module
     * for their prices; with no ids at all it shows an alert that closes the screen.
     */
    private fun queryCookiePrices() {
        val itemIds: ArrayList<String> = ArrayList()

        val cookieInfos = RawData.current.cookieInfos
        for (cookieInfo in cookieInfos) {
            itemIds.add(cookieInfo.itemId)
        }

        val packageInfos = RawData.current.packageInfos
        for (packageInfo in packageInfos) {
            itemIds.add(packageInfo.itemId)
        }

        if (itemIds.isEmpty()) {
            hideLoadingPopupView()
            showNoInfoAlert()
            return
        }

        initInAppModule(true, itemIds) {
            // The callback assumes the in-app module has set currentInAppAdapter before it is
            // called.
            val adapter = currentInAppAdapter!!

            val infos = RawData.current.cookieInfos
            for (info in infos) {
                val itemPrice = adapter.getItemPrice(info.itemId)
                // Items the store returns no price for show "-".
                info.price = itemPrice ?: "-"
            }

            val packages = RawData.current.packageInfos
            for (`package` in packages) {
                val itemPrice = adapter.getItemPrice(`package`.itemId)
                `package`.price = itemPrice ?: "-"
            }

            // The lists are rebuilt so the new prices show, and then any unconsumed purchase left
            // from before is reported.
            updateList()

            checkInnompletedPurchase()
        }
    }

    private fun showNoInfoAlert() {
        showMessage(getString(R.string.store_ui_failed_price_query)) { finish() }
    }

    /**
     * A null info leaves the slot invisible but still taking its space, so a lone last item keeps
     * the pair layout aligned; its null tag makes clicks on it do nothing.
     */
    private fun setCookieItemView(convertView: View, info: CookieInfo?) {
        convertView.visibility = if (info == null) View.INVISIBLE else View.VISIBLE
        convertView.tag = info
        if (info != null) {
            val cookieCount = StringUtil.getCommaNumber(info.count)
            val bonus = info.bonus
            var bonusCount = ""
            // A bonus of zero leaves the bonus text empty instead of formatting "0".
            if (bonus != 0) {
                val bonusPrefix = getString(R.string.store_ui_bonus_count)
                bonusCount = String.format(bonusPrefix, StringUtil.getCommaNumber(bonus))
            }
            ControlUtil.setTextView(convertView, R.id.tv_cookie_count, cookieCount)
            ControlUtil.setTextView(convertView, R.id.tv_bonus_count, bonusCount)
            ControlUtil.setTextView(convertView, R.id.tv_cookie_price, info.price)
        }
        convertView.singleClick {
            val info = it.tag as? CookieInfo ?: return@singleClick
            onCookieSelected(info)
        }
    }

    /**
     * A leftover unconsumed purchase blocks new purchases, and the user is sent to complete it
     * first.
     */
    private fun onCookieSelected(info: CookieInfo) {
        if (!checkInnompletedPurchase()) return
        purchasingInfo = info
        showLoadingPopupView()

        // Set before the billing request so the resume it causes does not trigger the refresh in
        // onContentViewResume.
        isPurchasing = true

        // If the in-app adapter is not ready, nothing is requested, the loading popup stays up and
        // isPurchasing stays true.
        currentInAppAdapter?.requestPurchase(this, info.itemId, null) { adapter, isSucceeded ->
            handlePurchaseResult(isSucceeded)
        }
    }

    /**
     * Same flow as onCookieSelected, but isPurchasing is not set here.
     */
    private fun onPackageSelected(info: PackageItemInfo) {
        if (!checkInnompletedPurchase()) return
        purchasingInfo = info
        showLoadingPopupView()

        currentInAppAdapter?.requestPurchase(this, info.itemId, null) { adapter, isSucceeded ->
            handlePurchaseResult(isSucceeded)
        }
    }

    /**
     * Event 83 reloads all user data and event 25 only redraws the cookie count.
     */
    override fun onEventDispatched(eventId: Int, param: Any?) {
        when (eventId) {
            83 -> requestAllUserData(true, 28)
            25 -> updateCookieCount()
        }
    }

    /**
     * Shows the video ad section only when RawData allows it, then shows either the ad buttons or
     * a cooltime countdown that refreshes every 200 ms.
     */
    private fun updateVideoAdButton() {
        if (isActivityDestroyed) return

        val canVideoAd = RawData.current.getCanVideoAd()
        if (canVideoAd) {
            layerVideoAd.visibility = View.VISIBLE

            val videoAdView = RawData.current.videoAdView
            // The desc text uses the second and third "/"-separated parts, so the string needs at
            // least three parts.
            val params: List<String> = videoAdView.split("/")
            val str = getString(R.string.mycookie_ui_video_ad_desc)
            val desc = String.format(str, params[1], params[2])
            ControlUtil.setTextView(this, R.id.tv_video_ad_desc, desc)

            val nowTime: Long = System.currentTimeMillis()
            // A cooltime of 0 means an ad can be watched now; any other value is treated as an end
            // time in milliseconds compared with the device clock.
            val cooltime = MyProfile.mpUserActionData.getVideoAdCoolTime(nowTime)
            if (cooltime == 0L) {
                layerVideoCooltime.visibility = View.GONE
                layerVideoAdButtons.visibility = View.VISIBLE

                var show = RawData.current.videoAds.contains("admob")
                btnAdmobVideoAd.visibility = if (show) View.VISIBLE else View.GONE

                show = RawData.current.videoAds.contains("adcolony")
                btnAdColonyVideoAd.visibility = if (show) View.VISIBLE else View.GONE

                // The separator shows only when both ad buttons are visible.
                vAdSeparator.visibility = if (btnAdmobVideoAd.visibility == View.VISIBLE && btnAdColonyVideoAd.visibility == View.VISIBLE) View.VISIBLE else View.GONE
            } else {
                layerVideoCooltime.visibility = View.VISIBLE
                layerVideoAdButtons.visibility = View.GONE
                // For example 125,400 ms remaining gives 125 s, which splits into 2 min and 5 s;
                // under one minute the shorter seconds-only format is used.
                var sec = ((cooltime - nowTime) / 1000).toInt()
                val min = sec / 60
                sec -= min * 60

                val timeDesc: String
                if (min == 0) {
                    val str = getString(R.string.mycookie_ui_tapjoy_video_cooltime_2)
                    timeDesc = String.format(str, sec)
                } else {
                    val str = getString(R.string.mycookie_ui_tapjoy_video_cooltime)
                    timeDesc = String.format(str, min, sec)
                }
                tvVideoAdCooltime.text = timeDesc
                // The loop keeps calling this method until the cooltime reaches 0, and the button
                // branch then stops scheduling.
                startUpdateCommand()
            }
        } else {
            layerVideoAd.visibility = View.GONE
        }
    }

    /**
     * The previous command is cancelled first, so overlapping calls never leave two refresh chains
     * in this field.
     */
    private fun startUpdateCommand() {
        stopUpdateCommand()
        updateCommand = DelayCommand(200)
            .listener { updateVideoAdButton() }
            .execute()
    }

    private fun stopUpdateCommand() {
        updateCommand?.let {
            updateCommand = null
            it.cancel()
        }
    }

    /**
     * Rebuilds both lists from RawData; the package list and its header appear only when the
     * profile's showPackage is set.
     */
    private fun updateList() {
        packageListView.removeAllViews()
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        val showPackage = MyProfile.mpProfile.showPackage
        if (showPackage) {
            val header = createPackageHeaderView()
            packageListView.addView(header, params)

            val packages = RawData.current.packageInfos
            val petNamePet = getString(R.string.achievement_reward_pet)
            for (packageInfo in packages) {
                // Packages whose pet name equals the achievement reward pet string are left out of
                // the list.
                if (petNamePet == ObjResManager.getPetName(packageInfo.petId)) continue
                val convertView = safeInflate(R.layout.row_package_item)
                setPackageItemView(convertView, packageInfo)
                packageListView.addView(convertView, params)
            }

            // The extra package info line shows only while the "cookie" achievement has not been
            // reached.
            val bCookieQuest = AchievementManager.isAchieved("cookie")
            if (!bCookieQuest) {
                val tvInfo = TextView(this)
                tvInfo.setTextSize(10f)
                tvInfo.setTextColor(Color.BLACK)
                tvInfo.text = getString(R.string.mycookie_ui_package_info)
                tvInfo.setPadding(0, 10f.dp2px, 0, 0)
                packageListView.addView(tvInfo, params)
            }
        }


        cookieListView.removeAllViews()
        val cookies = RawData.current.cookieInfos
        // Items are laid out two per row, rounded up; for example 5 items make 3 rows, and the
        // last row's second slot gets null because index 5 is past the end.
        val count: Int = (cookies.size + 1) / 2
        for (i in 0 until count) {
            val convertView = safeInflate(R.layout.row_cookie_item_pair)
            cookieListView.addView(convertView, params)
            val index1: Int = i * 2
            val index2: Int = index1 + 1
            val info1 = cookies[index1]
            val info2 = if (index2 >= cookies.size) null else cookies[index2]
            setCookieItemView(convertView.findViewById(R.id.view_item_1), info1)
            setCookieItemView(convertView.findViewById(R.id.view_item_2), info2)
        }
        // The first-chance state is refreshed here as well because the package info line depends
        // on the same achievement.
        updateCookieChanceButton()
    }

    /**
     * Applies login data from a server response and redraws the count from the updated profile.
     */
    private fun updateMyProfile(loginData: JSONObject) {
        MyProfile.setLoginData(loginData, false)
        updateCookieCount()
    }

    /**
     * Clears the purchasing flag and loading popup; only a successful purchase goes on to the
     * server sync step.
     */
    private fun handlePurchaseResult(isSucceeded: Boolean) {
        isPurchasing = false
        hideLoadingPopupView()
        if (isSucceeded) {
            sendSyncPurchaseInfo()
        }
    }

    /**
     * Ends the purchase chain after the billing item is consumed, showing a message for the item
     * type in purchasingInfo.
     */
    private fun handleConsumeResult(isSucceeded: Boolean) {
        hideLoadingPopupView()
        if (isSucceeded) {
            val info = purchasingInfo
            if (info == null) {
                finishIncompletePurchase()
            } else if (info is CookieInfo) {
                val info = info as CookieInfo
                // The message counts the bonus too; for example 100 cookies with a 20 bonus shows
                // 120.
                val cookieCount = info.count + info.bonus
                val msg = String.format(getString(R.string.mycookie_alert_purchased), StringUtil.getCommaNumber(cookieCount))
                showMessage(msg)
            } else {
                val info = info as PackageItemInfo
                val fmt = getString(R.string.mycookie_ui_package_purchased)
                val msg = String.format(fmt, ObjResManager.getPetName(info.petId))
                showMessage(msg)
            }
        } else {
            // On failure the popup can retry the consume, which comes back to this method with the
            // new result.
            showConfirmMessage("", getString(R.string.park_alert_retry_transaction), {
                currentInAppAdapter?.let {
                    showLoadingPopupView()
                    it.consumePurchase(0) { adapter, isSucceeded ->
                        handleConsumeResult(isSucceeded)
                    }
                }
            }, null, 3)
        }
    }

    /**
     * Sends the first pending purchase to the server with the selected item's id; with no adapter
     * or no pending purchase it returns without showing the loading popup.
     */
    private fun sendSyncPurchaseInfo() {
        val adapter = currentInAppAdapter ?: return
        if (adapter.myPurchases.isEmpty()) {
            return
        }

        showLoadingPopupView()
        val command = JSONCommand(AppInstance.getAPIUrl("SyncPurchaseInfo"))
        val info = purchasingInfo
        if (info is CookieInfo) {
            command.param("itemId", info.itemId)
        } else {
            info as PackageItemInfo
            command.param("itemId", info.itemId)
        }
        MyProfile.addUserDataSerial(command, 0, false)

        // Only the first pending purchase is synced, and each key of its purchase data is sent as
        // a string parameter, with "" for a missing value.
        val myPurchase = adapter.myPurchases[0] as MyPurchase
        val purchaseData = myPurchase.purchaseData
        val keys = purchaseData.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = JSONUtil.getJsonString(purchaseData, key, "")!!
            command.param(key, value)
        }

        // The reply is routed back through onCommandCompleted to handleSyncPurchaseInfoCommand.
        command.tag(CID_SYNC_PURCHASE_INFO).listener(this).execute()
    }

    /**
     * On failure the user can resend the sync or close the screen; on success the profile is
     * updated and the purchase is consumed.
     */
    private fun handleSyncPurchaseInfoCommand(command: JSONCommand) {
        if (command.isFailed) {
            showConfirmMessage("", command.errorMsg, {
                sendSyncPurchaseInfo()
            }, {
                finish()
            }, 3)
        } else {
            updateMyProfile(command.getBody())

            // The consume result goes to handleConsumeResult, which shows the purchase message.
            currentInAppAdapter?.let {
                showLoadingPopupView()
                it.consumePurchase(0) { adapater, isSucceeded ->
                    handleConsumeResult(isSucceeded)
                }
            }

            // The cookie-charge notice is reset and the lists are rebuilt, since the new login
            // data can change the profile's showPackage.
            ExclamationMngr.resetExclamation(ExclamationData.ExclamationType.CookieCharge)
            updateList()
        }
    }

    /**
     * Returns true when no in-app adapter exists yet or no purchase is pending; otherwise it shows
     * a popup whose OK opens the pet park and returns false to block the new purchase.
     */
    private fun checkInnompletedPurchase(): Boolean {
        val adapter = currentInAppAdapter ?: return true
        if (adapter.myPurchases.isEmpty()) {
            return true
        }

        // 미처리 정보가 있는 경우, 알림창 띄워서 조건 처리 무시함
        val msg = getString(R.string.park_alert_has_incomplete_transaction)
        showConfirmMessage(msg, { showPetPark() }, null).apply {
            buttonText(PopupButtonType.OK, getString(R.string.common_button_complete))
            buttonText(PopupButtonType.Cancel, getString(R.string.common_button_later))
        }
        return false
    }

    /**
     * Opens the main menu on its "petpark" entry with the complete flag set.
     */
    private fun showPetPark() {
        val intent = MainActivity.getMainMenuIntent(this, "petpark")
        intent.putExtra("complete", true)
        startActivity(intent)
    }

    /**
     * If no pet is left unnamed, it only reports that the consume is done; otherwise it asks the
     * user to name that pet.
     */
    private fun finishIncompletePurchase() {
        val petInfo = MyProfile.mpPets.getUnnamedPetInfo()
        if (petInfo == null) {
            showMessage(getString(R.string.park_alert_consume_completed))
            return
        }
        showUnnamedPetPopup(petInfo)
    }

    /**
     * The pet is stored before the popup opens, because sendSetPetNameRequest and its handler read
     * it from namingPetInfo.
     */
    private fun showUnnamedPetPopup(petInfo: UserPetInfo) {
        namingPetInfo = petInfo
        val message = Constants.getUnnamedPetAlertMessage(petInfo)
        showEditMessage("", message, "", getString(R.string.myroom_ui_pet_name)) { result ->
            sendSetPetNameRequest(result)
        }
    }

    /**
     * The entered name is also passed as the command data, so the handler can apply it without
     * reading the response.
     */
    private fun sendSetPetNameRequest(petName: String) {
        receivedPetName = petName

        showLoadingPopupView()
        val command = JSONCommand(AppInstance.getAPIUrl("SetPetName"))
        MyProfile.addUserDataSerial(command, 1, false)
        // The non-null assertion relies on showUnnamedPetPopup having set namingPetInfo before the
        // popup could return a name.
        val petInfo = namingPetInfo!!
        command.param("petUid", petInfo.objId).param("name", petName).tag(CID_SET_PET_NAME).data(petName).listener(this).execute()
    }

    /**
     * A missing namingPetInfo drops the response; on failure only the server's error message is
     * shown.
     */
    private fun handleSetPetNameCommand(command: JSONCommand) {
        val petInfo = namingPetInfo ?: return
        if (command.isFailed) {
            showMessage(command.errorMsg)
        } else {
            val loginData = command.getBody()
            if (loginData.length() == 0 || JSONUtil.getJsonObject(loginData, "pets") == null) {
                // Response 에 회원정보가 포함되어 있지 않다면, petInfo 변경해주기
                val petName = command.data as String
                petInfo.name = petName
                MyProfile.mpPets.saveToFile(true)
            } else {
                // response 에 회원정보가 있으면 저장하고 펫 정보는 다시 구해와야 함.
                MyProfile.setLoginData(loginData, false)
                // The pet entry is looked up again by its id, because the new login data may have
                // replaced the stored pet object.
                namingPetInfo = MyProfile.mpPets.findMyPetInfoFromPetUid(petInfo.objId)
            }

            updateCookieCount()
            showMessage(getString(R.string.park_alert_adopt_completed))
        }
    }

    /**
     * Ignores results after destruction; failures show a no-ad message when noAd is set and a
     * server error message otherwise.
     */
    override fun onVideoAdResult(succeeded: Boolean, noAd: Boolean) {
        if (isActivityDestroyed) return
        hideLoadingPopupView()
        if (!succeeded) {
            val msg = getString(if (noAd) R.string.mycookie_alert_no_video_ad else R.string.json_err_server_error)
            showMessage(msg)
        }
    }

    override fun getContentLayoutId(): Int {
        return R.layout.activity_my_cookie
    }

    override fun getScreenName(): String {
        return "cookie_store"
    }


}
