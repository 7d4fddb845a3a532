/*
 * Simulates and draws a single particle. The constructor draws each property once from a
 * ParticleConfig base value plus random variance. update advances position, speed and direction by
 * an elapsed time and blends size, alpha and rotation from start to finish values, while draw
 * renders the current state onto a Canvas. Position uses an upward y axis that draw flips against
 * pivotY, and the config passed to update supplies the gravity.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;

import java.util.Random;

import util.LinkedEntryList.LinkedEntry;

public class Particle extends LinkedEntry {
    public double positionX;
    public double positionY;

    public double startParticleSize;
    public double finishParticleSize;
    public double particleSize;
    public double particleLifespan;
    public double speed;
    public double angle;
    public double startColorAlpha;
    public double finishColorAlpha;
    public double rotationStart;
    public double rotationEnd;
    public double rotation;
    public double rotatePerSecond;
    public double radialAcceleration;
    public double tangentialAcceleration;

    public int frameIndex;

    public double colorAlpha;
    public double remainTime;

    /**
     * One generator is shared by all particles and seeded from the uptime clock.
     */
    static Random random = new Random(SystemClock.elapsedRealtime());
    /**
     * Adds a random offset in thousandths within about plus or minus variance. For variance 0.5,
     * range is 1000 and the offset is -500..499, giving value -0.5 to +0.499. A variance below
     * 0.0005 makes range 0 and returns value unchanged.
     */
    double applyVariance(double value, double variance) {
        int range = (int)(Math.abs(variance) * 2000);
        if (range == 0)
            return value;
        int varianceValue = random.nextInt(range) - range/2;
        return value + varianceValue / 1000.0f;
    }

    Rect bounds; // 매번 Rect 를 만들지 않도록 미리 생성해 재사용

    public Particle(ParticleConfig config, int x, int y, int frameIndex) {
        bounds = new Rect();
        this.frameIndex = frameIndex;
        particleLifespan = applyVariance(config.particleLifespan, config.particleLifespanVariance);
        // A lifespan of 0 marks the particle dead, so update returns false at once.
        if (particleLifespan < 0)
            particleLifespan = 0;
        positionX = applyVariance(x, config.sourcePositionVariancex);
        positionY = applyVariance(y, config.sourcePositionVariancey);
        startParticleSize = applyVariance(config.startParticleSize, config.startParticleSizeVariance);
        finishParticleSize = applyVariance(config.finishParticleSize, config.finishParticleSizeVariance);
        particleSize = startParticleSize;

        speed = applyVariance(config.speed, config.speedVariance);
        angle = applyVariance(config.angle, config.angleVariance);
        startColorAlpha = applyVariance(config.startColorAlpha, config.startColorVarianceAlpha);
        finishColorAlpha = applyVariance(config.finishColorAlpha, config.finishColorVarianceAlpha);

        rotationStart = applyVariance(config.rotationStart, config.rotationStartVariance);
        rotationEnd = applyVariance(config.rotationEnd, config.rotationEndVariance);
        rotation = rotationStart;
        rotatePerSecond = applyVariance(config.rotatePerSecond, config.rotatePerSecondVariance);

        radialAcceleration = applyVariance(config.radialAcceleration, config.radialAccelVariance);
        tangentialAcceleration = applyVariance(config.tangentialAcceleration, config.tangentialAccelVariance);
        colorAlpha = startColorAlpha;
        remainTime = particleLifespan;
    }

    /**
     * 입자의 현재 상태로 화면에 그대로 출력
     */
    public void draw(Canvas canvas, Paint paint, Bitmap image, Rect rect, int pivotY) {
        int alpha = (int) (colorAlpha * 255);
        if (alpha < 0)
            alpha = 0;
        else if (alpha > 255)
            alpha = 255;
        paint.setAlpha(alpha);

        // The width becomes particleSize and the height keeps the source rect's aspect, e.g. a
        // 20x10 rect with size 30 draws as 30x15.
        float width = rect.width();
        float height = rect.height();
        height = height * (float)particleSize / width;
        width = (float)particleSize;

        float left = (float)positionX - width / 2;
        float top = (float)positionY - height / 2;
        // Screen y is pivotY minus the particle's y, so a larger positionY draws higher on screen.
        bounds.set((int)left, pivotY - (int)(top + height), (int)(left + width), pivotY - (int)(top));
        // The canvas is turned around the particle's on-screen center and turned back after
        // drawing, which restores it for the next particle without save/restore.
        canvas.rotate(-(float)rotation, (float)positionX, (float)pivotY - (float)positionY);
        canvas.drawBitmap(image, rect, bounds, paint);
        canvas.rotate((float)rotation, (float)positionX, (float)pivotY - (float)positionY);
    }

    /**
     * 경과된 시간만큼 상태를 업데이트해주고 최종 상태를 반환함
     * 소멸된 경우 false 반환
     * @param elapsed - 경과된 시간
     */
    public boolean update(ParticleConfig config, double elapsed) {
        if (particleLifespan == 0)
            return false;
        boolean alive = true;
        remainTime = remainTime - elapsed;
        // On expiry the time is clamped to 0 and this last step is still applied, which leaves the
        // finish values in place.
        if (remainTime < 0) {
            remainTime = 0;
            alive = false;
        }
        // Ratio runs from 1 at birth to 0 at death and weights the start values in the blends
        // below.
        double ratio = remainTime / particleLifespan;

        angle = angle + tangentialAcceleration * elapsed;
        // 각도를 이용해서 이동
        double theta = angle * Math.PI /180.0;
        double vx = speed * Math.cos(theta);
        double vy = speed * Math.sin(theta);
        vx = vx + config.gravityx * elapsed;
        vy = vy + config.gravityy * elapsed;

        speed = Math.sqrt(vx*vx + vy*vy);
        // atan only covers -90..90 degrees, so 180 is added when vx is negative: vx=-1, vy=1 gives
        // -45+180 = 135.
        if (vx == 0) {
            angle = (vy < 0 ? -90 : 90);
        } else {
            double basis = vx < 0 ? 180 : 0;
            theta = Math.atan(vy/vx) * 180.0 / Math.PI;
            angle = basis + theta;
        }
        positionX = positionX + vx * elapsed;
        positionY = positionY + vy * elapsed;
        particleSize = startParticleSize * ratio + finishParticleSize * (1.0 - ratio);
        colorAlpha = startColorAlpha * ratio + finishColorAlpha * (1.0 - ratio);
        rotation = rotationStart * ratio + rotationEnd * (1.0 - ratio);

        return alive;
    }
}
