/*
 * Draws a pet badge with a star image over its lower right corner, and both views are built in
 * code at fixed dp sizes. setBadgeInfo chooses an on or off badge bitmap by whether the count is
 * positive, and chooses the stars from the count. setUseWhiteBack can add one white circle behind
 * the badge.
 */
package com.qualavik.mylittlepet.ui.controls

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import com.qualavik.appframework.util.getDp2px
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.data.RawDataPet
import com.qualavik.mylittlepet.global.RawData
import com.qualavik.mylittlepet.pet.ObjResManager
import com.qualavik.mylittlepet.pet.PetInfo

class PetMasterBadgeView: FrameLayout {
    lateinit var ivBadge: ImageView
    lateinit var ivStars: ImageView
    var bgView: ImageView? = null


    constructor(context: Context) : super(context) {
        initControls()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initControls()
    }

    private fun initControls() {
        ivBadge = ImageView(context)
        addView(ivBadge, LayoutParams( getDp2px(65.0f), getDp2px(66.0f) ))

        ivStars = ImageView(context)
        val params = LayoutParams( getDp2px(34.5f), getDp2px(36.0f) )
        // With a 39/37 dp offset, the 34.5x36 dp stars overlap the lower right of the 65x66 dp
        // badge.
        params.setMargins(getDp2px(39.0f), getDp2px(37.0f), 0, 0)
        addView(ivStars, params)
    }

    fun setBadgeInfo(petId: String?, petCount: Int) {
        // A null id leaves both images unchanged.
        if (petId == null) {
            return
        }

        val pet: RawDataPet? = RawData.current.findPetData(petId)

        ivBadge.setImageBitmap(getPetResBitmap(petId, petCount > 0))
        var i = petCount
        // Examples: a count of 3 for a pet whose heartCnt is above 0 shows 5 stars, and without
        // hearts it shows 3. If the pet is not found in RawData, the heart rule is skipped.
        if (petCount > 0) {
            // 하트가 있는 펫은 별 5개로 표시한다.
            if (pet != null && pet.heartCnt > 0) {
                i = 5
            }
        }

        ivStars.setImageResource(getStarResId(i))
    }

    fun setUseWhiteBack() {
        // The guard means repeat calls add nothing.
        if (bgView != null) return

        val size = getDp2px(3.0f)
        val view = ImageView(context)
        view.setPadding(size, size, size, size)
        view.scaleType = ImageView.ScaleType.FIT_XY
        view.setImageResource(R.drawable.bg_white_circle)
        // Inserting at index 0 draws the circle beneath the badge, in the badge's own layout
        // params. The 3 dp padding insets it inside that box.
        addView(view, 0, ivBadge.layoutParams)
        bgView = view
    }

    private fun getStarResId(petCount: Int): Int {
        // A count of 0 maps to resource 0, which shows no stars. Counts 1 to 4 get their own
        // image, and any other value gets the five-star image.
        return when (petCount) {
            0 -> 0
            1 -> R.drawable.img_badge_star_1
            2 -> R.drawable.img_badge_star_2
            3 -> R.drawable.img_badge_star_3
            4 -> R.drawable.img_badge_star_4
            else -> R.drawable.img_badge_star_5
        }
    }

    companion object {
        fun getPetResBitmap(petId: String, isEnabled: Boolean): Bitmap? {
            var _id = petId
            // Every id that PetInfo.isChick accepts is replaced by one fixed id, so all chicks
            // share one set of badge files.
            if (PetInfo.isChick(_id)) {
                _id = "2010"
            }

            // Example: id "X" with isEnabled true loads img_badge_X_on.png.
            val fileName = String.format(if (isEnabled) "img_badge_%s_on.png" else "img_badge_%s_off.png", _id)
            return ObjResManager.loadPetIconBitmap(_id, fileName, 0)
        }
    }
}
