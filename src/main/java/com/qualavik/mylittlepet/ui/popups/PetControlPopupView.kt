/*
 * Lets the user preview and set the home pet's size and opacity with two seek bars. createView
 * loads the stored scale and alpha, sets up a PetControl preview that cannot be touched or moved,
 * and maps each value onto its seek bar's range. onProgressChanged maps progress back to a value
 * and updates the labels and the preview live. Preferences are written only by the OK button, so
 * cancel and close leave the stored values unchanged.
 */
package com.qualavik.mylittlepet.ui.popups

import android.content.Context
import android.graphics.Point
import android.view.View
import android.widget.SeekBar
import android.widget.TextView

import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.popup.LightPopupView
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.appframework.util.getDp2px
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.pet.PetControl

class PetControlPopupView constructor(context: Context, controller: LightPopupViewController)
    : LightPopupView(context, controller), SeekBar.OnSeekBarChangeListener {

    companion object {
        /**
         * Both bars work in tenths. The size bar's progress 0..8 covers units 7..15, which is
         * scale 0.7..1.5.
         */
        private const val MIN_SIZE_UNIT = 7  // 7/10 = 0.7f * scale
        private const val MAX_SIZE_UNIT = 15  // 15/10 = 1.5f * scale

        /**
         * The alpha bar's progress 0..8 covers units 2..10, which is alpha 0.2..1.0.
         */
        private const val MIN_ALPHA_UNIT = 2 // 0.2f * alpha
        private const val MAX_ALPHA_UNIT = 10 // 1.0f * alpha
    }

    /**
     * These hold working values that the seek bars change; they are persisted only in
     * saveAndClose.
     */
    var petScale : Float = 0.0f
    var petAlpha : Float = 0.0f

    @SetViewId(R.id.pet_control)
    lateinit var petControl : PetControl

    @SetViewId(R.id.seekbar_size)
    lateinit var sizeSeekBar : SeekBar

    @SetViewId(R.id.seekbar_alpha)
    lateinit var alphaSeekBar : SeekBar

    @SetViewId(R.id.tv_pet_size)
    lateinit var tvSize : TextView

    @SetViewId(R.id.tv_pet_alpha)
    lateinit var tvAlpha : TextView

    override fun createView(): View {
        val view = safeInflate(R.layout.popup_pet_control)
        // This fills the @SetViewId lateinit fields, so it must run before any of them is read
        // below.
        AnnotationUtil.connectViewIds(this, view)

        petScale = PrefUtil.getConfigFloat("setting.home.pet.scale", 1.0f)
        petAlpha = PrefUtil.getConfigFloat("setting.home.pet.alpha", 1.0f)

        // The preview pet is placed at half of 140dp across and half of 138dp down.
        val pcWidth = getDp2px( 140.0f) / 2
        val pcHeight = getDp2px( 138.0f) / 2
        petControl.run {
            isTouchable = false
            canMove = false
            ignorePositionOffset = true
            moveObjPosition(Point(pcWidth, pcHeight), false)
            setResInfo("pet", "1003")
            distanceScale = 0.84f

            viewScale = petScale
            viewAlpha = petAlpha
        }

        sizeSeekBar.max = MAX_SIZE_UNIT - MIN_SIZE_UNIT
        // A stored scale of 1.2 gives (10 * 1.2).toInt() - 7 = 5. toInt truncates, so the value is
        // rounded down to a tenth.
        sizeSeekBar.progress = (10 * petScale).toInt() - MIN_SIZE_UNIT
        sizeSeekBar.setOnSeekBarChangeListener(this)

        alphaSeekBar.max = MAX_ALPHA_UNIT - MIN_ALPHA_UNIT
        // A stored alpha of 0.5 gives 5 - 2 = 3.
        val unit = (10 * petAlpha).toInt() - MIN_ALPHA_UNIT
        alphaSeekBar.progress = unit
        alphaSeekBar.setOnSeekBarChangeListener(this)

        tvSize.text = String.format("x%.1f", petScale)
        // Alpha is shown as a whole percent, so 0.5 is shown as "50%".
        tvAlpha.text = String.format("%d%%", (100 * petAlpha).toInt())

        return view
    }

    @OnClick(ids = [R.id.btn_cancel, R.id.btn_close])
    fun onCancelClick() {
        closePopupView()
    }

    @OnClick(R.id.btn_ok)
    fun onOKClick() {
        saveAndClose()
    }

    private fun saveAndClose() {
        PrefUtil.setConfigFloat("setting.home.pet.scale", petScale)
        PrefUtil.setConfigFloat("setting.home.pet.alpha", petAlpha)

        closePopupView()
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // One listener serves both bars, and any bar other than sizeSeekBar is treated as the
        // alpha bar.
        if(seekBar == sizeSeekBar) {
            // Progress 3 gives (7 + 3) / 10 = scale 1.0, shown as "x1.0".
            petScale = (MIN_SIZE_UNIT + progress) * 1.0f / 10.0f
            tvSize.text = String.format("x%.1f", petScale)

            petControl.run {
                viewScale = petScale
                // Setting viewScale alone is followed by refreshViewScale so that the preview
                // redraws at the new size.
                refreshViewScale()
            }
        }
        else {
            // Progress 8 gives (2 + 8) / 10 = alpha 1.0, shown as "100%".
            petAlpha = (MIN_ALPHA_UNIT + progress) * 1.0f / 10.0f
            tvAlpha.text = String.format("%d%%", (100 * petAlpha).toInt())

            petControl.run {
                viewAlpha = petAlpha
                refreshViewAlpha()
            }
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {

    }
}
