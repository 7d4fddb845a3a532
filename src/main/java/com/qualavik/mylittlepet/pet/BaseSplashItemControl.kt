/*
 * Moves an item object through repeated physics steps once its resource has loaded. Each step is a
 * DelayCommand of TIME_INTERVAL ms tracked in managedCommands. When a command completes,
 * movementListener drops it and calls handleSplashMovement. That method moves the object and
 * schedules the next command, so motion runs until clearControls cancels whatever is pending.
 * lastX and lastY keep fractional positions between steps.
 */
package com.qualavik.mylittlepet.pet

import android.content.Context
import android.graphics.Point

import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.pattern.OnCommandCompletedListener
import com.qualavik.mylittlepet.global.Constants

open class BaseSplashItemControl(context: Context, itemId: String, startEvent: String, pt: Point, spread: Int, initialSpeed: Float, mu: Float)
        : ObjControl(context, false) {
    protected var managedCommands = arrayListOf<Command>()
    protected var movementListener = OnCommandCompletedListener { command ->
        managedCommands.remove(command)
        handleSplashMovement()
    }

    /**
     * Subtracting spread centers the random horizontal speed around zero. The horizontal speed
     * never changes after this.
     */
    protected var speedX = AppInstance.getRandomInt(spread * 2).toFloat() - spread // 수평방향 속도
    protected var speedY: Float = initialSpeed
    protected var mu: Float = mu

    protected var lastX: Float = pt.x.toFloat()
    protected var lastY: Float = pt.y.toFloat()

    init {
        objId = itemId
        isTouchable = true
        isDraggable = false
        canMove = true
        resetEvent = startEvent
        moveObjPosition(pt, false)
        setResInfo("item", objId!!)
    }

    override fun clearControls() {
        for (c in managedCommands) {
            c.cancel()
        }
        managedCommands.clear()
        super.clearControls()
    }

    /**
     * Movement starts only when a resource actually arrived.
     */
    override fun onObjResourceResult(resource: ObjResource?) {
        super.onObjResourceResult(resource)
        if (resource != null) {
            startSplashMovement()
        }
    }

    protected open fun handleSplashMovement() {
        // Deceleration is gravity plus mu times vertical speed, and a negative value is clamped to
        // zero. Example with speedY 500 and mu 0.5: a = 2250, speedY drops by 20 × 2250 / 1000 =
        // 45 to 455, and the item rises 455 × 20 / 1000 = 9.1px times baseImageScale.
        val a = V_GRAVITY + mu * speedY

        val isFly = (speedY > 0)
        speedY -= TIME_INTERVAL * (if (a < 0) 0f else a) / 1000

        val yDiff = (speedY * TIME_INTERVAL * baseImageScale / 1000)
        val xDiff = (speedX * TIME_INTERVAL * baseImageScale / 1000)
        // Screen y grows downward, so a positive speedY subtracts from y.
        val position = Point((lastX + xDiff).toInt(), (lastY - yDiff).toInt())
        lastX += xDiff
        lastY -= yDiff

        moveObjPosition(position, true)
        controlEvent?.onObjMoved(this, position)

        // 올라가는 중에 속도가 0 이하가 되면 fall event를 발생
        if (isFly && (speedY <= 0)) {
            playNewScenarioByEvent("fall", true)
        }

        // Scheduling the next step here keeps the loop going.
        startSplashMovement()
    }

    fun startSplashMovement() {
        // Each command is tracked so that clearControls can cancel it.
        managedCommands.add(DelayCommand(TIME_INTERVAL).listener(movementListener).execute())
    }

    override fun checkRealtimeState(hashCode: Int): Boolean? {
        return when(hashCode) {
            Constants.STATE_HASH_BUBBLE -> true
            else -> super.checkRealtimeState(hashCode)
        }
    }

    companion object {
        /**
         * Speeds are in units per second, so each step scales them by TIME_INTERVAL / 1000.
         */
        const val TIME_INTERVAL = 20L    // 20ms
        const val V_GRAVITY = 2000f   // 중력가속도
    }
}
