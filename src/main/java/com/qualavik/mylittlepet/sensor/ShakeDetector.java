/*
 * Singleton accelerometer listener that turns side-to-side shaking into EventDispatcher event 19.
 * It handles samples only when more than 100 ms have passed since the last one. The X change over
 * that time, scaled by 10000, counts as a peak when it beats a threshold, dominates Z motion and
 * reverses direction. Three peaks, each within 500 ms of the previous one, dispatch the event, at
 * most once per 2000 ms. start registers with SensorManager and stop unregisters; both do nothing
 * when the detector is already in that state.
 */
package com.qualavik.mylittlepet.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import app.command.EventDispatcher;
import util.Logger;

public class ShakeDetector implements SensorEventListener {
    static ShakeDetector instance;

    /**
     * Number of alternating X peaks that make one shake.
     */
    static final int MIN_SHAKE_COUNT = 3;
    static final int MIN_SHAKE_INTERVAL = 2000;  // 2초 후 다시 쉐이크 이벤트를 발생
    static final int MIN_PEAK_INTERVAL = 500;  // 피크는 0.5초 이내 간격으로 이어짐

    Sensor sensor;

    /**
     * Values of the last handled sample, so differences always span more than 100 ms.
     */
    private float lastX = -1.0f, lastY = -1.0f, lastZ = -1.0f;
    private long lastSampleTime;
    private long lastPeakTime;
    private long lastShakeTime;
    private int shakeCount = 0;
    private boolean lastDirectionNegative;

    /**
     * Largest absolute X acceleration seen; it never decreases and is capped at 3000, which puts
     * the peak threshold between 50 and 600.
     */
    private float peakAcceleration = 0.0f;

    public static ShakeDetector getInstance() {
        if ( instance == null ) {
            instance = new ShakeDetector();
        }
        return instance;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent)
    {
        long now = System.currentTimeMillis();

        // Runs on every event, including skipped ones, so a 500 ms gap without a peak restarts the
        // count.
        if ( (now - lastPeakTime) > MIN_PEAK_INTERVAL ) {
            shakeCount = 0;
        }

        // On the first event lastSampleTime is 0, so the huge time difference makes both
        // accelerations near zero and the sample only seeds the last values.
        if ((now - lastSampleTime) > 100) {
            long timeDiff = (now - lastSampleTime);
            float speedX = sensorEvent.values[0] - lastX;
            // Example: X going from 1.0 to 4.0 over 120 ms gives 3.0 / 120 * 10000 = 250.
            float accelerationX = (speedX / timeDiff) * 10000.0f;
            float absAccelerationX = Math.abs(accelerationX);
            // Z uses the absolute change before dividing, so its sign is dropped.
            float speedZ = Math.abs(sensorEvent.values[2] - lastZ);
            float accelerationZ = (speedZ / timeDiff) * 10000.0f;

            // The threshold comes from the peak before this sample updates it; with a peak of 1000
            // it is 200, so the 250 above qualifies.
            float minAcceleration = peakAcceleration / 5.0f;

            if (absAccelerationX > peakAcceleration) {
                // 최대값은 3000으로 제한
                peakAcceleration = absAccelerationX;
                if ( peakAcceleration > 3000 )
                    peakAcceleration = 3000;
            }

            if ( minAcceleration < 50.0f )
                minAcceleration = 50.0f;

            boolean detected = false;

            boolean negative = ((accelerationX < 0) ? true : false);

            // x방향 가속도가 z방향보다 충분히 크고, 방향이 바뀐 경우만 피크로 본다
            if (absAccelerationX > minAcceleration && accelerationZ * 3 < absAccelerationX) {
                // The first peak of a series counts in either direction; later ones must flip
                // sign.
                if ( shakeCount == 0 || lastDirectionNegative != negative ) {
                    detected = true;
                }
            }

            if (detected) {
                lastDirectionNegative = negative;
                shakeCount++;

                if (shakeCount >= MIN_SHAKE_COUNT) {
                    // Inside the 2000 ms window the count is not reset, so each further
                    // alternating peak checks again until the window has passed.
                    if ((now - lastShakeTime) > MIN_SHAKE_INTERVAL) {
                        lastShakeTime = now;
                        shakeCount = 0;
                        if ( Logger.canLog ) {
                            Logger.writeLog(Logger.TAG_LIFECYCLE, "Shake Event!!");
                        }
                        // 흔들기 이벤트
                        EventDispatcher.getInstance().dispatchEvent(19, null);
                    }
                }
                // Updated for every accepted peak, whether or not an event fired.
                lastPeakTime = now;
            }
            // These are updated only for handled samples, so differences are measured between
            // samples more than 100 ms apart.
            lastSampleTime = now;
            lastX = sensorEvent.values[0];
            lastY = sensorEvent.values[1];
            lastZ = sensorEvent.values[2];
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i)
    {
    }

    public void start(Context context) {
        // A non-null sensor means the listener is already registered.
        if ( sensor != null )
            return;

        if ( Logger.canLog ) {
            Logger.writeLog(Logger.TAG_LIFECYCLE, "PetSensor Started");
        }

        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void stop(Context context) {
        if ( sensor == null )
            return;
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Removes this listener from all sensors; clearing sensor afterwards allows start to
        // register again.
        sensorManager.unregisterListener(this);
        sensor = null;
        if ( Logger.canLog ) {
            Logger.writeLog(Logger.TAG_LIFECYCLE, "PetSensor Stopped");
        }
    }
}
