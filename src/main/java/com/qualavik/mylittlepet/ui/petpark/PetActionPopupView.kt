/*
 * Popup previewing one pet action before the user spends cookies on it. createView shows the heart
 * or the common description depending on the pet's heartCnt. It sets up a non-interactive
 * PetControl fixed to that action, shows a prompt balloon once its resources are ready, and prints
 * the action's cookie cost. The use button fires UI command 19 with the action.
 */
package com.qualavik.mylittlepet.ui.petpark

import android.content.Context
import android.graphics.Point
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.pattern.OnUICommandListener
import com.qualavik.appframework.popup.LightPopupView
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.appframework.util.getDp2px
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.global.RawData
import com.qualavik.mylittlepet.pet.ObjAction
import com.qualavik.mylittlepet.pet.ObjBalloonControl
import com.qualavik.mylittlepet.pet.ObjControlBase
import com.qualavik.mylittlepet.pet.OnObjResourceReadyEvent
import com.qualavik.mylittlepet.pet.PetBalloon
import com.qualavik.mylittlepet.pet.PetControl

class PetActionPopupView(context: Context, controller: LightPopupViewController, var petId:String, var action: ObjAction, commandIntf: OnUICommandListener?) : LightPopupView(context, controller) {
    @SetViewId(R.id.ll_common_action_desc)
    lateinit var llCommonActionDesc:LinearLayout
    @SetViewId(R.id.tv_action_name)
    lateinit var tvActionName: TextView
    @SetViewId(R.id.tv_heart_action_desc)
    lateinit var tvHeartActionDesc: TextView

    @SetViewId(R.id.pet_control)
    lateinit var petControl: PetControl

    init {
        this.listener = commandIntf
    }

    override fun createView(): View {
        val v = safeInflate(R.layout.popup_pet_action)
        AnnotationUtil.connectViewIds(this, v)

        val petData = RawData.current.findPetData(petId)!!
        val isHeartAction = petData.heartCnt > 0

        val heartVisible = if(isHeartAction) View.VISIBLE else View.GONE
        val commonVisible = if(isHeartAction) View.GONE else View.VISIBLE

        tvHeartActionDesc.visibility = heartVisible
        llCommonActionDesc.visibility = commonVisible

        tvActionName.text = action.name.toString()

        // Sizes are converted from dp to px; the pet is placed at x 148.5dp and y two thirds of
        // 150dp, which is 100dp, with position offsets ignored.
        val petSize = getDp2px(150.0f)
        val posX = getDp2px(148.5f)

        val y = petSize * 2 / 3

        // Locks the preview: no touch, no movement, and the action id is fixed.
        petControl.isTouchable = false
        petControl.canMove = false
        petControl.fixedActionId = action.actionId
        petControl.ignorePositionOffset = true
        petControl.moveObjPosition(Point(posX, y), true)

        // When resources are ready, the handler reads the pet data again and picks the heart or
        // cookie prompt by the same heartCnt test as the description.
        petControl.resourceEvent = object : OnObjResourceReadyEvent {
            override fun onObjResourceReady(objControl: ObjControlBase) {
                val pet = RawData.current.findPetData(petId)!!
                val resId = if(pet.heartCnt > 0) R.string.action_ui_please_heart else R.string.action_ui_please_cookie
                val text = getString(resId)
                val balloon = PetBalloon(PetBalloon.BalloonType.General, text!!, 10000000L, 0L)
                (petControl as ObjBalloonControl).showBalloon(balloon, true)
            }
            override fun onObjResourceFailed(objControl: ObjControlBase) {}
        }

        if (action.isCategory("event")) {
            val lp = FrameLayout.LayoutParams(-2, -2)
            lp.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            petControl.layoutParams = lp
            // Event actions are anchored bottom-center and rescaled by petSize*1.35 over the
            // screen height; a 300px pet on a 1920px-high display multiplies the scale by about
            // 0.21.
            petControl.changeBaseImageScale(petControl.baseImageScale * petSize * 1.35f / DisplayUtil.getDisplaySize(false).y)
        }

        petControl.setResInfo("pet", petId)

        val petData2 = RawData.current.findPetData(petId)!!
        val tvNeed = v.findViewById<TextView>(R.id.tv_need_cookie)
        val cost = petData2.costForAction
        tvNeed.text = String.format(context.getString(R.string.action_button_use_cookie), cost)

        return v
    }

    /**
     * Both the close button and the background layer dismiss the popup without firing a command.
     */
    @OnClick(ids = [R.id.btn_close, R.id.layer_bg])
    fun onCloseClick() {
        closePopupView()
    }

    @OnClick(R.id.btn_use_cookie)
    fun handleReceiveAction() {
        // Does not close the popup; the listener receives the action and decides what follows.
        fireUICommand(19, action)
    }
}
