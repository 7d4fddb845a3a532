/*
 * Shows a reward popup that plays one fixed action of a pet and gives it a title once the pet's
 * resource has loaded. The constructor reads petId and actionId from the reward JSON. createView
 * sets up the embedded ObjControl with them and registers the popup as its resource listener, so
 * onObjResourceReady fills in the texts later. Until then the action label shows a loading string
 * and both titles are empty. The action button sends petId and actionId as UI command 1 before it
 * closes the popup.
 */
package com.qualavik.mylittlepet.ui.popups

import android.content.Context
import android.view.View
import android.widget.TextView

import com.qualavik.appframework.analytics.AnalyticsManager
import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.popup.LightPopupView
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.pet.ObjAction
import com.qualavik.mylittlepet.pet.ObjControl
import com.qualavik.mylittlepet.pet.ObjControlBase
import com.qualavik.mylittlepet.pet.ObjResource
import com.qualavik.mylittlepet.pet.OnObjResourceReadyEvent
import com.qualavik.mylittlepet.pet.PetInfo

import org.json.JSONObject

class RewardPopupView(context: Context, controller: LightPopupViewController, var rewardInfo: JSONObject, var hideButton:Boolean) : LightPopupView(context, controller), OnObjResourceReadyEvent {
    @SetViewId(R.id.pet_control)
    lateinit var control:ObjControl

    @SetViewId(R.id.text_main_title)
    lateinit var tvMainTitle:TextView

    @SetViewId(R.id.text_sub_title)
    lateinit var tvSubTitle:TextView

    @SetViewId(R.id.text_pet_action)
    lateinit var tvPetAction:TextView

    var petId:String = ""
    var actionId:Int = 0

    @SetViewId(R.id.btn_action)
    lateinit var btnAction:View

    @SetViewId(R.id.btn_close)
    lateinit var btnClose:View

    @SetViewId(R.id.btn_close_center)
    lateinit var btnCloseCenter:View

    init {
        // Missing keys fall back to an empty id and to action 0.
        petId = JSONUtil.getJsonString(rewardInfo, "petId", "")!!
        actionId = JSONUtil.getJsonInt(rewardInfo, "actionId", 0)

        AnalyticsManager.reportEvent("reward_action")
    }

    override fun createView(): View {
        val v = safeInflate(R.layout.popup_reward_pet, this)
        AnnotationUtil.connectViewIds(this, v)
        control.setInitialCenter(true, 0, 0)
        control.canMove = false
        control.ignorePositionOffset = true
        control.isTouchable = false
        control.fixedActionId = actionId
        // The listener is attached before setResInfo, so any ready or failed callback raised once
        // the resource is set reaches this popup.
        control.resourceEvent = this
        control.needCache = false
        control.setResInfo("pet", petId)

        tvPetAction.text = context.getString(R.string.common_ui_loading)
        tvMainTitle.text = ""
        tvSubTitle.text = ""

        // With hideButton true, only the centred close button is visible; with false, the action
        // button and the corner close button are shown instead.
        btnAction.visibility = if (hideButton) View.INVISIBLE else View.VISIBLE
        btnCloseCenter.visibility = if (hideButton) View.VISIBLE else View.INVISIBLE
        btnClose.visibility = if (hideButton) View.INVISIBLE else View.VISIBLE
        return v
    }

    @OnClick(ids = [R.id.btn_close, R.id.btn_close_center])
    fun onCloseClick() {
        this.closePopupView()
    }

    @OnClick(R.id.btn_action)
    fun onActionClick() {
        fireUICommand(1, this.petId, this.actionId)
        this.closePopupView()
    }

    override fun onObjResourceReady(objControl: ObjControlBase) {
        val objResource = objControl.objResource!!
        // Only pet resources update the texts; any other type is ignored.
        if (objResource.resType == "pet") {
            handlePetResourceReady(objControl, objResource)
        }
    }

    override fun onObjResourceFailed(objControl: ObjControlBase) {

    }

    private fun handlePetResourceReady(objControl: ObjControlBase, resource:ObjResource) {
        val petInfo = resource.objInfo as PetInfo

        val action = resource.getObjActionById(actionId)
        val actionList = resource.getActionsByType(ObjAction.ActionType.General)
        // The title numbers the action by its 1-based position among the General actions: if it is
        // the third one, i is 2 and the title shows 3. If the action is not in that list, the main
        // title stays empty.
        for((i, a) in actionList.withIndex()) {
            if (a == action) {
                val title = String.format(context.getString(R.string.popup_ui_achieved_action), petInfo.name, i+1, action!!.name)
                tvMainTitle.text = title
                break
            }
        }

        tvSubTitle.text = ""

        // An unknown actionId leaves the loading text in place.
        if (action != null) {
            tvPetAction.text = action.name.toString()
        }
    }
}
