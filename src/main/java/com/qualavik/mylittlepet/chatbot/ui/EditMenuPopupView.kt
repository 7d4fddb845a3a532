/*
 * Pops up a small action menu for a piece of text near a touch point, with copy, share, delete and
 * delete-all buttons. The constructor moves y up by 100dp, and createView then clamps the menu's
 * translation so it stays on screen. Each action ends by closing the popup. This class's
 * closePopupView dispatches event 1004 before the base close. Delete actions are handed to the
 * host as UI commands 39 and 40.
 */
package com.qualavik.mylittlepet.chatbot.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import com.qualavik.appframework.analytics.AnalyticsManager
import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.popup.LightPopupView
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.appframework.util.getDp2px
import com.qualavik.mylittlepet.R

class EditMenuPopupView(context: Context, controller: LightPopupViewController, var text: String, var shareText: String?,
    var x: Int, y: Int, var isCenter: Boolean)
    : LightPopupView(context, controller) {

    @SetViewId(R.id.llMenu)
    lateinit var llMenu: LinearLayout

    /**
     * Shadows the constructor parameter y and holds the adjusted value. For example, y=500 at a
     * density of 2 gives 500-200=300.
     */
    var y: Int = 0

    init {
        this.y = y - getDp2px(100f)
    }

    override fun createView(): View {
        val v = LayoutInflater.from(context).inflate(R.layout.popup_edit_menu, this, false)
        AnnotationUtil.connectViewIds(this, v)

        // Keep the menu inside the visible screen area
        val size = DisplayUtil.getViewSize(llMenu)
        // The bottom 70dp is removed from the usable height before clamping.
        val screen = DisplayUtil.getDisplaySize(false)
        screen.y -= getDp2px(70F)
        // With isCenter the menu is centred on x, otherwise its left edge sits at x. For example,
        // x=300 with a 200px-wide menu gives 200 when centred.
        var mx = if(isCenter) this.x - size.x/2 else x
        var my = this.y
        // Clamps to the screen edges. For example, mx=950 with a 200px menu on a 1080px screen
        // becomes 880.
        if(mx < 0) {
            mx = 0
        } else if(mx + size.x > screen.x) {
            mx = screen.x - size.x
        }
        if(my < 0) {
            my = 0
        }  else if(my + size.y > screen.y) {
            my = screen.y - size.y
        }
        llMenu.translationX = mx.toFloat()
        llMenu.translationY = my.toFloat()

        return v
    }

    @OnClick(R.id.btnCopy)
    fun onCopyClick(v: View) {
        // The clip label is the app name, and the full text is copied, not shareText.
        val clipData = ClipData.newPlainText(getString(R.string.app_name), text)
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(clipData)
        closePopupView()
        AnalyticsManager.reportEvent("response_copy", null)
    }

    @OnClick(R.id.btnShare)
    fun onShareClick(v: View) {
        // If building or starting the chooser throws, the method returns early: the popup stays
        // open and no close event is dispatched.
        try {
            val sendIntent = Intent(Intent.ACTION_SEND)
            sendIntent.type = "text/plain"
            // A non-null shareText takes precedence over the displayed text.
            if(shareText != null) {
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText)
            } else {
                sendIntent.putExtra(Intent.EXTRA_TEXT, text)
            }
            val i = Intent.createChooser(sendIntent, getString(R.string.share_short))
            baseActivity?.startActivity(i)
            AnalyticsManager.reportEvent("response_share", null)
        } catch(t: Throwable) {
            return
        }
        closePopupView()
    }

    override fun closePopupView(): Boolean {
        // Every close made through this class, including those from copy, share and delete,
        // dispatches 1004 first.
        EventDispatcher.dispatchEvent(1004, null)
        return super.closePopupView()
    }

    @OnClick(R.id.btnDelete)
    fun onDeleteClick(v: View) {
        // Command 39 carries this view's tag so the host knows which item to delete, while 40
        // carries nothing.
        fireUICommand(39, tag)
        closePopupView()
    }

    @OnClick(R.id.btnDeleteAll)
    fun onDeleteAllClick(v: View) {
        fireUICommand(40)
        closePopupView()
    }


}
