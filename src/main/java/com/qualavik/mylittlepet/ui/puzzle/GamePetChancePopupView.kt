/*
 * Information popup that shows the player's current game level; the close and OK buttons both just
 * dismiss it. If the image's drawable is a frame animation, it is started when the view is
 * created.
 */
package com.qualavik.mylittlepet.ui.puzzle

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.popup.LightPopupView
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.appframework.util.StringUtil
import com.qualavik.appframework.util.toHtml
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.global.MyProfile

class GamePetChancePopupView(context: Context, controller: LightPopupViewController) : LightPopupView(context, controller) {
    @SetViewId(R.id.btn_close)
    lateinit var btnClose: View

    @SetViewId(R.id.btn_ok)
    lateinit var btnOK: View

    @SetViewId(R.id.iv_pet_chance)
    lateinit var imageView: ImageView

    @SetViewId(R.id.tv_current_level)
    lateinit var tvCurrentLevel: TextView

    override fun createView(): View {
        val view = safeInflate(R.layout.popup_game_pet_chance)
        // Fills the annotated fields from the inflated view, so it must come before any of them is
        // used.
        AnnotationUtil.connectViewIds(this, view)
        btnClose.setOnClickListener {
            dismiss()
        }
        btnOK.setOnClickListener {
            dismiss()
        }

        // The cast throws if the image has no AnimationDrawable; the error is swallowed, so the
        // popup still shows with a still image.
        try {
            val animDrawable = imageView.drawable as AnimationDrawable
            animDrawable.start()
        } catch (ignore: Throwable) { }

        val res = context.getString(R.string.game_ui_pet_chance_current_level)
        // Puts the comma-formatted level into the string resource's format pattern.
        var str = String.format(res, StringUtil.getCommaNumber(MyProfile.mpProfile.gameLevel))
        // HTML parsing folds raw newlines into spaces, so they become <BR/> tags to keep the line
        // breaks.
        str = str.replace("\n", "<BR/>")
        tvCurrentLevel.text = str.toHtml

        return view
    }
}
