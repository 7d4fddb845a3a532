/*
 * Draws one bitmap over the whole view in one of three ways: stretched to fit, stretched and
 * flipped left to right, or repeated as a pattern through a shader. setImageBitmap picks the mode
 * and prepares the source rect and shader, and onDraw applies them. When the held bitmap has been
 * recycled, onDraw asks the BitmapProvider, held by weak reference, for a replacement before it
 * gives up.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.lang.ref.WeakReference;

import util.Logger;

public class ObjImageView extends View {
	public interface BitmapProvider {
		Bitmap onNeedObjImageBitmap();
	}

	Bitmap bitmap;
	Rect srcRect = new Rect();
	Rect dstRect = new Rect();
	Paint paint = new Paint();
	Matrix matrix = new Matrix();
	boolean mirrored;
	boolean tiled;
	boolean recycleOnChange;
	/**
	 * Scale of the repeated pattern. It is read only when setImageBitmap builds the shader, so it
	 * has to be set before the bitmap to take effect.
	 */
	float patternScale = 1;
	WeakReference<BitmapProvider> listener;

	public ObjImageView(Context context) {
		super(context);
		initPaint();
	}

	public ObjImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	protected void initPaint() {
		paint.setAntiAlias(false);
		paint.setFilterBitmap(true);
		paint.setDither(true);
	}

	void releaseBitmap() {
		// The reference is dropped only when the current bitmap was set with recycleOnChange, and
		// the flag is then reset.
		if(!recycleOnChange) return;
		if(bitmap != null) {
			bitmap = null;
		}
		recycleOnChange = false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(bitmap == null || bitmap.isRecycled()) {
			// 캐시가 release 되었을 수가 있다.. 다시 받아본다
			if(bitmap != null) {
				BitmapProvider bp = listener.get();
				if(bp != null) {
					Bitmap b = bp.onNeedObjImageBitmap();
					if(b != null) setImageBitmap(b, mirrored, tiled, recycleOnChange);
				}
			}
			if(bitmap == null || bitmap.isRecycled()) {
				if(Logger.canLog) Logger.writeLog(Logger.TAG_CACHE, "ObjImageView No Bitmap!!");
				return;
			}
		}
		int width = getWidth();
		int height = getHeight();
		dstRect.set(0, 0, width, height);
		if(tiled) {
			canvas.drawRect(0, 0, width, height, paint);
		} else if(mirrored) {
			// The negative x scale flips the image, and the translate by the view width moves it
			// back into view. For a 200x100 view and a 50x50 bitmap the scale is (-4, 2), so
			// bitmap x 0..50 lands at 200..0.
			matrix.setScale(-width / (float) srcRect.width(), height / (float) srcRect.height());
			matrix.postTranslate(width, 0);
			canvas.drawBitmap(bitmap, matrix, paint);
		} else {
			canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
		}
	}

	public void setImageBitmap(Bitmap b, boolean mirror, boolean tiled, boolean recycleOnChange) {
		// With the same bitmap and the same mirror flag, a change to tiled or recycleOnChange
		// alone leaves the view as it is.
		if(bitmap != b || mirrored != mirror) {
			releaseBitmap();
			this.recycleOnChange = recycleOnChange;
			bitmap = b;
			mirrored = mirror;
			this.tiled = tiled;
			if (bitmap != null) {
				srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
			}
			if(tiled && bitmap != null) {
				BitmapShader bs = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				matrix.setScale(patternScale, patternScale);
				bs.setLocalMatrix(matrix);
				paint.setShader(bs);
				paint.setColor(0xFFFFFFFF);
			} else {
				paint.setShader(null);
			}
			invalidate();
		}
	}

	public void setListener(BitmapProvider listener) {
		this.listener = new WeakReference<>(listener);
	}

	public void setPatternScale(float v) {
		patternScale = v;
	}

}
