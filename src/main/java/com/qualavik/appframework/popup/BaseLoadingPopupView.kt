package com.qualavik.appframework.popup

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.RotateAnimation

import com.qualavik.appframework.util.AnimUtil

// 화면 터치를 막기 위한 Loading Popup 구현을 위한 클래스
abstract class BaseLoadingPopupView(context: Context, controller: LightPopupViewController) :
	LightPopupView(context, controller) {

	init {
		// Always non-cancellable, since this popup exists only to block touches while loading.
		_isCancellable = false
	}

	// 각 client 별로 적용할 layout Id 값
	protected abstract fun getLayoutId() : Int
	// animation 이 적용될 view id 값
	protected abstract fun getAnimControlId() : Int

	// keyboard 가 보일 경우 hide 하지 않음
	override fun hideIME() {

	}


	protected override fun createView() : View {
		val l = LayoutInflater.from(getContext()).inflate( getLayoutId(), this, false)?.apply {
			val animOwner = this.findViewById<View>(getAnimControlId())
			animOwner?.let {
				applyRotateAnimation(it)
			}
		}

		animatingView = l
		return animatingView!!
	}


	// 회전 animation 적용
	protected fun applyRotateAnimation(view : View) {
		_animView = view
		// Swings between -10 and 10 degrees around the view's center, 500 ms per pass.
		val anim = RotateAnimation(-10.0f, 10.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
		anim.duration = 500
		anim.setAnimationListener(object : AnimUtil.SimpleAnimListener(view) {
			override fun onAnimationEnd(animation: Animation) {
				// The animation restarts itself on each end, so this loop runs until dismiss()
				// clears _animView.
				if ( _animView == null) return
				applyRotateAnimation(data as View)
			}
		})
		view.startAnimation(anim)
	}

	override fun dismiss() {
		_animView?.let {
			// Cleared before clearAnimation so any end callback it triggers stops the loop instead
			// of restarting it.
			_animView = null
			it.clearAnimation()
		}
		super.dismiss()
	}

	protected var _animView : View? = null
}
