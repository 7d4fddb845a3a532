/*
 * Popup telling the user how many of a pet's general actions they have learned and what is left to
 * pay in cookies. createView computes the figures from the pet's cookie cost and MyProfile and
 * formats them into one of two HTML messages. The store and offerwall buttons fire UI commands 18
 * or 12 to the listener before closing.
 */
package com.qualavik.mylittlepet.ui.petpark

import android.content.Context
import android.view.View
import android.widget.TextView
import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.pattern.OnUICommandListener
import com.qualavik.appframework.popup.LightPopupView
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.appframework.util.StringUtil
import com.qualavik.appframework.util.getToHtml
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.global.RawData
import com.qualavik.mylittlepet.pet.ObjAction
import com.qualavik.mylittlepet.pet.ObjResource
import com.qualavik.mylittlepet.pet.PetInfo

class NoActionDialogPopupView(context: Context, controller: LightPopupViewController, var petResource: ObjResource, onUiCommandListener: OnUICommandListener?) : LightPopupView(context, controller) {
    @SetViewId(R.id.text_message)
    lateinit var tvMessage: TextView

    init {
        this.listener = onUiCommandListener
    }

    protected override fun createView(): View {
        val v = safeInflate(R.layout.popup_no_action_dialog)
        AnnotationUtil.connectViewIds(this, v);

        val objInfo = petResource.objInfo as PetInfo
        // Non-null assertion: the pet must exist in RawData.current.
        val petData = RawData.current.findPetData(objInfo.objId)!!

        val gaList = petResource.getActionsByType(ObjAction.ActionType.General)
        val totalCount = gaList.size
        var alreadyCount = 0
        for (a in gaList) {
            if (MyProfile.mpActions.hasPetAction(objInfo.objId, a!!.actionId))
                alreadyCount++
        }
        val cookieCount = petData.cookieCost
        // Integer math: with a cost of 100, 4 general actions and 1 learned, alreadyCost is
        // 100*3/4 = 75 and remainCost is 25. needCount is 75 minus the cookies the user holds, so
        // it can be negative.
        val alreadyCost = cookieCount * (totalCount - alreadyCount) / totalCount
        val remainCost = cookieCount - alreadyCost
        val needCount = alreadyCost - MyProfile.mpProfile!!.cookieCount

        val sTotal = StringUtil.getCommaNumber(alreadyCount)            // 전체 중 습득한 갯수.
        val sRemain = StringUtil.getCommaNumber(remainCost)            // 추가 비용
        val sCookie = StringUtil.getCommaNumber(needCount)                // 쿠기 갯수

        var message:String
        // remainCost is 0 only when no action is learned yet or the cost is 0, and then the short
        // message takes just the cookie figure.
        if (remainCost == 0) {
            message = context.getString(R.string.pet_alert_no_action_empty)
            message = String.format(message, sCookie)
        } else {
            message = context.getString(R.string.pet_alert_no_action)
            message = String.format(message, sTotal, sRemain, sCookie)
        }

        tvMessage.text = message.getToHtml()

        return v
    }

    @OnClick(R.id.btn_store)
    fun onStoreClick() {
        // The listener set in init receives the command, and the popup closes right after in
        // either case.
        fireUICommand(18)
        closePopupView()
    }

    @OnClick(R.id.btn_offer_wall)
    fun onOfferWallClick() {
        fireUICommand(12)
        closePopupView()
    }

    @OnClick(R.id.btn_cancel)
    fun onCancelClick() {
        closePopupView()
    }
}
