/*
 * Shows an invitation from a waiting friend, with a title that names the friend and a message
 * body, then reports the user's answer. isBest chooses both the title string and the command ids.
 * Accept fires 15 for a best friend and 10 otherwise, decline fires 16 or 11, and each then closes
 * the popup. The popup is not cancellable, so it ends only through one of the buttons.
 */
package com.qualavik.mylittlepet.ui.popups

import android.content.Context
import android.view.View
import android.widget.TextView

import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.pattern.OnUICommandListener
import com.qualavik.appframework.popup.LightPopupView
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.appframework.util.toHtml
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.data.WaitingFriend

class WaitingFriendPopupView (context: Context, controller: LightPopupViewController, var friend: WaitingFriend, var isBest: Boolean, commandIntf: OnUICommandListener) : LightPopupView(context, controller) {
    @SetViewId(R.id.text_title)
    lateinit var tvTitle: TextView

    @SetViewId(R.id.text_message)
    lateinit var tvMessage: TextView

    init {
        listener = commandIntf
        _isCancellable = false
    }

    override fun createView(): View {
        val view = safeInflate(R.layout.popup_waiting_friend)
        AnnotationUtil.connectViewIds(this, view)

        var title = context.getString(if (isBest) R.string.popup_ui_best_from else R.string.popup_ui_invite_from)
        // The friend's name from getName(true) is formatted into the title, and the result is
        // parsed as HTML. The message below is set as plain text instead.
        title = String.format(title, friend.getName(true))
        tvTitle.text = title.toHtml;

        val message = context.getString(R.string.popup_ui_invite_message)
        tvMessage.text = String.format(message, friend.message)
        return view
    }

    @OnClick(R.id.btn_ok)
    fun onOKClick() {
        fireUICommand(if (isBest) 15 else 10)
        closePopupView()
    }

    @OnClick(R.id.btn_cancel)
    fun onCancelClick() {
        fireUICommand(if (isBest) 16 else 11)
        closePopupView()
    }
}
