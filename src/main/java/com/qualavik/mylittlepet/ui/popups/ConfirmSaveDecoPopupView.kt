/*
 * A confirmation popup shown before saving decoration, with a message and a notification checkbox.
 * The checkbox label depends on needChangeDefault, and the box is disabled when notiEnabled is
 * false. The result reaches onResultListener at most once: OK reports true. A dismiss that comes
 * before any result reports false, together with the checkbox state.
 */
package com.qualavik.mylittlepet.ui.popups

import android.content.Context
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.qualavik.appframework.analytics.AnalyticsManager
import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.popup.LightPopupView
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.mylittlepet.R

class ConfirmSaveDecoPopupView (context: Context, controller: LightPopupViewController,
                                var notiEnabled: Boolean, var needChangeDefault:Boolean,
                                var message: String, var onResultListener: OnSaveDecoResultListener?) : LightPopupView(context, controller) {
    @SetViewId(R.id.text_message)
    lateinit var tvMessage:TextView
    @SetViewId(R.id.checkbox)
    lateinit var cbNoti:CheckBox
    /**
     * Set before the listener runs, so repeated OK clicks or dismiss calls cannot report again.
     */
    var decoResultFired = false

    init {
        // Reported once for each popup built, even if it is never shown.
        AnalyticsManager.reportEvent("deco_confirm")
    }

    override fun createView(): View {
        val view = safeInflate(R.layout.popup_confirm_save_deco)
        AnnotationUtil.connectViewIds(this, view)
        tvMessage.text = message
        val text = context.getString(if (needChangeDefault) R.string.myroom_ui_check_noti_friends_with_mainroom else R.string.myroom_ui_check_noti_friends)
        cbNoti.text = text
        cbNoti.isEnabled = notiEnabled
        return view
    }
    @OnClick(R.id.btn_ok)
    fun onOKClick() {
        setResult(true)
    }
    @OnClick(R.id.btn_cancel)
    fun onCancelClick() {
        this.closePopupView()
    }

    fun setResult(isOK: Boolean) {
        if (decoResultFired) return

        decoResultFired = true
        onResultListener?.let {
            // The listener is cleared before it is called, so a re-entrant call cannot reach it
            // twice.
            onResultListener = null
            it.onSaveDecoResult(isOK, cbNoti.isChecked)
        }
        this.closePopupView()
    }

    override fun dismiss() {
        if (dismissed)  return
        // setResult closes the popup itself, so this path returns instead of calling super.dismiss
        // here.
        if (!decoResultFired) {
            setResult(false)
            return
        }
        super.dismiss()
    }
}
