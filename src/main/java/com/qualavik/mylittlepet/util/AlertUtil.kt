/*
 * Shows a two-button confirmation popup at once and returns it. The anonymous OverlayPopupDialog
 * subclass inflates the custom layout in createContentView, fills in the message and both button
 * labels, and wires each button. Each button first dismisses the dialog and then calls its
 * optional listener.
 */
package com.qualavik.mylittlepet.util

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.View

import com.qualavik.appframework.util.ControlUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.ui.controls.CustomFontButton
import com.qualavik.mylittlepet.ui.controls.OverlayPopupDialog

object AlertUtil {

    fun showSystemConfirm(context: Context, message: String, okString: String, cancelString: String,
        okListener: DialogInterface.OnClickListener?, cancelListener: DialogInterface.OnClickListener?) : Dialog {
        // The arguments are kept in a map that createContentView reads back by key. The string
        // entries are cast back to non-null String, so these keys must match the ones read there.
        val params = HashMap<String, Any?>()
        params["message"] = message
        params["okString"] = okString
        params["cancelString"] = cancelString
        params["okListener"] = okListener
        params["cancelListener"] = cancelListener

        val dlg = object: OverlayPopupDialog(context, null) {
            override fun createContentView(): View {
                val contentView = ControlUtil.safeInflate(this.context, R.layout.popup_custom_dialog, null)
                ControlUtil.setTextView(contentView, com.qualavik.mylittlepet.R.id.text_message, params["message"] as String)

                val btnOk = contentView.findViewById<View>(com.qualavik.mylittlepet.R.id.btn_ok) as CustomFontButton
                btnOk.text = params["okString"] as String
                // Each button's tag holds the dialog itself.
                btnOk.tag = this
                btnOk.setOnClickListener {
                    // Dismissal happens before the listener runs. Both listeners get a null
                    // DialogInterface and 0, so the arguments alone cannot tell ok from cancel.
                    dismiss()
                    @Suppress("UNCHECKED_CAST")
                    val listener: DialogInterface.OnClickListener? = params["okListener"] as DialogInterface.OnClickListener?
                    listener?.onClick(null, 0)
                }

                val btnCancel = contentView.findViewById<View>(com.qualavik.mylittlepet.R.id.btn_cancel) as CustomFontButton
                btnCancel.text = params["cancelString"] as String
                btnCancel.tag = this
                btnCancel.setOnClickListener {
                    dismiss()
                    @Suppress("UNCHECKED_CAST")
                    val listener: DialogInterface.OnClickListener? = params["cancelListener"] as DialogInterface.OnClickListener?
                    listener?.onClick(null, 0)
                }
                return contentView
            }

        }

        // The dialog is shown before it is returned, so the caller gets a visible dialog it can
        // dismiss itself.
        dlg.show()
        return dlg
    }
}
