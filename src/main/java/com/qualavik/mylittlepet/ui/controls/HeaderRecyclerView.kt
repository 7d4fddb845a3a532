/*
 * Lets a header view slide away as the list is dragged up and slide back as it is dragged down,
 * then snaps it fully open or closed on release. navBarOffset is the header's translationY, kept
 * between -headerHeight and 0. The list's top padding follows it so content sits just under the
 * visible part of the header. A scroll listener arms canMoveHeader when a drag starts,
 * dispatchTouchEvent moves the header while armed, and startNavBarAnimation finishes the motion,
 * with headerAnimator holding the one live animation.
 */
package com.qualavik.mylittlepet.ui.controls

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.qualavik.appframework.util.AnimUtil
import com.qualavik.appframework.util.dp2px

class HeaderRecyclerView : RecyclerView {
	var headerView: View? = null
		set(value) {
			// Any running animation is cancelled first. The listener is added only once and is
			// removed when the header is cleared.
			clearNavBarAnimation()
			field = value
			if (value == null) {
				this.scrollListener?.let { removeOnScrollListener(it) }
				this.scrollListener = null
			}
			else if (this.scrollListener == null) {
				this.scrollListener = object : RecyclerView.OnScrollListener() {
					override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
						super.onScrolled(recyclerView, dx, dy)
					}

					override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
						super.onScrollStateChanged(recyclerView, newState)
						when (newState) {
							RecyclerView.SCROLL_STATE_DRAGGING -> {
								canMoveHeader = true
							}
						}
					}
				}
				addOnScrollListener(this.scrollListener!!)
			}
		}

	val isHeaderHiding:Boolean get() {
		if (headerView == null)
			return false
		return this.navBarOffset < 0
	}

	var navBarOffset: Int
		get() = headerView!!.translationY.toInt()
		set(value) {
			headerView!!.translationY = value.toFloat()
			// Example: at density 3, headerHeight is 150 px, so an offset of -60 gives a top
			// padding of 90.
			setPadding(paddingLeft, value + headerHeight, paddingRight, paddingBottom)
		}

	internal var headerHeight:Int = 0
	internal var headerAnimator: ValueAnimator? = null

	var isIgnoreTouch: Boolean = false

	private var scrollListener: RecyclerView.OnScrollListener? = null
	private var canMoveHeader: Boolean = false

	private var downTouchY: Int = 0
	private var touchY: Int = 0
	private var lastTouchY: Int = 0

	constructor(context: Context) : super(context) {
		initControls(context)
	}

	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
		initControls(context)
	}

	fun initControls(context: Context) {
		headerHeight = (50 * context.resources.displayMetrics.density).toInt()
	}

	override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
		if (headerView == null || adapter == null || isIgnoreTouch) {
			return super.dispatchTouchEvent(ev)
		}

		// If the content fits in the view and the header is fully shown, there is nothing to
		// scroll, so the header stays put.
		if (this.computeVerticalScrollExtent() == this.computeVerticalScrollRange() && headerView!!.translationY == 0f)
			return super.dispatchTouchEvent(ev)

		touchY = ev.rawY.toInt()
		when (ev.action and MotionEvent.ACTION_MASK) {
			MotionEvent.ACTION_DOWN -> {
				lastTouchY = touchY
				downTouchY = lastTouchY
			}

			MotionEvent.ACTION_MOVE -> {
				val deltaY = if (lastTouchY == -1) 0 else touchY - lastTouchY
				lastTouchY = touchY

				if (canMoveHeader) {
					val offset = this.navBarOffset
					if (deltaY < 0) {
						val oldOffset = offset + deltaY
						val offset2 = Math.max(oldOffset, -headerHeight)
						this.navBarOffset = offset2

						// Once the unclamped position passes 1dp beyond fully hidden, header
						// movement stops until the next drag begins.
						if (oldOffset < (-headerHeight - 1f.dp2px)) {
							canMoveHeader = false
						}
					}
					else {
						this.navBarOffset = Math.min(offset + deltaY, 0)
					}
				}
			}

			MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
				canMoveHeader = false
				// With headerHeight 150, an offset of -80 animates to hidden and -70 animates to
				// shown.
				if (navBarOffset < -headerHeight / 2) {
					startNavBarAnimation(false)
				}
				else {
					startNavBarAnimation(true)
				}
			}
		}
		// The event always reaches RecyclerView as well, so the list scrolls while the header
		// moves.
		return super.dispatchTouchEvent(ev)
	}

	private fun clearNavBarAnimation() {
		if (headerAnimator != null) {
			// The field is cleared before cancel so the identity checks in the listeners ignore
			// callbacks from the cancelled animator.
			val animator = headerAnimator
			headerAnimator = null
			animator!!.cancel()
		}
	}

	fun startNavBarAnimation(isShow: Boolean) {
		var invalidate = false
		if (layoutManager is LinearLayoutManager) {
			val i = (layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
			// Whether the first item is fully visible is passed to both AnimUtil listeners.
			invalidate = i == 0
		}
		// Progress is the hidden fraction: 0 is shown and 1 is hidden. Duration scales 300 ms by
		// the distance to cover. For example, offset -100 of 150 gives a start of 0.667, so hiding
		// takes 100 ms.
		val start = -navBarOffset.toFloat() / headerHeight
		val end = (if (isShow) 0f else 1f)
		val duration: Int = (Math.abs(end - start) * 300).toInt()
		clearNavBarAnimation()
		val objAnim = ObjectAnimator.ofFloat(start, end)
		objAnim.duration = duration.toLong()
		objAnim.setTarget(headerView)
		objAnim.addUpdateListener(object : AnimUtil.SimpleValueAnimationUpdateListener(invalidate) {
			override fun onAnimationUpdate(animation: ValueAnimator) {
				if (headerAnimator != animation) return
				navBarOffset = (-headerHeight * (animation.animatedValue as Float)).toInt()
			}
		})
		objAnim.addListener(object : AnimUtil.SimpleValueAnimationListener(invalidate) {
			override fun onAnimationEnd(animation: Animator) {
				if (headerAnimator != animation) return
				headerAnimator = null
			}
		})
		objAnim.start()
		headerAnimator = objAnim
	}

	override fun onDetachedFromWindow() {
		clearNavBarAnimation()
		super.onDetachedFromWindow()
	}
}
