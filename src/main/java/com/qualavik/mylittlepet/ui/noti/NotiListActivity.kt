package com.qualavik.mylittlepet.ui.noti

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.TextView

import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.AnimUtil
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.appframework.util.AppUtil
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.appframework.util.toHtml
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.base.BaseAppActivity
import com.qualavik.mylittlepet.data.HelloPetFriend
import com.qualavik.mylittlepet.data.VisitingPetInfo
import com.qualavik.mylittlepet.global.AppConfig
import com.qualavik.mylittlepet.global.Constants
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.pet.ObjResManager
import com.qualavik.mylittlepet.pet.PetInfo
import com.qualavik.mylittlepet.ui.controls.JSONListView
import com.qualavik.mylittlepet.ui.controls.JSONListViewBase
import com.qualavik.mylittlepet.ui.controls.JSONListViewEvent
import com.qualavik.mylittlepet.ui.friend.FriendListActivity
import com.qualavik.mylittlepet.ui.friend.PetBookActivity
import com.qualavik.mylittlepet.ui.friend.UserLogActivity
import com.qualavik.mylittlepet.ui.friend.UserProfileActivity
import com.qualavik.mylittlepet.ui.main.FriendRoomActivity
import com.qualavik.mylittlepet.ui.main.MainActivity
import com.qualavik.mylittlepet.ui.main.PlayHelloActivity
import com.qualavik.mylittlepet.ui.main.SendHelloActivity
import com.qualavik.mylittlepet.ui.petcafe.ArticleDetailActivity
import com.qualavik.mylittlepet.ui.petpark.PetDetailActivity
import com.qualavik.mylittlepet.ui.petpark.PetParkActivity
import com.qualavik.mylittlepet.ui.popups.HeartRewardPopupView
import com.qualavik.mylittlepet.ui.popups.PetMessagePopupView
import com.qualavik.mylittlepet.util.TimeUtil

import org.json.JSONArray
import org.json.JSONObject

class NotiListActivity : BaseAppActivity(), JSONListViewEvent<JSONObject> {
    inner class NotiItemViewHolder(itemView: View, var viewType: Int) : JSONListViewBase.BaseViewHolder<JSONObject>(itemView) {
        @SetViewId(R.id.item_root_view)
        lateinit var itemRootView:View

        @SetViewId(R.id.image_user_profile)
        lateinit var ivProfile:ImageView

        @SetViewId(R.id.tv_row_title)
        lateinit var tvTitle:TextView

        @SetViewId(R.id.tv_row_regdate)
        lateinit var tvRegDate:TextView

        @SetViewId(R.id.tv_row_status)
        lateinit var tvStatus:TextView

        @SetViewId(R.id.view_new_dot)
        lateinit var newDot:View

        @SetViewId(R.id.image_pet)
        lateinit var imageView: ImageView

        init {
            AnnotationUtil.connectViewIds(this, itemView)
        }

        var itemData: JSONObject? = null
        override fun bindData(position: Int, data: JSONObject) {
            itemData = data
            val type = JSONUtil.getJsonString(data, "type", "")!!
            val petId = JSONUtil.getJsonString(data, "petId", "")!!
            // Whether a row is enabled uses the same action lookup as handleRowAction. A row is
            // only clickable when a tap would do something.
            val isEnabled = isItemEnable(listView, position, data)
            itemRootView.isEnabled = isEnabled
            itemRootView.tag = data

            setItemImage(petId)
            tvTitle.text = getNoticeMessage(petId, type).toHtml
            val strRegDate = JSONUtil.getJsonString(data, "regDate", "0")!!
            // regDate arrives as seconds in a string and is turned into ms to match
            // lastFeedRegDate and server time. A missing value gives 0, and a non-numeric string
            // makes toLong throw.
            val regDate = strRegDate.toLong()*1000L
            val strTime = TimeUtil.getRecentTimeString(regDate)
            tvRegDate.visibility = if(strTime.isEmpty()) View.GONE else View.VISIBLE
            tvRegDate.text = strTime
            
            setItemStatus(type, regDate)
        }

        private fun setItemStatus(type:String, regDate:Long) {
            val data = itemData ?: return
            // A row counts as unread only when its regDate (ms) is later than the last-read date
            // captured when the first page was requested. Rows at exactly that time count as read.
            val isReadRow = regDate <= lastFeedRegDate
            val bGiftType = (type == "FG") || type == "DG" || type == "SG"

            if (bGiftType == false) {
                tvStatus.text = ""
            }
            else {
                val expiredDate = JSONUtil.getJsonLong(data, "expiredDate", 0) * 1000L
                // An expiredDate of 0 means the gift never expires. The value is in seconds, so it
                // is scaled to ms before comparing with server time.
                val receivedExpired = expiredDate != 0L && AppConfig.getCurrentServerTime() > expiredDate
                // status "1" marks the gift as given. A missing status defaults to "2", which
                // counts as not given.
                var updatedGiftStatus = ("1" == JSONUtil.getJsonString(data, "status", "2"))
                // An SG row the server has not yet marked as given still counts as given when its
                // feedUid equals the locally stored LastSpecialGiftUid.
                if ((updatedGiftStatus == false) && (type == "SG")) {
                    val lastSpecialGiftUid = PrefUtil.getStrValue("LastSpecialGiftUid", "")!!
                    val feedUid = JSONUtil.getJsonString(data, "feedUid", "")!!
                    updatedGiftStatus = (feedUid == lastSpecialGiftUid)
                }
                // Given takes priority over expired. A gift that is neither given nor expired
                // shows no status text.
                tvStatus.text =
                    if ( updatedGiftStatus ) getString(R.string.noti_ui_given)
                    else if ( receivedExpired == false )  ""
                    else getString(R.string.noti_ui_expired)
            }
            // Unread rows are drawn selected and show the new dot.
            itemView.isSelected = (isReadRow == false)
            newDot.visibility = if (isReadRow) View.GONE else View.VISIBLE
        }

        private fun setItemImage(petId: String) {
            val data = itemData ?: return
            var imageUrl = JSONUtil.getJsonString(data, "imageUrl", "")!!
            val friend = HelloPetFriend(data)
            // viewType comes from getItemViewType: 0 default, 1 gift, 2 friend, 3 pet. It must
            // match the layouts chosen in onCreateViewHolder, since each layout holds different
            // views.
            when (viewType) {
                0 -> ivProfile.setImageResource(R.drawable.icon_noti_default)
                1 -> ivProfile.setImageResource(R.drawable.e_gift)
                2 -> {
                    Constants.setProfileImage(ivProfile, imageUrl, R.drawable.e_gift)
                }
                3 -> {
                    var isDrawn = false
                    val popResources = ObjResManager.loadObjResource(this@NotiListActivity, "pet", petId)
                    if (popResources != null) {
                        val isChick = PetInfo.isChick(petId)
                        val actionIndex = if (isChick) 9 else 1
                        val actFrames = popResources.getObjActionById(actionIndex)
                        if (actFrames != null) {
                            val bmp = popResources.getBitmapForFrame(actFrames.frames[actFrames.defaultFrameIndex], true)
                            if (bmp != null) {
                                // Shows a new immutable ARGB_8888 copy rather than the frame
                                // bitmap held by the loaded resource.
                                imageView.setImageBitmap(bmp!!.copy(Bitmap.Config.ARGB_8888, false))
                                isDrawn = true
                            }
                        }
                    }
                    // Clears the image when no frame could be drawn, so a recycled holder does not
                    // keep the previous row's pet.
                    if (isDrawn == false)  {
                        imageView.setImageBitmap(null)
                    }
                }
                else -> ivProfile.setImageResource(R.drawable.icon_noti_default)
            }

        }

        private fun getNoticeMessage(petId: String, type: String): String {
            val data = itemData ?: return ""
            
            var msg = JSONUtil.getJsonString(data, "message", "")!!

            // Placeholders are only substituted in a non-empty message. Each one is replaced with
            // the name wrapped in a highlight color for toHtml.
            if (msg.length > 0) {
                val petName = JSONUtil.getJsonString(data, "petName", "")!!
                val friendName = AppConfig.getFriendName(data) ?: ""
                val memberName = MyProfile.mpProfile.getNickname(false)
                // Falls back to the generic pet word when there is no petId or its resource cannot
                // be loaded.
                var details = getString(R.string.common_ui_pet)

                if (petId.length > 0) {
                    val popResources = ObjResManager.loadObjResource(applicationContext, "pet", petId)
                    if (popResources != null) {
                        details = popResources.objInfo!!.name
                    }
                }

                if (friendName.length > 0) {
                    val strColor = "#ffce55"
                    msg = msg.replace("[[FRIEND_UID]]", "<font color='$strColor'>${friendName}</font>")
                }
                if (memberName.length > 0) {
                    val strColor = "#ffce55"
                    msg = msg.replace("[[MEMBER_UID]]", "<font color='$strColor'>${memberName}</font>")
                }
                if (details.length > 0) {
                    val strColor = "#ffce55"
                    msg = msg.replace("[[PET_ID]]", "<font color='$strColor'>${details}</font>")
                }
                if (petName.length > 0) {
                    val strColor = "#ffce55"
                    msg = msg.replace("[[PET_NAME]]", "<font color='$strColor'>${petName}</font>")
                }
            }

            // SC/FC append the pet message and FG appends the gift message on a new line. This
            // also happens when the base message is empty, in which case the text starts with a
            // line break.
            if ((type == "SC") || (type == "FC")) {
                val petMessage = JSONUtil.getJsonString(data, "petMessage", "")!!
                if (petMessage.length > 0)
                    msg = "${msg}<br/>${getString(R.string.noti_ui_received_message)} : ${petMessage}"
            }
            else if (type == "FG") {
                val giftMessage = JSONUtil.getJsonString(data, "giftMessage", "")!!
                if (giftMessage.length > 0)
                    msg = "${msg}<br/>${getString(R.string.noti_ui_gift_message)} : ${giftMessage}"
            }
            return msg
        }

        @OnClick(R.id.item_root_view)
        fun onItemRootViewClick() {
            handleRowAction(itemData!!)
        }

        // 프로필 이미지 클릭
        @OnClick(R.id.image_user_profile)
        fun onProfileClick() {
            val friendUid = JSONUtil.getJsonString(itemData!!, "friendUid", "")!!
            // Rows without a friendUid ignore taps on the profile image.
            if (friendUid.length <= 0) return
            val intent = Intent(this@NotiListActivity, UserProfileActivity::class.java)
            intent.putExtra("friendUid", friendUid)
            startActivity(intent)
        }
    }

    @SetViewId(R.id.list_view) lateinit var listView:JSONListView
    @SetViewId(R.id.tv_my_news_tab) lateinit var tvMyNewTab:TextView
    @SetViewId(R.id.tv_notice_tab) lateinit var tvNoticeTab:TextView
    @SetViewId(R.id.tv_empty_list) lateinit var tvEmptyList: TextView

    var selectedTab = 0 // 0: notice, 1: my news
    var lastFeedRegDate: Long = 0
    var needUpdateTime = false
    var isInitialLoading = true


    override fun preOnCreate(savedInstanceState: Bundle?) {
        super.preOnCreate(savedInstanceState)
        var strFilter = intent.getStringExtra("filter")
        // A missing filter or "P" opens tab 1 (my news); any other value opens tab 0.
        selectedTab = if (strFilter != null && "P" != strFilter) 0 else 1
    }
    override fun checkOnRefresh() = false

    override fun getContentLayoutId() = R.layout.activity_noti_list
    override fun getScreenName() = "알림목록"

    override fun initContentView() {
        connectViewIds()

        tvNoticeTab.isSelected = (selectedTab == 0)
        tvMyNewTab.isSelected = (selectedTab == 1)

        listView.emptyView = tvEmptyList
        listView.listener = this
        listView.reloadList()
    }

    @OnClick(R.id.btn_close)
    fun onCloseClick() {
        finish()
    }

    @OnClick(R.id.tv_notice_tab)
    fun onNoticeTabClick() = selectTab(0)

    @OnClick(R.id.tv_my_news_tab)
    fun onMyNewsTabClick() = selectTab(1)

    private fun selectTab(nIndex:Int) {
        // Tapping the current tab does nothing, so the list is not reloaded.
        if (selectedTab == nIndex) return
        selectedTab = nIndex

        tvNoticeTab.isSelected = (selectedTab == 0)
        tvMyNewTab.isSelected = (selectedTab == 1)

        listView.reloadList()
    }

    //------------------------------------------------------------------------------
    // JSONListViewEvent
    //------------------------------------------------------------------------------
    override fun onJSONListViewStateChange(listView: JSONListViewBase<JSONObject>, isLoading: Boolean, itemCount: Int) {
        // While loading, the empty view gets the default "no item" text again, replacing any error
        // text left by onJSONError.
        if (isLoading) {
            tvEmptyList.text = getString(R.string.notice_alert_no_item)
            // show loading view
            if(isInitialLoading) showLoadingPopupView()
        }
        else {
            // The loading popup is shown and hidden only around the first load. Paging and tab
            // switches load without it.
            if( isInitialLoading ) {
                isInitialLoading = false
                // hide loading view
                hideLoadingPopupView()
            }
        }
    }
    override fun getPrevUid(listView: JSONListViewBase<JSONObject>, data: JSONObject?) : Int{
        // Returns -1 unless hasMore is "Y". It also returns -1 when prevUid is absent.
        return if ("Y" == JSONUtil.getJsonString(data!!, "hasMore")) JSONUtil.getJsonInt(data, "prevUid", -1)
                else -1
    }

    override fun getAPICommand(listView: JSONListViewBase<JSONObject>, prevUid: Int) : JSONCommand {
        val command = JSONCommand(AppInstance.getAPIUrl("GetFeedList"))
        // A positive prevUid means a follow-up page, which must not touch the last-read date.
        if (prevUid > 0) {
            command.param("prevUid", prevUid.toString())
            needUpdateTime = false
        }
        else {
            // Only the first page (no prevUid) records the stored last-read date for the current
            // tab. It must be read here, before parseItems overwrites the stored value with the
            // newest regDate of this load. Otherwise every row on the first page would compare as
            // already read.
            needUpdateTime = true
            lastFeedRegDate =
                if (selectedTab == 0) MyProfile.mpUserActionData.lastReadFeedDate
                else MyProfile.mpUserActionData.lastReadMyNewsDate
        }
        // Tab 0 requests filter "N", tab 1 requests "P".
        command.param("filter", if (selectedTab == 0) "N" else "P")
        return command
    }
    override fun parseItems(listView: JSONListViewBase<JSONObject>, data: JSONObject?, prevUid: Int) : JSONArray? {
        val feedList = JSONUtil.getJsonArray(data!!, "feedList") ?: JSONArray()
        var nLastFeedRegDate : Long = 0
        val nFeedCount = feedList.length()
        if (nFeedCount > 0) {
            // Finds the largest regDate in the page, converted from seconds to ms (1700000000
            // becomes 1700000000000). Item order in the array does not matter.
            for (i in feedList.length()-1 downTo 0) {
                val item = JSONUtil.getJsonObject(feedList, i)!!
                var nRegDate = JSONUtil.getJsonLong(item, "regDate", 0)*1000L
                if (nRegDate > nLastFeedRegDate) {
                    nLastFeedRegDate = nRegDate
                }
            }
        }
        // The stored last-read date is reset once per reload, from the first page only; later
        // pages leave it alone. With an empty feedList the reset receives 0.
        if (needUpdateTime) {
            if (selectedTab == 0) {
                MyProfile.mpUserActionData.resetRecentFeedDate(nLastFeedRegDate)
            } else {
                MyProfile.mpUserActionData.resetRecentMyNewsDate(nLastFeedRegDate)
            }
            needUpdateTime = false
        }
        return feedList
    }

    override fun needPauseAPICommand(command: JSONCommand): Boolean {
        return false
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): JSONListViewBase.BaseViewHolder<JSONObject> {
        // viewType 0 and any unlisted value use the default notification layout.
        var layoutId = R.layout.row_noti_item_noti
        when (viewType) {
            1 -> layoutId = R.layout.row_noti_item_gift
            2 -> layoutId = R.layout.row_noti_item_friend
            3 -> layoutId = R.layout.row_noti_item_pet
        }
        return NotiItemViewHolder( safeInflate(layoutId), viewType )
    }

    override fun onBindViewHolder(holder: JSONListViewBase.BaseViewHolder<JSONObject>, position: Int, data: JSONObject) {
        holder.bindData(position, data )
    }
    override fun getItemViewType(listView: JSONListViewBase<JSONObject>, position: Int, objData: JSONObject): Int {
        val type = JSONUtil.getJsonString(objData, "type", "")!!
        // Types not listed here use view type 0.
        var iconIndex = 0 // noti_default
        when (type) {
            "DG" -> iconIndex = 1
            "SG" -> iconIndex = 1
            "FQ" -> iconIndex = 2
            "FW" -> iconIndex = 2
            "FA" -> iconIndex = 2
            "FR" -> iconIndex = 2
            "FB" -> iconIndex = 2
            "FG" -> iconIndex = 2
            "FD" -> iconIndex = 2
            "FC" -> iconIndex = 2
            "FN" -> iconIndex = 2
            "FL" -> iconIndex = 2
            "FJ" -> iconIndex = 2
            "GS" -> iconIndex = 2
            "GR" -> iconIndex = 2
            "SC" -> iconIndex = 2
            "BQ" -> iconIndex = 2
            "BW" -> iconIndex = 2
            "BA" -> iconIndex = 2
            "HQ" -> iconIndex = 2
            "GC" -> iconIndex = 2
            "CW" -> iconIndex = 2
            "CR" -> iconIndex = 2
            "CL" -> iconIndex = 2
            "CM" -> iconIndex = 2
            "PG" -> iconIndex = 3
            "PB" -> iconIndex = 3
            "PR" -> iconIndex = 3
        }
        return iconIndex
    }
    override fun onJSONError(command: JSONCommand): Boolean {

        // When checkNeedUpdate handles the error, true is returned and the empty view is left
        // untouched. Otherwise the error message is shown in the empty view.
        if (checkNeedUpdate(command))
            return true

        tvEmptyList.setText(command.errorMsg)
        return false
    }

    /**
     * Fades the view out over 300 ms, then back in, and repeats. The loop continues while view.tag
     * is true and the view is visible. The tag must hold a Boolean, or the cast throws.
     */
    internal fun blinkViewOff(view: View) {
        var anim = AlphaAnimation(1.0f, 0.0f)
        anim.duration = 300

        anim.setAnimationListener(object : AnimUtil.SimpleAnimListener(view) {
            override fun onAnimationEnd(animation: Animation) {
                val view = data as View
                val isBlinking = view.tag as Boolean
                if (isBlinking && view.visibility == View.VISIBLE) {
                    blinkViewOn(view)
                }
            }
        })
        view.startAnimation(anim)
    }

    /**
     * Always hands back to blinkViewOff, which is where the loop decides whether to stop.
     */
    internal fun blinkViewOn(view: View) {
        var anim = AlphaAnimation(0.0f, 1.0f)
        anim.duration = 300

        anim.setAnimationListener(object : AnimUtil.SimpleAnimListener(view) {
            override fun onAnimationEnd(animation: Animation) {
                val view = data as View
                blinkViewOff(view)
            }
        })
        view.startAnimation(anim)
    }

    //------------------------------------------------------------------------------
    // Row actions
    //------------------------------------------------------------------------------
    private fun isItemEnable(listView: JSONListViewBase<JSONObject>, position: Int, objItem: JSONObject) : Boolean {
        var actionType = getActionTypeForMsgType(JSONUtil.getJsonString(objItem, "type", "")!!, objItem)
        return (actionType.length > 0 )
    }

    /**
     * Check order matters. A non-empty url wins over every type, and GC, C*, and HR return before
     * the expiry and status check. An empty result means the row has no action and is drawn
     * disabled.
     */
    private fun getActionTypeForMsgType(msgType: String, item: JSONObject): String {
        if (JSONUtil.getJsonString(item, "url", "")!!.length > 0) {
            return "web"
        }
        if (msgType == "GC") {
            return "comment"
        }
        if (msgType == "CR" || msgType == "CW" || msgType == "CL" || msgType == "CM") {
            return "petcafe"
        }
        if (msgType == "HR") {
            return "heartReward"
        }
        // expired or already handled items have no action, except a received FG gift with a message
        if (msgType != "FC" && msgType != "SC" && msgType != "FQ" && msgType != "BQ" && msgType != "HQ" && msgType != "HR" && msgType != "MR") {
            val expiredDate = JSONUtil.getJsonLong(item, "expiredDate", 0) * 1000L
            val receivedExpired = expiredDate != 0L && AppConfig.getCurrentServerTime() > expiredDate
            val updatedGiftStatus = ("1" == JSONUtil.getJsonString(item, "status", "2"))
            if ((receivedExpired || updatedGiftStatus) && !(msgType == "FG" && updatedGiftStatus && JSONUtil.getJsonString(item, "giftMessage", "")!!.length > 0)) {
                return ""
            }
        }
        if (msgType == "AP" || msgType == "SG") {
            return "petPark"
        } else if (msgType == "HA") {
            return "petParkDetail"
        } else if (msgType == "FN" || msgType == "GR" || msgType == "FJ") {
            return "friendRoom"
        } else if (msgType == "FQ" || msgType == "FW" || msgType == "FA") {
            return "friendRoom"
        } else if (msgType == "BQ" || msgType == "BW" || msgType == "BA") {
            return "friendRoom"
        } else if (msgType == "HQ") {
            return "friendRoom" // call sendHelloActivity
        } else if (msgType == "FD") {
            return "friendRoom"
        } else if (msgType == "FG") {
            // A received FG gift with a message opens the message popup. Every other FG opens my
            // room.
            var alreadyGet = ("1" == JSONUtil.getJsonString(item, "status", "2"))
            val giftMessage = JSONUtil.getJsonString(item, "giftMessage", "")!!
            return if (alreadyGet && giftMessage.length > 0) "giftMessage" else "myRoom"
        } else if (msgType == "FL" || msgType == "PC") {
            return "myRoom"
        } else if (msgType == "MR") {
            return "masterroad" // 마스터로드
        } else if (msgType == "SC" || msgType == "FC") {
            val petMessage = JSONUtil.getJsonString(item, "petMessage", "")!!
            return if (petMessage.length > 0) "petMessage" else ""
        } else if (msgType == "FM" || msgType == "PM") {
            return "petbook" // 펫북보러
        }
        return ""
    }

    private fun handleRowAction(item: JSONObject) {
        val type = JSONUtil.getJsonString(item, "type", "")!!
        val actionType = getActionTypeForMsgType(type, item)
        when (actionType) {
            "web" -> {
                val url = JSONUtil.getJsonString(item, "url") ?: return
                AppUtil.executeUrl(this, url)
            }
            "myRoom" -> startMyRoomActivity()
            "friendRoom" -> startFriendRoomActivity(item)
            "giftMessage" -> showGiftMessage(item)
            "heartReward" -> showHeartRewardPopup(item)
            "petMessage" -> showPetMessage(item)
            "petPark" -> startPetParkActivity(item)
            "petParkDetail" -> startPetParkDetailActivity(item)
            "masterroad" -> showMasterRoad()
            "comment" -> {
                showMyComments()
            }
            "petcafe" -> {
                showPetcafeArticle(item)
            }
            "petbook" -> {
                showPetbook(item)
            }
            else -> {
            }
        }
    }

    private fun showMasterRoad() {
        MainActivity.startMainMenu( this, "masterroad" )
    }

    private fun showPetbook(item: JSONObject) {
        val intent = Intent(this, PetBookActivity::class.java)
        intent.putExtra("friendUid", JSONUtil.getJsonString(item, "friendUid"))
        startActivity(intent)
    }

    private fun showPetcafeArticle(item: JSONObject) {
        // A banned user gets the banned message and the article is not opened.
        if (MyProfile.mpProfile.showBannedMessage(this) == false) {
            val strArticleUid = JSONUtil.getJsonString(item, "param", "")!!
            val intent = Intent(this, ArticleDetailActivity::class.java)
            intent.putExtra("articleUid", strArticleUid)
            startActivity(intent)
        }
    }

    private fun showMyComments() {
        if (MyProfile.mpProfile.showBannedMessage(this) == true) {
            return
        }
        var intent = Intent( this, UserLogActivity::class.java )
        startActivity(intent)
    }

    private fun showHeartRewardPopup(item: JSONObject) {
        var popup = HeartRewardPopupView(this, popupController as LightPopupViewController, item)
        popup?.show()
    }

    private fun showPetMessage(item: JSONObject) {
        val info: VisitingPetInfo = VisitingPetInfo(item)
        val intent = Intent(this, PlayHelloActivity::class.java)
        intent.putExtra("petInfo", info)
        startActivity(intent)
    }

    private fun showGiftMessage(item: JSONObject) {
        var popup = PetMessagePopupView(this, popupController as LightPopupViewController, item)
        popup.show()
    }

    private fun startPetParkActivity(item: JSONObject) {
        startActivity( Intent(this, PetParkActivity::class.java) )
    }

    private fun startPetParkDetailActivity(item: JSONObject) {
        val petId = JSONUtil.getJsonString(item, "petId") ?: return
        val intent = Intent(this, PetDetailActivity::class.java)
        intent.putExtra("petId", petId)
        startActivity(intent)
    }

    private fun startMyRoomActivity() {
        MainActivity.startMainMenu( this, "myroom" )
    }
    private fun startFriendRoomActivity(item: JSONObject) {
        var type = JSONUtil.getJsonString(item, "type", "")!!
        // HQ rows lead to sending a hello instead of opening the friend room.
        if ("HQ" == type) {
            // call send hello
            startHelloActivity(item)
            return
        }
        var friendUid = JSONUtil.getJsonString(item, "friendUid", "")!!
        // FQ and BQ open the friend list with the pet details, not a room.
        if (type == "FQ" || type == "BQ") {
            // goto friend list
            var intent = Intent( this, FriendListActivity::class.java )
            val petId = JSONUtil.getJsonString(item, "petId")
            val petName = JSONUtil.getJsonString(item, "petName")
            val petMsg = JSONUtil.getJsonString(item, "petMessage")
            intent.putExtra("type", type)
            intent.putExtra("petId", petId)
            intent.putExtra("petName", petName)
            intent.putExtra("petMessage", petMsg)
            intent.putExtra("friendUid", friendUid)
            startActivity(intent)
        }
        else {
            val roomNo = JSONUtil.getJsonInt(item, "roomNo", 0)
            val intent = Intent(this, FriendRoomActivity::class.java)
            intent.putExtra("friendUid", friendUid)
            // roomNo 0 is left out of the intent.
            if (roomNo != 0) {
                intent.putExtra("roomNo", roomNo)
            }
            startActivity(intent)
        }
    }

    private fun startHelloActivity(item: JSONObject) {
        val friendInfo = HelloPetFriend(item)
        // Nothing opens when petUid is missing or no own pet matches it.
        val myPetId = JSONUtil.getJsonString(item, "petUid") ?: return
        val myPetInfo = MyProfile.mpPets.findMyPetInfoFromPetUid(myPetId) ?: return
        val intent = Intent(this, SendHelloActivity::class.java)
        intent.putExtra("friendInfo", friendInfo)
        intent.putExtra("petInfo", myPetInfo)

        startActivity(intent)
    }
}
