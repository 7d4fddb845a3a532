/*
 * Adds speech hooks to a decorated object control. Subclasses must normalize recognized texts and
 * may override the empty UI callbacks for start, play, error and hide.
 */
package com.qualavik.mylittlepet.pet

import android.content.Context
import android.util.AttributeSet
import com.qualavik.mylittlepet.global.SpeechSessionMngr

abstract class ObjSpeechControl : ObjDecoControl {
    constructor(context: Context, isDesktopMode : Boolean) : super(context, isDesktopMode)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    abstract fun normalizeRecognizedTexts(texts: Array<String>)
    open fun showSpeechStartUI() { }
    open fun showSpeechPlayUI() { }
    open fun showSpeechErrorUI() { }
    open fun hideSpeechUI() { }

    override fun clearAll(needDetachSubView: Boolean) {
        super.clearAll(needDetachSubView)
        // Ends this control's speech session after the decoration views are cleared.
        SpeechSessionMngr.stopSession(this, false)
    }

    fun supportVoiceRecord(): Boolean {
        return "1014" == objId
    }

    companion object {
        /**
         * Lives in the companion, so one value is shared by every instance.
         */
        var currentContactName: String? = null
    }
}
