/*
 * An animated speech-playback image tagged SpeechPlay, placed directly at the control's bottom
 * edge with no offset.
 */
package com.qualavik.mylittlepet.pet

import android.content.Context
import com.qualavik.mylittlepet.R

class SpeechPlayDecoView(context: Context, isDesktopMode: Boolean, decoControl: IDecoControl):
        SimpleImageDecoView(context, isDesktopMode, decoControl) {

    override val needAnimation: Boolean
        get() = true

    override val imageResId: Int
        get() = R.drawable.anim_speech_play

    override fun getDecoViewType(): DecoViewType { return DecoViewType.SpeechPlay }

}
