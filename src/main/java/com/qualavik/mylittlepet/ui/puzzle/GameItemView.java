/*
 * Wraps a GameItemCountView with a hidden bitmap-font message and plays a short celebration when
 * the item is applied. init builds both children once. setApplied shows the message and runs an
 * 800 ms animator that lifts, enlarges and spins the item around its vertical axis before putting
 * it back. init must run before setApplied or setSelected, because both use the children directly.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.manager.GameDataManager.ItemType;

import util.DisplayUtil;
import util.StringHelper;

public class GameItemView extends FrameLayout {
	GameItemCountView itemView;
	BMFontTextView messageView;
	float bounceHeight;
	/**
	 * Resting y of the item view, captured on the first setApplied; -1 means it has not been
	 * captured yet.
	 */
	int baseY = -1;
	

	public GameItemView(Context context) {
		super(context);
		
	}

	public GameItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void init(Context context, ItemType itemType, BitmapFont fontInfo) {
		// Later calls do nothing, so the font and item type from the first call remain.
		if ( itemView == null ) {
			bounceHeight = DisplayUtil.PixelFromDP(15);
			int xMargin = DisplayUtil.PixelFromDP(4);
			int topMargin = DisplayUtil.PixelFromDP(10);

			itemView = new GameItemCountView(context);
			itemView.setItemType(itemType, false);
			FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			param.setMargins(xMargin, topMargin, xMargin, 0);
			param.gravity = Gravity.CENTER;
			addView(itemView, param);
			
			// A large camera distance keeps the spin around the Y axis from looking strongly
			// distorted in perspective.
			itemView.setCameraDistance(getResources().getDisplayMetrics().density * 1280);
			
			messageView = new BMFontTextView(context);
			messageView.setFontInfo(fontInfo);
			messageView.setVisibility(View.INVISIBLE);
			
			param = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			param.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
			param.setMargins(0, 0, 0, DisplayUtil.PixelFromDP(40));
			addView(messageView, param);
		}
	}
	
	public void setApplied(String message) {
		if ( !StringHelper.isEmpty(message) ) {
			messageView.setText(message);
			messageView.setVisibility(View.VISIBLE);
			
			ViewAnimationHelper.moveAndHideView(false, messageView, 0, -0.5f, 0, 1000);
		}
		
		// Captured only once, so a call made mid-animation does not record a lifted position as
		// the rest point.
		if ( baseY == -1 ) { 
			itemView.setPivotX(itemView.getWidth()/2);
			itemView.setPivotY(itemView.getHeight()/2);
			baseY = (int) itemView.getY();
		}
		ValueAnimator scaleAnim = new ValueAnimator();
		scaleAnim.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// rate follows the keyframes 0, 1, 1, 0; at rate 1 the item sits bounceHeight
				// higher and is scaled to 1.3.
				float rate = (Float)animation.getAnimatedValue();
				itemView.setY(baseY - bounceHeight * rate);
				float scale = 1f + 0.3f * rate;
				itemView.setScaleX(scale);
				itemView.setScaleY(scale);
				// 2880 degrees over 800 ms makes eight full turns.
				float frameSeconds = animation.getCurrentPlayTime() / 800f;
				itemView.setRotationY(2880 * frameSeconds);
			}
		});
		scaleAnim.addListener(new AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			
			// Resets every transform so the item rests exactly as it did before the animation.
			@Override
			public void onAnimationEnd(Animator animation) {
				itemView.setY(baseY);
				itemView.setScaleX(1f);
				itemView.setScaleY(1f);
				itemView.setRotationY(0);
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		scaleAnim.setFloatValues(0, 1.0f, 1.0f, 0);
		scaleAnim.setDuration(800);
		scaleAnim.setTarget(itemView);
		scaleAnim.start();
		SoundManager.getInstance().playSound("pg_passive", 0, 0);

	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		itemView.setSelected(selected);
	}	
}
