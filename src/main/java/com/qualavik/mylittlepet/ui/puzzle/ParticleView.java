/*
 * Runs a particle emitter at a fixed origin and draws each live particle from a horizontal strip
 * of texture frames. A single static Handler drives every instance: each frame message carries its
 * view, whose onFrame advances the particles, emits new ones, redraws and posts the next frame 33
 * ms later. load must supply the config before start begins the loop. stop, stopGenerate or the
 * end of the configured duration ends emission, and once no particles remain the view stops and
 * passes itself to GarbageViewRemover.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

import util.LinkedEntryList;

public class ParticleView extends View {
	/**
	 * Each message carries its target view as obj, so one handler serves all instances.
	 */
	static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ParticleView view = (ParticleView) msg.obj;
			view.handleFrameMessage(msg);
		}
	};

	Random random;
	ParticleConfig config;
	long emittedCount;
	int originX;
	int originY;
	boolean running;
	/**
	 * Set once emission must end; live particles still update and draw.
	 */
	boolean stopped;
	double elapsedSeconds;
	long lastFrameTime;
	Rect textureSrcRect;
	
	final int MSG_FRAME = 1;
	final long frameIntervalMs = 33;

	LinkedEntryList<Particle> particles = new LinkedEntryList<Particle>();
	Paint paint = new Paint();

	public ParticleView(Context context) {
		super(context);
	}

	public ParticleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * dt is the total time since start, so emission holds the overall rate at maxParticles /
	 * particleLifespan. At 50 per second with 0.1 s elapsed, particles are added until 5 have been
	 * emitted.
	 */
	void emitParticles(double dt) {
		if ( dt == 0.0f ) return;
		if ( stopped ) return;

		double f = (double) emittedCount;
		double currentRate = f / dt;
		double maxRate = config.maxParticles / config.particleLifespan;
		int frameCount = config.frameCount;
		
		while (currentRate < maxRate) {
			// Each particle gets a random texture frame when the strip has more than one frame.
			Particle particle = new Particle(this.config, originX, originY, frameCount < 2 ? 0 : random.nextInt(frameCount));
			this.particles.add(particle);
			emittedCount++;
			currentRate = ((double) emittedCount) / dt;
		}
	}
	
	void onFrame() {
		long curTime = SystemClock.elapsedRealtime();
		double elapsed = (curTime - lastFrameTime) / 1000.0f;
		lastFrameTime = curTime;
		elapsedSeconds += elapsed;

		updateParticles(elapsed);
		
		// A duration of -1 means emission never ends on its own.
		boolean emitting = config.duration == -1.0 || elapsedSeconds < config.duration;
		if ( emitting ) emitParticles(elapsedSeconds);
		
		// After emission ends, the loop keeps running until every particle has died.
		if ( stopped || !emitting ) { 
			if (particles.isEmpty()) {
				stop();
				GarbageViewRemover.getInstance().addGarbageView(this);
				return;
			}
		}
		
		invalidate();
		sendFrameMessage(MSG_FRAME, frameIntervalMs);
	}
	
	void handleFrameMessage(Message msg) {
		if ( msg.what == MSG_FRAME ) {
			onFrame();
		}
	}
	
	void sendFrameMessage(int what, long delay) {
		Message msg = handler.obtainMessage(what, this);
		handler.sendMessageDelayed(msg, delay);
	}

	/**
	 * A false result from update marks a dead particle; next is read before remove so the walk
	 * continues after p leaves the list.
	 */
	void updateParticles(double dt) {
		for (Particle p = particles.getFirst(); p != null; ) {
			if (!p.update(config, dt)) {
				Particle next = (Particle) p.next;
				particles.remove(p);
				p = next;
			} else {
				p = (Particle) p.next;
			}
		}
	}

	public void load(Context context, ParticleConfig config) {
		stop();
		this.config = config;
		Bitmap textureBitmap = config.textureImageData;
		
		textureSrcRect = null;
		if ( textureBitmap != null ) {
			// The texture is split into frameCount equal slices of its width, laid side by side.
			textureSrcRect = new Rect(0, 0, textureBitmap.getWidth()/config.frameCount, textureBitmap.getHeight());
		}
		
		this.random = new Random(System.currentTimeMillis());
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stop();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if ( config != null && running ) {
			if ( config.textureImageData == null ) return;

			Particle p = particles.getFirst();
			int height = canvas.getHeight();
			Bitmap bitmap = config.textureImageData;
			int width = bitmap.getWidth()/config.frameCount;
			int hehght = bitmap.getHeight();

			while (p != null) {
				// Selects this particle's frame slice.
				textureSrcRect.set(p.frameIndex * width, 0, (p.frameIndex + 1) * width, hehght);
				p.draw(canvas, paint, bitmap, textureSrcRect, height);
				p = (Particle) p.next;
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int resultW = widthMode == MeasureSpec.EXACTLY ? widthSize : 100;
		int resultH = heightMode == MeasureSpec.EXACTLY ? heightSize : 100;
		setMeasuredDimension(resultW, resultH);
	}

	/**
	 * Restarts from a clear state and posts the first frame.
	 */
	public void start(int xPos, int yPos) {
		originX = xPos;
		originY = yPos;
		
		lastFrameTime = SystemClock.elapsedRealtime();
		
		particles.clear();
		this.emittedCount = 0;
		elapsedSeconds = 0;
		running = true;
		stopped = false;
		sendFrameMessage(MSG_FRAME, frameIntervalMs);
	}

	public void stop() {
		running = false;
		stopped = true;
		emittedCount = 0;
		lastFrameTime = 0;
		particles.clear();
		// Removes only this view's pending frames from the shared handler.
		handler.removeMessages(MSG_FRAME, this);
	}
	
	/**
	 * Stops emission only; the loop continues until the existing particles die and then cleans up.
	 */
	public void stopGenerate() {
		stopped = true;
	}
}
