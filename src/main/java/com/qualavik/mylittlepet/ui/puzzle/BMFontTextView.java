/*
 * Renders a string from a bitmap-font atlas, glyph by glyph, and can count a numeric string up to
 * a target score over time. updateTextMetrics computes the scaled text width and the smallest
 * glyph y offset whenever the text changes. onMeasure sizes the view from these values, and onDraw
 * copies each glyph's atlas region to the canvas, shifting everything right when a decoration
 * bitmap is set. The score animation is a chain of DelayedCommand ticks: setAnimatedScore,
 * optionally after a delay, calls beginAnimation, and each tick interpolates a value, sets it as
 * text and schedules the next tick. setFontInfo must be called before any non-null text is set,
 * because the metrics read the font.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.qualavik.mylittlepet.animation.ViewAnimationHelper.ViewAnimationEndListener;

import java.util.HashMap;

import app.command.Command;
import app.command.Command.CommandListener;
import app.command.DelayedCommand;

public class BMFontTextView extends View implements CommandListener {
	String text;
	/**
	 * Pixel scale applied to font units, half the display density: at density 3.0 a 20-unit
	 * advance becomes 30 px.
	 */
	float scale;
	BitmapFont fontInfo;
	int textWidth;
	int lineHeight;
	/**
	 * Smallest scaled glyph y offset of the current text; onDraw subtracts it so the highest glyph
	 * touches the top edge.
	 */
	int minYOffset;
	boolean animating;
	long duration;
	int startScore;
	int targetScore;
	/**
	 * Milliseconds the score animation still has to run, reduced by the real elapsed time on each
	 * tick.
	 */
	long remainingTime;
	long lastFrameTime;
	ViewAnimationEndListener animationListener;
	DelayedCommand animCommand;
	
	Bitmap decoImage;
	int decoImageOffset;
	
	Rect srcRect = new Rect();
	Rect dstRect = new Rect();
	Paint paint = new Paint();

	public BMFontTextView(Context context) {
		super(context);
		scale = context.getResources().getDisplayMetrics().density / 2.0f;
	}

	public BMFontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scale = context.getResources().getDisplayMetrics().density / 2.0f;
	}
	
	/**
	 * Walks the text the same way onDraw does, skipping characters that have no glyph and adding
	 * kerning for each pair of consecutive glyphs. Every glyph but the last adds its advance, and
	 * the last adds only its width plus its x offset, so no trailing gap is counted. With scale
	 * 1.5, a '1' advancing 20 followed by a '2' of width 18 and x offset 1 gives 30 + 28 = 58 px.
	 * lineHeight stays in font units and is scaled in onMeasure.
	 */
	void updateTextMetrics() {
		textWidth = 0;
		lineHeight = 0;
		if ( text == null ) return;
		
		HashMap<Character, BitmapFontChar> fontMap = fontInfo.getFontMap();
		HashMap<String, Integer> kerningMap = fontInfo.getKerningMap();
		textWidth = 0;
		minYOffset = 0;
		lineHeight = fontInfo.getLineHeight();

		int len = text.length();
		BitmapFontChar nextChar = null;
		for ( int i = 0; i < len; i++ ) {
			BitmapFontChar ch = fontMap.get(text.charAt(i));
			if ( ch == null ) continue;
			
			int xOffset = ch.xOffset;
			
			int kerning = 0;
			if ( nextChar != null ) {
				// Kerning keys have the form "previousId-currentId"; nextChar holds the glyph
				// visited before ch.
				String key = "" + nextChar.getCharId() + "-" + ch.getCharId();
				Integer kerningVal = kerningMap.get(key);
				if ( kerningVal != null ) 
					kerning = kerningVal;
			}
			
			if ( i < len - 1 ) {
				textWidth += (int) (scale * (ch.getXAdvance() + kerning));
			}
			else {
				textWidth += (int) (scale * (ch.getWidth() + xOffset + kerning));
			}
			
			int yOffset = (int) (scale * ch.getYOffset());
			// The first mapped glyph seeds the minimum, so the result can also be a positive
			// offset.
			if ( nextChar == null || yOffset < minYOffset ) 
				minYOffset = yOffset;
			
			nextChar = ch;
		}
	}
	
	public void setFontInfo(BitmapFont fntData) {
		fontInfo = fntData;
	}

	public void setFontScale(float scaleRate) {
		scale = scaleRate * getContext().getResources().getDisplayMetrics().density / 2.0f;	
	}
	
	/**
	 * The reference check skips the same instance and equals skips an equal string, so setting an
	 * identical value causes no relayout.
	 */
	public void setText(String text) {
		if ( this.text != text ) {
			if ( this.text == null || !this.text.equals(text)) {
				this.text = text;
				updateTextMetrics();
				requestLayout();
				invalidate();
				requestLayout();
			}
		}
	}
	
	public void setDecoImage(Bitmap img, int offset, boolean reLayout) {
		decoImage = img;
		decoImageOffset = offset;
		if ( reLayout ) {
			invalidate();
			requestLayout();
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Cancelling the pending tick and dropping the listener means a detached view is never
		// updated again and never reports an animation end.
		cancelTick();
		if ( animationListener != null ) {
			animationListener = null;
		}
	}
	
	/**
	 * Width adds the decoration's visible part (its width minus decoImageOffset) to the text width
	 * under AT_MOST, or to the given size under EXACTLY. UNSPECIFIED gives 100 px on either axis,
	 * and height under AT_MOST is one scaled line.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        int width = 0;
        int height = 0;
        switch ( widthMode ) {
        case MeasureSpec.AT_MOST:
        	width = textWidth;
        	if ( decoImage != null )
        		width += decoImage.getWidth() - decoImageOffset;
        	break;
        case MeasureSpec.EXACTLY:
        	width = widthSize;
        	if ( decoImage != null )
        		width += decoImage.getWidth() - decoImageOffset;
        	break;
        case MeasureSpec.UNSPECIFIED:
        	width = 100;
        	break;
        }
        
        switch ( heightMode ) {
        case MeasureSpec.AT_MOST:
        	height = (int) ((float)lineHeight * scale);
        	break;
        case MeasureSpec.EXACTLY:
        	height = heightSize;
        	break;
        case MeasureSpec.UNSPECIFIED:
        	height = 100;
        	break;
        }
        
        setMeasuredDimension(width, height);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if ( text == null || fontInfo == null ) return;
		
		Bitmap image = fontInfo.getAtlasBitmap();
		HashMap<Character, BitmapFontChar> fontMap = fontInfo.getFontMap();
		HashMap<String, Integer> kerningMap = fontInfo.getKerningMap();

		int len = text.length();
		// Text starts right after the part of the decoration that decoImageOffset does not
		// overlap.
		int xOffset = 0;
		if ( decoImage != null )
			xOffset = decoImage.getWidth() - decoImageOffset;
		
		BitmapFontChar nextChar = null;
		for ( int i = 0; i < len; i++ ) {
			BitmapFontChar ch = fontMap.get(text.charAt(i));
			if ( ch == null ) continue;
			
			int kerning = 0;
			if ( nextChar != null ) {
				Integer kerningVal = kerningMap.get(nextChar.getCharId() + "-" + ch.getCharId());
				if ( kerningVal != null ) 
					kerning = kerningVal;
			}

			// A glyph with a negative width draws nothing but still moves the pen by its advance.
			if ( ch.getWidth() >= 0 ) {
				srcRect.set(0, 0, ch.getWidth(), ch.getHeight());
				srcRect.offset(ch.getX(), ch.getY());
				dstRect.set(0, 0, (int)((float)ch.getWidth() * scale), (int)((float)ch.getHeight() * scale));
				
				// Subtracting minYOffset moves the text up so its highest glyph sits at y 0.
				int yOffset = (int) ((float)(ch.getYOffset()) * scale) - minYOffset;
				int x = xOffset + (int)(scale * (ch.xOffset + kerning));
				dstRect.offset(x, yOffset);
								
				canvas.drawBitmap(image, srcRect, dstRect, paint);
			}

			xOffset += (int) (scale * (ch.getXAdvance() + kerning)); 
			nextChar = ch;
		}
		
		// The decoration is drawn last, at x 0 and centred vertically, so it covers any text it
		// overlaps.
		if ( decoImage != null ) {
			int height = canvas.getHeight();
			int y = (height - decoImage.getHeight())/2;
			canvas.drawBitmap(decoImage, 0, y, paint);
		}
	}
	
	/**
	 * The count is linear: with start 100, target 200, duration 1000 and 250 remaining, t is 0.75
	 * and 175 is shown. A zero duration goes straight to the finish branch, so the division never
	 * runs with duration 0.
	 */
	void updateAnimatedScore(long curTime) {
		if ( animating == false ) {
			if ( animationListener != null ) {
				// The field is cleared before the call, so a listener that starts a new animation
				// keeps the listener it just set.
				ViewAnimationEndListener listener = animationListener;
				animationListener = null;
				listener.onViewAnimationEnd();
			}
			return;
		}
		
		long elapsed = curTime - lastFrameTime;
		lastFrameTime = curTime;
		remainingTime -= elapsed;
		
		if ( remainingTime <= 0 ) {
			setText(""+ targetScore);
			animating = false;
			// one more tick so that the end listener gets notified
			scheduleNextTick();
		}
		else {
			float t = (float)(duration - remainingTime) / (float)duration;
			int scr = startScore + (int)((float)(targetScore - startScore) * t); 
			setText(""+ scr);
			scheduleNextTick();
		}
	}
	
	void scheduleNextTick() {
		// Cancelling first keeps at most one tick pending, since animCommand holds only one
		// command.
		cancelTick();
		animCommand = new DelayedCommand(20);
		animCommand.setOnCommandResult(this);
		animCommand.execute();
	}
	
	void cancelTick() {
		if ( animCommand == null ) return;
		
		animCommand.cancel();
		animCommand = null;
	}

	@Override
	public void onCommandCompleted(Command cmd) {
		long curTime = SystemClock.elapsedRealtime();
		updateAnimatedScore(curTime);
	}
	
	/**
	 * Reads the current text as the starting score; null or unparsable text restarts from 0 and
	 * shows "0". With a positive delay, the start waits on a DelayedCommand, which cancelTick or
	 * stopAnimatedScore can still cancel.
	 */
	public void setAnimatedScore(int score, long delay, long duration, ViewAnimationEndListener listener) {
		animating = true;
		try {
			startScore = Integer.valueOf(text);
		} catch (Throwable e) {
			startScore = 0;
			setText("0");
		}
		targetScore = score;
		animationListener = listener;
		this.duration = duration;
		
		if ( delay > 0 ) {
			cancelTick();
			animCommand = new DelayedCommand(delay);
			animCommand.setOnCommandResult(new CommandListener() {				
				@Override
				public void onCommandCompleted(Command cmd) {
					beginAnimation();
				}
			});
			animCommand.execute();
		}
		else {
			beginAnimation();
		}
	}
	
	/**
	 * Resetting the clock makes the first tick measure no elapsed time, so it shows the start
	 * score.
	 */
	void beginAnimation() {
		remainingTime = duration;
		lastFrameTime = SystemClock.elapsedRealtime();
		updateAnimatedScore(lastFrameTime);
	}
	
	/**
	 * Ends the animation without notifying the listener and leaves the last shown value in place.
	 */
	public void stopAnimatedScore() {
		animating = false;
		animationListener = null;
		if ( animCommand != null ) {
			animCommand.cancel();
			animCommand = null;
		}
	}
}
