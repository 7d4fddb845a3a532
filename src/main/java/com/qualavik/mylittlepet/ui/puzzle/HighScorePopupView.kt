/*
 * Shows the game-result popup with the score and heart count from resultData, plus sounds and a
 * heart animation. createView inflates the layout and binds the annotated view fields first,
 * because every later step uses them. It then reads "score" and "heart" from the JSON, plays
 * fanfare and score sounds, and starts both count-up animations. The OK button dismisses the
 * popup.
 */
package com.qualavik.mylittlepet.ui.puzzle

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.view.View
import android.widget.ImageView
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.pattern.OnUICommandListener
import com.qualavik.appframework.popup.LightPopupView
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.mylittlepet.R
import org.json.JSONObject

@SuppressLint("ViewConstructor")
class HighScorePopupView(context: Context, controller: LightPopupViewController, var resultData: JSONObject, listener: OnUICommandListener?) : LightPopupView(context, controller) {
    /**
     * These lateinit views stay unset until AnnotationUtil.connectViewIds runs in createView, so
     * reading them earlier throws UninitializedPropertyAccessException.
     */
    @SetViewId(R.id.iv_heart) lateinit var ivHeart: ImageView
    @SetViewId(R.id.btn_ok) lateinit var btnOK: View
    @SetViewId(R.id.tv_score) lateinit var tvScore: BMFontTextView
    @SetViewId(R.id.tv_heart_count) lateinit var tvHeartCount: BMFontTextView

    init {
        this.listener = listener
    }

    override fun createView(): View {
        val contentView = safeInflate(R.layout.popup_high_score)
        AnnotationUtil.connectViewIds(this, contentView)

        GameSoundPool.playSound("pg_fanfare", 0, 0L)

        // If "score" is missing, the popup shows 0.
        val score = JSONUtil.getJsonInt(resultData, "score", 0)
        tvScore.fontInfo = GameResManager.getBMFontInfo(0)
        tvScore.setAnimatedScore(score, 0L, 500L, null)
        GameSoundPool.playSound("pg_score_up", 0, 400L)

        // The heart value is a slash-separated string, and only the third segment is shown:
        // "3/5/12" animates 12.
        val heart : String? = JSONUtil.getJsonString(resultData, "heart")
        heart?.let {
            val hearts = it.split("/")
            // With fewer than three segments, or no "heart" key, the heart-count label keeps its
            // layout default.
            if (hearts.size > 2) {
                tvHeartCount.fontInfo = GameResManager.getBMFontInfo(GameResManager.BMFONT_RESULT_HEART)
                tvHeartCount.setAnimatedScore(hearts[2].toInt(), 0L, 500L, null)
            }
        }

        try {
            (ivHeart.drawable as AnimationDrawable).start()
        }
        catch (t: Throwable) {
            // the heart image may not be an animation
        }

        btnOK.setOnClickListener { dismiss() }
        return contentView
    }
}
