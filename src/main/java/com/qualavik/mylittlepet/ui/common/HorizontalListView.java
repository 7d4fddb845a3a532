/*
 * Lays out adapter items side by side at one fixed width inside a horizontal scroll view, and
 * creates views only for the visible span plus one item on each side. Items sit in an inner
 * container whose width is item width times item count. Each item is placed by a left margin of
 * index times item width, and that margin is also how existing children are found again.
 * Scrolling, resizing and adapter changes all call fillItems. fillItems first moves far-off
 * children into a recycle list, then adds the missing ones. setAdapter must come first, and
 * itemWidth must be positive because positions are divided by it.
 */
package com.qualavik.mylittlepet.ui.common;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import app.command.Command;
import app.command.DelayedCommand;

import java.util.ArrayList;

public class HorizontalListView extends HorizontalScrollView
{
	BaseAdapter adapter;
	FrameLayout itemContainer;
	int itemWidth;
	
	public HorizontalListView(Context context)
	{
		super(context);
		initLayout();
	}

	public HorizontalListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initLayout();
	}
	
	/**
	 * Finds the child for an item index by turning its left margin back into an index, and returns
	 * null if that index has no view yet.
	 */
	View findChildAt(int x)
	{
		int count = this.itemContainer.getChildCount();
		for(int i=0; i<count; i++) {
			View child = this.itemContainer.getChildAt(i);
			int ix = ((FrameLayout.LayoutParams)child.getLayoutParams()).leftMargin;
			if(x == ix / this.itemWidth)
				return child;
		}
		
		return null;
	}
	
	void initLayout()
	{
		FrameLayout inner = new FrameLayout(getContext());
		this.itemContainer = new FrameLayout(getContext());
		inner.addView(this.itemContainer, new FrameLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT));
		addView(inner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}
	
	ArrayList<View> recycledViews = new ArrayList<>();
	
	/**
	 * Detaches children lying more than one item width outside the viewport on either side. It
	 * walks backwards so that removals don't shift the indices still to visit.
	 */
	void recycleHiddenViews()
	{
		int firstVisibleX = getScrollX();
		int childCount = this.itemContainer.getChildCount();
		int width = getWidth();
		
		for(int i=childCount-1; i>=0; i--) {
			View child = this.itemContainer.getChildAt(i);
			int childX = ((FrameLayout.LayoutParams)child.getLayoutParams()).leftMargin;
			
			if(childX > firstVisibleX + width + this.itemWidth || childX + this.itemWidth < firstVisibleX - this.itemWidth) {
				this.itemContainer.removeView(child);
				this.recycledViews.add(child);
			}
		}
	}
	
	void fillItems()
	{
		if(this.adapter == null)
			return;
		
		int width = getWidth();
		if(width == 0)
			return;

		final int itemCount = this.adapter.getCount();
		int totalWidth = this.itemWidth * itemCount;
		
		int containerWidth = this.itemContainer.getWidth();
		if(containerWidth == 0) {
			// container not laid out yet; retry shortly
			this.itemContainer.setLayoutParams(new FrameLayout.LayoutParams(totalWidth, FrameLayout.LayoutParams.MATCH_PARENT));
			// Runs fillItems again through a DelayedCommand of 10, by which point the new
			// container size may have been laid out.
			DelayedCommand cmd = new DelayedCommand(10);
			cmd.setOnCommandResult(new Command.CommandListener() {
				@Override
				public void onCommandCompleted(Command command) {
					fillItems();
				}
			});
			cmd.execute();
			return;
		}
		
		if(totalWidth != containerWidth)
			this.itemContainer.setLayoutParams(new FrameLayout.LayoutParams(totalWidth, FrameLayout.LayoutParams.MATCH_PARENT));
		
		recycleHiddenViews();
		
		// Example: with itemWidth 100, scrollX 250 and width 300, the range is 150 to 650, so the
		// loop visits x 150 to 550, which is items 1 to 5.
		int firstVisibleX = getScrollX() - this.itemWidth;
		int lastVisibleX = firstVisibleX + width + (this.itemWidth * 2);

		for(int x = firstVisibleX; x < lastVisibleX; x += this.itemWidth) {
			int itemIndex = x / this.itemWidth;
			if(itemIndex < 0 || itemIndex >= itemCount)
				continue;
			
			View child = findChildAt(itemIndex);
			if(child == null) {
				View itemView = null;
				if(this.recycledViews.isEmpty() == false)
					itemView = this.recycledViews.remove(0);
				// A recycled view, if there is one, is passed to the adapter as the view to
				// rebind; otherwise the adapter creates a new one.
				itemView = this.adapter.getView(itemIndex, itemView, this.itemContainer);
				
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(this.itemWidth, FrameLayout.LayoutParams.MATCH_PARENT);
				lp.setMargins(this.itemWidth * itemIndex, 0, 0, 0);
				this.itemContainer.addView(itemView, lp);
			}
		}
	}
	
	DataSetObserver dataObserver = new DataSetObserver() {
		// Moves every child to the recycle list and rebuilds the visible range, since positions or
		// the count may have changed.
		public void onChanged() {
			int childCount = itemContainer.getChildCount();
			for(int i=0; i<childCount; i++) {
				View view = itemContainer.getChildAt(i);
				recycledViews.add(view);
			}
			itemContainer.removeAllViews();
			fillItems();
		}
		// Rebinds each child in place, working out its item index from its x position.
		public void onInvalidated() {
			int childCount = itemContainer.getChildCount();
			for(int i=0; i<childCount; i++) {
				View view = itemContainer.getChildAt(i);
				float x = view.getX();
				int itemIndex = (int)(x / itemWidth);
				adapter.getView(itemIndex, view, itemContainer);
			}
		}
	};

	public void destroy()
	{
		if(this.adapter == null)
			return;
		this.adapter.unregisterDataSetObserver(dataObserver);
		this.adapter = null;
		this.recycledViews.clear();
		this.itemContainer.removeAllViews();
	}
	
	@Override
	protected void onScrollChanged(int scrollX, int scrollY, int oldX, int oldY)
	{
		super.onScrollChanged(scrollX, scrollY, oldX, oldY);
		fillItems();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fillItems();
	}

	public void setAdapter(BaseAdapter adapter, int itemWidth)
	{
		destroy();
		
		this.itemWidth = itemWidth;
		this.adapter = adapter;
		scrollTo(0, 0);

		adapter.registerDataSetObserver(this.dataObserver);
		fillItems();
	}
}
