/*
 * Loads a particle effect description: JSON text read through readInfoString and a texture bitmap
 * from a raw resource. Each setting is copied into public fields that Particle reads when it
 * spawns and updates. Lengths, speeds and gravity are scaled to the screen, while angles, alphas,
 * rotations, lifespans and the radial and tangential accelerations are taken as stored.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import android.content.Context;
import android.graphics.Bitmap;

import org.json.JSONObject;

import util.JsonUtil;

public class ParticleConfig extends PuzzleResourceUtil {
    public double duration;
    public double maxParticles;
    public double particleLifespan;
    public double particleLifespanVariance;
    public double sourcePositionVariancex;
    public double sourcePositionVariancey;
    public double startParticleSize;
    public double startParticleSizeVariance;
    public double finishParticleSize;
    public double finishParticleSizeVariance;
    public double speed;
    public double speedVariance;
    public double angle;
    public double angleVariance;
    public double startColorAlpha;
    public double startColorVarianceAlpha;
    public double finishColorAlpha;
    public double finishColorVarianceAlpha;
    public double gravityx;
    public double gravityy;
    public double rotationStart;
    public double rotationStartVariance;
    public double rotationEnd;
    public double rotationEndVariance;
    public double rotatePerSecond;
    public double rotatePerSecondVariance;
    public double radialAcceleration;
    public double radialAccelVariance;
    public double tangentialAcceleration;
    public double tangentialAccelVariance;

    public Bitmap textureImageData;
    /**
     * Set from the textureCount argument, not from the JSON.
     */
    public int frameCount;

    public ParticleConfig(Context context, String particleName, String textureName, int textureCount) {
        frameCount = textureCount;

        // Half the display density is the scale factor, so a device with density 3.0 multiplies by
        // 1.5 and one with density 2.0 keeps the file values as they are.
        float density = context.getResources().getDisplayMetrics().density / 2;

        String particleStr = readInfoString(context, particleName);
        JSONObject particleInfo = JsonUtil.parseJSONString(particleStr);
        // 이미지는 파일에서 읽어옴
        textureImageData = loadRawBitmap(context, "raw/" + textureName);

        // The third argument is the fallback for a missing key: duration defaults to -1 and every
        // other setting to 0.
        duration = JsonUtil.getJsonFloat(particleInfo, "duration", -1);
        maxParticles = JsonUtil.getJsonFloat(particleInfo, "maxParticles", 0);
        particleLifespan = JsonUtil.getJsonFloat(particleInfo, "particleLifespan", 0);
        particleLifespanVariance = JsonUtil.getJsonFloat(particleInfo, "particleLifespanVariance", 0);
        // Source spread, particle sizes and speed, along with their variances, are scaled, e.g. a
        // speed of 100 at density 3.0 becomes 150.
        sourcePositionVariancex = JsonUtil.getJsonFloat(particleInfo, "sourcePositionVariancex", 0) * density;
        sourcePositionVariancey = JsonUtil.getJsonFloat(particleInfo, "sourcePositionVariancey", 0) * density;
        startParticleSize = JsonUtil.getJsonFloat(particleInfo, "startParticleSize", 0) * density;
        startParticleSizeVariance = JsonUtil.getJsonFloat(particleInfo, "startParticleSizeVariance", 0) * density;
        finishParticleSize = JsonUtil.getJsonFloat(particleInfo, "finishParticleSize", 0) * density;
        finishParticleSizeVariance = JsonUtil.getJsonFloat(particleInfo, "finishParticleSizeVariance", 0) * density;
        speed = JsonUtil.getJsonFloat(particleInfo, "speed", 0) * density;
        speedVariance = JsonUtil.getJsonFloat(particleInfo, "speedVariance", 0) * density;
        // Angles stay in degrees as stored, and Particle.update converts them to radians itself.
        angle = JsonUtil.getJsonFloat(particleInfo, "angle", 0);
        angleVariance = JsonUtil.getJsonFloat(particleInfo, "angleVariance", 0);
        startColorAlpha = JsonUtil.getJsonFloat(particleInfo, "startColorAlpha", 0);
        startColorVarianceAlpha = JsonUtil.getJsonFloat(particleInfo, "startColorVarianceAlpha", 0);
        finishColorAlpha = JsonUtil.getJsonFloat(particleInfo, "finishColorAlpha", 0);
        finishColorVarianceAlpha = JsonUtil.getJsonFloat(particleInfo, "finishColorVarianceAlpha", 0);
        // Gravity is scaled like speed because update adds it straight onto the velocity
        // components.
        gravityx = JsonUtil.getJsonFloat(particleInfo, "gravityx", 0) * density;
        gravityy = JsonUtil.getJsonFloat(particleInfo, "gravityy", 0) * density;
        rotationStart = JsonUtil.getJsonFloat(particleInfo, "rotationStart", 0);
        rotationStartVariance = JsonUtil.getJsonFloat(particleInfo, "rotationStartVariance", 0);
        rotationEnd = JsonUtil.getJsonFloat(particleInfo, "rotationEnd", 0);
        rotationEndVariance = JsonUtil.getJsonFloat(particleInfo, "rotationEndVariance", 0);
        rotatePerSecond = JsonUtil.getJsonFloat(particleInfo, "rotatePerSecond", 0);
        rotatePerSecondVariance = JsonUtil.getJsonFloat(particleInfo, "rotatePerSecondVariance", 0);
        radialAcceleration = JsonUtil.getJsonFloat(particleInfo, "radialAcceleration", 0);
        radialAccelVariance = JsonUtil.getJsonFloat(particleInfo, "radialAccelVariance", 0);
        // Tangential acceleration is not scaled because update adds it to the angle in degrees,
        // not to a distance.
        tangentialAcceleration = JsonUtil.getJsonFloat(particleInfo, "tangentialAcceleration", 0);
        tangentialAccelVariance = JsonUtil.getJsonFloat(particleInfo, "tangentialAccelVariance", 0);
    }
}
