/*
 * Shows a toy store that lists purchasable toy items two to a row, lets the user buy one with
 * cookies, and offers bonus rewards for account sync and rewarded video ads. On the first resume
 * it fetches item info with GetItemInfoCommand. When that succeeds it rebuilds the list from
 * RawData and refreshes user data, and later resumes only refresh user data. Every server command
 * reports to onCommandCompleted, which hides the loading popup and dispatches by tag. Row names
 * and descriptions are filled in asynchronously when each row's ItemControl calls
 * onObjResourceReady.
 */
package com.qualavik.mylittlepet.ui.petpark

import android.content.Intent
import android.graphics.Point
import android.util.Pair
import android.view.View
import android.view.ViewGroup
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
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.OnCommandCompletedListener
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.appframework.util.Logger
import com.qualavik.appframework.util.StringUtil
import com.qualavik.appframework.util.getDp2px
import com.qualavik.applepiebase.ApplepieProtocolHandler
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.base.BaseAppActivity
import com.qualavik.mylittlepet.commands.GetItemInfoCommand
import com.qualavik.mylittlepet.data.AchievementRewardInfo
import com.qualavik.mylittlepet.data.RawDataItem
import com.qualavik.mylittlepet.global.AchievementManager
import com.qualavik.mylittlepet.global.AppConfig
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.global.RawData
import com.qualavik.mylittlepet.global.SoundManager
import com.qualavik.mylittlepet.pet.ItemCategory
import com.qualavik.mylittlepet.pet.ItemControl
import com.qualavik.mylittlepet.pet.ObjControlBase
import com.qualavik.mylittlepet.pet.ObjResource
import com.qualavik.mylittlepet.pet.OnObjResourceReadyEvent
import com.qualavik.mylittlepet.ui.etc.SettingActivity
import com.qualavik.mylittlepet.util.setTextView
import com.qualavik.mylittlepet.videoad.AdmobVideoAdAdapter
import com.qualavik.mylittlepet.videoad.VideoAdAdapter
import com.qualavik.mylittlepet.videoad.VideoAdAdapterListener

import org.json.JSONObject

/**
 * Implements the command, resource, click and video-ad listener interfaces so that every callback
 * lands here; one onClick serves both the item rows and the bonus footer layers.
 */
class ToyStoreActivity : BaseCookieActivity(),
    OnCommandCompletedListener, OnObjResourceReadyEvent, View.OnClickListener, VideoAdAdapterListener {
    companion object {
        /**
         * Tags that onCommandCompleted switches on; they must stay distinct or responses would
         * reach the wrong handler.
         */
        private const val CID_SYNC_PURCHASE_INFO = 1
        private const val CID_GET_ITEM_INFO = 2
        private const val CID_REPORT_ACHIEVEMENT = 3
    }

    private var hasItemInfo: Boolean = false            // 아이템 정보 읽어왔는지 체크
    /**
     * Set by purchaseItem before the confirm dialog and read with !! in sendSyncPurchaseInfo, so a
     * purchase request must always be preceded by purchaseItem.
     */
    private var purchasingInfo: RawDataItem? = null     // 구매 과정에 있는 아이템 정보

    @SetViewId(R.id.tv_cookie_count)
    lateinit var tvCookieCount: TextView

    @SetViewId(R.id.list_view)
    lateinit var listView: ListView

    /**
     * Each entry is one row: two items side by side, where the second is null when the toy count
     * is odd.
     */
    lateinit var adapter: ArrayAdapter<Pair<RawDataItem, RawDataItem?>>

    /**
     * Holds the running ad so a new ad or onDestroy can close it; null when no ad is active.
     */
    private var videoAdAdapter: VideoAdAdapter? = null

    override fun initContentView() {
        // The SetViewId-annotated fields are read right after this, so connectViewIds has to run
        // before updateCookieCount and the listView calls.
        connectViewIds()
        updateCookieCount()

        adapter = object : ArrayAdapter<Pair<RawDataItem, RawDataItem?>>(this, 0) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // Reuses the recycled row when the ListView passes one and inflates a new pair
                // layout only when it is null.
                val convertView = convertView ?: safeInflate(R.layout.row_toy_item_pair)

                val convertView1 = convertView.findViewById<View>(R.id.layer_item_1)
                val convertView2 = convertView.findViewById<View>(R.id.layer_item_2)

                // ListView wraps the adapter when headers and footers exist, so position here
                // already indexes the pairs and getItem is non-null.
                val item = getItem(position)!!
                setToyItemView(convertView1, item.first)
                // A null second item hides the right half of the row through setToyItemView.
                setToyItemView(convertView2, item.second)

                return convertView
            }
        }

        // 보상형 광고가 설정되어 있으면 광고 사용가능하도록 설정
        if(RawData.current.getCanVideoAd()) {
            // The bonus footer is added only when video ads are available; without it the bonus
            // layer ids are absent and updateAchievements returns early.
            val footer1 = safeInflate(R.layout.activity_toy_store_footer) as LinearLayout
            listView.addFooterView(footer1)

            footer1.findViewById<View>(R.id.layer_bonus_account).setOnClickListener(this)
            footer1.findViewById<View>(R.id.layer_bonus_video1).setOnClickListener(this)
            footer1.findViewById<View>(R.id.layer_bonus_video2).setOnClickListener(this)
        }

        val footer2 = safeInflate(R.layout.activity_toy_store_header) as LinearLayout
        listView.addHeaderView(footer2)

        // The header and footer are added before the adapter is set, which older ListView versions
        // require.
        listView.adapter = adapter

        // Fills the list from whatever RawData holds now; it is rebuilt again once item info
        // arrives.
        updateList()
        updateAchievements()
}
    @OnClick(R.id.bt_back)
    fun onCloseClick() {
        finish()
    }

    @OnClick(R.id.layer_cookie)
    fun onCookieClick() {
        showCookieStore()
    }

    override fun updateCookieCount() {
        tvCookieCount.text = StringUtil.getCommaNumber(MyProfile.mpProfile.cookieCount)
    }

    private fun showCookieStore() {
        startActivity(Intent(this, MyCookieActivity::class.java))
    }

    override fun onResume() {
        super.onResume()

        // Item info is fetched once per activity; after that, each resume only refreshes user
        // data, for example after returning from the cookie store.
        if (hasItemInfo) requestAllUserData(true, getUserDataFlags())
        else requestItemInfos()
    }

    override fun handleOnUserDataReady(succeeded: Boolean) {
        super.handleOnUserDataReady(succeeded)
        updateCookieCount()
        updateAchievements()
    }

    // 계정 연동/비디오 보너스 컨트롤에 업적 달성에 따른 보상/상태 갱신
    private fun updateAchievements() {
        val isSynced: Boolean = AchievementManager.isAchieved("sync")

        val layerAccount = findViewById<View>(R.id.layer_bonus_account)
        // Missing when the bonus footer was not added, in which case there is nothing to update.
        layerAccount?: return

        // Once the account is synced, the account layer stops taking clicks and its reward is
        // drawn at half alpha.
        layerAccount.isEnabled = !isSynced
        val syncReward = AchievementManager.getAchievementReward("sync")
        updateAchirevementReward(layerAccount, R.id.layer_bonus_account_reward, syncReward, isSynced)

        if(AchievementManager.isAccountRewardReceived()) {
            // The confirm call comes before the reward null check, so the flag is set even when
            // there is no sync reward message to show.
            AchievementManager.setAccountRewardConfirmed()
            syncReward?: return

            val freeToyFormat: String = getString(R.string.achievement_reward_reason_free_toy)
            val message = syncReward.getRewardString(freeToyFormat)
            showMessage(message)
        }

        val layerVideo1 = findViewById<View>(R.id.layer_bonus_video1)
        val video1Reward = AchievementManager.getAchievementReward("video1")
        // A missing video1 reward ends the method, so video2 is not updated either in that case.
        video1Reward?: return

        // Passes false, so video rewards are never dimmed.
        updateAchirevementReward(layerVideo1, R.id.layer_bonus_video1_reward, video1Reward, false)

        val layerVideo2 = findViewById<View>(R.id.layer_bonus_video2)
        val video2Reward = AchievementManager.getAchievementReward("video2")
        video2Reward?: return

        updateAchirevementReward(layerVideo2, R.id.layer_bonus_video2_reward, video2Reward, false)
    }

    private fun updateAchirevementReward(contentView: View, controlId: Int, rewardInfo: AchievementRewardInfo?, isAchieved: Boolean) {
        rewardInfo?: return

        val layerReward: FrameLayout = contentView.findViewById(controlId) as FrameLayout
        // Clears the previous reward view first; updateAchievements runs on every user data
        // refresh, and without this the views would stack up.
        layerReward.removeAllViews()

        val rewardView = safeInflate(R.layout.view_toy_reward)
        layerReward.addView(rewardView, FrameLayout.LayoutParams(-1, -1))
        // Looked up inside the freshly inflated view_toy_reward, so it always refers to the
        // current reward view.
        val layerItem = layerReward.findViewById<View>(R.id.item_container) as FrameLayout

        layerReward.alpha = if (isAchieved) 0.5F else 1.0F

        // 'P', 'I' and 'T' rewards show a live object image, 'H' a heart animation, 'A' and '1' a
        // gift image, and any other type the small cookie image.
        if (rewardInfo.rewardType == 'P' ||
            rewardInfo.rewardType == 'I' ||
            rewardInfo.rewardType == 'T') {
            addObjImageToLayout(layerItem, rewardInfo)
        } else if (rewardInfo.rewardType == 'H') {
            addResImageToLayout(layerItem, R.drawable.heart_bounce_anim)
        } else if (rewardInfo.rewardType == 'A' ||
                    rewardInfo.rewardType == '1') {
            addResImageToLayout(layerItem, R.drawable.img_gift_action)
        } else {
            addResImageToLayout(layerItem, R.drawable.img_small_cookie_25)
        }

        val strItemCount = StringUtil.getCommaNumber(rewardInfo.rewardCount)
        val tvItemCount = rewardView.findViewById<TextView>(R.id.tv_item_count)
        // Shows the reward count prefixed with x.
        tvItemCount.text = "x$strItemCount"

        val tvItemName = rewardView.findViewById<TextView>(R.id.tv_item_name)
        tvItemName.text = rewardInfo.rewardName
    }

    private fun addObjImageToLayout(layout:FrameLayout, info:AchievementRewardInfo) {
        // Non-interactive control at half scale, placed at a fixed 42 by 23 dp offset; unlike the
        // row controls, no resourceEvent is assigned.
        val objControl = ItemControl(this, false)
        objControl.isTouchable = false
        objControl.canMove = false
        objControl.ignorePositionOffset = true
        layout.addView(objControl, FrameLayout.LayoutParams(-2, -2))
        objControl.moveObjPosition(Point(getDp2px(42f), getDp2px(23f)), false)

        // A 'P' reward loads as a pet resource; every other object reward loads as an item with
        // the preview reset event.
        if(info.rewardType == 'P') {
            objControl.setResInfo("pet", info.reward)
            objControl.viewScale = 0.5f
        } else {
            objControl.viewScale = 0.5f
            objControl.resetEvent = "preview"
            objControl.setResInfo("item", info.reward)
        }
    }

    private fun addResImageToLayout(layout:FrameLayout, resId:Int) {
        val imageView = ImageView(this)
        imageView.setImageResource(resId)
        layout.addView(imageView, FrameLayout.LayoutParams(-1, -1))
    }

    private fun requestItemInfos() {
        // The popup stays up until onCommandCompleted hides it for this command.
        showLoadingPopupView()
        GetItemInfoCommand(false)
                .tag(CID_GET_ITEM_INFO)
                .listener(this)
                .execute()
    }

    override fun onCommandCompleted(command: Command) {
        // Hidden for every tag before dispatch; tags not listed are ignored.
        hideLoadingPopupView()

        when (command.tag) {
            CID_SYNC_PURCHASE_INFO -> handleSyncPurchaseInfoCommand(command as JSONCommand)
            CID_GET_ITEM_INFO -> handleGetPetInfoCommnad(command as JSONCommand)
            CID_REPORT_ACHIEVEMENT -> handleReportAchievementCommand(command as JSONCommand)
        }
    }

    // -----------------------------------------------------------------------------------------
    // 아이템 정보 처리
    // -----------------------------------------------------------------------------------------
    private fun handleGetPetInfoCommnad(command: JSONCommand) {
        if (command.isFailed) {
            // Retry re-sends the item info request, and the other choice closes the store.
            showConfirmMessage("", command.errorMsg,
                { requestItemInfos() },
                { finish() },
                3)
            return
        }

        // Marks info as loaded before updating, so the next onResume refreshes user data instead
        // of refetching items.
        this.hasItemInfo = true
        updateList()

        requestAllUserData(true, getUserDataFlags())
    }

    /**
     * Fills one half of a row; a null item means an odd last entry, and that half is kept
     * invisible so the row layout stays aligned.
     */
    fun setToyItemView(convertView: View, info: RawDataItem?) {
        if(info == null) {      // 아이템이 한개만 있는 경우
            convertView.visibility = View.INVISIBLE
            return
        }

        convertView.visibility = View.VISIBLE

        val iconSize = getDp2px(40f)
        val control: ItemControl = convertView.findViewById(R.id.item_control) as ItemControl
        // Resets the possibly recycled control before loading the new item into it.
        control.destroy()
        control.isTouchable = false
        control.canMove = false
        control.ignorePositionOffset = true
        // Makes this activity receive onObjResourceReady, which replaces the "-" placeholders
        // below with the item's name and description.
        control.resourceEvent = this
        control.viewScale = 0.8f
        control.moveObjPosition(Point(iconSize, iconSize), false)
        control.resetEvent = "preview"
        control.setResInfo("item", info.objId)

        ControlUtil.setTextView(convertView, R.id.tv_toy_name, "-")
        ControlUtil.setTextView(convertView, R.id.tv_toy_desc, "-")
        var strCount:String = getString(R.string.toystore_ui_unit_count)
        // This unit-format count is later overwritten by updateItemInfo with an x-prefixed count
        // once the resource is ready.
        strCount = String.format(strCount, StringUtil.getCommaNumber(info.itemCount))
        ControlUtil.setTextView(convertView, R.id.tv_toy_count, strCount)
        ControlUtil.setTextView(convertView, R.id.tv_cookie_price, StringUtil.getCommaNumber(info.cookieCost))

        // The tag lets onClick recognise a row half as a purchasable item and lets updateItemInfo
        // read its count and price.
        convertView.tag = info
        convertView.setOnClickListener(this)
    }

    /**
     * Pairs items in order: with toys A, B and C the rows become (A, B) and (C, null).
     */
    private fun updateList() {
        val list = RawData.current.getItemInfos(ItemCategory.Toy, null)
        // Cleared first, so repeated calls rebuild the list instead of appending duplicates.
        adapter.clear()

        var item1: RawDataItem? = null
        for(item2 in list) {
            if(item1 == null) item1 = item2
            else {
                adapter.add(Pair<RawDataItem, RawDataItem?>(item1, item2))
                item1 = null
            }
        }

        if(item1 != null) adapter.add(Pair<RawDataItem, RawDataItem?>(item1, null))
        adapter.notifyDataSetChanged()
    }
    // -----------------------------------------------------------------------------------------
    // 아이템 구매
    // SyncPurchaseInfo command로 처리
    // -----------------------------------------------------------------------------------------
    private var orderId: Long = 0
    private fun sendSyncPurchaseInfo(isRetry: Boolean) {
        showLoadingPopupView()

        // Only a fresh purchase gets a new orderId; a retry sends the old one again.
        if(!isRetry) orderId = AppConfig.getCurrentServerTime()

        JSONCommand(AppInstance.getAPIUrl("SyncPurchaseInfo"))
                .apply { MyProfile.addUserDataSerial(this, 0, false) }
                .param("itemId", purchasingInfo!!.objId)
                .param("type", "C")
                .param("orderId", "$orderId")
                .tag(CID_SYNC_PURCHASE_INFO)
                .listener(this)
                .execute()
    }

    private fun handleSyncPurchaseInfoCommand(command: JSONCommand) {
        if (command.isFailed) {
            // A retry keeps the same orderId, and the other choice closes the store.
            showConfirmMessage("", command.errorMsg, { sendSyncPurchaseInfo(true) }, { finish() }, 3)
            return
        }

        // The response body replaces the profile data, so the cookie count shown next reflects the
        // server's deduction.
        MyProfile.setLoginData(command.getBody(), false)
        updateCookieCount()
        updateAchievements()

        SoundManager.playSound(null, "[use_cookie.ogg]", 0)
        showMessage(getString(R.string.toystore_ui_purchased))
    }

    override fun onObjResourceReady(objControl: ObjControlBase) {
        // Assumes the ItemControl sits two levels below the row half that setToyItemView tagged
        // with its RawDataItem.
        val contentView = objControl.parent.parent as View
        val objInfo = objControl.objResource!!
        updateItemInfo(contentView, objInfo)
    }

    /**
     * On failure the row keeps its "-" placeholders.
     */
    override fun onObjResourceFailed(objControl: ObjControlBase) {
    }

    private fun updateItemInfo(contentView: View, objResource: ObjResource) {
        // Without object info the placeholders stay as they are.
        val objInfo = objResource.objInfo ?: return
        val rawData:RawDataItem = contentView.tag as RawDataItem

        ControlUtil.setTextView(contentView, R.id.tv_toy_name, objInfo.name)
        ControlUtil.setTextView(contentView, R.id.tv_toy_desc, objInfo.desc)
        ControlUtil.setTextView(contentView, R.id.tv_toy_count, String.format("x%s", StringUtil.getCommaNumber(rawData.itemCount)))
        ControlUtil.setTextView(contentView, R.id.tv_cookie_price, StringUtil.getCommaNumber(rawData.cookieCost))
    }

    /**
     * Compares cost with owned cookies; for example, with a cost of 300 and 120 owned, the message
     * asks for 180 more and confirming opens the cookie store.
     */
    private fun purchaseItem(itemName:String, item: RawDataItem) {
        this.purchasingInfo = item

        val priceCookie = item.cookieCost
        val nInventCookie = MyProfile.mpProfile.cookieCount

        if(nInventCookie >= priceCookie) {
            var strFormat = getString(R.string.toystore_alert_confirm_buy)
            val message = String.format(strFormat, EulRulFormatter.apply(itemName), "", StringUtil.getCommaNumber(priceCookie))

            // Confirming starts a fresh purchase with a new orderId; a null cancel action just
            // closes the dialog.
            showConfirmMessage(message, { sendSyncPurchaseInfo(false) }, null)
        } else {
            var strFormat = getString(R.string.toystore_alert_more_cookie)
            val message = String.format(strFormat, EulRulFormatter.apply(itemName), "", StringUtil.getCommaNumber(priceCookie - nInventCookie))

            showConfirmMessage(message, { showCookieStore() }, null)
        }
    }

    override fun onClick(v: View) {
        // Tagged views are item row halves; untagged views fall through to the bonus layer ids.
        val rawData:RawDataItem? = v.tag as? RawDataItem
        if(rawData != null) {
            // The name comes from the row text, which is still "-" if the item's resource has not
            // loaded yet.
            val name = v.findViewById<TextView>(R.id.tv_toy_name).text.toString()
            purchaseItem(name, rawData)
            return
        }

        when(v.id) {
            R.id.layer_bonus_account -> handleBonusAccount()
            R.id.layer_bonus_video1 -> handleBonusVideo1()
            R.id.layer_bonus_video2 -> handleBonusVideo2()
        }
    }

    // 계정 Sync 보상
    private fun handleBonusAccount() {
        // Account sync happens in the settings screen; the sync state is refreshed when user data
        // reloads on resume.
        startActivity(Intent(this, SettingActivity::class.java))
    }

    private fun handleBonusVideo1() {
        val achievement = AchievementManager.getAchievementReward("video1")
        // Does nothing when no video1 reward is configured.
        achievement?: return

        // The second argument is passed as the item id to the ad adapter's init.
        showVideoAd("YOUR_ADMOB_REWARDED_AD_UNIT_ID_1", "1611001")
    }

    private fun handleBonusVideo2() {
        val achievement = AchievementManager.getAchievementReward("video2")
        // Does nothing when no video2 reward is configured.
        achievement?: return

        showVideoAd("YOUR_ADMOB_REWARDED_AD_UNIT_ID_2", "1612001")
    }

    private fun reportAchievementReuqest(rewardInfo: AchievementRewardInfo) {
        showLoadingPopupView()

        JSONCommand(AppInstance.getAPIUrl("SetAchievement"))
            .param("type", rewardInfo.goal)
            .tag(CID_REPORT_ACHIEVEMENT)
            .data(rewardInfo)
            .listener(this)
            .execute()
    }

    /**
     * A failure only shows the error and leaves the bonus layers unchanged.
     */
    private fun handleReportAchievementCommand(command: JSONCommand) {
        if(command.isFailed) {
            showMessage(command.errorMsg)
            return
        }

        val loginData:JSONObject = command.getBody()
        MyProfile.setLoginData(loginData, false)

        // This is the AchievementRewardInfo attached to the request with data(), used here to
        // build the reward message.
        val rewardInfo:AchievementRewardInfo = command.data as AchievementRewardInfo
        val freeToyFormat: String = getString(R.string.achievement_reward_reason_free_toy)
        val message = rewardInfo.getRewardString(freeToyFormat)
        showMessage(message)

        updateAchievements()
    }

    private fun showVideoAd(adId:String, itemId:String) {
        // Closes any previous ad first, so only one adapter is alive at a time.
        closeVideoAdAdapter()
        if(Logger.canLog) Logger.writeLog("showProgress-showVideoAd")
        // Hidden again in onVideoAdResult.
        showLoadingPopupView()

        val vad = AdmobVideoAdAdapter(adId, "ITEM")
        vad.init(this, itemId)
        vad.start(this, this)
        videoAdAdapter = vad
    }

    private fun closeVideoAdAdapter() {
        val adapter = videoAdAdapter
        adapter?: return

        // Cleared before close so that the field is already null while close runs.
        videoAdAdapter = null
        adapter.close()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Releases a still-running ad when the screen goes away.
        closeVideoAdAdapter()
    }

    /**
     * Combines the member uid with the protocol time offset, separated by an underscore.
     */
    override val adUserId: String get() = "${MyProfile.memberUid}_${ApplepieProtocolHandler.getTimeOffset()}"

    override fun onVideoAdResult(succeeded: Boolean, noAd: Boolean) {
        hideLoadingPopupView()
        // Success shows nothing here; on failure the message depends on whether no ad was
        // available or the request errored.
        if(!succeeded) {
            val msgCode = if(noAd) R.string.mycookie_alert_no_video_ad else R.string.json_err_server_error
            showMessage(getString(msgCode))
        }
    }

    override fun getScreenName(): String = "toy_store"

    override fun getContentLayoutId() = R.layout.activity_toy_store

    /**
     * The same flags are passed to requestAllUserData both in onResume and after item info loads.
     */
    private fun getUserDataFlags(): Int = 28

}
