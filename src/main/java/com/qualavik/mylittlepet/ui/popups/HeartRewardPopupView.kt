/*
 * Shows a popup for a heart reward described by the JSON object passed in. The constructor reads
 * the pet id, the action id and a HeartReward from that JSON and reports an analytics event.
 * createView then inflates the layout, binds the annotated view fields and fills the container.
 * Item, pet and action rewards get a non-interactive ItemControl preview, and any other type gets
 * a static gift image. The check-reward button opens a different screen for each reward type.
 */
package com.qualavik.mylittlepet.ui.popups

import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.qualavik.appframework.analytics.AnalyticsManager
import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.popup.LightPopupView
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.getDp2px
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.data.HeartReward
import com.qualavik.mylittlepet.data.HeartRewardType
import com.qualavik.mylittlepet.pet.ItemControl
import com.qualavik.mylittlepet.pet.ObjControlBase
import com.qualavik.mylittlepet.pet.OnObjResourceReadyEvent
import com.qualavik.mylittlepet.ui.main.MainActivity
import com.qualavik.mylittlepet.ui.petpark.CookieHistoryActivity
import com.qualavik.mylittlepet.ui.petpark.PetDetailActivity
import org.json.JSONObject

class HeartRewardPopupView(context: Context, controller: LightPopupViewController, var rewardInfo:JSONObject): LightPopupView(context, controller) {
    @SetViewId(R.id.text_reward_desc) lateinit var tvRewadDesc:TextView
    var actionPetId:String
    var heartReward:HeartReward
    var actionId:Int = -1

    init {
        // The non-null assertion throws if JSONUtil still returns null for petId despite the
        // default passed in.
        actionPetId = JSONUtil.getJsonString(rewardInfo, "petId", "")!!
        // -1 means no fixed action. addObjItem only pins the preview to an action and installs the
        // resource callback when this value differs from -1.
        actionId = JSONUtil.getJsonInt(rewardInfo, "actionId", -1)
        heartReward = HeartReward(rewardInfo)

        AnalyticsManager.reportEvent("heart_reward")
    }

    override fun createView(): View {
        val view = safeInflate(R.layout.popup_heart_reward)
        // This must run before initContainer, which writes tvRewadDesc. Without the binding,
        // reading that lateinit field would throw.
        AnnotationUtil.connectViewIds(this, view)

        val container:FrameLayout = view.findViewById(R.id.container)
        initContainer(container)

        return view
    }

    fun initContainer(container: FrameLayout) {
        // Item, Pet and Action render a live object preview. Every other type, such as Cookie,
        // falls back to a static image.
        when (heartReward.rewardType) {
            HeartRewardType.Item,
            HeartRewardType.Pet,
            HeartRewardType.Action -> addObjItem(container, heartReward)
            else -> addImageItem(container, heartReward)
        }

        tvRewadDesc.text = JSONUtil.getJsonString(rewardInfo, "message")
    }

    fun addObjItem(container: FrameLayout, reward: HeartReward) {
        // Action rewards load the pet named by actionPetId, not reward.reward. For example, an
        // Action reward with petId "p1" yields ("pet", "p1"). Types outside the three listed get
        // an empty pair.
        var (resCategory, resCode:String) = when(reward.rewardType) {
            HeartRewardType.Item -> Pair("item", reward.reward)
            HeartRewardType.Pet -> Pair("pet", reward.reward)
            HeartRewardType.Action -> Pair("pet", actionPetId)
            else -> Pair("", "")
        }
        // These flags make the preview static: it cannot be dragged or touched, it skips the cache
        // and it ignores the position offset. Only item resources also switch into preview mode.
        val av = ItemControl(context, false)
        av.canMove = false
        av.ignorePositionOffset = true
        av.isTouchable = false
        av.needCache = false
        if (resCategory == "item") {
            av.resetEvent = "preview"
            av.setIsPreview(true)
        }
        if (actionId != -1) {
            av.fixedActionId = actionId
            av.resourceEvent = object: OnObjResourceReadyEvent {
                override fun onObjResourceReady(objControl: ObjControlBase) {
                    // The callback asserts that objResource is set. If the action lookup returns
                    // null, the safe call leaves the scale unchanged.
                    val objRes = objControl.objResource!!
                    val objAction = objRes.getObjActionById(actionId)
                    // Event actions are shown at a reduced scale
                    if (objAction?.isCategory("event") == true) {
                        objControl.viewScale = 0.2f
                        objControl.recalcImageViewSize()
                    }
                }

                override fun onObjResourceFailed(objControl: ObjControlBase) {
                }

            }
        }
        // The same dp value is used for x and y, so the object sits on the diagonal at 74dp from
        // the container's top-left corner.
        var pos = getDp2px(74f)
        av.moveObjPosition(Point(pos, pos), false)
        container.addView(av)

        // This call comes last, after every flag and the resource callback are already set on the
        // control.
        av.setResInfo(resCategory, resCode)
    }

    fun addImageItem(container: FrameLayout, reward: HeartReward) {
        // The image branch is only reached for types other than Item, Pet and Action. Those types
        // get the cookie gift image.
        var resId = if (reward.rewardType == HeartRewardType.Action) R.drawable.img_gift_action else R.drawable.img_gift_cookie
        val iv = ImageView(context)
        iv.setImageResource(resId)
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER
        container.addView(iv, params)
    }

    @OnClick(R.id.button_Close)
    fun onCloseClick() {
        closePopupView()
    }

    @OnClick(R.id.button_CheckReward)
    fun onCheckRewardClick() {
        // Action opens the pet detail screen for actionPetId, Cookie opens the cookie history, and
        // Item and Pet open the main menu on "myroom". Unlike the close button, this handler does
        // not close the popup.
        val intent = when(heartReward.rewardType) {
            HeartRewardType.Action -> Intent(context, PetDetailActivity::class.java).apply {
                putExtra("petId", actionPetId)
            }
            HeartRewardType.Cookie -> Intent(context, CookieHistoryActivity::class.java)
            else -> MainActivity.getMainMenuIntent(context, "myroom")
        }
        context.startActivity(intent)
    }
}
