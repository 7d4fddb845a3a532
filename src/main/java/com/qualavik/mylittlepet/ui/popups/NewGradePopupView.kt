/*
 * Shows a popup when the user's pet master grade rises. createView reports a "petmaster" event and
 * fills the nickname and grade icon from MyProfile. It then branches on isNewMaxGrade. At a new
 * max grade it shows a trophy chosen from masterMaxGrade and hides the profile picture. Otherwise
 * it loads the profile image and makes it visible. Both branches format the current masterGrade
 * into their own template and render it as HTML. The only button just closes the popup.
 */
package com.qualavik.mylittlepet.ui.popups

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.qualavik.appframework.analytics.AnalyticsManager
import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.popup.LightPopupView
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.appframework.util.getToHtml
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.global.Constants
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.util.setMasterGrade

class NewGradePopupView(context: Context, controller: LightPopupViewController, var isNewMaxGrade: Boolean) : LightPopupView(context, controller) {
    @SetViewId(R.id.text_nickname) lateinit var tvNickname: TextView
    @SetViewId(R.id.iv_master_grade) lateinit var ivMasterGrade: ImageView
    @SetViewId(R.id.iv_profile) lateinit var ivProfile: ImageView
    @SetViewId(R.id.text_message) lateinit var tvMessage:TextView
    @SetViewId(R.id.iv_trophy_image) lateinit var ivThophyImage: ImageView

    init {
        _isCancellable = true
    }

    override fun createView(): View {
        AnalyticsManager.reportEvent("petmaster")

        val view = safeInflate(R.layout.popup_new_petmaster)
        AnnotationUtil.connectViewIds(this, view)

        tvNickname.text = MyProfile.mpProfile.getNickname(false)

        // The same grade value feeds both the grade icon and the formatted message, so the two
        // always agree.
        var masterGrade = MyProfile.mpProfile.masterGrade
        ControlUtil.setMasterGrade(ivMasterGrade, masterGrade)

        // Only the max-grade branch hides ivProfile and sets the trophy image.
        var strMessage = if (isNewMaxGrade) {
            ivThophyImage.setImageResource(getResId(MyProfile.mpProfile.masterMaxGrade))
            ivProfile.visibility = View.GONE
            val template = context.getString(R.string.petbook_ui_new_petmaster_1)
            String.format(template, masterGrade)
        } else {
            Constants.setProfileImage(ivProfile, MyProfile.mpProfile.profileImage)
            ivProfile.visibility = View.VISIBLE
            val template = context.getString(R.string.petbook_ui_new_petmaster_2)
            String.format(template, masterGrade)
        }
        // Converting newlines to <BR/> keeps the template's line breaks once getToHtml renders the
        // string.
        strMessage = strMessage.replace("\n", "<BR/>")
        tvMessage.text = getToHtml(strMessage)

        return view
    }

    @OnClick(R.id.button_OK)
    fun okOKClick() {
        // Nothing else happens here: this closes the popup without navigating.
        closePopupView()
    }

    /**
     * Grades 1 to 4 each map to their own trophy. Any other value, such as 0, a negative number or
     * 7, falls through to the grade-5 trophy.
     */
    private fun getResId(grade: Int):Int {
        return when (grade) {
            1 -> R.drawable.img_trophy_on_1
            2 -> R.drawable.img_trophy_on_2
            3 -> R.drawable.img_trophy_on_3
            4 -> R.drawable.img_trophy_on_4
            else -> R.drawable.img_trophy_on_5
        }
    }
}
