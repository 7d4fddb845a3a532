/*
 * Helpers that start Android view animations: alpha fades, slides, scale-to-hide and
 * scale-to-show, a press effect for touch and a multi-step bounce. Two animation systems are used.
 * View Animation objects only change how the view is drawn and leave its real properties alone,
 * while ObjectAnimator changes the view's alpha, translation and scale properties and leaves them
 * at their end values. Completion is reported through OnViewAnimationEnd, either stored in a
 * listener's data field and cast back, or captured directly. Some end handlers instead hide the
 * view, detach it from its parent, or pass it to GarbageViewManager.
 */
package com.qualavik.appframework.util

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.util.Pair
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.BounceInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation

object AnimUtil {
    /**
     * Default duration in milliseconds; the touch effects use a third of it, 300 / 3 = 100 ms.
     */
    const val ANI_DURATION: Long   = 300
    /**
     * Scale applied while a view is pressed, so it shrinks to 95% of its size.
     */
    const val TOUCH_EFFECT_SCALE: Float = 0.95f

    /**
     * A view Animation only changes drawing, so the view must already be VISIBLE for the fade to
     * be seen, and its alpha property is never changed.
     */
    fun fadeInView(view: View, duration: Long) {
        val anim = AlphaAnimation(0f, 1f)
        anim.duration = duration
        view.startAnimation(anim)
    }

    /**
     * Fade In View. 뷰가 Show될때 표시할 에니메이션 (반드시 시작 위치에 있어야함)
     *
     * @param view 애니메이션 적용될 뷰
     * @param duration 애니메이션 진행 시간
     * @param delay 에니메이션이 적용될 지연시간 (0이면 바로 적용)
     */
    fun fadeInView(view: View, duration: Long, delay: Long) {
        val anim = AlphaAnimation(0f, 1f)
        anim.duration = duration
        anim.startOffset = delay
        view.startAnimation(anim)
    }

    /**
     * Fades between any two alpha values; without fillAfter, the view is drawn at its own alpha
     * again once the animation ends.
     */
    fun fadeView(view: View, duration: Long, delay: Long, startAlpha: Float, endAlpha: Float, listener: OnViewAnimationEnd?) {
        val anim = AlphaAnimation(startAlpha, endAlpha)
        anim.duration = duration
        anim.startOffset = delay
        // The listener is kept in SimpleAnimListener.data and cast back to OnViewAnimationEnd when
        // the animation ends.
        anim.setAnimationListener(object: SimpleAnimListener(listener) {
            override fun onAnimationEnd(animation: Animation) {
                // With a null listener, data stays null and nothing is called, so the cast below
                // never runs on null.
                if (data != null) {
                    (data as OnViewAnimationEnd).onViewAnimationEnd()
                }
            }
        })
        view.startAnimation(anim)
    }

    /**
     * Same as the two-argument fade-in, plus a delay and an optional end callback passed through
     * data.
     */
    fun fadeInView(view: View, duration: Long, delay: Long, listener: OnViewAnimationEnd?) {
        val anim = AlphaAnimation(0f, 1f)
        anim.duration = duration
        anim.startOffset = delay
        anim.setAnimationListener(object: SimpleAnimListener(listener) {
            override fun onAnimationEnd(animation: Animation) {
                if (data != null) {
                    (data as OnViewAnimationEnd).onViewAnimationEnd()
                }
            }
        })
        view.startAnimation(anim)
    }

    /**
     * Fade Out View. 뷰가 게임 판에서 사라질때의 에니메이션. View를 삭제하지 않고 hide시킨다.
     *
     * @param view 애니메이션 적용될 뷰
     * @param duration 애니메이션 진행 시간
     * @param listener
     */
    fun fadeOutView(view: View, duration: Long, listener: OnViewAnimationEnd?) {
        // Only the drawing fades; visibility is not changed here, so any hiding after the end is
        // up to the callback.
        val anim = AlphaAnimation(1f, 0f)
        anim.duration = duration
        anim.setAnimationListener(object: SimpleAnimListener(listener) {
            override fun onAnimationEnd(animation: Animation) {
                if (data != null) {
                    (data as OnViewAnimationEnd).onViewAnimationEnd()
                }
            }
        })
        view.startAnimation(anim)
    }

    fun fadeOutView(view: View, duration: Long, delay: Long, listener: OnViewAnimationEnd?) {
        val anim = AlphaAnimation(1f, 0f)
        // Setting startOffset before duration makes no difference, because both values are only
        // read once the animation runs.
        anim.startOffset = delay
        anim.duration = duration
        anim.setAnimationListener(object: SimpleAnimListener(listener) {
            override fun onAnimationEnd(animation: Animation) {
                if (data != null) {
                    (data as OnViewAnimationEnd).onViewAnimationEnd()
                }
            }
        })
        view.startAnimation(anim)
    }

    /**
     * Fade out and remove View. 뷰가 게임 판에서 사라질때의 에니메이션. App의 View구조에서 뷰를 제거한다. 제거된 View는 다시 사용할 수 없음.
     *
     * @param view 애니메이션 적용될 뷰
     * @param duration 애니메이션 진행 시간
     * @param delay 에니메이션 지연시간
     */
    fun fadeOutAndRemoveView(view: View, duration: Long, delay: Long) {
        // When the animation ends, FadeOutRemoveAnimListener hands the view to
        // GarbageViewManager.addGarbageView.
        val listener = FadeOutRemoveAnimListener(view)
        val anim = AlphaAnimation(1f, 0f)
        anim.duration = duration
        anim.startOffset = delay
        anim.setAnimationListener(listener)
        view.startAnimation(anim)
    }

    /**
     * Fade out and hide View. 뷰가 게임 판에서 사라질때의 에니메이션. View을 제거하지 않고, Hide시킨다. 즉, 더이상 사용하지 않는다.
     * 꼭 다음에 다시 사용하지 않을때만 이 함수를 호출할것
     *
     * @param view 애니메이션 적용될 뷰
     * @param duration 애니메이션 진행 시간
     * @param delay 에니메이션 지연시간
     */
    fun fadeOutAndHideView(view: View, duration: Long, delay: Long) {
        // At the end, HideAnimationListener clears the animation and sets the view INVISIBLE, so
        // it stays hidden rather than drawing at full alpha again.
        val listener = HideAnimationListener(view)
        val anim: Animation = AlphaAnimation(1f, 0f)
        anim.duration = duration
        anim.startOffset = delay
        anim.setAnimationListener(listener)
        view.startAnimation(anim)
    }

    /**
     * Move and Hide View. 뷰를 이동시키면서 없애는 애니메이션
     *
     * @param isMenuShowing
     * @param view 애니메이션 적용될 뷰
     * @param yPos
     * @param xPos
     * @param listener
     * @param duration 애니메이션 진행 시간
     * @param delay 에니메이션 지연시간
     */
    fun moveAndHideView(isMenuShowing: Boolean, view: View, xPos: Float, yPos: Float, duration: Long = ANI_DURATION, delay: Long = 0, listener: OnViewAnimationEnd? = null) {
        // xPos and yPos are fractions of the view's own width and height. For example, xPos = -1f
        // with isMenuShowing = true starts the view one full width to the left and slides it to
        // its layout position. With false, the view slides from its position out to that offset
        // and is then set INVISIBLE.
        val animSet = AnimationSet(true)
        val transAnim = if (isMenuShowing) {
            // The view is made VISIBLE before the slide-in starts, so it can be seen for the whole
            // movement.
            view.visibility = View.VISIBLE
            val ta = TranslateAnimation(Animation.RELATIVE_TO_SELF, xPos, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, yPos, Animation.RELATIVE_TO_SELF, 0f)
            ta.interpolator = AccelerateInterpolator()
            ta
        } else {
            val ta = TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, xPos, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, yPos)
            ta.interpolator = DecelerateInterpolator()
            ta
        }
        transAnim.setAnimationListener(object: SimpleAnimListener() {
            override fun onAnimationEnd(animation: Animation) {
                // Only the outgoing slide hides the view; after the incoming slide it stays
                // VISIBLE. The callback runs in both cases.
                if (isMenuShowing == false) {
                    view.visibility = View.INVISIBLE
                }
                listener?.onViewAnimationEnd()
            }
        })
        transAnim.duration = duration
        transAnim.startOffset = delay
        animSet.addAnimation(transAnim)
        view.startAnimation(animSet)
    }

    /**
     * Uses the same slide directions as moveAndHideView, but never hides the view at the end. An
     * end listener is attached only when a callback is given.
     */
    fun moveView(isMenuShowing: Boolean, view: View, xPos: Float, yPos: Float, duration: Long = ANI_DURATION, delay: Long = 0, listener: OnViewAnimationEnd? = null) {
        val animSet = AnimationSet(true)
        val transAnim = if (isMenuShowing) {
            view.visibility = View.VISIBLE
            val ta = TranslateAnimation(Animation.RELATIVE_TO_SELF, xPos, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, yPos, Animation.RELATIVE_TO_SELF, 0f)
            ta.interpolator = AccelerateInterpolator()
            ta
        } else {
            val ta = TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, xPos, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, yPos)
            ta.interpolator = DecelerateInterpolator()
            ta
        }
        listener?.let {
            transAnim.setAnimationListener(object: SimpleAnimListener() {
                override fun onAnimationEnd(animation: Animation) {
                    it.onViewAnimationEnd()
                }
            })
        }
        transAnim.duration = duration
        transAnim.startOffset = delay
        animSet.addAnimation(transAnim)
        view.startAnimation(animSet)
    }

    /**
     * AlphaAnimation으로 Blink 효과를 줌 (Alpha값이 1-> 0 -> 1로 변화됨)
     *
     * @param view
     * @param blinkInterval
     * @param minAlpha
     */
    fun blinkView(view: View, blinkInterval: Long = 500, minAlpha: Float = 0f, listener: OnViewAnimationEnd? = null) {
        val animSet = AnimationSet(true)

        // The set plays two alpha steps, down from 1 to minAlpha and then back up to 1. With the
        // default 500 ms interval, one blink takes 1000 ms.
        val blinkAnim1 = AlphaAnimation(1f, minAlpha)
        blinkAnim1.duration = blinkInterval
        blinkAnim1.startOffset = 0
        animSet.addAnimation(blinkAnim1)

        val blinkAnim2 = AlphaAnimation(minAlpha, 1f)
        blinkAnim2.duration = blinkInterval
        // The offset equals 0 + blinkInterval, so the fade back up starts exactly when the first
        // fade ends.
        blinkAnim2.startOffset = blinkAnim1.startOffset + blinkInterval
        animSet.addAnimation(blinkAnim2)

        blinkAnim2.setAnimationListener(object: SimpleAnimListener(listener) {
            override fun onAnimationEnd(animation: Animation) {
                if (data != null) {
                    (data as OnViewAnimationEnd).onViewAnimationEnd()
                }
            }
        })
        view.startAnimation(animSet)
    }

    /**
     * (value animator를 사용한) 특정 View를 페이드 아웃시키면서 부모에서 제거되는 에니메이션
     *
     * @param view
     * @param duration
     */
    fun fadeOutAndRemoveView(view: View, duration: Long) {
        // Unlike the overload with a delay, this changes the real alpha property.
        // RemoveViewAnimatorListener then detaches the view from its parent ViewGroup when the
        // animation ends.
        val fadeOutAnim: ValueAnimator = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f)
        fadeOutAnim.duration = duration
        fadeOutAnim.addListener(RemoveViewAnimatorListener(view))
        fadeOutAnim.start()
    }

    /**
     * (value animator를 사용한) 특정 View를 좌우로 움직이는 애니메이션
     *
     * @param view
     * @param duration
     * @param startX
     * @param endX
     */
    fun translateViewX(view: View, duration: Long, startX: Float, endX: Float) {
        // translationX is in pixels relative to the layout position, and the property is left at
        // endX afterwards.
        val transXAnim: ValueAnimator = ObjectAnimator.ofFloat(view, "translationX", startX, endX)
        transXAnim.duration = duration
        transXAnim.start()
    }

    /**
     * (value animator를 사용한) 특정 View를 상하로 움직이는 애니메이션
     *
     * @param view
     * @param duration
     * @param startY
     * @param endY
     */
    fun translateViewY(view: View, duration: Long, startY: Float, endY: Float) {
        val transYAnim: ValueAnimator = ObjectAnimator.ofFloat(view, "translationY", startY, endY)
        transYAnim.duration = duration
        transYAnim.start()
    }

    /**
     * (value animator를 사용한) View가 Scale되면서 없어지는 에니메이션, hide되지 않고 visibility만 INVISIBLE로 변경된다
     *
     * @param view
     * @param duration
     * @param isScaleDown - Scale down = true, Scale up = false
     */
    fun scaleToHideView(view: View, isScaleDown: Boolean, duration: Long) {
        // Returns early for a view that is already INVISIBLE. Views that are GONE are still
        // animated.
        if (view.visibility == View.INVISIBLE) {
            return
        }

        // Scale down goes 1 to 0.7 and scale up goes 1 to 1.5, while alpha drops to 0.1. These
        // property values remain after the view is hidden.
        val targetScale = if (isScaleDown == true) 0.7f else 1.5f

        val scaleXAnim = ObjectAnimator.ofFloat(view, "scaleX", 1f, targetScale)
        val scaleYAnim = ObjectAnimator.ofFloat(view, "scaleY", 1f, targetScale)
        val alphaAnim = ObjectAnimator.ofFloat(view, "alpha", 1f, 0.1f)

        val animSet = AnimatorSet()
        animSet.playTogether(scaleXAnim, scaleYAnim, alphaAnim)
        animSet.duration = duration
        // The end handler sets the captured view INVISIBLE; the obj passed to ObjAnimatorListener
        // is not read here.
        animSet.addListener(object: ObjAnimatorListener(view) {
            override fun onAnimationEnd(animation: Animator) {
                view.visibility = View.INVISIBLE
            }
        })
        animSet.start()
    }

    /**
     * (value animator를 사용한) View가 Scale되면서 STATE_SHOW되는 에니메이션
     *
     * @param view
     * @param isScaleDown - Scale down = true, Scale up = false
     * @param duration
     */
    fun scaleToShowView(view: View, isScaleDown: Boolean, duration: Long) {
        // Returns early if the view is already VISIBLE, so leftover scale or alpha from
        // scaleToHideView is only reset when the view was not visible.
        if (view.visibility == View.VISIBLE) {
            return
        }

        view.visibility = View.VISIBLE

        // This mapping is the reverse of the one in scaleToHideView. For example,
        // scaleToHideView(v, false, d) grows the view to 1.5, and scaleToShowView(v, true, d)
        // starts it at 1.5 and shrinks it back to 1, reversing the same path.
        val targetScale = if (isScaleDown == true) 1.5f else 0.7f

        val scaleXAnim = ObjectAnimator.ofFloat(view, "scaleX", targetScale, 1f)
        val scaleYAnim = ObjectAnimator.ofFloat(view, "scaleY", targetScale, 1f)
        val alphaAnim = ObjectAnimator.ofFloat(view, "alpha", 0.1f, 1f)

        val animSet = AnimatorSet()
        animSet.playTogether(scaleXAnim, scaleYAnim, alphaAnim)
        animSet.duration = duration
        animSet.start()
    }

    /**
     * Touch Up/Touch Down에 따라 에니메이션 효과를 보여주는 OnTouchListener 구현 객체
     */
    var touchEffectListener = View.OnTouchListener { view, event ->
        when (event.action and MotionEvent.ACTION_MASK) {
            // Masking removes the pointer index bits, so a multi-touch event still matches the
            // plain action constants.
            MotionEvent.ACTION_DOWN -> {
                showTouchDownEffect(view)
            }
            // On CANCEL the view is also restored, so it does not stay shrunk when a gesture is
            // taken away from it.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                showTouchUpEffect(view)
            }
        }
        return@OnTouchListener false    // Touch Listener를 설정하더라도 click listener는 그대로 쓰기 위해 포인팅하지 않음
    }

    /**
     * 해당 View에 TouchListener를 붙여서 터치 이펙트를 붙인다.
     *
     * @param view
     */
    fun addTouchEffect(view: View?) {
        // A null view is ignored. Any OnTouchListener already set on the view is replaced.
        view?.let {
            it.setOnTouchListener(touchEffectListener)
        }
    }

    fun showTouchDownEffect(view: View) {
        // The pivot is the view's centre (0.5, 0.5 relative to itself). fillAfter keeps the
        // shrunken drawing in place until the touch-up effect replaces it.
        val effectScale = ScaleAnimation(1f, TOUCH_EFFECT_SCALE, 1f, TOUCH_EFFECT_SCALE, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        effectScale.duration = ANI_DURATION /3
        effectScale.fillAfter = true

        // Clearing first stops any running press or bounce animation, so the new one starts from
        // its own from-values.
        view.clearAnimation()
        view.startAnimation(effectScale)
    }

    fun showTouchUpEffect(view: View) {
        val effectScale = ScaleAnimation(TOUCH_EFFECT_SCALE, 1f, TOUCH_EFFECT_SCALE, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        effectScale.duration = ANI_DURATION /3
        effectScale.fillAfter = true

        view.clearAnimation()
        view.startAnimation(effectScale)
    }

    fun showBounceEffect(view: View, scale: Float) {
        startBounceEffect(view, 0, scale)
    }

    fun showBounceEffect(view: View) {
        startBounceEffect(view, 0, 1.8f)
    }

    /**
     * Plays a chain of six steps, 0 through 5, where each step's end listener starts the next one.
     * Even steps wait 500 ms, then stretch the height from 1 to scale over 100 ms. Odd steps
     * return from scale to 1 over 500 ms with a BounceInterpolator. That gives three bounces.
     */
    fun startBounceEffect(view: View, step: Int, scale: Float) {
        if (step >= 6) return

        val from: Float
        val to: Float
        val dur: Long
        val delay: Long

        when (step % 2) {
            0 -> {
                from = 1f
                to = scale
                delay = 500
                dur = delay / 5
            }
            1 -> {
                from = scale
                to = 1f
                delay = 0
                dur = 500
            }
            else -> {
                from = 1f
                to = 1f
                delay = 0
                dur = 1000
            }
        }

        // Only the vertical axis is scaled (x stays 1 to 1), around the view's centre.
        val animSet = ScaleAnimation(1f, 1f, from, to, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        animSet.duration = dur
        animSet.startOffset = delay
        if (step % 2 == 1)
            animSet.interpolator = BounceInterpolator()
        // fillAfter holds the stretched drawing through the next step's delay, until that step's
        // animation replaces it.
        animSet.fillAfter = true
        val pair = Pair(view, step +1)
        // Continue with the next bounce step once this one ends
        animSet.setAnimationListener(object: SimpleAnimListener() {
            override fun onAnimationEnd(animation: Animation) {
                startBounceEffect(pair.first, pair.second, scale)
            }
        })

        view.clearAnimation()
        view.startAnimation(animSet)
    }

    abstract class SimpleValueAnimationUpdateListener(protected var data: Any?): ValueAnimator.AnimatorUpdateListener

    abstract class SimpleValueAnimationListener(protected var data: Any?): Animator.AnimatorListener {
        override fun onAnimationCancel(animation: Animator) {}
        override fun onAnimationRepeat(animation: Animator) {}
        override fun onAnimationStart(animation: Animator) {}
    }

    abstract class SimpleOnViewAnimationEnd(protected var data: Any?): OnViewAnimationEnd

    /**
     * Adapter whose start and repeat callbacks do nothing, so the anonymous subclasses in this
     * object implement only onAnimationEnd. data defaults to null.
     */
    abstract class SimpleAnimListener(protected var data: Any? = null): Animation.AnimationListener {
        override fun onAnimationRepeat(animation: Animation) {}
        override fun onAnimationStart(animation: Animation) {}
    }

    /**
     * Implements the full listener directly; the view is handed over only when the animation ends.
     */
    class FadeOutRemoveAnimListener(var view: View): Animation.AnimationListener {
        override fun onAnimationEnd(animation: Animation) {
            GarbageViewManager.addGarbageView(view)
        }
        override fun onAnimationRepeat(animation: Animation) {}
        override fun onAnimationStart(animation: Animation) {}
    }

    class HideAnimationListener(var view: View): Animation.AnimationListener {
        override fun onAnimationEnd(animation: Animation) {
            view.clearAnimation()
            view.visibility = View.INVISIBLE
        }
        override fun onAnimationRepeat(animation: Animation) {}
        override fun onAnimationStart(animation: Animation) {}
    }

    /**
     * Animator adapter with empty cancel, repeat and start handlers. obj holds the view that a
     * subclass acts on when the animation ends.
     */
    abstract class ObjAnimatorListener(var obj: Any?): Animator.AnimatorListener {
        override fun onAnimationCancel(animation: Animator) {}
        override fun onAnimationRepeat(animation: Animator) {}
        override fun onAnimationStart(animation: Animator) {}
    }

    class RemoveViewAnimatorListener(view: View): ObjAnimatorListener(view) {
        override fun onAnimationEnd(paramAnimator: Animator) {
            // Casts obj to View and its parent to ViewGroup, so the view must still be attached to
            // a ViewGroup when the animation ends.
            val parent = (obj as View).parent
            (parent as ViewGroup).removeView(obj as View)
        }
    }

    class HideViewAnimatorListener(view: View): ObjAnimatorListener(view) {
        /**
         * Sets only visibility; alpha or scale stay wherever the animator left them.
         */
        override fun onAnimationEnd(paramAnimator: Animator) {
            (obj as View).visibility = View.INVISIBLE
        }
    }
}
