/*
 * Shows a popup telling the user how many love points a chat situation needs. The heart is chosen
 * from that amount and the message from situationType. createView inflates the layout, binds the
 * annotated views and fills both texts. Closing the popup, whether by the OK button or through
 * closePopupView, first closes it and then passes runnable to the activity's
 * checkGeneralTokenAndRun.
 */
package com.qualavik.mylittlepet.chatbot.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.popup.LightPopupView
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.base.BaseAppActivity

class NeedLovePointPopupView(context: Context, controller: LightPopupViewController, var situationType: String, var needPoint: Int, var runnable: Runnable?) : LightPopupView(context, controller) {
    /**
     * Both TextViews are bound by AnnotationUtil.connectViewIds in createView, so they must not be
     * read or written before the layout is inflated.
     */
    @SetViewId(R.id.tvLovePoint)    lateinit var tvLovePoint : TextView
    @SetViewId(R.id.tvMessage)      lateinit var tvMessage : TextView

    /**
     * Picks the heart from needPoint in bands: below 30, 30–69, 70–79, 80–89, and 90 or more. For
     * example, 75 fails the first two checks and returns the third heart.
     */
    private fun getHeartStr() : String {
        if (needPoint < 30)
            return "🖤"
        else if (needPoint < 70)
            return "🧡"
        else if (needPoint < 80)
            return "❤️"
        else if (needPoint < 90)
            return "💖"
        else
            return "💘"
    }

    override fun createView(): View {
        val layout = LayoutInflater.from(context).inflate(R.layout.popup_need_love_point, this, false)
        AnnotationUtil.connectViewIds(this, layout)

        // The heart string and needPoint fill the format arguments of chat_above_point in that
        // order.
        tvLovePoint.text = String.format( getString(R.string.chat_above_point), getHeartStr(), needPoint )
        val message = when (situationType) {
            "praise"
                -> getString(R.string.situation_limit_praise)
            "k"
                -> getString(R.string.situation_limit_k)
            "o"
                -> getString(R.string.situation_limit_o)
            "say"
                -> getString(R.string.situation_limit_say)
            "game"
                -> getString(R.string.situation_limit_game)
            "study"
                -> getString(R.string.situation_limit_study)
            "topic"
                -> getString(R.string.situation_limit_topic)
            "consult"
                -> getString(R.string.situation_limit_consult)
            else
                -> getString(R.string.situation_limit_general)
        }
        // Only the "say" case appends the shared limit note, after a blank line.
        if (situationType == "say")
            tvMessage.text = message + "\n\n" + getString(R.string.situation_limit_common)
        else
            tvMessage.text = message

        return layout
    }


    @OnClick(R.id.btnOK)
    fun onOKClick(v: View) {
        closePopupView()
    }

    override fun closePopupView() : Boolean {
        // If baseActivity is null, the popup stays open, false is returned and runnable is not
        // handed on.
        val act = baseActivity as BaseAppActivity? ?: return false

        val ret = super.closePopupView()

        // This is reached only after super.closePopupView, so the follow-up starts once the popup
        // is already closed.
        act.checkGeneralTokenAndRun(runnable)

        return ret
    }
}
