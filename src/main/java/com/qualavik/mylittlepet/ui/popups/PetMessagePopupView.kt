/*
 * Builds a popup for one pet notification described by a JSON object. It reads the type, pet,
 * message and time fields, shows the pet in a PetControl that cannot be touched or moved, and
 * fills in the date, title and message texts. The title template depends on the type. "FG" uses
 * the gift template with the friend's name, and "SC" uses the message template with the pet's
 * name. Any other type uses the pet-message template with the friend's name. The close button is
 * the only control wired up here.
 */
package com.qualavik.mylittlepet.ui.popups

import android.content.Context
import android.graphics.Point
import android.view.View
import android.widget.TextView

import com.qualavik.appframework.popup.LightPopupView
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.appframework.util.getDp2px
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.getToHtml
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.data.HelloPetFriend
import com.qualavik.mylittlepet.pet.PetControl
import com.qualavik.mylittlepet.util.TimeUtil
import com.qualavik.mylittlepet.util.setTextView

import org.json.JSONObject

class PetMessagePopupView constructor(context: Context, controller: LightPopupViewController, val notiInfo : JSONObject)
    : LightPopupView(context, controller) {

    override fun createView(): View {

        // Missing string fields default to the empty string, actionId defaults to 1 and regDate
        // defaults to 0. The !! asserts that each string result is non-null.
        val noti_type = JSONUtil.getJsonString(notiInfo, "type", "")!!
        val openActionId = JSONUtil.getJsonInt(notiInfo, "actionId", 1)

        val petId = JSONUtil.getJsonString(notiInfo, "petId", "")!!
        val petName = JSONUtil.getJsonString(notiInfo, "petName", "")!!
        val popupMessage = JSONUtil.getJsonString(notiInfo, "petMessage", "")!!
        // regDate is read as seconds and multiplied by 1000, so a value of 1000 becomes 1,000,000
        // ms before it is formatted as a relative time.
        val notiTimestamp = JSONUtil.getJsonLong(notiInfo, "regDate", 0L) * 1000L
        val recentText = TimeUtil.getRecentTimeString(notiTimestamp)

        val isGiftMessage = ("FG" == noti_type)

        val view = safeInflate(R.layout.popup_pet_message)
        val petControl = view.findViewById<View>(R.id.pet_control) as PetControl
        petControl.run {
            isTouchable = false
            canMove = false
            ignorePositionOffset = true
            // x is half of the display width minus 104dp, and y is 70dp.
            moveObjPosition(
                Point((DisplayUtil.getDisplayWidth(true) - getDp2px( 104.0f)) / 2, getDp2px( 70.0f)),
                true
            )

            // Only non-gift messages pin the pet to the actionId from the JSON; gift messages
            // leave fixedActionId unset.
            if (isGiftMessage == false) {
                fixedActionId = openActionId;
            }
            setResInfo("pet", petId)
        }

        ControlUtil.setTextView(view, R.id.text_date, recentText)

        // The friend's name falls back to the common_ui_friend string when the parsed name is
        // empty.
        val heAmigo = HelloPetFriend(notiInfo)
        var amigoName = context.getString(R.string.common_ui_friend)
        if (heAmigo.name.length > 0) {
            amigoName = heAmigo.name
        }

        val titleView = view.findViewById<View>(R.id.text_title) as TextView
        if(isGiftMessage) {
            var msg = context.getString(R.string.popup_ui_gift_message_from)
            msg = String.format(msg, amigoName)

            // The formatted template is converted from HTML markup before it is set on the title.
            titleView.text = msg.getToHtml()
        }
        else if ("SC" == noti_type) {
            var msg = context.getString(R.string.popup_ui_message_from)
            msg = String.format(msg, petName)
            titleView.text = msg.getToHtml()
        }
        else {
            // title에 펫 메시지를 보낸 친구 이름을 표시한다.
            var msg = context.getString(R.string.popup_ui_pet_message_from)
            msg = String.format(msg, amigoName)
            titleView.text = msg.getToHtml()
        }

        ControlUtil.setTextView(view, R.id.text_pet_message, popupMessage)

        // Closing is the only action this popup offers, and it uses the controller-backed
        // closePopupView.
        view.findViewById<View>(R.id.btn_close).setOnClickListener {
            closePopupView()
        }
        return view
    }
}
