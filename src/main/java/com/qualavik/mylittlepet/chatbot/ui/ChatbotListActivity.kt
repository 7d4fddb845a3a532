/*
 * Shows chatbot doctors from ChatbotRawData.hellopets in a RecyclerView, with doctors whose pet
 * the user owns first and then by latest chat time. Setup binds views, registers for events 1023
 * and 25, and starts the data reload and love-point commands. Each resume and each of those events
 * reruns ListChatRoomCommand. Its result is merged into roomMap, and updateItems then sorts the
 * doctors and replaces the adapter list. Owned-pet rows open DoctorActivity when tapped; other
 * rows open an info popup.
 */
package com.qualavik.mylittlepet.chatbot.ui

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.OnEventDispatchedListener
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.base.BaseAppActivity
import com.qualavik.mylittlepet.base.BaseItemAdapter
import com.qualavik.mylittlepet.base.LayoutViewHolder
import com.qualavik.mylittlepet.chatbot.command.UpdateLovePointsCommand
import com.qualavik.mylittlepet.chatbot.data.ChatbotRawData
import com.qualavik.mylittlepet.chatbot.data.Doctor
import com.qualavik.mylittlepet.chatbot.db.ChatRoom
import com.qualavik.mylittlepet.chatbot.db.ListChatRoomCommand
import com.qualavik.mylittlepet.global.Constants
import com.qualavik.mylittlepet.global.MyProfile

class ChatbotListActivity : BaseAppActivity(), OnEventDispatchedListener {

    @SetViewId(R.id.listView) lateinit var listView: RecyclerView
    /**
     * Rows use the inner ChatbotItemViewHolder, so binding can read roomMap and clicks can call
     * showDoctor on this activity.
     */
    val adapter: BaseItemAdapter<Doctor> = object : BaseItemAdapter<Doctor>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ChatbotItemViewHolder(parent)
    }
    /**
     * Rooms are stored under roomId but read back with a doctor id, so sorting and binding depend
     * on those ids matching. Entries are only added or overwritten, so a room missing from a later
     * result keeps its earlier entry.
     */
    var roomMap = hashMapOf<String, ChatRoom>()

    override fun initContentView() {
        connectViewIds()
        listView.adapter = adapter

        // These are the same ids removed in onDestroy, and both lead to the same room reload in
        // onEventDispatched.
        EventDispatcher.registerObserver(1023, this)
        EventDispatcher.registerObserver(25, this)

        ChatbotRawData.tryReload()
        UpdateLovePointsCommand().execute()
        resetChatbotNew()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventDispatcher.unregisterObserver(1023, this)
        EventDispatcher.unregisterObserver(25, this)
    }

    override fun onContentViewResume() {
        super.onContentViewResume()
        // Reloading on every resume refreshes last messages and times whenever this screen comes
        // back to the front.
        reloadRoomList()
    }

    @OnClick(R.id.btnClose)
    fun onCloseClick(v: View) {
        finish()
    }

    @OnClick(R.id.btnRecharge)
    fun onRechargeClick(v: View) {
        val popup = NoTokenPopupView(this, popupController, null)
        popup.show()
    }

    @OnClick(R.id.btnDefChatbot)
    fun onDefChatbotClick() {
        // If the default id has no matching doctor, the click does nothing.
        val doctor = ChatbotRawData.findDoctor(Constants.defChatbotId)?: return
        showDoctor(doctor)
    }

    private fun showDoctor(doctor: Doctor) {
        val intent = Intent(this, DoctorActivity::class.java)
        intent.putExtra("doctor", doctor)
        startActivity(intent)
    }

    private fun resetChatbotNew() {
        // The flag defaults to true, so event 1027 is sent only while the flag is unset or true;
        // after that it stays false and nothing is dispatched.
        if (PrefUtil.getBoolValue("chatbot.new", true)) {
            PrefUtil.setBoolValue("chatbot.new", false)
            EventDispatcher.dispatchEvent(1027, null)
        }
    }

    private fun reloadRoomList() {
        ListChatRoomCommand().listener { cmd -> handleListChatRoomCommand(cmd as ListChatRoomCommand) }.execute()
    }

    private fun handleListChatRoomCommand(cmd: ListChatRoomCommand) {
        // The command reports back asynchronously, so the screen may already be gone; returning
        // here avoids touching its views.
        if (isActivityDestroyed) return

        // On failure roomMap and the shown list stay as they were.
        if (!cmd.isSucceeded) {
            showMessage(cmd.errorMsg)
            return
        }
        // A null result skips the merge, but updateItems still runs and re-sorts using the rooms
        // already known.
        cmd.result?.let {
            for (room in it) {
                roomMap[room.roomId] = room
            }
        }
        updateItems()
    }

    override fun onEventDispatched(eventId: Int?, param: Any?) {
        when(eventId) {
            1023, 25 -> handleChatBotListChanged()
        }
    }

    private fun handleChatBotListChanged() {
        reloadRoomList()
    }

    private fun updateItems() {
        // 친밀도와 상관없이 반려견이 선택되어 있는 챗봇들을 상단에 위치시킴.
        val list = ChatbotRawData.hellopets.filter { !Constants.isDefaultChatbotId(it.id) }
            .sortedWith(Comparator { o1, o2 ->
                val petId1 = o1.petId?: ""
                // A null petId becomes "", and that value is used for both the ownership check and
                // the tie-break.
                val petId2 = o2.petId?: ""

                val hasPet1 = MyProfile.mpPets.hasPetId(petId1)
                val hasPet2 = MyProfile.mpPets.hasPetId(petId2)

                // A doctor with no room counts as time 0, so within the same ownership group it
                // sorts after any doctor with a positive chat time.
                val lastTime1 = roomMap[o1.id]?.lastTime?: 0L
                val lastTime2 = roomMap[o2.id]?.lastTime?: 0L

                // For example, if only o1's pet is owned, o1 comes first whatever either chat time
                // is.
                if (hasPet1 && !hasPet2) {
                    return@Comparator -1
                }
                else if (!hasPet1 && hasPet2) {
                    return@Comparator 1
                }
                else {
                    // 두 반려견의 펫상태가 같을 경우
                    if (lastTime1 == lastTime2) return@Comparator petId1.compareTo(petId2)
                    // The times are compared in reverse, so the newest comes first: with lastTime1
                    // 500 and lastTime2 900 this returns 1 and o2 goes ahead. Equal times fall
                    // back to ascending petId string order.
                    return@Comparator lastTime2.compareTo(lastTime1)
                }
            })
        // clear replaces the whole list, so each reload rebuilds the order from scratch.
        adapter.addList(list, clear = true, notify = true)
    }

    inner class ChatbotItemViewHolder(parent: ViewGroup): LayoutViewHolder(parent, R.layout.row_chatbot_list) {
        @SetViewId(R.id.tvName) lateinit var tvName: TextView
        @SetViewId(R.id.tvDate) lateinit var tvDate: TextView
        @SetViewId(R.id.tvPetDesc) lateinit var tvPetDesc: TextView
        @SetViewId(R.id.ivProfile) lateinit var ivProfile: ImageView
        @SetViewId(R.id.llLastChat) lateinit var llLastChat: View
        @SetViewId(R.id.tvLastMessage) lateinit var tvLastMessage: TextView
        @SetViewId(R.id.tvLovePoint) lateinit var tvLovePoint: TextView
        @SetViewId(R.id.btnInfo) lateinit var btnInfo: TextView

        /**
         * Set at the end of bindData so the click handlers act on the doctor this row currently
         * shows.
         */
        var doctor: Doctor? = null

        override fun initViewHolder() {

        }

        override fun bindData(index: Int) {
            val doctor = adapter.getItem(index)
            tvName.text = doctor.nickname
            Constants.setChatbotListGifImage(ivProfile, doctor.imageUrl, doctor)

            val hasPet = MyProfile.mpPets.hasPetId(doctor.petId?: "")
            if (hasPet) {
                tvPetDesc.visibility = View.GONE
                llLastChat.visibility = View.VISIBLE
                tvLovePoint.visibility = View.VISIBLE
                btnInfo.visibility = View.GONE

                // A room whose last message is empty is shown the same way as a missing room: the
                // intro with a blank date.
                roomMap[doctor.id]?.let {
                    if (it.lastMessage.isNullOrEmpty()) {
                        tvLastMessage.text = doctor.intro
                        tvDate.text = ""
                    }
                    else {
                        tvLastMessage.text = it.lastMessage
                        tvDate.text = Constants.getChatbotListTime(it.lastTime)
                    }
                } ?: run {
                    tvLastMessage.text = doctor.intro
                    tvDate.text = ""
                }
                tvLovePoint.text = "${doctor.heartStr} ${doctor.lovePointStr}"
            }
            else {
                tvPetDesc.visibility = View.VISIBLE
                llLastChat.visibility = View.GONE
                tvLovePoint.visibility = View.GONE
                btnInfo.visibility = View.VISIBLE
                tvPetDesc.text = doctor.intro
            }

            this.doctor = doctor
        }

        @OnClick(R.id.llItem)
        fun onItemClick() {
            // Ownership is checked again at click time, so it follows the current profile rather
            // than the state when the row was bound.
            val hasPet = MyProfile.mpPets.hasPetId(doctor?.petId?: "")
            if (hasPet) {
                doctor?.let {
                    showDoctor(it)
                }
            }
            else {
                onInfoClick()
            }
        }

        @OnClick(R.id.btnInfo)
        fun onInfoClick() {
            // The outer activity is passed as the popup's context together with its
            // popupController.
            val popup = DoctorInfoPopupView(this@ChatbotListActivity, popupController, doctor!!)
            popup.show()
        }
    }

    // MARK: Override
    override fun getContentLayoutId(): Int {
        return R.layout.activity_chatbot_list
    }

    override fun getScreenName(): String {
        return "ChatbotListActivity"
    }

}
