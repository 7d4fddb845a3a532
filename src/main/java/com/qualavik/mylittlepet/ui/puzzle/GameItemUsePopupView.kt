/*
 * Shows a popup that asks whether to use a Pig or MagicPortion item. createView inflates the
 * layout and binds the annotated fields. It wires OK to dismiss and the use button to UI command
 * 35 with the item type, then sets the icon and the message. While attached, the popup observes
 * event 87 and dismisses itself on any dispatch of it.
 */
package com.qualavik.mylittlepet.ui.puzzle

import android.content.Context
import android.view.View
import android.widget.TextView
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.OnEventDispatchedListener
import com.qualavik.appframework.pattern.OnUICommandListener
import com.qualavik.appframework.popup.LightPopupView
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.appframework.util.toHtml
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.global.GameItemType

class GameItemUsePopupView(context: Context,
                                controller: LightPopupViewController,
                                itemType: GameItemType,
                                listener: OnUICommandListener
) : LightPopupView(context, controller), OnEventDispatchedListener {

    @SetViewId(R.id.text_message)
    lateinit var tvMessage: TextView

    @SetViewId(R.id.btn_use_item)
    lateinit var btnUseItem: View

    @SetViewId(R.id.btn_ok)
    lateinit var btnOK: View

    var itemType: GameItemType = itemType

    init {
        this.listener = listener
    }

    override fun createView(): View {
        val view = safeInflate(R.layout.popup_game_use_item)
        // Binding has to come before the click listeners and the text below touch the lateinit
        // fields.
        AnnotationUtil.connectViewIds(this, view)

        btnOK.setOnClickListener {
            dismiss()
        }
        btnUseItem.setOnClickListener {
            // The popup stays open after the command, and it closes when event 87 arrives or OK is
            // pressed.
            fireUICommand(35, itemType)
        }
        // The icon is looked up directly instead of through an annotated field, and the cast
        // throws if that view is not a GameItemCountView.
        val ivItemIcon = view.findViewById<View>(R.id.iv_item_icon) as GameItemCountView
        ivItemIcon.setItemType(itemType, true)
        // Only Pig and MagicPortion have message text here.
        val message = when (itemType) {
            GameItemType.Pig -> context.getString(R.string.game_ui_item_use_pig)
            GameItemType.MagicPortion -> context.getString(R.string.game_ui_item_use_magic_portion)
            else -> null
        }

        // Newlines become <BR/> so the line breaks survive the HTML conversion.
        tvMessage.text = message!!.replace("\n", "<BR/>").toHtml
        return view
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The observer lives only while the view is attached and is removed on detach.
        EventDispatcher.registerObserver(87, this)
    }
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventDispatcher.unregisterObserver(87, this)
    }

    override fun onEventDispatched(eventId: Int, param: Any?) {
        // Any event 87 closes the popup, and its id and param are ignored.
        dismiss()
    }
}
