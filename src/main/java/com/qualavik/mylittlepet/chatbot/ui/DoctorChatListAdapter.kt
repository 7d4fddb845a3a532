/*
 * Shows one doctor's chat room as a list whose position 0 holds the newest message, so older
 * messages sit at higher positions. Chat changes arrive as dispatched events once notifyAttach has
 * registered the adapter, and each handler ignores chats from other rooms. Older pages load
 * through requestList when binding nears the end of the list, with at most one ListChatCommand
 * pending at a time. In capture mode, taps select a half-open range of positions, and each bound
 * row draws its selection state.
 */
package com.qualavik.mylittlepet.chatbot.ui

import android.view.ViewGroup
import android.widget.Toast
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.OnEventDispatchedListener
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.base.BaseItemAdapter
import com.qualavik.mylittlepet.base.BaseItemViewHolder
import com.qualavik.mylittlepet.chatbot.data.Doctor
import com.qualavik.mylittlepet.chatbot.db.Chat
import com.qualavik.mylittlepet.chatbot.db.ChatRoom
import com.qualavik.mylittlepet.chatbot.db.ListChatCommand
import com.qualavik.mylittlepet.chatbot.db.ResetUnreadCommand

open class DoctorChatListAdapter(val doctor : Doctor, val isTemp : Boolean = false, val isReverse: Boolean = true)
    : BaseItemAdapter<Chat>(), OnEventDispatchedListener {
    /**
     * Makes registration idempotent, and list results are dropped while it is false, so results
     * arriving after notifyDetach are ignored.
     */
    var isAttached = false
    var idSerial = 0
    /**
     * Non-null while a list request is pending; requestList and the paging check in
     * onBindViewHolder both skip while it is set.
     */
    var listCommand: ListChatCommand? = null
    var newSessionId = 0
    /**
     * Paging cursor taken from the last list result; while it is 0, binding requests no older
     * page, and a reload starts again from 0.
     */
    var prevUid = 0
    var chatRoom = ChatRoom(doctor.id)
    /**
     * Passed to onListReloaded and cleared after the first successful reload.
     */
    var isInitialList = true

    /**
     * Changing the mode empties the selection range and redraws every row, since each row shows
     * mode and selection state.
     */
    var captureMode : Boolean = false
        set(v) {
            if (field == v) return
            field = v
            firstSelectedPos = 0
            lastSelectedPos = 0
            notifyDataSetChanged()
        }

    var invert : Boolean = false
        set(v) {
            if (field == v) return
            field = v
            notifyDataSetChanged()
        }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseItemViewHolder {
        val holder: BaseItemViewHolder = if (viewType == 0) {
            // View type 0 uses the other party's row layout and any other type uses the user's;
            // isCapturing is copied only when a holder is created.
            DoctorChatViewHolder(parent, R.layout.row_ai_chat, doctor).apply { isCapturing = this@DoctorChatListAdapter.isCapturing }
        } else {
            DoctorChatViewHolder(parent, R.layout.row_my_chat, doctor).apply { isCapturing = this@DoctorChatListAdapter.isCapturing }
        }
       return holder
    }

    override fun onBindViewHolder(holder: BaseItemViewHolder, position: Int) {
        // Because the list runs newest first, the item at position + 1 is the older neighbour; the
        // oldest row gets null.
        val prevItem = if (position >= items.size - 1) null else items[position + 1]
        val viewHolder = holder as DoctorChatViewHolder
        viewHolder.isLast = position == 0
        viewHolder.bindData(position, prevItem, getItem(position), captureMode, invert, newSessionId)
        if (isCaptureMode() == true) {
            val s = firstSelectedPos
            val e = lastSelectedPos
            val cur = position
            val selected = (cur < e && s<=cur)  // seletecd range [ firstSelectedPos, lastSelectedPos )
            // Besides selection, the row learns whether it is the range's end (e - 1) or start
            // (s).
            viewHolder.updateCaptureInfo(selected, (selected && (cur == e-1)), (selected && (cur == s)))
        }

        // Binding one of the last five rows fetches the next older page, e.g. with 60 items,
        // binding position 55.
        if (listCommand == null && prevUid != 0 && position >= items.size - 5)
            requestList(false)
    }


    override fun getItemViewType(position: Int): Int {
        // Throws if the position has no item; msgType also picks the layout in onCreateViewHolder.
        return getItem(position)!!.msgType
    }

    fun notifyAttach() {
        if (isAttached) return
        isAttached = true
        // Each id registered here must be unregistered in notifyDetach, and each is handled in
        // onEventDispatched.
        EventDispatcher.registerObserver(1001, this)
        EventDispatcher.registerObserver(1000, this)
        EventDispatcher.registerObserver(1002, this)
        EventDispatcher.registerObserver(1003, this)
        EventDispatcher.registerObserver(1015, this)
    }

    fun notifyDetach() {
        if (!isAttached) return
        isAttached = false
        EventDispatcher.unregisterObserver(1001, this)
        EventDispatcher.unregisterObserver(1000, this)
        EventDispatcher.unregisterObserver(1002, this)
        EventDispatcher.unregisterObserver(1003, this)
        EventDispatcher.unregisterObserver(1015, this)
    }


    open protected fun handleChatAdded(chat: Chat) {
        if (chat.roomId != doctor.id) return
        items.add(0, chat)
        notifyItemInserted(0)
        // The previous newest row moves to position 1 and is no longer last, so it is rebound.
        if (items.size > 1) notifyItemChanged(1)
    }

    open protected fun handleChatUpdated(chat: Chat) {
        if (chat.roomId != doctor.id) return
        // A chat not already in the list is ignored rather than inserted.
        val pos = items.indexOf(chat)
        if (pos == -1) return
        items.removeAt(pos)
        items.add(pos, chat)
        notifyDataSetChanged()
        if (chat.state == 4) ResetUnreadCommand(chatRoom).execute()
    }

    open protected fun handleChatRemoved(chat: Chat) {
        if (chat.roomId != doctor.id) return
        val pos = items.indexOf(chat)
        if (pos == -1) return
        items.removeAt(pos)
        notifyItemRemoved(pos)
        // The newer neighbour's older item changed; if the newest row went, the next one becomes last.
        if (pos > 0) notifyItemChanged(pos - 1)
        else if (items.isNotEmpty()) notifyItemChanged(0)
    }



    fun generateSerial() : Int {
        idSerial += 1
        return idSerial
    }

    fun requestList(isReload : Boolean) {
        if (listCommand != null) return
        // A reload starts from 0 and a page request from prevUid; the flag travels in data so the
        // result handler knows which it was.
        listCommand = ListChatCommand(chatRoom, if (isReload) 0 else prevUid, 60, false).apply {
            data(isReload)
            listener { cmd ->
                listCommand = null
                if (isAttached) handleListChatCommand(cmd as ListChatCommand)
            }
            execute()
        }
    }

    private fun handleListChatCommand(command: ListChatCommand) {
        if (!command.isSucceeded) return
        val isReload = command.data as Boolean
        // Stores the cursor for the next older page.
        prevUid = command.resultPrevUid
        addList(command.result, isReload, true)
        if (isReload) {
            ResetUnreadCommand(chatRoom).execute()  // 새로 불러올 때 읽음 처리
            onListReloaded(isInitialList)
            isInitialList = false
        }
    }

    private fun handleRemoveChatRoom(room : ChatRoom) {
        if (room.roomId != chatRoom.roomId) return
        items.clear()
        notifyDataSetChanged()

        // The pending request is cancelled and forgotten so a new one can start.
        listCommand?.let {
            it.cancel()
            listCommand = null
        }
    }

    override fun onEventDispatched(eventId: Int, param: Any) {
        when (eventId) {
            1000 -> handleChatAdded(param as Chat)
            1001 -> handleChatUpdated(param as Chat)
            1002 -> handleChatRemoved(param as Chat)
            1003 -> handleRemoveChatRoom(param as ChatRoom)
            1015 -> handleSelectCaptureItem(param as Chat) // 클릭한 채팅 메시지 선택/해제 처리
        }
    }

    // 캡처모드 처리
    var isCapturing = false
    /**
     * Selection is the half-open range [firstSelectedPos, lastSelectedPos); equal values mean
     * nothing is selected.
     */
    var firstSelectedPos = 0
    var lastSelectedPos = 0
    open fun isCaptureMode() = captureMode

    open fun handleSelectCaptureItem(chat: Chat?) {
        val pos = items.indexOf(chat)
        if (pos == -1) return

        val s = firstSelectedPos
        val e = lastSelectedPos
        val cur = pos

        // A tap inside the range trims it from the nearer end: with [2,6), tapping 3 gives [4,6)
        // and tapping 5 gives [2,5).
        if (cur in s until e) {
            if (cur - s < e - cur) firstSelectedPos = cur + 1
            else                   lastSelectedPos = cur
        } else if (s == e) {
            // With no selection, the tapped row alone becomes the range.
            firstSelectedPos = cur
            lastSelectedPos = cur + 1
        } else if (cur < s) {
            // Extending downward keeps at most MAX_SEL_COUNT rows: with e = 40, tapping 5 yields
            // firstSelectedPos = 10.
            firstSelectedPos = cur
            if (e - firstSelectedPos > MAX_SEL_COUNT) firstSelectedPos = e - MAX_SEL_COUNT
        } else {
            // Extending upward is capped the same way, counting from the start.
            lastSelectedPos = cur + 1
            if (lastSelectedPos - s > MAX_SEL_COUNT) lastSelectedPos = s + MAX_SEL_COUNT
        }

        notifyDataSetChanged()
        onSelectionChange()

        // The toast reports the new selected count.
        val context = AppInstance.context
        Toast.makeText(context,
            String.format(context.getString(R.string.chat_sel_count), lastSelectedPos - firstSelectedPos),
            Toast.LENGTH_SHORT).show()
    }

    open fun getSelectedCount() : Int = lastSelectedPos - firstSelectedPos

    protected open fun onSelectionChange() { }

    fun lastMyMessage() : Chat? {
        val lastMyChat = items.firstOrNull() {  // 역순 적용상태라서 마지막 채팅 메시지는 0번부터 가능
            // msgType 1 is a non-zero type, so these rows use the user's layout.
            it.msgType == 1
        }
        return lastMyChat
    }

    fun lastMyMessageList() : ArrayList<Chat>? {
        val chat = lastMyMessage()
        // Returns null rather than an empty list when the user has no message here.
        return if (chat != null) arrayListOf( chat ) else null
    }

    protected open fun onListReloaded(isInitial : Boolean) {
    }

    companion object {
        val MAX_SEL_COUNT = 30
    }

}
