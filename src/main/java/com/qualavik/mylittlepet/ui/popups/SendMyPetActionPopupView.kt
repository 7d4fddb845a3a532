/*
 * Shows a cancellable popup listing the pet's General-type actions in a grid and lets the user
 * send one of them with a short message. createView binds the views, builds an adapter whose rows
 * each show an animated preview of the pet, and loads the actions. selectedIndex is shared by the
 * adapter's getView, onItemClick and onSendActionClick, so a tap changes the index and redraws the
 * grid. Only the selected cell plays its animation at full opacity. Sending uses the typed text,
 * or else the selected action's name from the hint, then fires command 5 with the action id and
 * closes.
 */
package com.qualavik.mylittlepet.ui.popups

import android.content.Context
import android.graphics.Point
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.GridView

import com.qualavik.appframework.analytics.AnalyticsManager
import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.pattern.OnUICommandListener
import com.qualavik.appframework.popup.LightPopupView
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.appframework.util.dp2px
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.data.UserPetInfo
import com.qualavik.mylittlepet.pet.ObjAction
import com.qualavik.mylittlepet.pet.ObjResManager
import com.qualavik.mylittlepet.pet.PetControl
import com.qualavik.mylittlepet.util.setTextView

class SendMyPetActionPopupView (context: Context, controller: LightPopupViewController, commandListener: OnUICommandListener, var petInfo: UserPetInfo) : LightPopupView(context, controller), AdapterView.OnItemClickListener {
    @SetViewId(R.id.grid_view)
    lateinit var gridView: GridView
    @SetViewId(R.id.et_message)
    lateinit var etMessage: EditText

    lateinit var adapter: ArrayAdapter<ObjAction>

    /**
     * Position of the chosen action in the adapter. It is reset to 0 in createView, so the first
     * action starts out selected.
     */
    var selectedIndex = 0;

    init {
        _isCancellable = true
        listener = commandListener
    }

    override fun createView(): View {
        AnalyticsManager.reportEvent("select_action");

        val view = safeInflate(R.layout.popup_send_pet_action)
        // Fills the @SetViewId fields from the inflated view; gridView and etMessage are used
        // below and must be bound first.
        AnnotationUtil.connectViewIds(this, view)

        // Resource id 0 is passed because getView inflates its own row layout rather than using
        // ArrayAdapter's default one.
        adapter = object: ArrayAdapter<ObjAction> (context, 0) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                var convertView = convertView
                if (convertView == null) {
                    convertView = safeInflate(R.layout.row_pet_action2, parent)
                }

                val item = adapter.getItem(position)!!

                val isSelected = selectedIndex == position
                val control = convertView.findViewById<View>(R.id.row_pet_control) as PetControl
                // Rows are recycled, so the PetControl is cleared and fully reconfigured on every
                // call; it may still hold another action from an earlier position.
                control.clearAll(true)
                control.isTouchable = false
                control.ignoreFrameScale = true
                // For example, on a 1080 px wide display where 56dp is 168 px, the x position is
                // (1080 - 168) / 6 = 152 and the y position is 61dp.
                control.moveObjPosition(Point((DisplayUtil.getDisplayWidth(false) - 56f.dp2px)/6, 61f.dp2px), true)
                control.canMove = false
                control.ignorePositionOffset = true
                control.fixedActionId = item.actionId
                control.needCache = false
                control.setResInfo("pet", petInfo.petId)
                val box = (convertView as ViewGroup)
                // Unselected cells dim their first child to half opacity and get the gray
                // background, so the selection is visible at a glance.
                box.getChildAt(0).alpha = if (isSelected) 1f else 0.5f
                box.setBackgroundResource(if (isSelected) R.drawable.bg_round_white_box else R.drawable.bg_round_gray_box)

                if (!isSelected) {
                    control.stopPlay()
                } else {
                    control.startPlay()
                }
                ControlUtil.setTextView(convertView, R.id.tv_row_title, item.name.toString())


                // Stores the ObjAction on the row itself, so the row carries its item along with
                // it.
                box.setTag(item)
                return convertView
            }
        }

        // 통상 type의 action만 본다.
        val resource = ObjResManager.loadObjResource(context, "pet", petInfo.petId)
        // A missing resource gives an empty array, which leaves the grid empty and the hint blank.
        val actions = resource?.getActionsByType(ObjAction.ActionType.General) ?: emptyArray()
        selectedIndex = 0
        // The hint shows the selected action's name and also serves as the default message when
        // the text field is left empty.
        etMessage.setHint(if (actions.size == 0) "" else  actions[0]!!.name.toString())
        adapter.addAll(actions.asList())
        gridView.adapter = adapter
        gridView.onItemClickListener = this
        etMessage.requestFocus()
        return view
    }

    @OnClick(2131296556)
    fun onSendActionClick() {
        var message = etMessage.text.toString()
        if (message.length == 0) message = etMessage.hint.toString()
        // With no actions, adapter.count is 0, so the default index 0 returns here and nothing is
        // sent.
        if (selectedIndex >= adapter.count) return
        val item = adapter.getItem(selectedIndex)!!
        closeResult = 1
        fireUICommand(5, message, item.actionId)
        closePopupView()
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        // notifyDataSetChanged redraws every visible row, so the previous cell stops animating and
        // the new one starts.
        selectedIndex = position
        adapter.notifyDataSetChanged()
        val item = adapter.getItem(position)!!
        etMessage.setHint(item.name.toString())
    }
}
