/*
 * Turns accelerometer readings into a "shake" event. start registers this object as the listener
 * and stop unregisters it; the sensor field records which state it is in. onSensorChanged samples
 * at most every 100 ms and measures sideways speed against an adaptive bar. It counts strokes that
 * reverse direction, and after three it dispatches event 19, at most once per two seconds. All
 * counters are shared object state between calls.
 */
package com.qualavik.mylittlepet.global

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.util.Logger
import kotlin.math.abs

object PetSensorManager : SensorEventListener {

    /**
     * Non-null only while registered, which makes start and stop idempotent.
     */
    private var sensor: Sensor? = null

    private var mLastShake: Long = 0
    private var mLastForce: Long = 0
    private var mLastTime: Long = 0
    /**
     * Start at -1 and mLastTime at 0, so the first sample's huge time gap yields a near-zero speed
     * and only primes these values.
     */
    private var mLastX = -1.0f
    private var mLastY = -1.0f
    private var mLastZ = -1.0f

    private var lastDirection // 이전에 감지된 방향
            = false
    private var mShakeCount = 0 // 카운트
    /**
     * Peak speed seen, capped at 3000; it only ever grows, so the bar a fifth of it sets can only
     * rise.
     */
    private var maxValue = 0f // 최대 흔들림

    fun start(context: Context) {
        if (sensor != null) return  // 이미 센서가 등록됨.

        if (Logger.canLog) Logger.writeLog("PetSensor Started")

        val sensorMgr = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accelerometer = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        sensor = accelerometer
        sensorMgr.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL)
    }

    fun stop(context: Context) {
        if (sensor == null) return  // 등록된 센서가 없음.

        val sensorMgr = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        sensorMgr.unregisterListener(this)
        sensor = null

        if (Logger.canLog) Logger.writeLog("PetSensor Stopped")
    }

    override fun onSensorChanged(event: SensorEvent) {
        val checkTime: Long = System.currentTimeMillis()

        // More than 500 ms without a counted stroke restarts the stroke count.
        if (checkTime - mLastForce > SHAKE_TIMEOUT) {
            mShakeCount = 0
        }
        // Samples closer than 100 ms to the last kept one are dropped entirely, without updating
        // the stored axes.
        if (checkTime - mLastTime > TIME_THRESHOLD) {
            val diff: Long = checkTime - mLastTime
            val speedX: Float = event.values[0] - mLastX
            val speedZ: Float = event.values[2] - mLastZ // Up/Down 흔들림
            // Scaled change per millisecond: x rising by 2.0 over 200 ms gives 2 / 200 * 10000 =
            // 100.
            val speed: Float = abs(speedX / diff * 10000)
            val speed2: Float = abs(speedZ / diff * 10000)
            // Taken before maxValue is updated, so a sample is compared against the previous peak.
            val threshold: Float = (maxValue) / 5
            if (speed > maxValue) {
                maxValue = if (speed > 3000.0f) 3000.0f else speed
            }

            var thVal = threshold
            // The bar never drops below 50; with a peak of 3000 it is 600.
            if (FORCE_THRESHOLD > thVal) thVal = FORCE_THRESHOLD.toFloat()
            val direction = speedX < 0
            // Sideways motion must beat the bar and exceed three times the up/down speed, so
            // vertical bounces are ignored.
            if (speed > thVal && speed > speed2 * 3) {
                // Only the first stroke or a reversal of x direction counts, so one long push
                // counts once.
                if (mShakeCount == 0 || lastDirection != direction) {
                    lastDirection = direction

                    // The third stroke fires only if more than 2000 ms passed since the last
                    // shake; otherwise the count keeps rising until that gap has passed.
                    if (++mShakeCount >= SHAKE_COUNT && checkTime - mLastShake > SHAKE_DURATION) {
                        mLastShake = checkTime
                        mShakeCount = 0

                        if (Logger.canLog) Logger.writeLog("Shake Event!!")
                        EventDispatcher.dispatchEvent(19, null)
                    }
                    mLastForce = checkTime
                }
            }

            // The stored sample advances only after a kept reading.
            mLastTime = checkTime
            mLastX = event.values[0]
            mLastY = event.values[1]
            mLastZ = event.values[2]
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
    }


    private const val FORCE_THRESHOLD = 50
    private const val TIME_THRESHOLD = 100
    private const val SHAKE_TIMEOUT = 500
    private const val SHAKE_DURATION = 2000
    private const val SHAKE_COUNT = 3
}
