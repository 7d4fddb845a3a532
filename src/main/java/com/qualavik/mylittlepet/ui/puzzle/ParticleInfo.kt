/*
 * Loads a particle emitter setup at construction: a JSON asset read through BaseRawInfo's
 * readInfoString, and a texture bitmap read from the raw folder. Every numeric JSON field becomes
 * a Double property. Positions, sizes, speeds and gravity are scaled to the device's screen
 * density. Angles, alphas, rotations, lifespans and accelerations are kept as written. frameCount
 * is stored as passed and not read from the JSON.
 */
package com.qualavik.mylittlepet.ui.puzzle

import android.content.Context
import android.graphics.Bitmap
import com.qualavik.appframework.util.JSONUtil

class ParticleInfo(context: Context, assetName: String, rawBitmapName: String, var frameCount: Int) : BaseRawInfo() {
    /**
     * Decoded from "raw/" plus rawBitmapName by readRawImageBitmap.
     */
    var textureImageData: Bitmap?
    var duration : Double
    var maxParticles : Double
    var particleLifespan : Double
    var particleLifespanVariance : Double

    /**
     * Spawn spread around the emitter origin on each axis, scaled by the density ratio.
     */
    var sourcePositionVariancex : Double
    var sourcePositionVariancey : Double
    /**
     * Sizes are scaled, so at density 3.0 (ratio 1.5) a startParticleSize of 32 becomes 48, and at
     * density 2.0 values stay unchanged.
     */
    var startParticleSize : Double
    var startParticleSizeVariance : Double
    var finishParticleSize : Double
    var finishParticleSizeVariance : Double
    /**
     * Speed and its variance are scaled like positions.
     */
    var speed : Double

    var speedVariance : Double
    /**
     * Angles are not scaled because they are not lengths.
     */
    var angle : Double
    var angleVariance : Double
    /**
     * Only alpha is read from the JSON, not colour channels.
     */
    var startColorAlpha : Double
    var startColorVarianceAlpha : Double
    var finishColorAlpha : Double
    var finishColorVarianceAlpha : Double
    /**
     * Gravity on each axis is scaled like speed.
     */
    var gravityx : Double
    var gravityy : Double
    /**
     * Rotation values are copied without density scaling.
     */
    var rotationStart : Double
    var rotationStartVariance : Double
    var rotationEnd : Double
    var rotationEndVariance : Double
    var rotatePerSecond : Double
    var rotatePerSecondVariance : Double
    /**
     * Radial and tangential accelerations are not density-scaled, unlike gravity.
     */
    var radialAcceleration : Double
    var radialAccelVariance : Double
    var tangentialAcceleration : Double
    var tangentialAccelVariance : Double

    init {
        // positional values are scaled relative to a density of 2.0
        val ratio = context.resources.displayMetrics.density / 2.0f
        // If parseJSONString returns null, the !! throws a NullPointerException and construction
        // fails.
        val json = JSONUtil.parseJSONString(readInfoString(context, assetName))!!
        textureImageData = readRawImageBitmap(context, "raw/$rawBitmapName")
        // Each float is multiplied by ratio when needed, then widened to Double.
        duration = JSONUtil.getJsonFloat(json, "duration", -1f).toDouble()
        maxParticles = JSONUtil.getJsonFloat(json, "maxParticles", 0f).toDouble()
        particleLifespan = JSONUtil.getJsonFloat(json, "particleLifespan", 0f).toDouble()
        particleLifespanVariance = JSONUtil.getJsonFloat(json, "particleLifespanVariance", 0f).toDouble()

        sourcePositionVariancex = (JSONUtil.getJsonFloat(json, "sourcePositionVariancex", 0f) * ratio).toDouble()
        sourcePositionVariancey = (JSONUtil.getJsonFloat(json, "sourcePositionVariancey", 0f) * ratio).toDouble()
        startParticleSize = (JSONUtil.getJsonFloat(json, "startParticleSize", 0f) * ratio).toDouble()
        startParticleSizeVariance = (JSONUtil.getJsonFloat(json, "startParticleSizeVariance", 0f) * ratio).toDouble()
        finishParticleSize = (JSONUtil.getJsonFloat(json, "finishParticleSize", 0f) * ratio).toDouble()
        finishParticleSizeVariance = (JSONUtil.getJsonFloat(json, "finishParticleSizeVariance", 0f) * ratio).toDouble()
        speed = (JSONUtil.getJsonFloat(json, "speed", 0f) * ratio).toDouble()

        speedVariance = (JSONUtil.getJsonFloat(json, "speedVariance", 0f) * ratio).toDouble()
        angle = JSONUtil.getJsonFloat(json, "angle", 0f).toDouble()
        angleVariance = JSONUtil.getJsonFloat(json, "angleVariance", 0f).toDouble()
        startColorAlpha = JSONUtil.getJsonFloat(json, "startColorAlpha", 0f).toDouble()
        startColorVarianceAlpha = JSONUtil.getJsonFloat(json, "startColorVarianceAlpha", 0f).toDouble()
        finishColorAlpha = JSONUtil.getJsonFloat(json, "finishColorAlpha", 0f).toDouble()
        finishColorVarianceAlpha = JSONUtil.getJsonFloat(json, "finishColorVarianceAlpha", 0f).toDouble()
        gravityx = (JSONUtil.getJsonFloat(json, "gravityx", 0f) * ratio).toDouble()
        gravityy = (JSONUtil.getJsonFloat(json, "gravityy", 0f) * ratio).toDouble()
        rotationStart = JSONUtil.getJsonFloat(json, "rotationStart", 0f).toDouble()
        rotationStartVariance = JSONUtil.getJsonFloat(json, "rotationStartVariance", 0f).toDouble()
        rotationEnd = JSONUtil.getJsonFloat(json, "rotationEnd", 0f).toDouble()
        rotationEndVariance = JSONUtil.getJsonFloat(json, "rotationEndVariance", 0f).toDouble()
        rotatePerSecond = JSONUtil.getJsonFloat(json, "rotatePerSecond", 0f).toDouble()
        rotatePerSecondVariance = JSONUtil.getJsonFloat(json, "rotatePerSecondVariance", 0f).toDouble()
        radialAcceleration = JSONUtil.getJsonFloat(json, "radialAcceleration", 0f).toDouble()
        radialAccelVariance = JSONUtil.getJsonFloat(json, "radialAccelVariance", 0f).toDouble()
        tangentialAcceleration = JSONUtil.getJsonFloat(json, "tangentialAcceleration", 0f).toDouble()
        tangentialAccelVariance = JSONUtil.getJsonFloat(json, "tangentialAccelVariance", 0f).toDouble()
    }
}
