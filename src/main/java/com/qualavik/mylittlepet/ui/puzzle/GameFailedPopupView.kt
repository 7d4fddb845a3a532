/*
 * Shows the failure popup for a puzzle level. It picks one of four failure text images at random
 * and drops the effect image in from above with a bounce. The level passed in is kept for
 * getCurrentLevel, and the effect image is hidden when the popup slides out.
 */
package com.qualavik.mylittlepet.ui.puzzle

import android.animation.ValueAnimator
import android.content.Context
import android.view.View
import android.widget.ImageView
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.OnUICommandListener
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.mylittlepet.R

open class GameFailedPopupView(context: Context, controller: LightPopupViewController, currentLevel: Int, listener: OnUICommandListener?)
    : BaseGameStartPopupView(context, controller,  listener) {

    private var currentLevel = 0

    @SetViewId(R.id.iv_txt_faield)
    lateinit var ivTxtFaield : ImageView

    @SetViewId(R.id.iv_failed_bg)
    lateinit var ivFailedEffect : ImageView

    /**
     * This runs after the property initializer above, so the constructor's level replaces the
     * default 0.
     */
    init {
        this.currentLevel = currentLevel
    }

    override fun getCurrentLevel() : Int {
        return currentLevel
    }

    fun setCurrentLevel(currentLevel: Int) {
        this.currentLevel = currentLevel
    }

    override fun createView(): View {
        val view = super.createView()
        ivTxtFaield.setImageResource(getFaileResId())
        // Sets the travel distance in pixels; for example, a display height of 1600 gives 1600 *
        // 200 / 320 = 1000.
        animHeight = DisplayUtil.getDisplayHeight(false) * 200 / 320
        ivFailedEffect.y = -animHeight.toFloat()
        val valueAnimator = ValueAnimator()
        valueAnimator.duration = 600
        valueAnimator.startDelay = 400
        valueAnimator.setTarget(ivFailedEffect)
        // The position is -animHeight + value * animHeight / 10. Value 0 puts the image one
        // animHeight above and 10 puts it at y 0; it then bounces back to 8.5 and settles at 9.2,
        // which is y -80 when animHeight is 1000.
        valueAnimator.setFloatValues(0f, 1f, 2f, 3f, 4f, 5f, 6f, 7f, 8f, 9f, 10f, 9.5f, 9f, 8.5f, 8.6f, 8.7f, 8.8f, 8.9f, 9.0f, 9.2f)
        valueAnimator.addUpdateListener {
            // Updates stop once the popup is dismissed, so the image is no longer moved after
            // that.
            if (dismissed) return@addUpdateListener
            val value = it.animatedValue as Float
            val newPos : Float = -animHeight + value * animHeight / 10
            this.ivFailedEffect.y = newPos
        }
        valueAnimator.start()
        return view
    }

    var animHeight = 0

    fun getFaileResId() : Int {
        // Values 0 to 2 map to the first three images, and any other value gives the fourth.
        val index = AppInstance.getRandomInt(4)
        return when (index) {
            0-> R.drawable.pg_txt_failed_1
            1-> R.drawable.pg_txt_failed_2
            2-> R.drawable.pg_txt_failed_3
            else -> R.drawable.pg_txt_failed_4
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.popup_game_failed
    }

    override fun getStartPetScenario(): String {
        return "puzzle_fail"
    }

    override fun slideOut() {
        super.slideOut()
        ivFailedEffect.visibility = View.INVISIBLE
    }

    override fun canDirectPlay(): Boolean {
        return true
    }
}
