/*
 * Classifies one touch gesture from the points fed to it. touchStart must come first, because it
 * resets the state and stores the start point that touchMove reads. touchMove and touchEnd append
 * points and call analyzeTouchList, which works in dp (pixels divided by density). Once a type
 * other than None is found, it is kept and returned until the next touchStart. A move more than
 * 2000 ms after the start counts as a timeout.
 */
package com.qualavik.mylittlepet.pet

import android.graphics.Point
import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.appframework.util.Logger
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.sqrt

class TouchRecognizer {
    var touchType: TouchType = TouchType.None
        private set

    private val ptList = ArrayList<TouchRecord>()
    /**
     * Displacement in pixels from the first point to the last; it is set only when a swipe type is
     * returned.
     */
    val swipePoint = Point()

    inner class TouchRecord(var x: Int, var y: Int, var time: Long)

    fun touchStart(x: Int, y: Int, time: Long) {
        touchType = TouchType.None
        ptList.clear()
        ptList.add(TouchRecord(x, y, time))
    }

    fun touchMove(x: Int, y: Int, time: Long): TouchType {
        if (touchType != TouchType.None)
            return touchType

        // The timeout is measured from the start point, not from the previous move.
        val elapsedTime = time - ptList[0].time
        ptList.add(TouchRecord(x, y, time))
        processResult(elapsedTime > MAX_RECOGNIZE_TIME, false)
        return touchType
    }

    fun touchEnd(): TouchType {
        if (touchType != TouchType.None)
            return touchType

        processResult(false, true)
        return touchType
    }

    private fun processResult(timeout: Boolean, touchEnd: Boolean) {
        touchType = analyzeTouchList(timeout, touchEnd)

        if (Logger.canLog) {
            if (touchType != TouchType.None) {
                Logger.writeLog(Logger.TAG_TOUCH, "Touch Motion : $touchType, timeout : $timeout")
            }
        }
    }

    /**
     * Timeout or touch end with a single point, zero elapsed time or less than 10 dp of movement
     * gives Tap; otherwise, while the touch continues, it gives None.
     */
    fun analyzeTouchList(timeout: Boolean, touchEnd: Boolean): TouchType {
        val touchEndOrTimeout = (touchEnd || timeout)
        if (ptList.size <= 1)
            return if (touchEndOrTimeout) TouchType.Tap else TouchType.None

        val d = DisplayUtil.density.toDouble()
        val start = ptList[0]
        var dx = start.x/d
        var dy = start.y/d
        val elapsedTime = ptList.last().time - start.time
        if (elapsedTime == 0L)
            return if (touchEndOrTimeout) TouchType.Tap else TouchType.None

        var minX = 99999.0
        var maxX = -99999.0
        var minY = 99999.0
        var maxY = -99999.0
        for (pt in ptList) {
            val x = pt.x / d
            val y = pt.y / d
            if (x < minX) minX = x
            if (x > maxX) maxX = x
            if (y < minY) minY = y
            if (y > maxY) maxY = y
        }
        // The center of the bounding box of all points serves as the pivot for measuring rotation.
        val maxCircleX = (maxX + minX)/2
        val maxCircleY = (maxY + minY)/2

        var angleSum = 0.0
        var preAngle = 0.0
        preAngle = atan2(dx - maxCircleX, dy - maxCircleY) * 180 / PI
        var angleSum1Max = 0.0
        var distanceXSum = 0.0
        var distanceYSum = 0.0
        for (pt in ptList) {
            if (pt == start) continue

            val x = pt.x / d
            val y = pt.y / d
            distanceXSum += abs(x - dx)
            distanceYSum += abs(y - dy)

            // 각도는 직전 좌표 기준으로 계산
            var angle = atan2(dx - maxCircleX, dy - maxCircleY) * 180 / PI
            if (angle < 0)
                angle += 360

            // Jumps of 270 degrees or more are folded back by 360, so crossing the 0/360 boundary
            // counts as a small step. For example, going from 350 to 10 gives -340, which becomes
            // 20.
            var rotAngle = angle - preAngle
            if (rotAngle >= 270)
                rotAngle -= 360
            else if (rotAngle <= -270)
                rotAngle += 360
            preAngle = angle

            // The first sum adds absolute rotation and the second adds signed rotation; they are
            // equal only when every step turns the same way.
            angleSum1Max += abs(rotAngle)
            angleSum += rotAngle
            dx = x
            dy = y
        }

        // calcD comes out as the hypotenuse of the summed absolute x and y steps. For example,
        // sums of 30 and 40 dp give 50 dp.
        val dXPerSec = ((distanceXSum*1000)/elapsedTime)
        val dYPerSec = ((distanceYSum*1000)/elapsedTime)
        val calcSpeed = sqrt(dXPerSec*dXPerSec + dYPerSec*dYPerSec)
        val calcD = calcSpeed * elapsedTime / 1000

        if (!touchEndOrTimeout && calcD < MAX_TAP_DISTANCE)
            return TouchType.None
        else if (touchEndOrTimeout && calcD < MAX_TAP_DISTANCE)
            return TouchType.Tap

        dx -= start.x/d
        dy -= start.y/d
        val totalD = sqrt(dx*dx + dy*dy)
        Logger.writeLog(Logger.TAG_TOUCH, String.format("Short D : %.1f", totalD))

        // A swipe needs the touch to have ended with a path at most 20% longer than the straight
        // line from start to end. Under 60 dp it is FastestSwipe and over 150 dp it is FastSwipe.
        // Between those values it is FastestSwipe only if the path is under 90 dp and faster than
        // 600 dp per second; otherwise it is SlowSwipe.
        if (touchEnd && (calcD < totalD * 1.2)) {
            swipePoint.set((dx*d).toInt(), (dy*d).toInt())

            if (calcD < FASTEST_SWIPE_MAX_DISTANCE)
                return TouchType.FastestSwipe
            else if (calcD > FAST_SWIPE_MIN_DISTANCE)
                return TouchType.FastSwipe

            return if (calcD < 90 && calcSpeed > 600) TouchType.FastestSwipe else TouchType.SlowSwipe
        }

        // A timeout without touch end never yields a swipe, circle or petting.
        if (!touchEndOrTimeout)
            return TouchType.None
        else if (!touchEnd)
            return TouchType.None

        // Circle types need more than 270 degrees of total rotation with net rotation within 10%
        // of the total. For example, 600 degrees total and 580 net gives Circle2.
        if (angleSum1Max > 270 && angleSum1Max - Math.abs(angleSum) < angleSum1Max/10) {
            return if (angleSum1Max < 540)
                        TouchType.Circle
                    else if (angleSum1Max < 900)
                        TouchType.Circle2
                    else
                        TouchType.Circle3
        }

        return TouchType.Petting
    }

    enum class TouchType {
        None,
        Tap,
        FastestSwipe,
        FastSwipe,
        SlowSwipe,
        Petting,
        FastPetting,
        Circle,
        Circle2,
        Circle3;
    }

    companion object {
        const val MAX_TAP_DISTANCE = 10.0

        const val FASTEST_SWIPE_MAX_DISTANCE = 60.0
        const val FASTEST_SWIPE_MIN_SPEED = 600.0      // distance/sec

        const val FAST_SWIPE_MIN_DISTANCE = 150.0
        const val MAX_RECOGNIZE_TIME = 2000L            // 유동적으로 바꿀 필요가 있을지?

        const val FAST_PETTING_TOUCH_END_MIN_SPEED = 800.0
        const val FAST_PETTING_TOUCH_END_MIN_SPEED2 = 350.0
        const val FAST_PETTING_MIN_SPEED = 200.0
        const val FAST_PETTING_TOUCH_END_MAX_DISTANCE = 350.0
    }
}
