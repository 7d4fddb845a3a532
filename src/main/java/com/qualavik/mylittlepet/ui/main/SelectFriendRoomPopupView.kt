/*
 * Shows a popup with a strip of 14 room slots, colors 1 to 14, for browsing another user's rooms.
 * createView inflates the layout, binds the annotated views, adds one slot per color and then
 * selects the current room. Tapping a slot goes through selectRoom, which rejects colors with no
 * matching UserRoomInfo and otherwise refreshes the panel through updateRoomControls. The move
 * button records the selection as current, sends command 22 with that room's roomNo to the
 * listener and closes the popup. updateRoomControls reads exactly 14 tagged children, so it only
 * works after createView has added them.
 */
package com.qualavik.mylittlepet.ui.main

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.pattern.OnUICommandListener
import com.qualavik.appframework.popup.LightPopupView
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.appframework.util.dp2px
import com.qualavik.appframework.util.singleClick
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.data.UserPetInfo
import com.qualavik.mylittlepet.data.UserRoomInfo
import com.qualavik.mylittlepet.global.Constants

class SelectFriendRoomPopupView(context: Context, controller: LightPopupViewController,
                                listener: OnUICommandListener, var roomInfos: Array<UserRoomInfo>,
                                currentRoomInfo: UserRoomInfo, var petInfos: Array<UserPetInfo>, var userName: String) : LightPopupView(context, controller)
{
    /**
     * These lateinit views are filled by AnnotationUtil.connectViewIds in createView, so reading
     * them before that throws.
     */
    @SetViewId(R.id.layer_container) lateinit var container: LinearLayout
    @SetViewId(R.id.layer_control_panel) lateinit var vControlPanel: View
    @SetViewId(R.id.tv_room_name) lateinit var tvRoomName: TextView
    @SetViewId(R.id.tv_room_pet_count) lateinit var tvRoomPetCount: TextView
    @SetViewId(R.id.btn_move_room) lateinit var btnMoveRoom: View
    @SetViewId(R.id.tv_message) lateinit var tvMessage: TextView

    // 현재 방 (서버)
    var currentColor = 1
    // 지금 선택된 방
    var selectedColor = 1

    init
    {
        this.listener = listener
        // The room passed in becomes the starting selection when createView runs.
        currentColor = currentRoomInfo.color
    }

    /**
     * Linear search that returns the first room with this color. Null means the user does not own
     * that color, and the slot dimming and the selection guard both depend on that.
     */
    fun getRoomInfoByColor(color: Int): UserRoomInfo?
    {
        for (info in roomInfos)
        {
            if (color == info.color)
                return info
        }
        return null
    }

    /**
     * Counts only pets with status 1 in the given room. For example, pets (status 1, room 3) and
     * (status 0, room 3) give 1 for room 3.
     */
    fun getPetCountByRoomNo(no: Int): Int
    {
        var count = 0
        for (info in petInfos)
        {
            if (info.status == 1 && info.roomNo == no)
                count++
        }
        return count
    }

    /**
     * If roomInfos is empty the loop never runs and roomInfos[0] throws.
     */
    fun getDefaultRoomInfo(): UserRoomInfo
    {
        for (info in roomInfos)
        {
            if (info.isDefault)
                return info
        }
        // 디폴트룸 정보가 없으면 첫번째 방을 반환한다
        return roomInfos[0]
    }

    override fun createView(): View
    {
        val inflater = LayoutInflater.from(context)
        val contentView = ControlUtil.safeInflate(inflater, R.layout.popup_select_friend_room, null)
        _contentView = contentView
        AnnotationUtil.connectViewIds(this, contentView)

        var message = context.getString(R.string.myroom_ui_watch_other_rooms)
        message = String.format(message, userName)
        tvMessage.text = message

        // Any earlier selection is dropped and the strip reopens on the current room.
        selectedColor = currentColor
        // Slots are added in color order, so child index i holds color i + 1. updateRoomControls
        // relies on this.
        for (i in 1..14)
        {
            addRoomControl(inflater, container, i)
        }
        // If the current color is not owned, selectRoom shows a message and updateRoomControls is
        // not run.
        selectRoom(selectedColor)

        // Colors above 8 may sit off screen, so the strip scrolls to its end with a 10 ms delay
        // and up to 50 attempts.
        if (selectedColor > 8)
        {
            scrollToLast(10, 50)
        }

        return contentView
    }

    @OnClick(R.id.btn_move_room)
    fun onMoveRoomClick()
    {
        // Setting currentColor first makes the refreshed panel hide the move button.
        currentColor = selectedColor
        updateRoomControls()

        // 현재 선택한 방의 roomNo로 이동한다
        val info = getRoomInfoByColor(selectedColor) ?: return
        fireUICommand(22, null, info.roomNo)
        closePopupView()
    }

    @OnClick(R.id.iv_close)
    fun onCloseClick()
    {
        closePopupView()
    }

    /**
     * The remaining attempt count travels in the command tag and drops by one per attempt.
     * Retrying stops at zero, when the popup is detached, or once scrollX reaches needWidth. For
     * example, with 108 px slots, 108 × 14 = 1512, and a 900 px view, the target is 612.
     */
    fun scrollToLast(delay: Long, retry: Int)
    {
        if (retry == 0)
            return
        DelayCommand(delay).tag(retry).listener { command ->
            if (!isAttached)
                return@listener

            val scrollView = contentView.findViewById<HorizontalScrollView>(R.id.scroll_view)
            val currentX: Float = scrollView.scrollX.toFloat()
            val needWidth = 36f.dp2px * 14 - scrollView.width
            if (currentX < needWidth)
            {
                scrollView.scrollTo(needWidth.toInt(), 0)
                // 스크롤이 적용될 때까지 여러번 재시도 한다
                scrollToLast(10, command.tag as Int - 1)
            }

        }.execute()
    }

    private fun addRoomControl(inflater: LayoutInflater, layout: LinearLayout, color: Int)
    {
        val view = ControlUtil.safeInflate(inflater, R.layout.view_friend_room, null)
        // The color tag is read back by the click handler and by updateRoomControls.
        view.tag = color

        val iv = view.findViewById<ImageView>(R.id.iv_room)
        iv.setImageResource(Constants.getRoomImageRes(color))

        val lp = LinearLayout.LayoutParams(36f.dp2px, LinearLayout.LayoutParams.MATCH_PARENT)
        layout.addView(view, lp)

        view.singleClick { v ->
            val selected = v.tag as Int
            if (selected == selectedColor)
                return@singleClick

            selectRoom(selected)
        }

        val info = getRoomInfoByColor(color)
        // Unowned slots are dimmed but still clickable. selectRoom is what rejects them.
        view.alpha = if (info != null) 1.0f else 0.15f
    }

    private fun updateRoomControls()
    {
        val isCurrentRoom = (selectedColor == currentColor)

        var defaultRoomColor = getDefaultRoomInfo().color

        // The panel is shown before the ownership check, so an unowned selection leaves it visible
        // with stale text.
        vControlPanel.visibility = View.VISIBLE

        val info = getRoomInfoByColor(selectedColor) ?: return

        tvRoomName.text = info.roomName
        tvRoomPetCount.text = getPetCountByRoomNo(info.roomNo).toString()
        btnMoveRoom.visibility = if (isCurrentRoom) View.GONE else View.VISIBLE

        // Assumes exactly 14 children, as added by createView.
        for (i in 0 until 14)
        {
            val v = container.getChildAt(i)
            val color = v.tag as Int
            val isSelected = selectedColor == color
            val iv = v.findViewById<ImageView>(R.id.iv_room)
            iv.isSelected = isSelected

            val isDefault = (defaultRoomColor == color)
            v.findViewById<View>(R.id.tv_default).visibility = if (isDefault) View.VISIBLE else View.INVISIBLE
        }
    }

    private fun selectRoom(color: Int)
    {
        // 가지고 있지 않은 방은 선택할 수 없다!
        if (getRoomInfoByColor(color) == null)
        {
            val msg = context.getString(R.string.myroom_ui_room_not_yet)
            baseActivity?.showMessage(msg)
            return
        }

        selectedColor = color
        updateRoomControls()
    }
}
