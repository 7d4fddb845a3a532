/*
 * Shows an animated sheet offering a Facebook or Google connection and closes it with a result
 * naming the button pressed. AnnotationUtil.connectViewIds binds the @OnClick methods to their
 * views. Each of those methods sets closeResult, 0 for the background or the button's resource id
 * for a button, then calls closeDialog.
 */
package com.qualavik.mylittlepet.ui.popups

import android.content.Context
import android.view.View

import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.pattern.OnUICommandListener
import com.qualavik.appframework.popup.LightPopupView
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.AnimUtil
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.mylittlepet.R

class SelectSNSPopupView (context: Context, controller: LightPopupViewController, listener: OnUICommandListener?) : LightPopupView(context, controller)
{
    var isClosing = false

    init {
        this.listener = listener
    }

    /**
     * A back or outside cancel closes the sheet the same way but leaves closeResult unchanged,
     * unlike onClickBG, which sets it to 0.
     */
    override fun handleBackgroundCancel() {
        closeDialog()
    }

    override fun createView(): View {
        val contentView = safeInflate(R.layout.popup_select_sns)
        AnnotationUtil.connectViewIds(this, contentView)

        AnimUtil.moveAndHideView(true, contentView.findViewById(R.id.layer_body), 0.5f, 0.0f)
        return contentView
    }

    private fun closeDialog() {
        // isClosing stops a second tap or cancel during the 250 ms exit animation from firing
        // command 17 again or dismissing twice.
        if(isClosing)
            return

        fireUICommand(17, this)
        isClosing = true
        AnimUtil.moveAndHideView(false, contentView.findViewById(R.id.layer_body), 0.5f, 0.0f, 250L, 0L) {
            contentView.findViewById<View>(R.id.layer_body).clearAnimation()
            contentView.findViewById<View>(R.id.layer_body).visibility = View.INVISIBLE

            dismiss()
            // The result is delivered only after the popup has been dismissed and the sheet
            // hidden.
            fireResult()
        }
    }

    @OnClick(R.id.layer_background)
    fun onClickBG() {
        closeResult = 0
        closeDialog()
    }

    @OnClick(R.id.btn_connect_facebook)
    fun onConnectFacebook() {
        closeResult = R.id.btn_connect_facebook
        closeDialog()
    }

    @OnClick(R.id.btn_connect_google)
    fun onConnectGoogle() {
        closeResult = R.id.btn_connect_google
        closeDialog()
    }
}
