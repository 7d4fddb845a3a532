/*
 * Overlay dialog that shows the voice-command layout and closes when its close button or its
 * background view is tapped. One click listener handles both ids, and clicks from any other view
 * are ignored.
 */
package com.qualavik.mylittlepet.ui.popups

import android.content.Context
import android.view.View

import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.ui.controls.OverlayPopupDialog

class VoiceCommandPopupDialog(context: Context) : OverlayPopupDialog(context, null), View.OnClickListener {
    override fun createContentView(): View {
        val view = safeInflate(R.layout.popup_voice_command, null)
        view.findViewById<View>(R.id.btn_close).setOnClickListener(this)
        view.findViewById<View>(R.id.popup_bg).setOnClickListener(this)
        return view
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_close,
            R.id.popup_bg -> {
                dismiss()
            }
        }
    }
}
