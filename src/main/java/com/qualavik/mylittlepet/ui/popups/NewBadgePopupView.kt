/*
 * Shows a popup announcing a new pet master badge for a pet. createView reports an "adopt" event
 * and picks between two message strings. One is the my-room text; the other is a template filled
 * with the default room's name. It then shows the pet's badge count from MyProfile. OK opens the
 * pet book. Cancel and the back button both open the main menu on "myroom" and pass petUid as
 * "newPetUid".
 */
package com.qualavik.mylittlepet.ui.popups

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.qualavik.appframework.analytics.AnalyticsManager
import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.popup.LightPopupView
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.appframework.util.getToHtml
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.ui.controls.PetMasterBadgeView
import com.qualavik.mylittlepet.ui.friend.PetBookActivity
import com.qualavik.mylittlepet.ui.main.MainActivity

class NewBadgePopupView(context: Context, controller: LightPopupViewController, var petId:String, var petUid:String, var isMyRoom:Boolean) : LightPopupView(context, controller) {
    @SetViewId(R.id.view_badge) lateinit var badgeView:PetMasterBadgeView
    @SetViewId(R.id.text_message) lateinit var tvMessage:TextView

    init {
        _isCancellable = true
    }

    override fun createView(): View {
        AnalyticsManager.reportEvent("adopt")

        val view = safeInflate(R.layout.popup_new_badge)
        AnnotationUtil.connectViewIds(this, view)

        // When isMyRoom is false, the room name comes from whatever MyProfile currently reports as
        // the default room.
        var message = if (isMyRoom) context.getString(R.string.petbook_ui_new_badge_myroom) else {
            val template = context.getString(R.string.petbook_ui_new_badge)
            String.format(template, MyProfile.mpRooms.getDefaultRoomInfo().roomName)
        }
        // Newlines become <BR/> before the text goes through getToHtml, so the resource's line
        // breaks survive as markup.
        message = message.replace("\n", "<BR/>")
        tvMessage.text = getToHtml(message)

        badgeView.setBadgeInfo(petId, MyProfile.mpPets.getMyBadgeCount(petId))
        return view
    }

    @OnClick(R.id.button_OK)
    fun onOKClick() {
        val intent = Intent(context, PetBookActivity::class.java)
        // The popup is closed before the activity starts. Cancel follows the same order.
        closePopupView()
        context.startActivity(intent)
    }

    @OnClick(R.id.button_Cancel)
    fun onCancelClick() {
        val intent = MainActivity.getMainMenuIntent(context, "myroom")
        intent.putExtra("newPetUid", petUid)
        closePopupView()
        context.startActivity(intent)
    }

    /**
     * This mirrors Cancel's navigation. However, it starts the activity first and leaves closing
     * to the base handler, whose return value it passes on unchanged.
     */
    override fun handleBackButton(): Boolean {
        val intent = MainActivity.getMainMenuIntent(context, "myroom")
        intent.putExtra("newPetUid", petUid)
        context.startActivity(intent)
        return super.handleBackButton()
    }
}
