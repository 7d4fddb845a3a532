/*
 * An animated speech-on image, 5 dp below the control, tagged SpeechOn. Only one instance is kept:
 * getInstance creates it the first time and later rebinds it to the new control and mode instead
 * of building another view.
 */
package com.qualavik.mylittlepet.pet

import android.content.Context
import com.qualavik.appframework.util.dp2px
import com.qualavik.mylittlepet.R

class SpeechStartDecoView(context: Context, isDesktopMode: Boolean, decoControl: IDecoControl):
        SimpleImageDecoView(context, isDesktopMode, decoControl) {

    override val imageResId: Int
        get() = R.drawable.anim_speech_on

    override val needAnimation: Boolean
        get() = true

    override fun getOffsetY(): Int {
        return 5f.dp2px
    }

    override fun getDecoViewType(): DecoViewType { return DecoViewType.SpeechOn }

    // 하나의 instance 만 유지하고 재사용
    companion object {
        private var decoView: SpeechStartDecoView? = null

        /**
         * On reuse, the previous control is hidden first and the existing view is returned. Calls
         * with a different context still get the instance created with the first context.
         */
        fun getInstance(context: Context, isDesktopMode: Boolean, decoControl: IDecoControl): SpeechStartDecoView {
            if (decoView == null)
                decoView = SpeechStartDecoView(context, isDesktopMode, decoControl)
            else
                decoView?.updateDecoView(isDesktopMode, decoControl)

            return decoView!!
        }
    }

    private fun updateDecoView(isDesktopMode: Boolean, decoControl: IDecoControl) {
        // Hides only when the view was attached to a control before rebinding.
        if (this.decoControl != null)
            hide()

        this.isDesktopMode = isDesktopMode
        this.decoControl = decoControl
    }

    override fun finalizeControls() {
        super.finalizeControls()
        // Drops the shared instance only if it is this one, so the next getInstance builds a new
        // view.
        if (decoView == this)
            decoView = null
    }
}
