/*
 * A puzzle cell widget made of full-size image layers stacked in a FrameLayout: a background, the
 * piece image inset by the margin, an overlay for states such as ice, poison or a question mark,
 * and an optional extra image added on demand. The make* and applyPortion methods switch the
 * cell's look by swapping the background and overlay bitmaps and toggling the piece's visibility.
 * makeNormal is the method that also removes the extra layer. crash plays a one-shot zoom-and-fade
 * animation and then hands the view to GarbageViewRemover.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.qualavik.mylittlepet.animation.ViewAnimationHelper;

public class CellView extends FrameLayout {
	ImageView backgroundImage;
	ImageView pieceImage;
	ImageView overlayImage;
	/**
	 * Null until setPigImageDrawable or setPortionImageDrawable first runs, and null again after
	 * makeNormal. Whichever of the two creates it fixes its scale type and padding until
	 * makeNormal removes it.
	 */
	ImageView pigImage;
	PuzzleCell puzzleCell;
	
	public CellView(Context context, PuzzleCell cell, Bitmap cellImage, Bitmap background, int margin) {
		super(context);
		
		puzzleCell = cell;
		
		backgroundImage = new ImageView(getContext());
		backgroundImage.setScaleType(ScaleType.FIT_XY);
		backgroundImage.setImageBitmap(background);
		// Views added later are drawn above earlier ones, so the background added first sits at
		// the bottom of the stack.
		addView(backgroundImage, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		pieceImage = new ImageView(getContext());
		pieceImage.setImageBitmap(cellImage);
		pieceImage.setScaleType(ScaleType.FIT_CENTER);
		pieceImage.setPadding(margin, margin, margin, margin);
		
		addView(pieceImage, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		overlayImage = new ImageView(getContext());
		overlayImage.setScaleType(ScaleType.FIT_XY);
		// The overlay is added after the piece so it draws over it. A pig layer added later draws
		// above all three.
		addView(overlayImage, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
	
	public void applyPortion(Bitmap image) {
		pieceImage.setVisibility(VISIBLE);
		backgroundImage.setImageBitmap(image);
		overlayImage.setImageBitmap(null);
	}
	
	public void crash(long duration) {
		bringToFront();
		// The whole cell is doubled around its centre. The background is then scaled by 0.5 so
		// that on screen it keeps its original size while the piece and overlay grow.
		setPivotX(getWidth() / 2);
		setPivotY(getHeight() / 2);
		setScaleX(2);
		setScaleY(2);
		
		backgroundImage.setPivotX(backgroundImage.getWidth() / 2);
		backgroundImage.setPivotY(backgroundImage.getHeight() / 2);
		backgroundImage.setScaleX(0.5f);
		backgroundImage.setScaleY(0.5f);
		
		ValueAnimator a = new ValueAnimator();
		a.setDuration(duration);
		a.setTarget(pieceImage);
		a.setFloatValues(1, 0.6f, 1.27f, 2);
		a.addUpdateListener(new ViewAnimationHelper.TaggedAnimatorUpdateListener(null) {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// Halving cancels the parent's 2x scale, so the piece appears on screen at the raw
				// animated value. It starts at 1 (no jump), shrinks to 0.6, then overshoots to
				// 1.27 and ends at double size.
				float v = (Float)animation.getAnimatedValue() / 2;  
				pieceImage.setScaleX(v);
				pieceImage.setScaleY(v);
				
				overlayImage.setScaleX(v);
				overlayImage.setScaleY(v);
				
				// fade out during the second half of the animation
				v = Math.min(1, 2 - 2 * (float)animation.getCurrentPlayTime() / animation.getDuration());
				// Worked example: at 75% of the duration, 2 - 1.5 = 0.5 alpha. At the end it
				// reaches 0.
				setAlpha(v);
			}
		});
		a.addListener(new ViewAnimationHelper.TaggedAnimatorListener(this) {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Once the animation ends the cell is queued with GarbageViewRemover. Its scale
				// and alpha are left as the animation set them.
				GarbageViewRemover.getInstance().addGarbageView(CellView.this);  
			}
		});
		a.start();
	}
	
	public PuzzleCell getPuzzleCell() {
		return puzzleCell;
	}
	
	public void makeIce(Bitmap ice, Bitmap background) {
		backgroundImage.setImageBitmap(background);
		overlayImage.setImageBitmap(ice);
	}
	
	public void makeNormal(Bitmap background) {
		backgroundImage.setImageBitmap(background);
		pieceImage.setVisibility(VISIBLE);
		overlayImage.setImageBitmap(null);
		
		if (pigImage != null) {
			removeView(pigImage);
			pigImage = null;
		}
	}
	
	public void makePoison(Bitmap poison, Bitmap background) {
		overlayImage.setImageBitmap(poison);
		backgroundImage.setImageBitmap(background);
	}
	
	public void makeQuestion(Bitmap question) {
		overlayImage.setImageBitmap(question);
		// The background is left unchanged here. Only the overlay and the piece's visibility
		// change.
		pieceImage.setVisibility(INVISIBLE);
	}
	
	public void setPigImageDrawable(Drawable pigDrawable) {
		if (pigImage == null) {
			pigImage = new ImageView(getContext());
			pigImage.setScaleType(ScaleType.CENTER);
			addView(pigImage, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			// The piece is hidden only when the pig layer is first created by this method.
			// setPortionImageDrawable leaves the piece visible.
			pieceImage.setVisibility(INVISIBLE);
		}
		pigImage.setImageDrawable(pigDrawable);
	}
	
	public void setPortionImageDrawable(Drawable d, int nPadding) {
		if (pigImage == null) {
			pigImage = new ImageView(getContext());
			pigImage.setScaleType(ScaleType.FIT_XY);
			// Padding is applied only on the right and bottom edges, so the image is pulled up and
			// to the left by nPadding.
			pigImage.setPadding(0, 0, nPadding, nPadding);
			addView(pigImage, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		pigImage.setImageDrawable(d);
	}
	
	public void setPuzzleScale(float scale) {
		// This writes the same properties that crash animates, so calling it during a crash is
		// overwritten by the next animation frame.
		pieceImage.setScaleX(scale);
		pieceImage.setScaleY(scale);
	}
}
