package com.qualavik.mylittlepet.ui.home

import android.app.Service
import android.content.Context
import android.content.DialogInterface
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.data.formatter.IGaFormatter
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.OnEventDispatchedListener
import com.qualavik.appframework.util.AnimUtil
import com.qualavik.appframework.util.AppUtil
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.appframework.util.Logger
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.appframework.util.getDp2px
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.global.BalloonManager
import com.qualavik.mylittlepet.global.GuideType
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.global.SpeechSessionMngr
import com.qualavik.mylittlepet.pet.ObjControl
import com.qualavik.mylittlepet.pet.ObjControlBase
import com.qualavik.mylittlepet.pet.ObjSpeechControl
import com.qualavik.mylittlepet.pet.OnObjControlEvent
import com.qualavik.mylittlepet.pet.PetControl
import com.qualavik.mylittlepet.pet.PetMoveMode
import com.qualavik.mylittlepet.pet.PositionMode
import com.qualavik.mylittlepet.pet.PositionType
import com.qualavik.mylittlepet.ui.main.MainActivity
import com.qualavik.mylittlepet.ui.popups.GuidePopupDialog
import com.qualavik.mylittlepet.util.AlertUtil
import com.qualavik.mylittlepet.voice.SpeechType

class PetService : Service(), OnObjControlEvent, OnEventDispatchedListener {

    fun getCurrentPetMoveMode() : PetMoveMode {
        return if (isLimitedMode) PetMoveMode.Limited else PetMoveMode.Free
    }

    fun showNoPetGuide() {
        if (!BalloonManager.canShowGuide(GuideType.NoPet)) return

        val dlg = GuidePopupDialog(this@PetService, null, GuideType.NoPet)
        dlg.show()
    }

    fun saveBlockedApps() {
        // Stored as a comma separated list of package names
        var apps: String? = null
        // HashMap order is unspecified, so the list order is too. An empty map stores null.
        for (packageName in blockedApps.keys) {
            apps = if (apps == null) packageName else "$apps,$packageName"
        }
        PrefUtil.setConfigString("setting.home.block_apps", apps)
    }

    private var launcherBottomIconHeight: Int = 0
    private var petMenuPanel: FrameLayout? = null
    private var blockedApps: HashMap<String, Boolean> = HashMap()
    private var streetPetId: String? = null
    private var voicePet:PetControl? = null
    private var notiBalloonPet:PetControl? = null
    private var checkDockCommand : Command? = null
    private var draggingPet:PetControl? = null
    private var dockPopupView: View? = null
    private var rtHit = Rect()
    private var petControls: ArrayList<PetControl> = ArrayList()
    private var useFenceMode:Boolean = false

    override fun onObjMoved(objControl: ObjControlBase, pt: Point) {
        val control = objControl as PetControl

        // While a pet is dragged its scale is fixed at 0.84 (1.0 × 0.84); otherwise the
        // height-based scale from getDistnaceScale is also multiplied by 0.84.
        control.distanceScale = (if (control.isDragging) 1.0f else getDistnaceScale(pt.y)) * 0.84f

        val popupView = this.dockPopupView
        if (popupView != null && control.isDragging) {
            val topDockLayer = popupView.findViewById<View>(R.id.layer_top_dock)
            val bottomDockLayer = popupView.findViewById<View>(R.id.layer_bottom_dock)
            val leftDockLayer = popupView.findViewById<View>(R.id.layer_left_dock)
            val rightDockLayer = popupView.findViewById<View>(R.id.layer_right_dock)

            // rtHit is reused for every layer, so each getHitRect must come right before the
            // comparison that reads it.
            topDockLayer.getHitRect(rtHit)
            topDockLayer.alpha = if (pt.y <= rtHit.bottom) 1.0f else 0.7f

            bottomDockLayer.getHitRect(rtHit)
            bottomDockLayer.alpha = if (pt.y >= rtHit.top) 1.0f else 0.7f

            if (useFenceMode) {
                leftDockLayer.getHitRect(rtHit)
                // A left layer with zero width skips the side checks entirely, leaving
                // inDockingArea at its previous value.
                if (rtHit.width() > 0) {
                    val onLeftSide = pt.x <= rtHit.right
                    leftDockLayer.alpha = if (onLeftSide) 1.0f else 0.4f

                    rightDockLayer.getHitRect(rtHit)
                    val onRightSide = pt.x >= rtHit.left
                    rightDockLayer.alpha = if (pt.x >= rtHit.left) 1.0f else 0.4f

                    control.inDockingArea = onLeftSide || onRightSide
                }
            }

            // Dragging checks overlaps with true; a pet that moves or runs on its own uses false.
            for (p in petControls) {
                if (p != control) {
                    control.checkOverlappedControl(p as ObjControl, true)
                }
            }
        } else if (control.isMoveOrRunning) {
            for (p in petControls) {
                if (p != control) {
                    control.checkOverlappedControl(p as ObjControl, false)
                }
            }
        }
    }

    fun sendPetToMyRoom(petControl: PetControl) {
        if (petControl.isMyPet) {
            MyProfile.mpPets.setIsPetAtHome(petControl.userPetInfo!!.objId, false)
            removePet(petControl, false, false, false)
            EventDispatcher.dispatchEvent(42, petControl)

            // The guide is shown once the last pet on screen has been removed.
            if (petControls.size == 0) {
                showNoPetGuide()
            }
        } else {
            handleFriendPetLeft(petControl)
        }
    }

    fun startCheckHideDock(draggingPet:PetControl) {
        // Cancels any pending check and clears draggingPet, so at most one delayed check is ever
        // pending.
        stopCheckHideDock()

        this.draggingPet = draggingPet
        // Polls once per second. checkHideDock re-arms this while the same pet is still being
        // dragged and playing, so the dock closes about a second after the drag ends.
        this.checkDockCommand =
            DelayCommand(1000).listener { command ->
                this.checkDockCommand = null
                checkHideDock()
            }.execute()
    }

    fun stopCheckHideDock() {
        if (checkDockCommand != null) {
            // The field is cleared before cancel, so the state reads as having nothing pending.
            val command = checkDockCommand!!
            checkDockCommand = null

            command.cancel()
        }
        this.draggingPet = null
    }

    fun checkHideDock() {
        this.checkDockCommand = null

        if (dockPopupView == null) return

        if (draggingPet != null) {
            if (!draggingPet!!.isPlayStopped && draggingPet!!.isDragging) {
                startCheckHideDock(draggingPet!!)
                return
            }
        }
        closeDockPopupView()
    }

    fun closeDockPopupView() {
        val dockView = this.dockPopupView ?: return

        // The tag marks a close already in progress. Repeated calls during the hide animation do
        // nothing, and the tag is never cleared here.
        if (dockView.tag != null) return

        dockView.tag = true

        val topLayer = dockView.findViewById<View>(R.id.layer_top_dock)
        val bottomLayer = dockView.findViewById<View>(R.id.layer_bottom_dock)
        if (useFenceMode) {
            val leftDockLayer = dockView.findViewById<View>(R.id.layer_left_dock)
            val rightDockLayer = dockView.findViewById<View>(R.id.layer_right_dock)

            AnimUtil.moveAndHideView(false, leftDockLayer, -1.0f, 0.0f)
            AnimUtil.moveAndHideView(false, rightDockLayer, 1.0f, 0.0f)
        }
        if (topLayer.visibility == View.VISIBLE) {
            AnimUtil.moveAndHideView(false, topLayer, 0.0f, -1.0f)
        }
        // Only the bottom layer's completion callback removes the dock window, so removal waits
        // for that animation however the other layers were handled.
        AnimUtil.moveAndHideView(false, bottomLayer, 0.0f, 1.0f) {
            val manager = getSystemService(android.content.Context.WINDOW_SERVICE) as WindowManager
            removeDockPanel(manager)
        }
    }

    override fun onObjSingleTapped(objControl: ObjControlBase, pt: Point) {
        MyProfile.mpUserActionData.updateTouchPetTime()

        // Touch time is recorded even in limited mode.
        if (isLimitedMode) return

        if (BalloonManager.canShowGuide(GuideType.SingleTap)) {
            // The guide is shown first, and the tap is handled only once it is dismissed.
            val dlg = GuidePopupDialog(applicationContext, null, GuideType.SingleTap)
            dlg.setOnDismissListener(object:DialogInterface.OnDismissListener {
                override fun onDismiss(dialog: DialogInterface) {
                    handleSingleTap(objControl)
                }
            })
            dlg.show()
        } else {
            handleSingleTap(objControl)
        }
    }

    override fun onObjDoubleTapped(objControl: ObjControlBase, pt: Point) {
        if (objControl !is PetControl) return

        val petInfo = objControl.userPetInfo ?: return

        MyProfile.mpUserActionData.updateTouchPetTime()
        // Set before branching, so startPetRoom acts on the pet tapped last.
        this.voicePet = objControl

        // Pets with objId "-1" take the adoption prompt path, and their petId is kept for
        // startPetParkDetail.
        if ("-1" == petInfo.objId) {
            if (isLimitedMode) return
            if (!AppUtil.checkCanDrawOverlays(this)) return

            this.streetPetId = petInfo.petId
            // Any failure while building or showing the prompt is dropped. streetPetId is already
            // set either way.
            try {
                val formatter = IGaFormatter.apply(petInfo.name)
                val msg = String.format(getString(R.string.hello_ui_recommend_adopt), formatter, "")
                val btnOK = getString(R.string.mycookie_button_pet_park)
                val btnCancel = getString(R.string.cancel)
                AlertUtil.showSystemConfirm(this, msg, btnOK, btnCancel, DialogInterface.OnClickListener { dialogInterface, i ->
                    startPetParkDetail()
                }, null)
            }catch (ex:Throwable) {

            }
        } else {
            if (BalloonManager.canShowGuide(GuideType.DoubleTap)) {
                val dlg = GuidePopupDialog(applicationContext, null, GuideType.DoubleTap)
                dlg.setOnDismissListener(DialogInterface.OnDismissListener {
                    startPetRoom()
                })
                dlg.show()
            } else {
                startPetRoom()
            }
        }
    }

    private fun startPetRoom() {
        voicePet?.let {
            if (it.isMyPet) {
                startMainActivity("")
            } else {
                var intent = MainActivity.getMainMenuIntent(this, "myroom")
                intent.putExtra("friendUid", it.userPetInfo!!.friendUid)
                MainActivity.startMainActivity(intent)
            }
        }
    }

    private fun stopTalking() {
        SpeechSessionMngr.stopSession(null, false)
    }

    fun handleSingleTap(objControl: ObjControlBase) {
        val pet = objControl as PetControl
        val prev = SpeechSessionMngr.getRecordingPet()
        // Tapping the pet that is currently recording ends the session.
        if (prev == objControl) {
            stopTalking()
        }
        else if ("1" == PrefUtil.getConfigString("setting.home.touch_voice","0")) {
            // Starts a new session when none is recording or the current one is not a Recognizer;
            // otherwise the running recognizer moves to this pet.
            if (prev == null || SpeechSessionMngr.speechType != SpeechType.Recognizer) {
                if (pet.supportVoiceRecord()) {
                    if (AppInstance.getRandomInt(2) == 0)
                        SpeechSessionMngr.startSession(null, pet as ObjSpeechControl, SpeechType.Recognizer, true)
                    else
                        SpeechSessionMngr.startSession(null, pet as ObjSpeechControl, SpeechType.Recorder, true)
                }
                else
                    SpeechSessionMngr.startSession(null, pet as ObjSpeechControl, SpeechType.Recognizer, true)
            }
            else {
                SpeechSessionMngr.changePet(pet as ObjSpeechControl)
            }
        }
        else {
            if (!isLimitedMode) {
                showPetMenu(pet.objId ?: "")
            }
        }
    }

    fun startPetParkDetail() {
        this.streetPetId ?: return

        MainActivity.startPetDetail(this, this.streetPetId!!)

    }

    private fun showPetMenu(petId: String) {
        if (!AppUtil.checkCanDrawOverlays(this)) return
        if (Logger.canLog) Logger.writeLog("showPetMenu")

        // An open menu only gets its close timer refreshed; no second window is added.
        petMenuPanel?.let {
            val menuView = it.getChildAt(0) as PetMenuPopupView
            menuView.upateCloseTimer()
            return
        }

        val menuView = PetMenuPopupView(this, petId)
        menuView.init()
        val manager = getSystemService(Context.WINDOW_SERVICE) as WindowManager

        petMenuPanel = FrameLayout(this)
        petMenuPanel!!.addView(menuView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        val param = WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                ControlUtil.getLayoutFlag(true),
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT)
        // The menu is anchored to the top-right corner, 111 dp down.
        param.gravity = Gravity.RIGHT or Gravity.TOP
        param.x = 0
        param.y = getDp2px(111f)
        try {
            manager.addView(petMenuPanel, param)
        }
        catch (ex:Throwable) {
            // Clearing the panel after a failed addView lets the next tap try again.
            petMenuPanel = null
        }
    }

    override fun onObjEndPetting(objControl: ObjControlBase, pt: Point) {
        if (MyProfile.hasAccount && BalloonManager.canShowGuide(GuideType.Petting)) {
            val dlg = GuidePopupDialog(this@PetService, null, GuideType.Petting)
            dlg.show()
        }
    }

    override fun onObjNeedLimitPosition(objControl: ObjControlBase, positionType: PositionType, positionMode: PositionMode, pt: Point, width: Int, height: Int) {
        // Positions are never limited while dragging.
        if (positionType == PositionType.Dragging) return

        if (objControl == notiBalloonPet) {
            pt.x = width / 2
            pt.y = height / 2
            return
        }

        val ctrl = objControl as PetControl
        if (ctrl.getObjState("fence")) {
            // Fenced pets stay at the side they are on, at their last fence height
            if (positionMode == PositionMode.ScreenEdge) {
                pt.x = objControl.objPosition.x
                // The stored fence ratio scales to the current height, e.g. 0.25 × 2000 = 500.
                pt.y = (ctrl.getLastFenceRY() * height).toInt()

                if (pt.x < width / 2)
                    pt.x = 0
                else
                    pt.x = width
            } else {
                pt.x = objControl.objPosition.x
                pt.y = (ctrl.getLastFenceRY() * height).toInt()

                if (pt.x < width / 2)
                    // Stays near its side, offset from width / 20 by a random amount; for width
                    // 1080 the base is 54 from the left, or 1026 from the left on the right side.
                    pt.x = width / 20 + AppInstance.getRandomInt(width / 20)
                else
                    pt.x = width - width / 20 - AppInstance.getRandomInt(width / 20)
            }
        } else {
            // Keeps pets above the launcher icon row, e.g. 2000 − 150 = 1850 at most. This uses
            // lastDisplaySize, not the height argument.
            if (pt.y > lastDisplaySize.y - launcherBottomIconHeight) {
                pt.y = lastDisplaySize.y - launcherBottomIconHeight
            }
            // Edge modes are exempt from the horizontal clamp.
            if (positionMode == PositionMode.ScreenEdge || positionMode == PositionMode.ScreenEdgePlus || positionMode == PositionMode.NearEdge) {
            } else {
                val viewWidth = ctrl.imageViewWidth
                // Keeps the whole image on screen, e.g. width 1080 and viewWidth 200 give x in
                // 100..980.
                if (pt.x < viewWidth / 2)
                    pt.x = viewWidth / 2
                else if (pt.x > width - viewWidth / 2)
                    pt.x = width - viewWidth / 2
            }
        }
    }

    companion object {
        /**
         * This lives in the companion object, so every service instance shares it.
         */
        private var isLimitedMode:Boolean = false
        private var lastDisplaySize = Point()
    }
}
