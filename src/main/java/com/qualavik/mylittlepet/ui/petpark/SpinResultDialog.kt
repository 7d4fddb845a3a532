/*
 * Shows the reward from one spin, described by the `rewardInfo` JSON, in a popup. `createView`
 * inflates the layout and binds the annotated fields. It then uses the 1-based `type` to look up a
 * code in `spin_results`, which picks cookie, pet or item display. The cookie label is set at
 * once. Pet and item controls load their resources later and report back through
 * `onObjResourceReady`, which sets the label. The OK button closes the popup.
 */
package com.qualavik.mylittlepet.ui.petpark

import android.content.Context
import android.graphics.Point
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.pattern.OnUICommandListener
import com.qualavik.appframework.popup.LightPopupView
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.StringUtil
import com.qualavik.appframework.util.getDp2px
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.pet.ItemControl
import com.qualavik.mylittlepet.pet.ObjControlBase
import com.qualavik.mylittlepet.pet.OnObjResourceReadyEvent
import com.qualavik.mylittlepet.pet.PetControl
import com.qualavik.mylittlepet.pet.PetInfo

import org.json.JSONObject

class SpinResultDialog(context: Context, controller: LightPopupViewController, private var rewardInfo: JSONObject, listener: OnUICommandListener?) : LightPopupView(context, controller), OnObjResourceReadyEvent {
    /**
     * Filled by `connectViewIds` in `createView`, which must run before any add-reward method
     * touches these fields.
     */
    @SetViewId(R.id.layer_container)
    lateinit var flContainer:FrameLayout

    @SetViewId(R.id.text_gift_name)
    lateinit var tvGiftName:TextView

    init {
        this.listener = listener
    }

    override fun createView(): View {
        val view = safeInflate(R.layout.popup_spin_result)
        AnnotationUtil.connectViewIds(this, view)

        // `type` is 1-based in the JSON, so the default of 1 maps to array index 0.
        val type = JSONUtil.getJsonInt(rewardInfo, "type", 1) - 1
        val types = resources.getStringArray(R.array.spin_results)
        val typeStr = types[type]

        if( "C" == typeStr )
            addCookieReward(rewardInfo)
        else if( "P" == typeStr )
            addPetReward(rewardInfo)
        else if( "I" == typeStr || "T" == typeStr )
            addItemReward(rewardInfo, typeStr)

        return view
    }

    @OnClick(R.id.btn_ok)
    fun onOKClick() {
        closePopupView()
    }

    fun addCookieReward(info:JSONObject) {
        val rewardCookie = JSONUtil.getJsonInt(info, "reward", 0)

        val tfmt = context.getString(R.string.pet_menu_btn_cookie)
        tvGiftName.text = String.format(tfmt, StringUtil.getCommaNumber(rewardCookie))

        val ivGift = ImageView(context)
        ivGift.setImageResource(R.drawable.img_gift_cookie)
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER
        flContainer.addView(ivGift, params)
    }

    fun addPetReward(info:JSONObject) {
        // `reward` holds the pet's resource id here; the cookie branch reads the same key as a
        // number.
        val reward = JSONUtil.getJsonString(info,"reward", "")!!

        // The control is fixed, not touchable and not cached. It names this dialog as its resource
        // listener so the gift label can be set once loading ends.
        val pet = PetControl(context, false).apply {
            canMove = false
            ignorePositionOffset = true
            isTouchable = false
            resourceEvent = this@SpinResultDialog
            needCache = false
        }

        // Puts the control 70dp from the container's origin on both axes.
        val position = getDp2px(70f)
        pet.moveObjPosition( Point(position, position), true )

        pet.setResInfo("pet", reward)
        if( PetInfo.isChick(reward) ) {
            pet.setObjState("chick", true)
        }

        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        flContainer.addView(pet, params)
    }

    fun addItemReward(info:JSONObject, giftType:String) {
        val itemId = JSONUtil.getJsonString(info, "reward", "")!!

        val item = ItemControl(context, false).apply {
            canMove = false
            ignorePositionOffset = true
            isTouchable = false
            resourceEvent = this@SpinResultDialog
            needCache = false
        }

        val position = getDp2px(70f)
        item.moveObjPosition( Point(position,position), true )

        item.resetEvent = "preview"
        // Only "I" rewards are drawn at double scale; "T" rewards keep the control's default
        // scale.
        if( "I" == giftType ) item.viewScale = 2f
        item.setIsPreview(true)
        item.setResInfo("item", itemId)

        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        flContainer.addView(item, params)
    }

    /**
     * Pets show their resource name. Any other control shows a label built from the `spin_reward`
     * entry at the same zero-based index used in `createView`, plus the `cnt` count. Nothing
     * changes if the resource is null.
     */
    override fun onObjResourceReady(objControl: ObjControlBase) {
        val resource = objControl.objResource ?: return
        var name = resource.objInfo!!.name

        if( objControl !is PetControl ) {
            val type = JSONUtil.getJsonInt(rewardInfo,"type", 1) - 1

            val gifts = resources.getStringArray(R.array.spin_reward)
            val giftType = gifts[type]
            val cnt = JSONUtil.getJsonInt(rewardInfo, "cnt", 0)
            val tmp = context.getString(R.string.spin_ui_item_count)
            name = String.format(tmp, giftType, StringUtil.getCommaNumber(cnt))
        }

        tvGiftName.text = name
    }

    /**
     * On failure the label stays as the layout left it.
     */
    override fun onObjResourceFailed(objControl: ObjControlBase) {

    }
}
