/*
 * Shows one game item as an icon, with an optional bitmap-font effect text and an optional level
 * label, all read from GameDataManager. setItemType rebuilds the child views for a type and forces
 * a refresh. While attached, the view observes event 85 and refreshes on each dispatch, updating
 * only when the owned item count has changed. onMeasure sizes the view to the icon and measures
 * the text children within it, and onLayout stretches the icon over the view, places the effect
 * text at a per-type height and pins the label to the bottom-right corner.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.GameDataManager;
import com.qualavik.mylittlepet.manager.GameDataManager.ItemType;

import app.command.EventDispatcher;
import app.command.EventDispatcher.EventObserver;
import util.DisplayUtil;

public class GameItemCountView extends ViewGroup implements EventObserver {
	int xOffset;
	ItemType itemType;
	ImageView icon;
	BMFontTextView countFont;
	TextView countLabel;
	/**
	 * Count shown at the last refresh; setItemType resets it to 0.
	 */
	int lastCount;

	public GameItemCountView(Context context) {
		super(context);
	}

	public GameItemCountView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Centres the effect text on a per-type fraction of the height: for Timer, a height of 110 and
	 * text 20 high give 60 − 10 = 50.
	 */
	int computeYOffset(int parentHeight) {
		int textHeight = countFont.getMeasuredHeight();
		switch ( itemType ) {
		case Timer:
			return (int)((parentHeight * 60)/110f - textHeight/2f);
		case Cross:
			return (int)((parentHeight * 45)/114f - textHeight/2f);
		case Combo:
			return (int)((parentHeight * 40)/101f - textHeight/2f);
		default:
			return 0;
		}
	}
	
	/**
	 * Unless forced, nothing changes while the count equals lastCount; the icon is selected
	 * whenever the count is positive.
	 */
	void refresh(boolean force) {
		if ( itemType == null ) return;
		boolean isMultiLevel = GameDataManager.getInstance().hasItemLevel(itemType);
		int count = GameDataManager.getInstance().getMyItemCount(itemType);

		if ( force || count != lastCount ) {
			lastCount = count;
			icon.setSelected(count > 0);
			if ( countFont != null )
				countFont.setText(getEffectText());
			
			if ( countLabel != null )
				countLabel.setText((isMultiLevel ? "Lv." : "") + count);
			
			requestLayout();
		}
	}
	
	/**
	 * A zero effect gives empty text; Timer shows an integer ("+5"), and Cross and Combo show one
	 * decimal ("x1.5").
	 */
	String getEffectText() {
		float effectVal = GameDataManager.getInstance().getMyItemEffect(itemType);
		if ( effectVal == 0 ) return "";
		
		switch ( itemType ) {
		case Timer:
			return String.format("+%d", (int)effectVal);
		case Cross:
		case Combo:
			return String.format("x%.1f", effectVal);
		default:
			return "";
		}
	}

	/**
	 * The returned id goes to FontManager; -1 marks types that have no effect text, so no
	 * BMFontTextView is created for them.
	 */
	int getFontResId() {
		switch ( itemType ) {
		case Timer:
			return 7;
		case Cross:
			return 8;
		case Combo:
			return 9;
		default:
			return -1;
		}
	}
	
	int getImageResId() {
		switch ( itemType ) {
		case Master:
			return R.drawable.pg_item_master_selector;
		case Timer:
			return R.drawable.pg_item_timer_selector;
		case Cross:
			return R.drawable.pg_item_cross_selector;
		case Combo:
			return R.drawable.pg_item_combo_selector;
		case MagicPortion:
			return R.drawable.pg_item_magic_portion_selector;
		case Pig:
			return R.drawable.pg_item_pig_selector;
		default:
			return -1;
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		EventDispatcher.getInstance().registerObserver(85, this);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		EventDispatcher.getInstance().unregisterObserver(85, this);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		
		if ( icon != null ) {
			icon.layout(0, 0, width, height);
		}
		if ( countFont != null ) {
			int textW = countFont.getMeasuredWidth();
			int textH = countFont.getMeasuredHeight();
			
			int textX = (width - textW)/2 + xOffset;
			int textOffset = computeYOffset(height);
			countFont.layout(textX, textOffset, textX + textW, textOffset + textH);
		}
		if ( countLabel != null ) {
			int textW = countLabel.getMeasuredWidth();
			int textH = countLabel.getMeasuredHeight();
			countLabel.layout(width - textW, height - textH, width, height);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Without an icon the view falls back to 100 by 100; children are limited to the icon's
		// size with AT_MOST.
		int width = 100;
		int height = 100;
		if ( icon != null ) {
			icon.measure(widthMeasureSpec, heightMeasureSpec);
			width = icon.getMeasuredWidth();
			height = icon.getMeasuredHeight();
		}
		int wSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
		int hSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
		if ( countFont != null )
			countFont.measure(wSpec, hSpec);
		
		if ( countLabel != null ) {
			countLabel.measure(wSpec, hSpec);
		}

		setMeasuredDimension(width, height);
		
	}

	public void setItemType(ItemType type, boolean showMultiLevel) {
		// Every child is dropped and recreated, so calling this again switches the type from
		// scratch.
		lastCount = 0;
		icon = null;
		countLabel = null;
		countFont = null;
		removeAllViews();
		
		Context context = getContext();
		
		itemType = type;
		// Text for Combo and Cross is shifted 2 dp left of centre.
		xOffset = type == ItemType.Combo || type == ItemType.Cross ? -DisplayUtil.PixelFromDP(2) : 0;
		icon = new ImageView(context);
		icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		icon.setImageResource(getImageResId());
		addView(icon);
		
		int fontResId = getFontResId();
		if ( fontResId != -1 ) { 
			countFont = new BMFontTextView(context);
			BitmapFont fontInfo = FontManager.getInstance().getBMFontInfo(fontResId);
			countFont.setFontInfo(fontInfo);
			addView(countFont);
		}
		
		if ( showMultiLevel ) {
			countLabel = new TextView(getContext());
			countLabel.setTextColor(0xFF33562A);
			countLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
			countLabel.setGravity(Gravity.CENTER);
			countLabel.setBackgroundResource(R.drawable.pg_item_count_bg);
			countLabel.setText("0");
			addView(countLabel);
		}
		
		// The refresh must be forced because lastCount starts at 0, so a count of 0 would
		// otherwise never set the texts.
		refresh(true);
		
	}
	
	@Override
	public void onEventDispatched(int eventType, Object param) {
		refresh(false);
	}
}
