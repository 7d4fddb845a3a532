package com.qualavik.mylittlepet.ui.home

import android.app.Service
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.OnEventDispatchedListener
import com.qualavik.appframework.util.AnimUtil
import com.qualavik.appframework.util.AppUtil
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.appframework.util.getDp2px
import com.qualavik.appframework.util.Logger
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.data.UserPetInfo
import com.qualavik.mylittlepet.data.VisitingPetInfo
import com.qualavik.mylittlepet.global.BalloonManager
import com.qualavik.mylittlepet.global.GlobalStateManager
import com.qualavik.mylittlepet.global.GuideType
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.global.VisitingPetManager
import com.qualavik.mylittlepet.pet.ObjControlBase
import com.qualavik.mylittlepet.pet.OnObjControlEvent
import com.qualavik.mylittlepet.pet.PetControl
import com.qualavik.mylittlepet.pet.PetDirection
import com.qualavik.mylittlepet.ui.main.MainActivity
import com.qualavik.mylittlepet.ui.main.PlayHelloActivity
import com.qualavik.mylittlepet.ui.popups.GuidePopupDialog

import java.util.ArrayList
import java.util.HashMap

class PetService : Service(), OnObjControlEvent,
    OnEventDispatchedListener {
    private var isPetShowing = false // Pet을 보이고 있는 상태?

    private var blockShowPets = false  // 잠시동안 Pet을 보이지 않도록 함

    private var releaseBlockCommand: Command? = null

    private var isLastLandscape = false // 최종 상태가 Landscape인가?

    private var isHidingMode = false // Drag시 임시 숨기기 모드인가? (Side가 아닌 경우)
    private var useFenceMode = false // Side에 펜스기능 켜져 있는가?

    private lateinit var hidingPets: ArrayList<UserPetInfo>
    private lateinit var petControls: ArrayList<PetControl>

    private lateinit var lastPackageName : String // 마지막 실행한 앱의 패키지명

    private lateinit var displaySize: Point
    private lateinit var rtHit: Rect

    private var dockPopupView: View? = null // Pet을 Drag할 때 표시되는 Dock
    private lateinit var startDragPoint: Point // Drag시작 위치 용

    private lateinit var reservedEvent: ArrayList<Command>

    private var notiBalloonPet: PetControl? = null
    private lateinit var blockedApps: HashMap<String, Boolean>


    /**
     * Hello handling runs only while the launcher is in front and no hello screen is already open.
     */
    private fun checkShowHelloMessage() {
        if (!isCurrentPackageIsLauncher) return
        if (PlayHelloActivity.isShowing) return

        val userPetInfo = VisitingPetManager.remainReceivedHello ?: return
        // A street-pet hello is consumed here and never opens the main screen; every playable
        // visiting pet is added instead, but only if pets are showing.
        if (userPetInfo.isStreetPet) {
            VisitingPetManager.removeReceivedHello(userPetInfo)
            if (isPetShowing) {
                val scale = PrefUtil.getConfigFloat("setting.home.pet.scale", 1.0f)
                val alpha = PrefUtil.getConfigFloat("setting.home.pet.alpha", 1.0f)
                val visitingPets = VisitingPetManager.playablePets
                val petCount = visitingPets.size
                if (petCount == 0) return
                // Adding starts at a random index and wraps around, so with 3 pets and start 2 the
                // order is 2, 0, 1. Every pet is still added exactly once.
                val startIndex = AppInstance.getRandomInt(petCount)
                for (i in 0 until petCount) {
                    val visitingPet = visitingPets[(startIndex + i) % petCount]
                    addPet(visitingPet.petId, visitingPet, scale, alpha)
                }
            }
            return
        }

        // Any other hello opens the main screen with the pet info attached.
        val intent = MainActivity.getMainMenuIntent(this, "playHello")
        intent.putExtra("petInfo", userPetInfo)
        MainActivity.startMainActivity(intent)
    }


    private fun startMainActivity(mainMenu: String) {
        try {
            MainActivity.startMainMenu(this, mainMenu)
        } catch (_: Throwable) {
            MainActivity.startMainMenu(this, "")
        }
        hideAllPets(true)
    }

    private fun addPet(petId: String, userPetInfo: UserPetInfo?, scale: Float, alpha: Float): PetControl {
        if (Logger.canLog)
            Logger.writeLog(Logger.TAG_PET, "Add Pet : $petId")

        val blockTouch = (PrefUtil.getConfigString("setting.home.enable_touch_pet", "1") == "0")
        // Pet windows get the phone window type only when the keyguard was last seen off.
        val typePhone = !lastKeyguardOn

        val control = PetControl(applicationContext, true)
        // The image scale is relative to a 720 px wide screen: a 1080 px width gives 1.5.
        control.changeBaseImageScale(DisplayUtil.getDisplayWidth(false) / 720f)
        control.canMove = true

        control.viewScale = scale
        control.viewAlpha = alpha
        control.userPetInfo = userPetInfo
        control.blockTouch = blockTouch
        control.draggable = true
        control.controlEvent = this
        control.typePhone = typePhone
        control.supportDoubleTap = true
        control.distanceScale = 0.84f
        control.loadHomePetSetting()
        control.canReceiveHeart = control.isMyPet
        if (null != userPetInfo && userPetInfo is VisitingPetInfo) {
            control.showInDateView(true)
        } else {
            BalloonManager.currentPetControl = control
        }

        // Pet이 화면 어느 쪽에 있느냐에 따라 sight 방향 정함
        val objPos = control.objPosition
        // A pet on the left half of the screen faces right, and one on the right half faces left,
        // so it looks toward the middle.
        if (objPos.x < lastDisplaySize.x / 2) {
            control.petDirection = PetDirection.Right
        } else {
            control.petDirection = PetDirection.Left
        }

        val param = ControlUtil.getSystemWindowLayoutParams(objPos.x, objPos.y, control.blockTouch,true)
        val wm = getSystemService(WINDOW_SERVICE) as WindowManager
        wm.addView(control, param)
        petControls.add(control)
        control.setResInfo("pet", petId)
        control.moveObjPosition(objPos, true)

        return control
    }

    // Screen Rotation 체크하고 재설정
    private fun checkRotation() {
        DisplayUtil.getDisplaySize(displaySize)

        val isLandscapeState = displaySize.x > displaySize.y
        // Rebuilding happens only when the orientation actually flips. Size changes within the
        // same orientation are ignored.
        if (isLandscapeState == isLastLandscape)
            return

        isLastLandscape = isLandscapeState

        val count = petControls.size
        val ptLayout = Point()
        try {
            for (i in 0 until count) {
                val control = petControls[i]
                val oldPos = control.objPosition
                // Positions keep their proportion of the screen. For example, x=360 on a 720 px
                // width gives rx=0.5, which becomes x=640 on a 1280 px width.
                val rx = oldPos.x.toFloat() / lastDisplaySize.x
                val ry = oldPos.y.toFloat() / lastDisplaySize.y
                ptLayout.set(
                    (rx * displaySize.x).toInt(),
                    (ry * displaySize.y).toInt()
                )

                control.updateRotation(ptLayout, lastDisplaySize, displaySize)
                if (control.isDragging) control.stopDragging()
            }
        } catch (_:Throwable) {
        }
        // The stored size is updated even if a pet failed above, so the next check compares
        // against the new screen.
        lastDisplaySize.set(displaySize.x, displaySize.y)
    }

    // 모든 Pet 화면에서 제거. Pet을 보이고 있지 않은 경우는 아무것도 하지 않는다.
    private fun hidePets(blockShow:Boolean, moveSide: Boolean) {
        // A non-blocking hide always lifts an earlier block and cancels its pending release, even
        // when no pet is showing.
        if (!blockShow && blockShowPets) {
            blockShowPets = false
            releaseBlockCommand?.let {
                releaseBlockCommand = null
                it.cancel()
            }
        }
        if (!isPetShowing) return

        hidingPets.clear()
        blockShowPets = blockShow
        notiBalloonPet = null
        isCurrentPackageIsLauncher = true

        isPetShowing = false
        if (Logger.canLog)
            Logger.writeLog(Logger.TAG_PET, "Hide Pet")

        // Iterates from the end so unvisited indices stay valid if the list shrinks while pets are
        // removed.
        for (i in petControls.indices.reversed()) {
            val control = petControls[i]
            removePet(control, true, true, moveSide)
        }

        while (reservedEvent.size > 0)
            reservedEvent.removeAt(0).cancel()

        hideScenarioHistory()
        GlobalStateManager.removeAllTempState()
        hideMyVoiceBalloon()
        // A blocking hide keeps pets off screen for 4 seconds, then re-checks the foreground app.
        // Any earlier release timer is replaced.
        if (blockShow) {
            releaseBlockCommand?.cancel()
            releaseBlockCommand = DelayCommand(4000L).listener {
                blockShowPets = false
                releaseBlockCommand = null
                checkForegroundApps(false)
            }.execute()
        }
        EventDispatcher.unregisterObserver(28, this)
        EventDispatcher.unregisterObserver(55, this)
        EventDispatcher.unregisterObserver(75, this)
        EventDispatcher.unregisterObserver(76, this)
        EventDispatcher.unregisterObserver(77, this)
    }

    private fun removeDockPanel(wm: WindowManager) {
        dockPopupView?.let {
            try {
                wm.removeView(it)
            } catch (_: Throwable) {}
            // The reference is cleared even if the window manager refused the removal, so the dock
            // is never removed twice.
            dockPopupView = null
            stopCheckHideDock()
        }
    }

    override fun onObjStartDragging(objControl: ObjControlBase, pt: Point) {
        // Without overlay permission no dock is shown, and the end-drag handler then returns
        // before hit-testing.
        if (!AppUtil.checkCanDrawOverlays(this))
            return

        val service = this
        val wm = service.getSystemService(WINDOW_SERVICE) as WindowManager
        removeDockPanel(wm)
        startDragPoint.set(pt.x, pt.y)

        if (MyProfile.hasAccount && BalloonManager.canShowGuide(
                GuideType.Dragging)) {
            GuidePopupDialog(service, null, GuideType.Dragging).show()
        }

        // The loop runs once. If inflating fails, memory is released and the drag continues with
        // no dock.
        do {
            try {
                dockPopupView =
                    ControlUtil.safeInflate(this, R.layout.popup_home_dock, null)
                break
            } catch (_: Throwable) {
            }
            System.gc()
            return
        } while (true)

        
        // The dock covers the whole screen but is not focusable or touchable, so drag touches
        // still reach the pet window.
        var param = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            ControlUtil.getLayoutFlag(true),
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT
        )
        param.x = 0
        param.y = 0
        param.gravity = Gravity.LEFT or Gravity.TOP

        wm.addView(dockPopupView, param)

        checkForegroundApps(false)
        val navi = dockPopupView!!.findViewById<View>(R.id.layer_top_dock)
        // The top dock, which blocks the current app, is offered only when the foreground app is
        // not the launcher.
        navi.visibility = if (isCurrentPackageIsLauncher) View.INVISIBLE else View.VISIBLE

        if (!isCurrentPackageIsLauncher) {
            var appIcon: Drawable? = null
            try {
                appIcon = packageManager.getApplicationIcon(lastPackageName)
                appIcon?.setBounds(0, 0, 24f.getDp2px(), 24f.getDp2px())
            } catch (e: Throwable) {
                e.printStackTrace()
            }

            if (appIcon != null) {
                val m = navi as FrameLayout
                val tv = m.getChildAt(0) as TextView
                tv.setCompoundDrawables(appIcon, null, null, null)
            }
        }

        val bottom = dockPopupView!!.findViewById<View>(R.id.layer_bottom_dock)
        if (!MyProfile.hasAccount) {
            bottom.visibility = View.GONE
        } else {
            // Hiding mode is captured at drag start and decides what a drop on the bottom dock
            // does.
            isHidingMode = isLimitedMode
            if (isHidingMode) {
                val m = bottom as FrameLayout
                val tv = m.getChildAt(0) as TextView
                tv.setText(getString(R.string.home_ui_hide_pet_temporary))
            } else {
                val control = objControl as PetControl
                if (control.isMyPet) {
                    val m = bottom as FrameLayout
                    val tv = m.getChildAt(0) as TextView
                    tv.setText(getString(R.string.home_ui_send_to_my_room))
                } else if (control.isWildPet) {
                    val m = bottom as FrameLayout
                    val tv = m.getChildAt(0) as TextView
                    tv.setText(getString(R.string.home_ui_send_back_pet))
                } else {
                    val m = bottom as FrameLayout
                    val tv = m.getChildAt(0) as TextView
                    tv.setText(getString(R.string.home_ui_send_back_friend_pet))
                }
            }
            AnimUtil.moveAndHideView(true, bottom, 0.0f, 1.0f)
        }

        // Fence
        val optFence = useFenceMode
        var leftFence = dockPopupView!!.findViewById<View>(R.id.layer_left_dock)
        leftFence.visibility = if (optFence) View.VISIBLE else View.INVISIBLE
        var rightFence = dockPopupView!!.findViewById<View>(R.id.layer_right_dock)
        rightFence.visibility = if (optFence) View.VISIBLE else View.INVISIBLE

        startCheckHideDock(objControl as PetControl)
    }

    fun getDistnaceScale(yPos: Int): Float {
        // The scale grows linearly from 0.7 at the top to 1.3 at the bottom and is capped at 1.1.
        // Half height gives 1.0, and the cap applies from two thirds of the height down.
        var scaleRate = 0.7f + (0.6f * yPos / lastDisplaySize.y)
        if (scaleRate > 1.1f) scaleRate = 1.1f

        return scaleRate
    }

    // Drag가 끝났을 때
    override fun onObjEndDragging(objControl: ObjControlBase, pt: Point) {
        val control = objControl as PetControl

        // Height에 따라서 거리에 따른 크기비율 설정
        control.distanceScale = 0.84f * getDistnaceScale(pt.y)
        control.recalcImageViewSize()

        // A pet dropped with less than half its height on screen is pulled down so its top edge
        // stays visible.
        if (pt.y < control.imageViewHeight/2)
            control.moveObjPosition(Point(pt.x, control.imageViewHeight/2), true)

        // The size and position fixes above apply even when no dock was shown.
        if (null == dockPopupView) return

        var navi: View? = dockPopupView!!.findViewById<View>(R.id.layer_top_dock)
        if (navi!!.visibility == View.INVISIBLE) navi = null

        val bottom: View? = if (MyProfile.hasAccount) {
            dockPopupView!!.findViewById(R.id.layer_bottom_dock)
        } else {
            null
        }
        var leftFence = dockPopupView!!.findViewById<View>(R.id.layer_left_dock)
        var rightFence = dockPopupView!!.findViewById<View>(R.id.layer_right_dock)

        // Drop targets are tested in order: top dock, then bottom dock, then the fences. The first
        // hit wins.
        var suc: View? = null
        if (navi != null) {
            navi.getHitRect(rtHit)
            if (rtHit.width()>0 && pt.y<rtHit.bottom)
                suc = navi
        }
        if (suc == null && bottom != null) {
            bottom.getHitRect(rtHit)
            if (rtHit.width()>0 && pt.y>=rtHit.top) {
                suc = bottom
            }
        }

        if (useFenceMode) {
            if (suc == null) {
                leftFence.getHitRect(rtHit)
                if (pt.x < rtHit.right) suc = leftFence
            }

            if (suc == null) {
                rightFence.getHitRect(rtHit)
                if (pt.x > rtHit.left) suc = rightFence
            }
        }

        if (suc != null) {
            if (suc == bottom) {
                if (isHidingMode) {
                    addPetToHidingPet(control)
                } else {
                    sendPetToMyRoom(control)
                }
            } else if (suc == navi) {
                control.moveObjPosition(startDragPoint, true)
                // Dropping on the top dock returns the pet to where the drag started, remembers
                // the current app as blocked, and hides all pets.
                blockedApps[currentPackagename] = true
                saveBlockedApps()
                hidePets(false, false)
            } else if (suc == leftFence || suc == rightFence) {
                // A fence drop is saved as a persistent state of the pet. A drop elsewhere clears
                // it.
                control.setObjPersistentState("fence", true)
                control.saveHomePetSetting(false, true, false)
            }

            if (null != navi && navi != suc)
                AnimUtil.moveAndHideView(false, navi, 0f, -1f)
            if (null != bottom && bottom != suc)
                AnimUtil.moveAndHideView(false, bottom, 0f, 1f)
            if (useFenceMode) {
                if (leftFence != suc) {
                    AnimUtil.moveAndHideView(
                        false, leftFence, -1f, 0f
                    )
                }
                if (rightFence != suc) {
                    AnimUtil.moveAndHideView(
                        false, rightFence, 1f, 0f
                    )
                }
            }
            // The dock window is removed only after the chosen target has faded out. The other
            // targets slide off their own edges.
            AnimUtil.fadeOutView(suc, 1000) {
                val mgr = getSystemService(WINDOW_SERVICE) as WindowManager
                removeDockPanel(mgr)
            }
        } else {
            closeDockPopupView()
            control.setObjPersistentState("fence", false)
        }
    }

    companion object {
        /**
         * These companion fields are shared across service instances, so their values outlive a
         * single service.
         */
        private var lastDisplaySize = Point()
        private var isCurrentPackageIsLauncher: Boolean = false // 현재 Active Application이 Launcher 인가?
        private var lastKeyguardOn : Boolean = false // 마지막 Keyguard On/Off 상태
        private var isLimitedMode: Boolean = false  // 임시 숨기기 모드에서 Pet 표시 차단?
    }
}
