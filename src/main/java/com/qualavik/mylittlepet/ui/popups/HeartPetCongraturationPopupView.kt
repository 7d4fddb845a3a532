/*
 * Shows a congratulation for hearts given to a pet and closes on OK. heartCnt is formatted with
 * thousands separators, and petName is passed through EulRulFormatter.
 */
package com.qualavik.mylittlepet.ui.popups

import android.content.Context
import android.view.View
import android.widget.TextView
import com.qualavik.appframework.data.formatter.EulRulFormatter
import com.qualavik.appframework.popup.LightPopupView
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.StringUtil
import com.qualavik.mylittlepet.R

class HeartPetCongraturationPopupView(context:Context, controller: LightPopupViewController, var heartCnt:Int, var petName:String): LightPopupView(context, controller) {
    override fun createView(): View {
        var view = safeInflate(R.layout.popup_heart_pet_congraturation)

        view.findViewById<TextView>(R.id.tv_message).apply {
            val pattern = context.getString(R.string.pet_alert_heart_pet_congraturations)
            // The pattern receives three arguments, and the third is always an empty string.
            text = pattern.format(StringUtil.getCommaNumber(heartCnt), EulRulFormatter.apply(petName), "")
        }

        view.findViewById<View>(R.id.btn_ok).apply {
            setOnClickListener {closePopupView() }
        }

        return view
    }
}
