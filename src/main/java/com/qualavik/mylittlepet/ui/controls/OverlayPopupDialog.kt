/*
 * Shows a translucent dialog as a system overlay window, with content built by the subclass's
 * createContentView on each show. Views that use this dialog as their click listener end it: the
 * popup_bg view counts as a cancel, and any other view reports its id to the listener as the
 * chosen action. When the dialog is dismissed without such a choice, onDismiss reports a cancel.
 * The listener is then dropped, so no callbacks arrive after the first dismiss.
 */
package com.qualavik.mylittlepet.ui.controls

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.mylittlepet.R

/**
 * Alert Window 타입으로 띄우는 오버레이 팝업 다이얼로그.
 * 내용은 createContentView()에서 만든다.
 */

abstract class OverlayPopupDialog(context: Context, listener: OverlayPopupDialogEvent?) : Dialog(context, android.R.style.Theme_Translucent_NoTitleBar), DialogInterface.OnDismissListener, View.OnClickListener {
    /**
     * Only a non-background click sets this flag, and onDismiss reads it to decide whether to
     * report a cancel.
     */
    private var isEventFired = false
    /**
     * A value of 0 means no choice is pending; closeDialog reports the id and resets it to 0.
     */
    private var selectedButtonId = 0

    var data: Any? = null
    var tag: Int = 0

    protected var listener: OverlayPopupDialogEvent? = listener

    init {
        window!!.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        // The window type must be set before show(), and an overlay window of this type needs the
        // overlay permission on the device.
        window!!.setType(getAlertFlag())
    }

    override fun show() {
        setOnDismissListener(this)

        // The view is rebuilt on every show call, so showing the dialog again inflates fresh
        // content.
        setContentView(createContentView())
        super.show()
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Any dismiss without a button click counts as a cancel, including the back key. Once the
        // listener is cleared, later events reach no one.
        setOnDismissListener(null)
        if (isEventFired == false) {
            listener?.onCancelPetPopupMenu()
        }
        listener = null
    }

    protected abstract fun createContentView(): View

    // 배경 클릭은 취소로, 그 외 버튼 클릭은 선택으로 처리한다.
    override fun onClick(v: View) {
        if (v.id == R.id.popup_bg) {
            // Removing the listener drops repeated taps during the close. With the selection
            // cleared, closeDialog only dismisses, and onDismiss reports the cancel.
            v.setOnClickListener(null)
            selectedButtonId = 0
            closeDialog()
        }
        else {
            // Example: a tap on a view with id X sets the flag, then closeDialog calls
            // onPetPoupMenuAction(X) before dismissing, so onDismiss skips the cancel.
            isEventFired = true
            selectedButtonId = v.id
            closeDialog()
        }
    }

    protected fun closeDialog() {
        if (selectedButtonId != 0) {
            // The action is reported before dismiss(), so the listener hears it while the dialog
            // is still showing.
            listener?.onPetPoupMenuAction(selectedButtonId)
            selectedButtonId = 0
        }

        dismiss()
    }
    protected fun safeInflate(layoutId: Int, parent: ViewGroup?): View {
        return ControlUtil.safeInflate(getContext(), layoutId, parent)
    }

    private fun getAlertFlag(): Int {
        // From API 26, overlay windows must use TYPE_APPLICATION_OVERLAY, and older versions use
        // TYPE_SYSTEM_ALERT.
        return if (Build.VERSION.SDK_INT >= 26) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        }
        else {
            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
        }
    }
}
