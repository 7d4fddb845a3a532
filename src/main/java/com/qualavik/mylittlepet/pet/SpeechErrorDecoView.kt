/*
 * A static microphone error image placed 5 dp below the control; it keeps the base SpeechError
 * type.
 */
package com.qualavik.mylittlepet.pet

import android.content.Context
import com.qualavik.appframework.util.dp2px
import com.qualavik.mylittlepet.R

class SpeechErrorDecoView(context: Context, isDesktopMode: Boolean, decoControl: IDecoControl):
        SimpleImageDecoView(context, isDesktopMode, decoControl) {

    override val imageResId: Int
        get() = R.drawable.small_mic_error

    override val needAnimation: Boolean
        get() = false

    override fun getOffsetY(): Int {
        return 5f.dp2px
    }
}
