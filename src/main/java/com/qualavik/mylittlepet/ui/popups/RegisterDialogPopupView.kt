/*
 * Shows a dialog that asks the user to name a pet of the given type, then passes the trimmed name
 * to an OnRegisterReady listener. createView inflates the layout and binds the annotated views,
 * which must happen before any lateinit field is read. The OK handler checks the input, and the
 * caller can report a failure back through setRegisterError.
 */
package com.qualavik.mylittlepet.ui.popups

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.popup.LightPopupView
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.appframework.util.toHtml
import com.qualavik.mylittlepet.R

class RegisterDialogPopupView(context: Context, controller: LightPopupViewController, var petType: String, var memberUid: String, var onReadyListener: OnRegisterReady?) : LightPopupView(context, controller) {
    @SetViewId(R.id.text_message)
    lateinit var tvMessage:TextView

    @SetViewId(R.id.edit_input)
    lateinit var editName:EditText

    init {
        _isCancellable = true
    }

    override fun createView(): View {
        val view = safeInflate(R.layout.popup_register_dialog)

        AnnotationUtil.connectViewIds(this, view)

        tvMessage.text = String.format(context.getString(R.string.popup_ui_need_name_for_pet), petType).toHtml

        return view
    }

    @OnClick(R.id.btn_ok)
    fun onOKClick() {
        this.hideIME()
        // Without a listener, the OK tap only hides the keyboard and does nothing else.
        if (onReadyListener != null) {
            // strips spaces and control characters from both ends
            val trimmed = editName.text.toString().trim { it <= ' ' }
            // Input such as "   " trims to empty, so the error text is shown and the listener is
            // not called.
            if (trimmed.isEmpty()) {
                setRegisterError(context.getString(R.string.popup_ui_input_pet_name))
                return
            }

            onReadyListener?.onRegisterReady(trimmed)
            // This is cleared after the name is handed off; setRegisterError sets it back to true
            // when the caller reports a failure.
            _isCancellable = false
        }
    }

    fun setRegisterError(errorMsg:String) {
        val statusTxt = contentView.findViewById<TextView>(R.id.text_status)
        statusTxt.text = errorMsg
        statusTxt.visibility = View.VISIBLE

        _isCancellable = true
    }

    @OnClick(R.id.btn_cancel)
    fun handleCancel() {
        closePopupView()
    }
}
