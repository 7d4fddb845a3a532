/*
 * Draws a horizontally scrolling line of strings, moved by elapsed time rather than per-frame
 * steps. setTickerItems measures each string and lays the strings out on a strip of length
 * totalWidth that wraps around. draw and getTextAt compute the same scroll position from
 * startTime, scrollSpeed and any drag in progress. A shared static Handler keeps invalidating the
 * single activeTicker, so only one ticker animates at a time. Touching pauses and drags the
 * scroll, and a release within touchSlop of the press reports the tapped string to the listener.
 */
package com.qualavik.mylittlepet.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class StringTickerView extends View {
	/**
	 * Each message invalidates the active ticker and posts the next one, so redraws continue as
	 * fast as the main loop runs until activeTicker is cleared.
	 */
	static Handler tickHandler = new Handler() {
		public void handleMessage(Message msg) {
			if(activeTicker == null)
				return;
			activeTicker.invalidate();
			tickHandler.sendEmptyMessage(1);
		}
	};
	static StringTickerView activeTicker;

	public interface OnTickerClickListener {
		abstract void onClickTickerView(StringTickerView view, String text);
	}

	class TickerItem {
		String text;
		int color;
		int xOffset;
		Rect bounds;
	}

	TickerItem[] items;
	
	Paint textPaint;

	/**
	 * Sizes in dp, converted to pixels once in initPaint.
	 */
	float gapDp = 15;
	float textSizeDp = 11;
	float speedDp = 30;
	float touchSlopDp = 30;

	int highlightColor = 0xffffffff;
	int textColor = 0xff4b4c52;

	int touchSlop;
	int itemGap;
	int scrollSpeed;
	int totalWidth;
	long startTime;
	long pausedTime;
	int downX;
	int currentX;
	boolean touching;
	String pressedText;
	boolean attached;
	OnTickerClickListener clickListener;
	
	public StringTickerView(Context context) {
		super(context);
		initPaint();
	}
	public StringTickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	/**
	 * Repeats draw's position math to find the string under x; returns null when there are no
	 * items or no string covers x.
	 */
	String getTextAt(int x) {
		if(items == null)
			return null;
		
		int nCount = items.length;
		if(nCount == 0)
			return null;
		
		int nWidth = getWidth();
		long su;
		int nCurrentOffset;
		long now = SystemClock.elapsedRealtime();
		if(touching) {
			// While touching, time is frozen at pausedTime and the drag distance is added instead.
			nCurrentOffset = downX - currentX;
			now = pausedTime;
		} else {
			nCurrentOffset = 0;
			// pausedTime keeps the last unpaused moment, which processTouchUp uses to measure the
			// pause.
			pausedTime = now;
		}
		// Example: at 60 px/s (density 2), 2500 ms elapsed gives an offset of 150.
		nCurrentOffset += (now - startTime) * scrollSpeed / 1000; // 지나간 시간만큼 이동.
		// Wraps the offset into the strip: with totalWidth 160 and offset 150, su is 150. The loop
		// lifts values still negative after a backward drag.
		su = (nCurrentOffset + totalWidth) % totalWidth;    // 항상 화면을 채우기 위해...
		while(su < 0) {
			su += totalWidth;
		}
		
		// su에 해당하는 위치부터 찾는다.
		int idx = 0;
		TickerItem item = null;
		// Finds the first item whose right edge reaches su. With widths 40 and 60 and gap 30, the
		// xOffsets are 30 and 100: item 0 ends at 70 and is skipped, so item 1 is chosen.
		for(idx = 0; idx < nCount; idx++) {
			item = items[idx];
			if(item.xOffset + item.bounds.width() < su)
				continue;
			break;
		}
		if(idx >= nCount)
			idx = 0;

		int xDraw = 0;
		for(;;) {
			item = items[idx];
			// Screen x of the item: item 1 lands at 100-150 = -50. After wrapping to item 0, xDraw
			// adds totalWidth, so it lands at 30-150+160 = 40. The loop ends once an item starts
			// past the right edge.
			int x2 = item.xOffset - (int)su + xDraw;
			if(x2 > nWidth)
				break;
			if(x >= x2 && x < x2 + item.bounds.width())
				return item.text;

			idx++;
			idx %= nCount;
			item = items[idx];
			if(idx == 0)
				xDraw += totalWidth;
		}
		return null;
	}
	void initPaint() {
		float density = getContext().getResources().getDisplayMetrics().density;
		itemGap = (int)(density * gapDp);
		scrollSpeed = (int)(density * speedDp);
		touchSlop = (int)(density * touchSlopDp);
		
		textPaint = new Paint();
		textPaint.setTextSize(density * textSizeDp);
		textPaint.setTypeface(Typeface.create((String)null, Typeface.BOLD));
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		
		if(items == null)
			return;
		
		int nCount = items.length;
		if(nCount == 0) 
			return;

		int nWidth = getWidth();
		int nHeight = getHeight();
		long su;
		int nCurrentOffset;
		long now = SystemClock.elapsedRealtime();
		if(touching) {
			nCurrentOffset = downX - currentX;
			now = pausedTime;
		} else {
			nCurrentOffset = 0;
			pausedTime = now;
		}
		nCurrentOffset += (now - startTime) * scrollSpeed / 1000; // 지나간 시간만큼 이동.
		su = (nCurrentOffset + totalWidth) % totalWidth;    // 항상 화면을 채우기 위해...
		while(su < 0) {
			su += totalWidth;
		}
		
		// su에 해당하는 위치에서 그리기 시작한다.
		int idx = 0;
		TickerItem item = null;
		for(idx = 0; idx < nCount; idx++) {
			item = items[idx];
			if(item.xOffset + item.bounds.width() < su)
				continue;
			break;
		}
		if(idx >= nCount)
			idx = 0;
		
		int xDraw = 0;
		// Text baseline at four sevenths of the view height.
		int yDraw = nHeight * 4 / 7;
		for(;;) {
			item = items[idx];
			int x2 = item.xOffset - (int)su + xDraw;
			if(x2 > nWidth)
				break;

			// The first string is always drawn in the highlight colour.
			textPaint.setColor(idx == 0 ? highlightColor : textColor);
			canvas.drawText(item.text, x2, yDraw, textPaint);

			idx++;
			idx %= nCount;
			item = items[idx];
			if(idx == 0)
				xDraw += totalWidth;
		}
	}
	@Override
	protected void onAttachedToWindow() {
		attached = true;
		super.onAttachedToWindow();
		startTicker();
	}
	@Override
	protected void onDetachedFromWindow() {
		attached = false;
		super.onDetachedFromWindow();
		stopTicker();
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		switch(action) {
			case MotionEvent.ACTION_DOWN:
			{
				touching = true;
				int xTap = (int)event.getX();
				downX = xTap;
				currentX = xTap;
				pressedText = getTextAt(currentX);
				break;
			}
			case MotionEvent.ACTION_CANCEL:
				// A cancelled gesture is no tap.
				pressedText = null;
			case MotionEvent.ACTION_UP:
			{
				// Reached for both up and cancel; a cancel has already cleared pressedText, so no
				// click fires.
				touching = false;
				processTouchUp();
				break;
			}
			case MotionEvent.ACTION_MOVE:
			{
				currentX = (int)event.getX();
				if(Math.abs(currentX - downX) > touchSlop)
					pressedText = null;
				break;
			}
		}

		// True while a touch is in progress, so the rest of the gesture keeps arriving.
		return touching;
	}

	void processTouchUp() {
		long delta = SystemClock.elapsedRealtime() - pausedTime;
		int offset = currentX - downX;
		// Moves startTime forward by the pause so scrolling resumes where it stopped, and converts
		// the drag into time so the dragged position stays: dragging 60 px left at 60 px/s
		// subtracts 1000 ms.
		startTime += delta + (offset * 1000 / scrollSpeed);
		if(pressedText != null && clickListener != null)
			clickListener.onClickTickerView(this, pressedText);
		pressedText = null;
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		if(visibility == View.VISIBLE)
			startTicker();
		else
			stopTicker();
	}
	public void setOnClickTickerView(OnTickerClickListener listener) {
		clickListener = listener;
	}
	
	public void setTickerItems(String[] originalItems) {
		int nCount = originalItems.length;
		items = new TickerItem[nCount];
		totalWidth = 0;
		for(int i = 0; i < nCount; i++) {
			final String text = originalItems[i];
			TickerItem item = new TickerItem();
			items[i] = item;
			item.text = text;
			item.bounds = new Rect();
			item.color = i == 0 ? highlightColor : textColor;
			// Each item starts one gap after the previous one ends, and totalWidth sums gap plus
			// width per item: widths 40 and 60 with gap 30 give offsets 30 and 100 and a total of
			// 160.
			item.xOffset = totalWidth + itemGap;
			textPaint.getTextBounds(text, 0, text.length(), item.bounds);
			totalWidth += itemGap + item.bounds.width();
		}
	}
	public void startTicker() {
		if(!attached)
			return;

		if(getVisibility() == View.INVISIBLE)
			return;

		tickHandler.removeMessages(1);
		// Taking the shared slot stops redraws of any other ticker, and resetting startTime
		// restarts the scroll from the beginning.
		activeTicker = this;
		startTime = SystemClock.elapsedRealtime();
		tickHandler.sendEmptyMessage(1);
	}
	/**
	 * Clears the shared slot only when this ticker owns it.
	 */
	public void stopTicker() {
		if(activeTicker != this)
			return;
		activeTicker = null;
		tickHandler.removeMessages(1);
	}
}
