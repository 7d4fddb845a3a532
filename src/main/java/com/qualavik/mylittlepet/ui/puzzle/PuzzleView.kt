/*
 * Draws one puzzle cell as a stack of image layers and switches its look between cell states and a
 * removal effect. The constructor adds a background, the puzzle image and a front overlay in that
 * order, so later children draw on top. An optional effect layer is added above them when first
 * needed. The make methods swap the background and overlay bitmaps and show or hide the puzzle
 * image, and makeNormal also removes the effect layer. crash plays a scale-and-fade animation on
 * the whole cell and then passes the view to GarbageViewManager.
 */
package com.qualavik.mylittlepet.ui.puzzle

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.FrameLayout
import android.widget.ImageView
import com.qualavik.appframework.util.AnimUtil
import com.qualavik.appframework.util.GarbageViewManager

/**
 * 퍼즐 셀 view
 */
class PuzzleView(context: Context, puzzleCell: PuzzleCell, puzzleBitmap: Bitmap?, bgBitmap: Bitmap?, cellPadding: Int) : FrameLayout(context) {
	var backView: ImageView
	var puzzleView: ImageView
	/**
	 * Created when setPortionImageDrawable or setPigImageDrawable first runs, and removed by
	 * makeNormal; whichever setter creates it decides its scale type and padding.
	 */
	var effectView: ImageView? = null
	var frontView: ImageView
	var puzzleCell: PuzzleCell
	fun makeIce(iceBitmap: Bitmap?, bgBitmap: Bitmap?) {
		backView!!.setImageBitmap(bgBitmap)
		frontView!!.setImageBitmap(iceBitmap)
	}

	fun makeNormal(bgBitmap: Bitmap?) {
		backView!!.setImageBitmap(bgBitmap)
		puzzleView.visibility = VISIBLE
		frontView!!.setImageBitmap(null)

		if (effectView != null) {
			removeView(effectView)
			effectView = null
		}
	}

	fun makePoison(poisonBitmap: Bitmap?, bgBitmap: Bitmap?) {
		frontView!!.setImageBitmap(poisonBitmap)
		backView!!.setImageBitmap(bgBitmap)
	}

	fun makeQuestion(questionBitmap: Bitmap?) {
		frontView!!.setImageBitmap(questionBitmap)
		// Hides the puzzle image but leaves the background bitmap as it was.
		puzzleView.visibility = INVISIBLE
	}

	fun setPuzzleScale(scale: Float) {
		puzzleView.scaleX = scale
		puzzleView.scaleY = scale
	}

	// 포션 적용
	fun setPortionImageDrawable(drawable: Drawable?, padding: Int) {
		// An existing effect layer is reused with its earlier scale type and padding, so only the
		// drawable changes.
		if (effectView == null) {
			effectView = ImageView(context)
			effectView!!.scaleType = ImageView.ScaleType.FIT_XY
			effectView!!.setPadding(0, 0, padding, padding)
			addView(effectView, LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT))
		}
		effectView!!.setImageDrawable(drawable)
	}

	fun applyPortion(bgBitmap: Bitmap?) {
		puzzleView.visibility = VISIBLE
		backView!!.setImageBitmap(bgBitmap)
		frontView!!.setImageBitmap(null)
	}

	// 이펙트 이미지 설정 (중앙에 고정, 크기 1배)
	fun setPigImageDrawable(drawable: Drawable?) {
		if (effectView == null) {
			effectView = ImageView(context)
			effectView!!.scaleType = ImageView.ScaleType.CENTER
			addView(effectView, LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT))
			// The puzzle image is hidden only when the layer is created here, not when the layer
			// is reused.
			puzzleView.visibility = INVISIBLE
		}
		effectView!!.setImageDrawable(drawable)
	}

	// 크래시시 이펙트
	fun crash(duration: Long) {
		bringToFront()
		pivotX = (width / 2).toFloat()
		pivotY = (height / 2).toFloat()
		// The cell is doubled and the background halved, so the background keeps its on-screen
		// size while the puzzle and overlay follow the animator.
		scaleX = 2f
		scaleY = 2f
		backView!!.pivotX = (backView!!.width / 2).toFloat()
		backView!!.pivotY = (backView!!.height / 2).toFloat()
		backView!!.scaleX = 0.5f
		backView!!.scaleY = 0.5f
		val animator = ValueAnimator()
		animator.setDuration(duration)
		animator.setTarget(puzzleView)
		animator.setFloatValues(1f, 0.6f, 1.27f, 2f)
		animator.addUpdateListener(object : AnimUtil.SimpleValueAnimationUpdateListener(null) {
			override fun onAnimationUpdate(animation: ValueAnimator) {
				// Halving cancels the cell's 2x scale, so the on-screen scale equals the animated
				// value: it starts at 1, dips to 0.6, then grows through 1.27 to 2.
				val scale = animation.animatedValue as Float / 2f
				puzzleView.scaleX = scale
				puzzleView.scaleY = scale
				frontView.scaleX = scale
				frontView.scaleY = scale
				// Alpha stays 1 for the first half of the duration and then falls linearly to 0;
				// at three quarters through, 2 - 0.75 * 2 = 0.5.
				val alpha = Math.min(1f, 2f - animation.currentPlayTime.toFloat() / animation.duration.toFloat() * 2f)
				this@PuzzleView.alpha = alpha
			}
		})
		animator.addListener(object : AnimUtil.SimpleValueAnimationListener(this@PuzzleView) {
			override fun onAnimationEnd(animation: Animator) {
				GarbageViewManager.addGarbageView(this@PuzzleView)
			}
		})
		animator.start()
	}

	init {
		this.puzzleCell = puzzleCell
		backView = ImageView(getContext()).apply {
			this.scaleType = ImageView.ScaleType.FIT_XY
			this.setImageBitmap(bgBitmap)
		}
		addView(backView, LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT))
		puzzleView = ImageView(
				getContext()).apply {
			setImageBitmap(puzzleBitmap)
			this.scaleType = ImageView.ScaleType.FIT_CENTER
			// Only the puzzle image is inset by cellPadding; the background and the overlay fill
			// the whole cell.
			setPadding(cellPadding, cellPadding, cellPadding, cellPadding)
		}

		addView(puzzleView, LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT))
		frontView = ImageView(getContext()).apply {
			this.scaleType = ImageView.ScaleType.FIT_XY
		}
		addView(frontView, LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT))
	}
}
