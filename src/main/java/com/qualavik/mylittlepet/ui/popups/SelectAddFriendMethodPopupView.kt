/*
 * Shows a slide-in panel for choosing how to add a friend, and reports the chosen button's view id
 * as closeResult, or 0 for a tap on the background. Every close path goes through closeDialog. It
 * fires UI command 17, animates the panel out, and only then dismisses the popup and calls
 * fireResult.
 */
package com.qualavik.mylittlepet.ui.popups

import android.content.Context
import android.view.View

import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.pattern.OnUICommandListener
import com.qualavik.appframework.popup.LightPopupView
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.AnimUtil
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.mylittlepet.R

class SelectAddFriendMethodPopupView(context: Context, controller: LightPopupViewController, listener: OnUICommandListener?) : LightPopupView(context, controller) {
    var isClosing = false

    @SetViewId(R.id.layer_body)
    lateinit var layerBody:View

    init {
        this.listener = listener
    }

    override fun createView(): View {
        val v = safeInflate(R.layout.popup_select_add_friend_method)

        AnnotationUtil.connectViewIds(this, v)

        AnimUtil.moveAndHideView(true, layerBody, 0.5f, 0f)
        return v
    }

    override fun handleBackgroundCancel() {
        closeDialog()
    }

    fun closeDialog() {
        // This guards against repeated taps during the exit animation, so command 17 and
        // fireResult run once per popup.
        if (isClosing) return

        fireUICommand(17, this)
        isClosing = true
        AnimUtil.moveAndHideView(false, contentView.findViewById(R.id.layer_body), 0.5f, 0f, 250, 0) {
            layerBody.clearAnimation()
            layerBody.visibility = View.INVISIBLE
            // Dismissal and fireResult wait for the animation callback, so the result is delivered
            // only after the panel is hidden.
            dismiss()
            fireResult()
        }
    }

    @OnClick(R.id.popup_holder)
    fun onBGClick() {
        closeResult = 0
        closeDialog()
    }

    @OnClick(R.id.btn_id)
    fun onIdClick(v:View) {
        closeResult = v.id
        closeDialog()
    }

    @OnClick(R.id.btn_facebook)
    fun onFacebookClick(v:View) {
        closeResult = v.id
        closeDialog()
    }

    @OnClick(R.id.btn_google)
    fun onGoogleClick(v:View) {
        closeResult = v.id
        closeDialog()
    }
}
