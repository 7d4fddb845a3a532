/*
 * Shows a yes/no popup with a pet preview that cannot be touched or moved and a speech balloon
 * holding the message. The content comes from an ExclamationData or an InteractiveLog, depending
 * on which constructor was used. createContentView reads the message and button titles from that
 * source. onClick sends the OK button to handleOKClick and the cancel button or background to
 * handleCancelClick. Each handler runs the source's yes or no action, then asks targetControl to
 * play the matching scenario. Each constructor sets only one source, so the methods check
 * exclamationData first and otherwise force-unwrap interactiveLog.
 */
package com.qualavik.mylittlepet.ui.popups

import android.content.Context
import android.graphics.Point
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import com.qualavik.appframework.util.getDp2px
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.data.ExclamationData
import com.qualavik.mylittlepet.data.InteractiveLog
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.pet.BalloonContentView
import com.qualavik.mylittlepet.pet.IBalloonTagDecoder
import com.qualavik.mylittlepet.pet.ObjControl
import com.qualavik.mylittlepet.pet.PetControl
import com.qualavik.mylittlepet.ui.controls.OverlayPopupDialog

class ExclamationPopupDialog: OverlayPopupDialog, IBalloonTagDecoder {
    var exclamationData: ExclamationData? = null
    /**
     * Pet that continues its scenario after the answer. It may be null; then the preview and tag
     * decoding use the first pet from MyProfile, and no scenario is played.
     */
    var targetControl: PetControl? = null
    var interactiveLog: InteractiveLog? = null

    constructor(context:Context, data:ExclamationData, petControl:PetControl?):super(context, null) {
        this.exclamationData = data
        this.targetControl = petControl
    }

    constructor(context:Context, log:InteractiveLog, petControl:PetControl?):super(context, null) {
        this.interactiveLog = log
        this.targetControl = petControl
    }

    override fun createContentView(): View {
        var view = safeInflate(R.layout.popup_exclamation, null)

        var imgPet = view.findViewById<PetControl>(R.id.pet_control)
        imgPet.isTouchable = false
        imgPet.canMove = false
        imgPet.moveObjPosition(Point(320.0f.getDp2px()/2, 140.0f.getDp2px()/2), true)
        imgPet.ignorePositionOffset = true
        imgPet.resetEvent = "exclamation"
        // The preview shows the same pet as targetControl, whose objId must be non-null. Without a
        // target it uses the first entry of getMyPetInfos, so that list must not be empty.
        this.targetControl?.let {
            var petId = it.objId!!
            imgPet.setResInfo("pet", petId)
        } ?: run {
            imgPet.setResInfo("pet", MyProfile.mpPets.getMyPetInfos()[0].petId)
        }

        var message: String
        var yesTitle: String
        var noTitle: String
        if (exclamationData != null) {
            message = exclamationData!!.getMessage()
            yesTitle = exclamationData!!.getYesTitle()
            noTitle = exclamationData!!.getNoTitle()
        } else {
            // An interactive log's text is a '|'-separated record chosen by petId and resIndex.
            // Field 1 is the message, field 2 the yes title and field 4 the no title, so the
            // record needs at least five fields.
            var info = InteractiveLog.getInfoStringArray(interactiveLog!!.petId)[interactiveLog!!.resIndex].split("|")
            message = info[1]
            yesTitle = info[2]
            noTitle = info[4]
        }

        // 말풍선
        var width = 210.0f.getDp2px()
        var balloonView = BalloonContentView(context!!, true, width, 15.0f, 0xff5d4a4a.toInt()).apply {
            setMaxWidthMargin(10.0f.getDp2px())
        }
        var layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER
        }
        var layer = view.findViewById<FrameLayout>(R.id.layer_content)
        layer.addView(balloonView, layoutParams)
        // Passing this as the decoder sends tag resolution to decodeBalloonTag below.
        balloonView.parsePetBalloonText(message, this)

        view.findViewById<Button>(R.id.btn_ok).apply {
            setText(yesTitle)
            setOnClickListener(this@ExclamationPopupDialog)
        }

        view.findViewById<Button>(R.id.btn_cancel).apply {
            setText(noTitle)
            setOnClickListener(this@ExclamationPopupDialog)
        }

        // 배경 부분 터치하면 아니요 액션
        view.findViewById<View>(R.id.popup_bg).setOnClickListener(this)
        return view
    }

    /**
     * The handler runs before dismiss, so the action and the next scenario are started while the
     * dialog is still open.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_ok -> {
                handleOKClick()
                dismiss()
            }
            R.id.popup_bg,
            R.id.btn_cancel -> {
                handleCancelClick()
                dismiss()
            }
        }
    }

    /**
     * Runs the source's no action, then plays its no scenario on targetControl unless that pet's
     * play is stopped. Nothing is played without a target, and the cast requires targetControl to
     * be an ObjControl.
     */
    fun handleCancelClick() {
        var nextScenario: String
        if (exclamationData != null) {
            exclamationData!!.noAction()
            nextScenario = exclamationData!!.getNoScenario()
        } else {
            interactiveLog!!.noAction()
            nextScenario = interactiveLog!!.getNoScenario()
        }
        targetControl?.let {
            if (!targetControl!!.isPlayStopped) {
                (targetControl as ObjControl).playNewScenarioByEvent(nextScenario, true)
            }
        }

    }

    /**
     * Same flow as handleCancelClick for the yes side: yesAction, then the yes scenario.
     */
    fun handleOKClick() {
        var nextScenario: String
        if (exclamationData != null) {
            exclamationData!!.yesAction()
            nextScenario = exclamationData!!.getYesScenario()
        } else {
            interactiveLog!!.yesAction()
            nextScenario = interactiveLog!!.getYesScenario()
        }
        targetControl?.let {
            if (!targetControl!!.isPlayStopped) {
                (targetControl as ObjControl).playNewScenarioByEvent(nextScenario, true)
            }
        }
    }

    /**
     * Without a target, each call builds a new PetControl bound to the user's first pet, so tags
     * resolve against that pet.
     */
    override fun decodeBalloonTag(tag: String): String {
        var pc: PetControl
        if (targetControl != null) {
            pc = targetControl!!
        } else {
            pc = PetControl(context!!, true)
            pc.userPetInfo = MyProfile.mpPets.getMyPetInfos()[0]
        }
        return pc.decodeBalloonTag(tag)
    }
}
