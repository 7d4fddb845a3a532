/*
 * Shows a seven-day attendance reward board. It loads user data first, then, when needed, sends a
 * GetAttReward request, and only then builds the seven day cells and an optional balloon that
 * describes the reward just given. preInitContentView decides whether the content can be built
 * yet. handleOnUserDataReady and handleGetAttRewardCommand update the state it checks
 * (hasUserData, attRewards, rewardInfo) and then call tryExecuteInitContentView. Item, toy, action
 * and pet rewards are drawn by a preview ItemControl, and its resource-ready callback writes the
 * reward text later, while cookie and spin rewards get their text at once.
 */
package com.qualavik.mylittlepet.ui.main

import android.annotation.SuppressLint
import android.graphics.Point
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.qualavik.appframework.analytics.AnalyticsManager
import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.data.formatter.EulRulFormatter
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.appframework.util.getDp2px
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.StringUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.base.BaseAppActivity
import com.qualavik.mylittlepet.data.AttReward
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.pet.ItemControl
import com.qualavik.mylittlepet.pet.ObjControlBase
import com.qualavik.mylittlepet.pet.OnObjResourceReadyEvent
import com.qualavik.mylittlepet.util.setTextView
import org.json.JSONObject

class AttendanceCheckActivity : BaseAppActivity(), OnObjResourceReadyEvent {
    @SetViewId(R.id.layer_reward_list)
    private lateinit var layerRewardList: ViewGroup

    @SetViewId(R.id.layer_reward_balloon)
    private lateinit var layerRewardBalloon: View

    private var rewardInfo : JSONObject? = null     // 보상 정보
    private var attRewards = arrayOf<AttReward>()   // 출석 보상 데이터
    private var currentDay = 0                      // 현재 출석 일수
    private var hasUserData = false

    override fun getContentLayoutId(): Int {
        // The layout depends on the seventh day's reward (index 6): type "P" picks the pet layout
        // and anything else picks the spin layout. While attRewards is still empty, the spin
        // layout is used.
        val petReward = (attRewards.isNotEmpty() && "P" == attRewards[6].type)
        return if(petReward) R.layout.activity_attendance_check_pet else R.layout.activity_attendance_check_petspin
    }

    /**
     * Checks run in order: user data, then the reward list without today's reward, then the reward
     * request. Returning false postpones content setup until a callback supplies the missing
     * state.
     */
    override fun preInitContentView(savedInstanceState: Bundle?): Boolean {
        if (!super.preInitContentView(savedInstanceState)) return false
        if(!hasUserData) {
            requestAllUserData(true, 0)
            return false
        }
        // When the profile reports no attendance reward for today and the reward list is loaded,
        // the board is shown without a request, so rewardInfo stays null and the balloon is
        // hidden.
        if (!MyProfile.mpProfile.hasTodayAttReward() && attRewards.isNotEmpty()) {
            return true
        }
        if (rewardInfo == null) {
            requestGetAttReward()
            return false
        }
        return true
    }

    /**
     * On failure it offers to retry loading user data or to close the screen. On success it always
     * refreshes attRewards from the profile.
     */
    override fun handleOnUserDataReady(succeeded: Boolean) {
        super.handleOnUserDataReady(succeeded)
        if(!succeeded) {
            // The non-null assertion relies on the base class setting lastErrorCommand whenever it
            // reports failure.
            val command = lastErrorCommand!!
            showConfirmMessage("", command.errorMsg, { requestAllUserData(true, 0) }, { finish() }, 3)
            return
        }
        attRewards = MyProfile.mpProfile.attRewards
        // The flag makes sure only the first successful load triggers content setup. Later
        // user-data callbacks just refresh the reward array.
        if(!hasUserData) {
            hasUserData = true
            tryExecuteInitContentView()
        }
    }

    override fun initContentView() {
        connectViewIds()
        try {
            // attProc counts the days already checked. With currentDay = 3, cells day1 to day3
            // (indexes 0 to 2) get the checked mask.
            currentDay = MyProfile.mpProfile.attProc
            for (i in 0 until 7) {
                val viewName = String.format("day%d", i + 1)
                // Each cell is found by its tag, "day1" to "day7". A missing tag or a short
                // attRewards array throws and ends in the catch below.
                val rewardItem = layerRewardList.findViewWithTag<FrameLayout>(viewName)
                initRewardItemView(i, rewardItem, attRewards[i], i < currentDay)
            }

            if (rewardInfo != null) {
                layerRewardBalloon.visibility = View.VISIBLE
                val container = layerRewardBalloon.findViewById<View>(R.id.layer_container) as FrameLayout
                initRewardContainer(container)
            } else {
                layerRewardBalloon.visibility = View.GONE
            }
        }catch (e:Throwable) {
            e.printStackTrace()
            AnalyticsManager.reportEvent("att_error")
            finish()
        }
    }

    @OnClick(ids = [R.id.img_close, R.id.layer_message])
    fun onCloseClick() {
        finish()
    }

    private fun requestGetAttReward() {
        showLoadingPopupView()
        val command = JSONCommand(AppInstance.getAPIUrl("GetAttReward"))
        MyProfile.addUserDataSerial(command, 191, false)
        // When today's reward already exists, the request asks for the next day, wrapping after
        // seven: attProc 3 sends day 4, and attProc 7 sends day 1.
        if (MyProfile.mpProfile.hasTodayAttReward()) {
            var day = MyProfile.mpProfile.attProc + 1
            if (day > 7) day = 1
            command.param("day", "" + day)
        }
        command.listener { cmd ->
            if(isActivityDestroyed) return@listener
            hideLoadingPopupView()
            handleGetAttRewardCommand(cmd as JSONCommand)
        }.execute()
    }

    private fun handleGetAttRewardCommand(command: JSONCommand) {
        if(command.isFailed) {
            // A failed request shows the error and closes the screen when the message is
            // dismissed.
            showMessage(command.errorMsg, { finish() })
            return
        }
        MyProfile.setLoginData(command.getBody(), false)

        // If the body has no "attReward" array, handling stops here: the loading popup is already
        // hidden but the content is not built.
        val array = JSONUtil.getJsonArray(command.getBody(), "attReward") ?: return
        MyProfile.mpProfile.setAttReward(array)
        attRewards = MyProfile.mpProfile.attRewards
        // "reward" may be missing, in which case rewardInfo stays null and the balloon is hidden.
        rewardInfo = JSONUtil.getJsonObject(command.getBody(), "reward")
        tryExecuteInitContentView()
    }

    @SuppressLint("DiscouragedApi")
    private fun getCntResId(cnt:Int):Int {
        val drawableId = String.format("img_x%d",cnt)
        return resources.getIdentifier(drawableId, "drawable", packageName)
    }

    private fun initRewardItemView(index:Int, rewardItem: FrameLayout, reward: AttReward, bChecked:Boolean) {
        // The first six cells are rebuilt from view_att_reward_item. The seventh keeps the views
        // from the activity layout and only changes its count image, if it has one.
        if(index < 6) {
            rewardItem.removeAllViews()
            rewardItem.addView(
                safeInflate(R.layout.view_att_reward_item, rewardItem),
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
            val dayResId = getDayResId(index)
            val ivDay = rewardItem.findViewById<ImageView>(R.id.iv_day_txt)
            ivDay.setImageResource(dayResId)

            var count = 0
            val type = reward.type
            val ivImage = rewardItem.findViewById<ImageView>(R.id.iv_reward_img)
            // For cookie types the count comes from the reward amount, and a non-numeric amount
            // throws up to initContentView's catch. An unknown type leaves the image unset and
            // count 0, so "img_x0" is looked up.
            if ("C" == type || "2" == type) {
                ivImage.setImageResource(R.drawable.img_attreward_cookie)
                count = reward.reward.toInt()
            } else if ("I" == type) {
                ivImage.setImageResource(R.drawable.img_attreward_item)
                count = reward.cnt
            } else if ("T" == type) {
                ivImage.setImageResource(R.drawable.img_attreward_toy)
                count = reward.cnt
            } else if ("A" == type || "1" == type) {
                ivImage.setImageResource(R.drawable.img_attreward_action)
                count = 1
            }

            val ivCnt = rewardItem.findViewById<ImageView>(R.id.iv_count_txt)
            ivCnt.setImageResource(getCntResId(count))
        } else {
            // 일곱번째 보상 날짜 숫자 이미지 변경.
            val ivCnt = rewardItem.findViewById<ImageView>(R.id.iv_count_txt)
            ivCnt?.apply {
                var count = reward.cnt
                // For a spin reward the seventh cell shows the reward amount, falling back to 7
                // when it cannot be parsed as a number.
                if("S" == reward.type) {
                    try{
                        count = reward.reward.toInt()
                    }catch (e:Throwable){
                        count = 7
                    }
                }
                setImageResource(getCntResId(count))
            }
        }

        // INVISIBLE rather than GONE keeps each cell's size the same whether it is checked or not.
        rewardItem.findViewById<View>(R.id.iv_reward_mask).visibility = if (bChecked) View.VISIBLE else View.INVISIBLE
        rewardItem.findViewById<View>(R.id.iv_reward_check).visibility = if (bChecked) View.VISIBLE else View.INVISIBLE
        rewardItem.findViewById<View>(R.id.iv_day_panel).isSelected = bChecked
    }

    private fun initRewardContainer(container: FrameLayout) {
        // Only runs when a reward was received. The day text goes into views found through the
        // activity, not through the container.
        val rewardInfo = rewardInfo ?: return

        val message = String.format(getString(R.string.attend_ui_reward_message), currentDay)
        ControlUtil.setTextView(this, R.id.tv_reward_day, message)
        val rewardType: String = JSONUtil.getJsonString(rewardInfo, "type", "")!!
        if ("I" == rewardType) { // 아이템
            val itemId: String = JSONUtil.getJsonString(rewardInfo, "itemId", "")!!
            // Items and toys both read "itemId" and load as "item" resources at full scale.
            // Actions and pets read "petId", load as "pet" and are scaled to 0.7.
            addObjItem(container, rewardType, "item", itemId, -1, 1f)
        } else if ("T" == rewardType) { // 장난감
            val toyId: String = JSONUtil.getJsonString(rewardInfo, "itemId", "")!!
            addObjItem(container, rewardType, "item", toyId, -1, 1f)
        } else if ("1" == rewardType || "A" == rewardType) { // 액션
            val petId = JSONUtil.getJsonString(rewardInfo, "petId", "")!!
            val actionId = JSONUtil.getJsonInt(rewardInfo, "actionId", -1)
            addObjItem(container, rewardType, "pet", petId, actionId, 0.7f)
        } else if ("P" == rewardType) { // 펫
            val petId = JSONUtil.getJsonString(rewardInfo, "petId", "")!!
            addObjItem(container, rewardType, "pet", petId, -1, 0.7f)
        } else if ("2" == rewardType || "C" == rewardType) { // 쿠키
            // Cookie and spin rewards use a static image and set their count text here. The
            // object-based types get theirs in onObjResourceReady.
            addCooieImageItem(container)
            val cookie = JSONUtil.getJsonInt(rewardInfo, "cookie", 0)
            val countMessage = String.format(getString(R.string.attend_ui_reward_cookie_count), currentDay,
                StringUtil.getCommaNumber(cookie))
            ControlUtil.setTextView(this, R.id.tv_reward_count, countMessage)
        } else if ("S" == rewardType) { // 돌림판
            addSpinImageItem(container)
            val spinCookie = JSONUtil.getJsonInt(rewardInfo, "spin", 0)
            val spinMessage = String.format(getString(R.string.attend_ui_reward_spin_count), currentDay,
                StringUtil.getCommaNumber(spinCookie))
            ControlUtil.setTextView(this, R.id.tv_reward_count, spinMessage)
        }
    }

    private fun addObjItem(
        container: FrameLayout, rewardType: String, resType:String, resId: String, actionId: Int, viewScale: Float) {
        // 아이템 및 펫 표시하기
        val objControl = ItemControl(this, false)
        // The control is set up as a fixed, untouchable, uncached preview before it is added to
        // the container.
        objControl.canMove = false
        objControl.ignorePositionOffset = true
        objControl.isTouchable = false
        objControl.needCache = false
        objControl.setIsPreview(true)
        if ("I" == rewardType || "T" == rewardType) {
            objControl.resetEvent = "preview"
        }
        objControl.viewScale = viewScale
        // -1 means no fixed action, so the control's own action choice is left as it is.
        if(actionId != -1) {
            objControl.fixedActionId = actionId
        }
        // 40 dp is converted to pixels and used for both x and y.
        val objPos: Point = getDp2px(40f).let { size ->
            Point(size,size)
        }
        objControl.moveObjPosition(objPos, false)
        objControl.ignorePositionOffset = true
        container.addView(objControl)
        // setResInfo starts resource loading for the given type and id. Results come back through
        // onObjResourceReady and onObjResourceFailed on this activity.
        objControl.setResInfo(resType, resId)
        objControl.resourceEvent = this
    }

    private fun addCooieImageItem(container:FrameLayout) {
        val imgView = ImageView(this)
        imgView.scaleX = 0.75f
        imgView.scaleY = 0.75f
        imgView.setImageResource(R.drawable.img_gift_cookie)
        val params =
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER
        container.addView(imgView, params)
    }

    private fun addSpinImageItem(container:FrameLayout) {
        val imgView = ImageView(this)
        imgView.setImageResource(R.drawable.btn_pet_spin)
        val params =
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER
        imgView.scaleX = 1.7f
        imgView.scaleY = 1.7f
        container.addView(imgView, params)
    }

    override fun onObjResourceReady(objControl: ObjControlBase) {
        // Builds the reward text once the object's resource is known, because the item or pet name
        // comes from its loaded info. A missing "cnt" is treated as 1.
        val rewardInfo = rewardInfo ?: return
        val objResource = objControl.objResource!!
        val objInfo = objResource.objInfo!!
        val objName = objInfo.name
        val cnt = JSONUtil.getJsonInt(rewardInfo, "cnt", 1)
        val rewardType: String = JSONUtil.getJsonString(rewardInfo, "type", "")!!

        val countMessage = if ("1" == rewardType || "A" == rewardType) {
            val actionName: String = String.format(getString(R.string.attend_ui_reward_action), currentDay)
            val actionId = JSONUtil.getJsonInt(rewardInfo, "actionId", 0)
            val action = objResource.getObjActionById(actionId)
            // Action rewards whose action is in the "event" category are shrunk to 0.15 scale, and
            // the image size is recalculated so the shrink takes effect.
            if(action!=null && action.isCategory("event")) {
                objControl.viewScale = 0.15f
                objControl.recalcImageViewSize()
            }
            actionName
        } else if ("P" == rewardType) {
            // The pet text passes the name through EulRulFormatter and fills the format's third
            // argument with an empty string.
            val petName = String.format(
                getString(R.string.attend_ui_reward_pet_count), currentDay,
                EulRulFormatter.apply(objName), ""
            )
            petName
        } else {
            String.format(
                getString(R.string.attend_ui_reward_item_count), currentDay, objName,
                StringUtil.getCommaNumber(cnt)
            )
        }
        ControlUtil.setTextView(this, R.id.tv_reward_count, countMessage)
    }

    /**
     * A failed resource load is ignored, so tv_reward_count keeps whatever text the layout gave
     * it.
     */
    override fun onObjResourceFailed(objControl: ObjControlBase) {}

    override fun getScreenName(): String {
        return "출석체크"
    }

    private fun getDayResId(index:Int):Int {
        // Indexes 1 to 6 map to day2 to day7. Index 0 and any other value fall back to day1.
        return when(index) {
            1 -> R.drawable.img_day2
            2 -> R.drawable.img_day3
            3 -> R.drawable.img_day4
            4 -> R.drawable.img_day5
            5 -> R.drawable.img_day6
            6 -> R.drawable.img_day7
            else -> R.drawable.img_day1
        }
    }
}
