/*
 * Moves a non-touchable item along a falling arc by simple physics, one 20 ms step per call. lastX
 * and lastY keep fractional positions, so sub-pixel motion adds up even though each drawn point is
 * truncated to an integer.
 */
package com.qualavik.mylittlepet.pet

import android.content.Context
import android.graphics.Point

// 말풍선처럼 애니메이션하게 떨어지는 오브젝트
class FallingItemControl(context: Context, itemId: String, startEvent: String, pt : Point, spread: Int, initialSpeed: Float, mu: Float) :
    BaseSplashItemControl(context, itemId, startEvent, pt, spread, initialSpeed, mu) {

    init {
        isTouchable = false
        moveObjPosition(pt, false)
    }

    override fun handleSplashMovement() {
        // 중력가속도 계산
        var acceleration = mu * speedY + 2000f
        if (acceleration < 0)
            acceleration = 0f

        // Δv = Δt * a,
        // Δx = v0 * Δt
        speedY -= acceleration * 20 / 1000
        val deltaY = speedY * 20 * baseImageScale / 1000
        val deltaX = speedX * 20 * baseImageScale / 1000
        val newPos = Point((lastX + deltaX).toInt(), (lastY - deltaY).toInt())
        lastX += deltaX
        lastY -= deltaY
        moveObjPosition(newPos, true)
        controlEvent?.onObjMoved(this, newPos)
        // Schedules the next step after reporting the new position.
        startSplashMovement()
    }
}
