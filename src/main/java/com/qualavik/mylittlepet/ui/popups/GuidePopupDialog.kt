/*
 * Shows a one-page guide for one GuideType, with a title, a description and a close or next-step
 * button. createContentView binds the annotated views and picks the two strings for the type. It
 * then records through BalloonManager.setCanShowGuide that this guide type may no longer be shown.
 * Closing sends the start-speech action to the listener first when the guide is about speech. The
 * MainMenu guide swaps the close button for a next-step button, whose click goes through
 * handleNextStep.
 */
package com.qualavik.mylittlepet.ui.popups

import android.content.Context
import android.view.View
import android.widget.TextView
import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.global.BalloonManager
import com.qualavik.mylittlepet.global.GuideType
import com.qualavik.mylittlepet.ui.controls.OverlayPopupDialog
import com.qualavik.mylittlepet.ui.controls.OverlayPopupDialogEvent

class GuidePopupDialog(context:Context, event: OverlayPopupDialogEvent?, guideType: GuideType):OverlayPopupDialog(context, event) {
    @SetViewId(R.id.tv_title)
    lateinit var tvTittle: TextView

    @SetViewId(R.id.btn_close)
    lateinit var btnClose: View

    @SetViewId(R.id.btn_next_step)
    lateinit var btnNextStep: View

    @SetViewId(R.id.tv_desc)
    lateinit var tvDesc: TextView

    private var mainMenuStep = MainMenuStep.Start

    var guideType = guideType

    enum class MainMenuStep {
        Start,
        Step1,
        Step2
    }

    override fun createContentView(): View {
        var view = safeInflate(R.layout.popup_guide_frame, null)
        // connectViewIds fills the @SetViewId fields from the inflated view. It must run before
        // the when block touches btnClose and btnNextStep, and before tvTittle and tvDesc are set.
        AnnotationUtil.connectViewIds(this, view)

        var title: String? = null
        var desc: String? = null
        when (guideType) {
            GuideType.SingleTap -> {
                title = context.getString(R.string.popup_ui_guide_tap)
                // The tap description depends on the touch-voice setting. The stored string "1"
                // means on; a missing setting defaults to "0", which gives the plain description.
                var speechOn = "1" == PrefUtil.getConfigString("setting.home.touch_voice", "0")
                desc = context.getString(if (speechOn) R.string.popup_ui_guide_tap_desc_2 else R.string.popup_ui_guide_tap_desc)
            }

            GuideType.DoubleTap -> {
                title = context.getString(R.string.popup_ui_guide_double_tap)
                desc = context.getString(R.string.popup_ui_guide_double_tap_desc)
            }

            GuideType.Petting -> {
                title = context.getString(R.string.popup_ui_guide_petting)
                desc = context.getString(R.string.popup_ui_guide_petting_desc)
            }

            GuideType.Dragging -> {
                title = context.getString(R.string.popup_ui_guide_drag)
                desc = context.getString(R.string.popup_ui_guide_drag_desc)
            }

            GuideType.MainMenu -> {
                title = context.getString(R.string.popup_ui_guide_menu)
                desc = context.getString(R.string.popup_ui_guide_menu_desc)
                // Only the MainMenu guide hides the close button and shows the next-step button in
                // its place.
                btnClose.visibility = View.GONE
                btnNextStep.visibility = View.VISIBLE
            }

            GuideType.Speech -> {
                title = context.getString(R.string.popup_ui_guide_voice)
                desc = context.getString(R.string.popup_ui_guide_voice_desc)
            }

            GuideType.NoPet -> {
                title = context.getString(R.string.popup_ui_guide_no_pet)
                desc = context.getString(R.string.popup_ui_guide_no_pet_desc)
            }

            else -> {}
        }
        // An empty title or description string hides its TextView.
        tvTittle.apply {
            text = title
            visibility = if (title!!.isEmpty()) View.GONE else View.VISIBLE
        }
        tvDesc.apply {
            visibility = if (desc!!.isEmpty()) View.GONE else View.VISIBLE
            text = desc
        }
        // The guide type is marked while the view is built, before the user has closed the dialog.
        BalloonManager.setCanShowGuide(guideType, false)
        return view
    }

    @OnClick(R.id.btn_next_step)
    fun onNextStepClick() {
        handleNextStep()
    }

    @OnClick(R.id.btn_close)
    fun onCloseClick() {
        // Closing the speech guide also sends the listener the same action as
        // R.id.btn_start_speech.
        if (guideType == GuideType.Speech) {
            listener?.onPetPoupMenuAction(R.id.btn_start_speech)
        }
        closeDialog()
    }

    private fun handleNextStep() {
    }
}
