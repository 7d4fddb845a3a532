/*
 * A popup that takes a member uid and an invite message and passes both to the listener as a UI
 * command. createView inflates the layout, binds the annotated views and pre-fills any given uid.
 * A text watcher keeps the add button enabled only while the trimmed uid is non-empty. The message
 * hint is built from the user's nickname, and a blank message falls back to that hint.
 */
package com.qualavik.mylittlepet.ui.popups

import android.content.Context
import android.text.Editable
import android.util.Pair
import android.view.View
import android.widget.EditText
import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.OnUICommandListener
import com.qualavik.appframework.popup.LightPopupView
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.appframework.util.SimpleTextWatcher
import com.qualavik.appframework.util.StringUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.global.MyProfile

class AddFriendPopupView(context: Context, controller: LightPopupViewController, listener: OnUICommandListener?, memberUid: String?) :
    LightPopupView(context, controller) {
    @SetViewId(R.id.edit_member_id)
    lateinit var editMemberUid:EditText
    @SetViewId(R.id.edit_message)
    lateinit var editMessage:EditText
    @SetViewId(R.id.btn_add_friend)
    lateinit var btnAddFriend:View
    /**
     * Read only in createView, so changing it after the view is built does not update the field.
     */
    var inviteUid: String? = memberUid

    init {
        this.listener = listener
    }

    override fun createView(): View {
        val rootView = safeInflate(R.layout.popup_add_friend)
        // This has to run before any use of the lateinit view fields below, or reading them
        // throws.
        AnnotationUtil.connectViewIds(this, rootView)
        if (!StringUtil.isEmpty(inviteUid)) {
            editMemberUid.setText(inviteUid)
        }

        // The watcher is attached after the pre-fill setText, so that pre-fill does not trigger
        // it.
        editMemberUid.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                updateAddFriendButtonState()
            }
        })

        val myName = MyProfile.mpProfile.getNickname(false)
        editMessage.setHint(String.format(AppInstance.getString(R.string.popup_alert_invite_friend), myName))
        // This explicit call sets the button's first state, which covers a pre-filled uid.
        updateAddFriendButtonState()
        return rootView
    }

    @OnClick(R.id.btn_add_friend)
    fun onAddFriendClick() {
        hideIME()
        // Spaces are trimmed, so "  42 " is sent as "42".
        val uid = editMemberUid.getText().toString().trim()
        val message = getInviteMessage()
        fireUICommand(8, Pair<Any?, Any?>(uid, message))
    }
    @OnClick(R.id.btn_close)
    fun onCloseClick() {
        hideIME()
        fireUICommand(10001, this)
        this.dismiss()
    }

    fun updateAddFriendButtonState() {
        val memberId = editMemberUid.getText().toString().trim()
        val enabled = memberId.length > 0
        btnAddFriend.isEnabled = enabled
        btnAddFriend.setAlpha(if (enabled) 1f else 0.5f)
    }

    /**
     * A message of only spaces trims to empty, so the hint text is returned instead.
     */
    fun getInviteMessage(): String {
        val msg = editMessage.getText().toString().trim()
        val empty = msg.length == 0
        return if (empty) editMessage.getHint().toString() else msg
    }
}
