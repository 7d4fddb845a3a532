/*
 * Shows a popup that describes one game item and offers a recharge or level-up button beside an OK
 * button. createView inflates the layout, binds the annotated fields, wires both buttons and then
 * calls updateControls. updateControls reads the item's level, cost and effect from
 * GameDataManager to fill the icon, the button state and the message. While attached, the view
 * observes event 85, and each dispatch runs updateControls again. For Pig or MagicPortion, once
 * the player owns at least one, the popup closes itself and dispatches event 88.
 */
package com.qualavik.mylittlepet.ui.puzzle

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.OnEventDispatchedListener
import com.qualavik.appframework.pattern.OnUICommandListener
import com.qualavik.appframework.popup.LightPopupView
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.appframework.util.StringUtil
import com.qualavik.appframework.util.toHtml
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.global.GameDataManager
import com.qualavik.mylittlepet.global.GameItemType

class GameItemDescPopupView(
    context: Context,
    controller: LightPopupViewController,
    itemType: GameItemType,
    listener: OnUICommandListener?
) : LightPopupView(context, controller), OnEventDispatchedListener {

    @SetViewId(R.id.text_message)
    private lateinit var tvMessage: TextView

    @SetViewId(R.id.btn_recharge)
    private lateinit var btnRecharge: Button

    @SetViewId(R.id.btn_ok)
    private lateinit var btnOK: Button

    @SetViewId(R.id.iv_item_icon)
    private lateinit var ivItemIcon: GameItemCountView

    /**
     * Held per instance, and every lookup and UI command in this view uses it.
     */
    private var itemType: GameItemType = itemType

    init {
        // Stored in the inherited listener property, and a null listener is accepted.
        this.listener = listener
    }


    override fun createView(): View {
        val view = safeInflate(R.layout.popup_game_item_desc)
        _contentView = view
        // Binding must come before any lateinit view field is read, or Kotlin throws
        // UninitializedPropertyAccessException.
        AnnotationUtil.connectViewIds(this, view)

        if (GameDataManager.hasItemLevel(itemType)) btnRecharge.setText(R.string.game_ui_level_up)

        btnRecharge.setOnClickListener {
            // Sends UI command 30 with the item type as its parameter, and the popup stays open.
            fireUICommand(30, itemType)
        }
        btnOK.setOnClickListener {
            dismiss()
        }

        // Runs only after the fields are bound, because it writes to all of them.
        updateControls()
        return view
    }

    private fun updateControls() {
        val hasLevel = GameDataManager.hasItemLevel(itemType)
        // Items without levels skip this block, so their button keeps its layout text and stays
        // enabled.
        if (hasLevel) {
            btnRecharge.setText(R.string.game_ui_level_up)
            val isMaxLevel = GameDataManager.isMyItemMaxLevel(itemType)
            btnRecharge.isEnabled = !isMaxLevel
            // At the max level the button is disabled and drawn at half alpha, so it stays visible
            // but inactive.
            btnRecharge.alpha = if (isMaxLevel) 0.5f else 1f
        }
        btnRecharge.setOnClickListener {
            fireUICommand(30, itemType)
        }
        val itemInfo = GameDataManager.getItemInfo(itemType)
        // Only Master passes false as the second argument, and every other type passes true.
        ivItemIcon.setItemType(itemType, itemType != GameItemType.Master)

        // Upgrade costs are priced at the level after the current one, so an item at level 2 shows
        // the cost of level 3.
        val nextLevel = GameDataManager.getMyItemLevel(itemType) + 1
        val message: String? = when(itemType) {
            GameItemType.MagicPortion -> {
                val msg = context.getString(R.string.game_ui_item_desc_magic_portion)
                // Effect index 1 is truncated to an Int, so 1500.7 becomes 1500, and cost index 0
                // fills the second placeholder. Missing item info gives 0 for both.
                String.format(msg, StringUtil.getCommaNumber(itemInfo?.getEffect(1)?.toInt() ?: 0), StringUtil.getCommaNumber(itemInfo?.getCost(0) ?: 0))
            }
            GameItemType.Timer -> {
                // Timer, Combo and Cross follow one pattern: the description plus either the next
                // level's cost or the max-level note, joined by a space.
                if (!GameDataManager.isMyItemMaxLevel(itemType)) {
                    val desc = context.getString(R.string.game_ui_item_desc_timer)
                    val cost = context.getString(R.string.game_ui_item_desc_cost)
                    val costStr = String.format(cost, StringUtil.getCommaNumber(itemInfo?.getCost(nextLevel) ?: 0))
                    "$desc $costStr"
                } else {
                    val desc = context.getString(R.string.game_ui_item_desc_timer)
                    val maxLevel = context.getString(R.string.game_ui_item_desc_max_level)
                    "$desc $maxLevel"
                }
            }
            GameItemType.Combo -> {
                if (!GameDataManager.isMyItemMaxLevel(itemType)) {
                    val desc = context.getString(R.string.game_ui_item_desc_combo)
                    val cost = context.getString(R.string.game_ui_item_desc_cost)
                    val costStr = String.format(cost, StringUtil.getCommaNumber(itemInfo?.getCost(nextLevel) ?: 0))
                    "$desc $costStr"
                } else {
                    val desc = context.getString(R.string.game_ui_item_desc_combo)
                    val maxLevel = context.getString(R.string.game_ui_item_desc_max_level)
                    "$desc $maxLevel"
                }
            }
            GameItemType.Cross -> {
                if (!GameDataManager.isMyItemMaxLevel(itemType)) {
                    val desc = context.getString(R.string.game_ui_item_desc_cross)
                    val cost = context.getString(R.string.game_ui_item_desc_cost)
                    val costStr = String.format(cost, StringUtil.getCommaNumber(itemInfo?.getCost(nextLevel) ?: 0))
                    "$desc $costStr"
                } else {
                    val desc = context.getString(R.string.game_ui_item_desc_cross)
                    val maxLevel = context.getString(R.string.game_ui_item_desc_max_level)
                    "$desc $maxLevel"
                }
            }
            GameItemType.Pig -> {
                val msg = context.getString(R.string.game_ui_item_desc_pig)
                String.format(msg, StringUtil.getCommaNumber(itemInfo?.getEffect(1)?.toInt() ?: 0), StringUtil.getCommaNumber(itemInfo?.getCost(0) ?: 0))
            }
            GameItemType.Master -> {
                // Master hides the recharge button and relabels OK, and its string goes through
                // String.format with no arguments.
                btnRecharge.visibility = View.GONE
                btnOK.setText(R.string.ok)
                String.format(context.getString(R.string.game_ui_item_desc_master))
            }
            else -> null
        }
        // Newlines become <BR/> before the HTML conversion, because HTML rendering would otherwise
        // collapse them.
        tvMessage.text = message!!.replace("\n", "<BR/>").toHtml
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registering on attach and removing on detach limits event delivery to the time the popup
        // is in a window.
        EventDispatcher.registerObserver(85, this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventDispatcher.unregisterObserver(85, this)
    }

    override fun onEventDispatched(eventId: Int, param: Any?) {
        // Every dispatch of event 85 refreshes the whole popup, whatever its eventId or param.
        updateControls()
        if (itemType == GameItemType.Pig || itemType == GameItemType.MagicPortion) {
            if (GameDataManager.getMyItemCount(itemType) > 0) {
                // closeResult is set to -1 before dismiss runs, and event 88 carrying the item
                // type is sent after it.
                closeResult = -1
                dismiss()
                EventDispatcher.dispatchEvent(88, itemType)
            }
        }
    }
}
