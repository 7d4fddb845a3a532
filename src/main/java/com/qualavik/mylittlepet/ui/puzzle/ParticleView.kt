/*
 * Runs a particle emitter inside a view. load stores a ParticleInfo and must precede start, since
 * each timer tick dereferences it; start resets the counters and schedules a tick of about 33 ms.
 * Each tick moves live particles, spawns new ones toward a target rate and invalidates, so onDraw
 * paints the linked list. Ticks reschedule themselves until spawning has ended and the list is
 * empty, and then the view stops and passes itself to GarbageViewManager. stop and detaching end
 * it at once, while stopGenerate only ends spawning.
 */
package com.qualavik.mylittlepet.ui.puzzle

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.util.GarbageViewManager
import com.qualavik.mylittlepet.util.MyLinkedList
import com.qualavik.mylittlepet.util.NodeItem
import java.util.Random

class ParticleView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    constructor(context: Context) : this(context, null)

    private val FRAME_TIME: Long = (1000.0f / 30).toLong()
    private var particleInfo: ParticleInfo? = null
    /**
     * Seconds since start, summed from frame deltas; the spawn rate and the duration are measured
     * against it.
     */
    private var elapsedTime = 0.0
    private var generatedCount = 0L
    private var particles = MyLinkedList<ParticleInstance>()
    private var paint = Paint()
    private var isStopped = false
    private var posX = 0
    private var posY = 0
    private var isStarted = false
    private var srcRect: Rect? = null
    private var random: java.util.Random? = null
    /**
     * Set by start, then holds the previous tick's timestamp so each tick can measure its delta.
     */
    private var startedTime = 0L

    private var timerCommand: Command? = null

    fun load(context: Context, particleInfo: ParticleInfo) {
        stop()

        this.particleInfo = particleInfo
        val image = particleInfo.textureImageData
        this.srcRect = if (image != null)
            // One frame is the sheet width divided by frameCount; onDraw shifts this rect to each
            // particle's frame.
            Rect(0, 0, image.width / particleInfo.frameCount, image.height)
        else
            null
        this.random = java.util.Random(System.currentTimeMillis())
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        var width = widthSize
        var height = heightSize
        // Without an exact size from the parent, each side defaults to 100 pixels.
        if (widthMode != MeasureSpec.EXACTLY) {
            width = 100
        }
        if (heightMode != MeasureSpec.EXACTLY) {
            height = 100
        }
        setMeasuredDimension(width, height)
    }

    override fun onDraw(canvas: Canvas) {
        val info = particleInfo
        if (info == null || !isStarted)
            return
        val image = info.textureImageData ?: return
        var instance = particles.getFirst()
        val canvasHeight = canvas.height
        val instanceWidth = image.width / particleInfo!!.frameCount
        var instanceHeight = image.height
        while (instance != null) {
            srcRect!!.set(instance!!.frameIndex * instanceWidth, 0, (instance!!.frameIndex + 1) * instanceWidth, instanceHeight)
            instance!!.draw(canvas, paint, image, srcRect!!, canvasHeight)
            instance = instance!!.next as ParticleInstance?
        }
    }

    fun start(posX: Int, posY: Int) {
        this.posX = posX
        this.posY = posY
        startedTime = SystemClock.elapsedRealtime()

        particles.clear()
        generatedCount = 0
        elapsedTime = 0.0
        isStarted = true
        isStopped = false

        startFrameTimer(FRAME_TIME)
    }

    fun stop() {
        isStarted = false
        isStopped = true
        generatedCount = 0
        startedTime = 0

        particles.clear()
        if (timerCommand != null) {
            val command = timerCommand
            timerCommand = null
            command!!.cancel()
        }
    }

    fun startFrameTimer(delay: Long) {
        timerCommand = DelayCommand(delay).listener {
            // Cleared before handling, so a stop during this tick finds no pending command to
            // cancel.
            timerCommand = null
            handleFrameTimer()
        }.execute()
    }

    fun handleFrameTimer() {
        var currentTime = SystemClock.elapsedRealtime()
        // Milliseconds are converted to seconds, the unit of the particles' per-second rates.
        val diffTime = (currentTime - startedTime) / 1000.0f
        startedTime = currentTime
        elapsedTime += diffTime
        updateParticles(diffTime.toDouble())
        // A duration of -1 means spawning never times out.
        var bGenerate = particleInfo!!.duration == -1.0 || elapsedTime < particleInfo!!.duration
        if (bGenerate) {
            generateParticles(elapsedTime)
        }
        // && binds tighter than ||, so ticks continue while spawning or while any particle is
        // alive.
        if (!isStopped && bGenerate || !particles.isEmpty()) {
            invalidate()
            startFrameTimer(FRAME_TIME)
        }
        else {
            stop()
            GarbageViewManager.addGarbageView(this)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stop()
    }

    fun generateParticles(elapsedTime: Double) {
        if (elapsedTime == 0.0 || isStopped)
            return
        // Target rate per second; e.g. maxParticles 60 and lifespan 2 give 30, so by elapsedTime
        // 0.5 the loop has spawned 15 in total.
        var iMaxPerFrame = particleInfo!!.maxParticles / particleInfo!!.particleLifespan
        var frameCount = particleInfo!!.frameCount

        // Spawns until the average per elapsed second reaches the target, so a long frame is
        // caught up in one call.
        while (!isStopped && elapsedTime != 0.0 && generatedCount / elapsedTime < iMaxPerFrame) {
            val frameIndex = if (frameCount < 2) 0 else random!!.nextInt(frameCount)
            val p = ParticleInstance(particleInfo!!, posX, posY, frameIndex)
            particles.add(p)
            generatedCount++
        }
    }

    fun updateParticles(time: Double) {
        var instance = particles.getFirst()
        while (instance != null)  {
            if (!instance.update(particleInfo!!, time)) {
                // Reads next before removing, so the walk continues from the following node.
                val nextInstance = instance.next
                particles.remove(instance as NodeItem)
                instance = nextInstance as ParticleInstance?
            } else {
                instance = instance.next as ParticleInstance?
            }
        }
    }

    fun stopGenerate() {
        // Only halts spawning; ticks go on until the remaining particles expire and then stop the
        // view.
        isStopped = true
    }
}
