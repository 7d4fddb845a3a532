package com.qualavik.appframework.util

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.View

/**
 * View 를 x,y 좌표가 변하게 1회 애니메이션 해 주는 helper 클래스 <br>
 * AnimatorSet 등 복잡한 애니메이션 필요없고, 단순히 좌표값이 변경될 때 사용
 * @param targetView 변경 대상이 될 View 객체
 * @param toX 애니메이션 끝에서의 View 의 X 좌표
 * @param toY 애니메이션 끝에서의 View 의 Y 좌표
 */
class TransViewAnimator(targetView: View, toX: Float, toY: Float) {
    /**
     * 애니메이션 대상 뷰
     */
    var targetView: View = targetView

    /**
     * 애니메이션 전에 뷰가 위치해 있던 x 좌표
     */
    private var _fromX: Float = targetView.x

    /**
     * 애니메이션 전에 뷰가 위치해 있던 y 좌표
     */
    private var _fromY: Float = targetView.y

    /**
     * 애니메이션 끝나는 위치의 x 좌표
     */
    private var _toX: Float = toX

    /**
     * 애니메이션 끝나는 위치의 y 좌표
     */
    private var _toY: Float = toY

    /**
     * 이동 애니메이션 지속 시간 (milliseconds)
     */
    private var _duration: Long = 200

    /**
     * 애니메이션 진행을 위한 ValueAnimator 객체
     */
    private var _animator: ObjectAnimator? = null

    /**
     * 애니메이션을 시작한다. <br>
     * ValueAnimator 객체를 생성한 후, 애니메이션을 시작한다.
     */
    fun start() {
        // The animator only produces progress from 0 to 1 with no property name set. The view is
        // moved by handleAnimationUpdate, not by the animator itself.
        _animator = ObjectAnimator()
        _animator!!.apply {
            setTarget(targetView)
            setFloatValues(0.0f, 1.0f)
            duration = _duration
            addUpdateListener(object : AnimUtil.SimpleValueAnimationUpdateListener(null) {
                override fun onAnimationUpdate(animation: ValueAnimator) {
                    // After cancel() clears _animator, any update that is still delivered leaves
                    // the view where it is.
                    if (_animator == null) return
                    handleAnimationUpdate(animation.animatedValue as Float)
                }
            })
            addListener(object : AnimUtil.SimpleValueAnimationListener(null) {
                override fun onAnimationEnd(animation: Animator) {
                    if (_animator == null) return
                    handleAnimationEnd()
                }
            })
            start()
        }

    }

    /**
     * 애니메이션을 취소한다.
     */
    fun cancel() {
        _animator?.let {
            // Cleared before it.cancel(), because cancelling still fires onAnimationEnd. The end
            // listener then sees null and returns early.
            _animator = null
            it.cancel()
        }
    }

    /**
     * 애니메이션이 진행되는 과정에서 호출되는 handler
     * @param progress 애니메이션 진행도 (0.0f ~ 1.0f)
     */
    private fun handleAnimationUpdate(progress: Float) {
        // Linear blend between start and end positions. With _fromX 0, _toX 100 and progress 0.25,
        // newX is 25; progress 1.0 lands exactly on _toX.
        val newX = _toX * progress + _fromX * (1-progress)
        val newY = _toY * progress + _fromY * (1-progress)
        targetView.x = newX
        targetView.y = newY
    }

    /**
     * 애니메이션이 모두 진행되고 나서 호출되는 handler
     */
    private fun handleAnimationEnd() {
        // Once this is null, a later cancel() does nothing.
        _animator = null
    }
}
