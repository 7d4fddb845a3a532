/*
 * Models one emitter particle: the constructor draws each property at random around a
 * ParticleInfo's base values and variances, update advances it by a step in seconds, and draw
 * paints one texture frame for it. Positions live in a y-up space that draw flips using the canvas
 * height. Size, alpha and rotation blend from their start to their finish values as remainTime
 * falls from particleLifespan to zero, and update returns false once the particle has expired.
 */
package com.qualavik.mylittlepet.ui.puzzle

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.SystemClock
import com.qualavik.mylittlepet.util.NodeItem
import java.util.Random
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Extends NodeItem so the view can chain instances through next in its linked list.
 */
class ParticleInstance(info: ParticleInfo, posX: Int, posY: Int, frameIndex: Int) : NodeItem() {
    /**
     * Column of the texture sheet this particle is drawn from.
     */
    var frameIndex = 0
    var particleLifespan: Double
    var positionX: Double
    var positionY: Double
    var startParticleSize: Double
    var finishParticleSize: Double
    var particleSize: Double
    var speed: Double
    var angle: Double
    var startColorAlpha: Double
    var finishColorAlpha: Double
    var rotationStart: Double
    var rotationEnd: Double
    var rotation: Double
    var rotatePerSecond: Double
    var radialAcceleration: Double
    var tangentialAcceleration: Double

    var colorAlpha: Double

    var remainTime: Double

    var dstRect = Rect()

    companion object {
        var random = java.util.Random(SystemClock.elapsedRealtime())
    }

    init {
        this.frameIndex = frameIndex
        this.particleLifespan = getRandomValue(info.particleLifespan, info.particleLifespanVariance)
        // A variance draw can make the lifespan negative; clamping it to zero makes update return
        // false at once.
        if (this.particleLifespan < 0.0)
            this.particleLifespan = 0.0

        this.positionX = getRandomValue(posX.toDouble(), info.sourcePositionVariancex)
        this.positionY = getRandomValue(posY.toDouble(), info.sourcePositionVariancey)
        this.startParticleSize = getRandomValue(info.startParticleSize, info.startParticleSizeVariance)
        this.finishParticleSize = getRandomValue(info.finishParticleSize, info.finishParticleSizeVariance)
        this.particleSize = this.startParticleSize
        this.speed = getRandomValue(info.speed, info.speedVariance)
        this.angle = getRandomValue(info.angle, info.angleVariance)
        this.startColorAlpha = getRandomValue(info.startColorAlpha, info.startColorVarianceAlpha)
        this.finishColorAlpha = getRandomValue(info.finishColorAlpha, info.finishColorVarianceAlpha)

        this.rotationStart = getRandomValue(info.rotationStart, info.rotationStartVariance)
        this.rotationEnd = getRandomValue(info.rotationEnd, info.rotationEndVariance)
        this.rotation = this.rotationStart
        this.rotatePerSecond = getRandomValue(info.rotatePerSecond, info.rotatePerSecondVariance)
        this.radialAcceleration = getRandomValue(info.radialAcceleration, info.radialAccelVariance)
        this.tangentialAcceleration = getRandomValue(info.tangentialAcceleration, info.tangentialAccelVariance)

        this.colorAlpha = this.startColorAlpha
        this.remainTime = this.particleLifespan
    }

    // Returns defValue shifted by a random amount within +/- the variance
    fun getRandomValue(defValue: Double, variance: Double): Double {
        // Example: variance 2.7 gives iVar 5400 and an offset from -2.700 to 2.699 in 0.001 steps.
        val iVar = (abs(variance) * 2000).toInt()
        // A variance under 0.0005 truncates to zero, which returns the base value and avoids
        // nextInt(0), which throws.
        if (iVar == 0) {
            return defValue
        }
        val value: Int = random.nextInt(iVar)
        return defValue + (value - iVar / 2) / 1000.0f
    }

    fun update(info: ParticleInfo, diffTime: Double): Boolean {
        if (particleLifespan == 0.0) {
            return false
        }
        var ret = true
        this.remainTime -= diffTime
        // This last step still moves and blends the particle, but false tells the caller to remove
        // it.
        if (this.remainTime < 0) {
            this.remainTime = 0.0
            ret = false
        }
        // Runs from 1 at birth to 0 at expiry; e.g. lifespan 2.0 with remainTime 0.5 gives 0.25,
        // so size is a quarter of the start value plus three quarters of the finish value.
        val scaValue = this.remainTime / this.particleLifespan

        // Angle is in degrees, turned by tangential acceleration per second before gravity is
        // added on each axis.
        this.angle += this.tangentialAcceleration * diffTime
        val angle = this.angle * PI / 180.0
        var speedX = this.speed * cos(angle)
        var speedY = this.speed * sin(angle)
        speedX += info.gravityx * diffTime
        speedY += info.gravityy * diffTime
        this.speed = sqrt(speedX * speedX + speedY * speedY)
        // atan only covers -90 to 90, so 180 is added when moving left; e.g. speedX -3 and speedY
        // 3 give -45 + 180 = 135.
        this.angle = if (speedX == 0.0)
                        if (speedY < 0) -90.0 else 90.0
                    else
                        atan(speedY / speedX) * 180.0 / PI + if (speedX < 0) 180.0 else 0.0

        this.positionX += speedX * diffTime
        this.positionY += speedY * diffTime
        this.particleSize = this.startParticleSize * scaValue + this.finishParticleSize * (1.0f - scaValue)
        this.colorAlpha = this.startColorAlpha * scaValue + this.finishColorAlpha * (1.0f - scaValue)
        this.rotation = this.rotationStart * scaValue + this.rotationEnd * (1.0f - scaValue)
        return ret
    }

    fun draw(canvas: Canvas, paint: Paint, bitmap: Bitmap?, srcRect: Rect, canvasHeight: Int) {
        val paintAlpha = (this.colorAlpha * 255).toInt()
        // Alpha is a 0 to 1 fraction; scaling and clamping keep values that variance pushed out of
        // range valid for Paint.
        val alpha = if (paintAlpha < 0) 0 else if (paintAlpha > 255) 255 else paintAlpha
        paint.alpha = alpha
        // Height keeps the frame's aspect ratio; e.g. size 20, a 40x20 frame, position (100, 50)
        // and canvas height 400 give dstRect (90, 345, 110, 355).
        val ratio = srcRect.height().toFloat() / srcRect.width()
        val sizeX = this.particleSize.toFloat()
        val sizeY = this.particleSize * ratio
        val left = this.positionX.toFloat() - sizeX / 2
        val bottom = this.positionY.toFloat() - sizeY / 2
        dstRect.set(left.toInt(), canvasHeight - (bottom + sizeY).toInt(), (left + sizeX).toInt(), canvasHeight - bottom.toInt())
        // Rotates about the particle's flipped center and undoes the rotation after drawing, so
        // later particles on the canvas start unrotated.
        canvas.rotate(-this.rotation.toFloat(), positionX.toFloat(), canvasHeight - positionY.toFloat())
        canvas.drawBitmap(bitmap!!, srcRect, dstRect, paint)
        canvas.rotate(this.rotation.toFloat(), positionX.toFloat(), canvasHeight - positionY.toFloat())
    }
}
