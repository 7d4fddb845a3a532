/*
 * Keeps per-guide "can show" flags and last-shown times in preferences, and decides when a guide
 * balloon may appear over a pet. showGuideBalloon moves the pet to the screen center and shows a
 * five-second balloon for a GuideType. When the hide event (8) arrives through EventDispatcher,
 * handleHideBalloon stores that guide's time. canShowGuideBalloon then uses the stored time to
 * hold back the next balloon for two hours. init must run first, because it is the only place the
 * show and hide events are registered.
 */
package com.qualavik.mylittlepet.global

import android.graphics.Point

import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.OnEventDispatchedListener
import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.pet.ObjBalloonControl
import com.qualavik.mylittlepet.pet.PetBalloon
import com.qualavik.mylittlepet.pet.PetControl

object BalloonManager : OnEventDispatchedListener {

    fun init() {
        // 7: 풍선 표시, 8: 풍선 숨김
        EventDispatcher.registerObserver(7, this)
        EventDispatcher.registerObserver(8, this)
    }

    fun canShowGuide(type:GuideType) : Boolean {
        val key = "Guide_${type.ordinal}_CanShow"
        // A guide is allowed unless it was switched off: with no saved value the default is true.
        return PrefUtil.getConfigBool(key, true)
    }

    fun canShowGuideBalloon(type:GuideType) : Boolean {
        // Only GuideType values declared before MainMenu ever get a balloon.
        if ( type.ordinal >= GuideType.MainMenu.ordinal) return false
        if ( !canShowGuide(type)) return false

        val key = "Guide_${type.ordinal}_LastBalloonTime"
        val now = AppConfig.getCurrentServerTime()
        // Defaulting to now makes a guide that was never stamped look as if it had just been
        // shown.
        val lastTime = PrefUtil.getConfigLong(key, now)

        if (now > lastTime + 2*60*60*1000 ) {
            // 2시간 지났으면 보여준다
            return true
        }
        // Example: on a first call with nothing saved, lastTime equals now, so now is saved and
        // false is returned; the balloon becomes eligible once more than 7,200,000 ms have passed.
        if (now == lastTime) {
            PrefUtil.setConfigLong(key, now)
        }
        return false
    }

    fun setCanShowGuide(type:GuideType, canShow:Boolean) {
        val key = "Guide_${type.ordinal}_CanShow"
        PrefUtil.setConfigBool(key, canShow)
    }

    fun setGuideBalloonTime(type:GuideType) {
        val key = "Guide_${type.ordinal}_LastBalloonTime"
        val now = AppConfig.getCurrentServerTime()
        PrefUtil.setConfigLong(key, now)
    }

    fun showGuideBalloon(pc:PetControl,type:GuideType) {
        // Half the display size in each axis places the pet at the screen center before its
        // balloon appears.
        val dispSize = DisplayUtil.getDisplaySize(true)
        val pt = Point()
        pt.set(dispSize.x/2, dispSize.y/2)
        pc.isInitialCenter = true
        pc.moveObjPosition(pt, false)

        val msg = getGuideBalloonMessage(type)
        // Throws ClassCastException when pc is not also an ObjBalloonControl; both event handlers
        // below cast the same way.
        val oc = pc as ObjBalloonControl
        val balloon = PetBalloon(PetBalloon.BalloonType.General, msg, 5*1000L, 0, 1, type)
        oc.showBalloon(balloon, false)
    }

    fun getGuideBalloonMessage(type:GuideType) : String{
        when(type) {
            GuideType.SingleTap -> return AppInstance.getString(R.string.tutorial_ui_guide_tap)
            GuideType.Petting -> return AppInstance.getString(R.string.tutorial_ui_guide_petting)
            GuideType.Dragging -> return AppInstance.getString(R.string.tutorial_ui_guide_drag)
            else -> return ""
        }
    }

    var currentPetControl:PetControl? = null
    override fun onEventDispatched(eventType: Int, param: Any?) {
        // For events 7 and 8 the param must be a PetControl, or the cast throws.
        if (eventType == 7) {
            val pc = param as PetControl
            handleShowBalloon(pc)
        } else if (eventType == 8) {
            val pc = param as PetControl
            handleHideBalloon(pc)
        }
    }

    fun handleShowBalloon(pc:PetControl) {
        val oc = pc as ObjBalloonControl
        val balloon = oc.currentBalloon
        if (balloon == null) return

        if (balloon.tag == 1) {
        }
    }

    fun handleHideBalloon(pc:PetControl) {
        val oc = pc as ObjBalloonControl
        val balloon = oc.currentBalloon ?: return

        // Only balloons tagged 1 that stayed up longer than 3000 ms count as seen; their data must
        // be a GuideType, and the stored time blocks canShowGuideBalloon for two hours.
        if (balloon.tag == 1 && balloon.getShowDuration() > 3000) {
            val guideType = balloon.data as GuideType
            setGuideBalloonTime(guideType)
        }
    }
}
