/*
 * Shows the user's pets grouped by room, leaving out the room given by roomNo, so one pet can be
 * picked to move there. createView inflates and binds the layout, then builds the list through
 * initPetList, addRoomPets and addPetView, one row per room and one tile per pet. Tapping a tile
 * stores it in movingView and fires UI command 24 with the tile's pet info. The popup listens for
 * event 59 only between show and dismiss. When that event arrives, handlePetMoved dims the stored
 * tile and lowers the count in its room row by one.
 */
package com.qualavik.mylittlepet.ui.main

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.OnEventDispatchedListener
import com.qualavik.appframework.pattern.OnUICommandListener
import com.qualavik.appframework.popup.LightPopupView
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.appframework.util.dp2px
import com.qualavik.appframework.util.singleClick
import com.qualavik.appframework.util.StringUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.data.UserPetInfo
import com.qualavik.mylittlepet.data.UserRoomInfo
import com.qualavik.mylittlepet.global.Constants
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.pet.ObjResManager

class MovePetPopupView(context: Context, controller: LightPopupViewController, listener: OnUICommandListener
                        , val roomNo: Int) : LightPopupView(context, controller), OnEventDispatchedListener {
    /**
     * These lateinit views are filled by AnnotationUtil.connectViewIds in createView, so reading
     * them before that throws UninitializedPropertyAccessException.
     */
    @SetViewId(R.id.pet_container) lateinit var container: LinearLayout
    @SetViewId(R.id.tv_message) lateinit var tvMessage: TextView

    /**
     * The pet tile tapped last; it is set by the click handler and read by handlePetMoved, and it
     * stays set after it is handled.
     */
    var movingView: View? = null

    init {
        this.listener = listener
    }

    override fun onEventDispatched(eventId: Int, param: Any?) {
        // 59: a pet has been moved
        if (eventId == 59) {
            handlePetMoved()
        }
    }

    override fun createView(): View {
        val inflater = LayoutInflater.from(context)
        val v = ControlUtil.safeInflate(inflater, R.layout.popup_move_my_pet, null)

        // initPetList looks up tv_empty through contentView, so the content view is assigned
        // first.
        _contentView = v
        // This must run before initPetList, which uses container.
        AnnotationUtil.connectViewIds(this, v)

        initPetList()
        // When no room gave a row, the message is hidden while initPetList shows tv_empty instead.
        val noPets = container.childCount == 0
        // The room pets will move into; its name fills the format placeholder of the description
        // string.
        val curRoom = MyProfile.mpRooms.findMyRoomByNo(roomNo)!!
        tvMessage.text = context.getString(R.string.myroom_ui_call_pet_desc).format(curRoom.roomName)
        tvMessage.visibility = if (noPets) View.GONE else View.VISIBLE


        return v
    }

    @OnClick(R.id.btn_close)
    fun onCloseClick() {
        closePopupView()
    }

    override fun show() {
        super.show()
        // The observer is registered only once the popup is shown and is removed again in dismiss.
        EventDispatcher.registerObserver(59, this)
    }

    override fun dismiss() {
        // Repeated dismiss calls return here, skipping the unregister and the base dismiss.
        if (dismissed) return
        EventDispatcher.unregisterObserver(59, this)
        super.dismiss()
    }

    private fun handlePetMoved() {
        // Events that arrive after the popup is detached are ignored.
        if (isAttached == false) return
        movingView?.let { sv ->
            sv.parent ?: return
            sv.parent.parent ?: return
            sv.parent.parent.parent ?: return
            sv.parent.parent.parent.parent ?: return

            // Dimmed to 15% opacity and disabled, so a pet already moved can't be tapped again.
            sv.alpha = 0.15f
            sv.isEnabled = false

            // 수량 '-1'
            var tvPetCount = (sv.parent.parent.parent.parent as View).findViewById<View>(R.id.tv_pet_count) as TextView
            // The count is read back from the label, so a label of "3" becomes "2".
            var cnt = tvPetCount.text.toString().toInt()
            cnt--
            tvPetCount.text = cnt.toString()
        }
    }

    private fun initPetList() {
        // Clears old rows so a rebuild doesn't add the same rooms twice.
        container.removeAllViews()

        // Each color value from 1 to 14 maps to at most one room; rooms that are missing, the
        // target room and rooms with no pets are skipped, so rows appear in color order.
        for ( i in 1 .. 14 ) {
            val curRoom = MyProfile.mpRooms.findMyRoomByColor(i) ?: continue
            if (roomNo == curRoom.roomNo) continue

            val petInfos = getRoomPets(curRoom.roomNo)
            if (petInfos.size == 0) continue
            addRoomPets(curRoom, petInfos)
        }

        val noPets = container.childCount == 0
        // tv_empty is visible only when no room row was added.
        contentView.findViewById<View>(R.id.tv_empty).visibility = if (noPets) View.VISIBLE else View.GONE
    }

    /**
     * Builds one room row: a header with the name in the room's color, pet count, room image and
     * default marker, then one tile per pet.
     */
    private fun addRoomPets(roomInfo: UserRoomInfo, petInfos : ArrayList<UserPetInfo> ) {
        val inflater = LayoutInflater.from(context)
        val line = ControlUtil.safeInflate(inflater, R.layout.row_room_pets, null) as LinearLayout
        val lineContainer = line.findViewById<View>(R.id.room_pet_container) as LinearLayout

        container.addView(line, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        (line.findViewById<View>(R.id.tv_room_name) as TextView).let { tv ->
            tv.text = roomInfo.roomName
            tv.setTextColor(Constants.getRoomColor(roomInfo.color))
        }
        (line.findViewById<View>(R.id.tv_pet_count) as TextView).let { tv ->
            tv.text = StringUtil.getCommaNumber(petInfos.size)
        }
        (line.findViewById<View>(R.id.iv_room) as ImageView).let {
            it.setImageResource(Constants.getRoomImageRes(roomInfo.color))
        }
        (line.findViewById<View>(R.id.tv_default)).let {
            // INVISIBLE keeps the marker's space in the layout for rooms that aren't the default.
            it.visibility = if (roomInfo.isDefault==true) View.VISIBLE else View.INVISIBLE
        }

        for ( p in petInfos ) {
            addPetView(inflater, lineContainer, p)
        }
    }
    /**
     * The UserPetInfo is kept as the tile's tag so the click handler can pass it with the command.
     */
    private fun addPetView ( inflater: LayoutInflater, line: LinearLayout, petInfo: UserPetInfo) {
        val v = ControlUtil.safeInflate(inflater, R.layout.row_room_pet, null)
        (v.findViewById<View>(R.id.tv_pet_item) as TextView).text = petInfo.name

        val imgView = v.findViewById<View>(R.id.iv_pet_face) as ImageView
        // The icon file name comes from the pet id, for example petId 7 gives "pet_large_7.png";
        // R.drawable.pet_large_default is passed as the default resource.
        val it = ObjResManager.loadPetIconBitmap(petInfo.petId, "pet_large_${petInfo.petId}.png", R.drawable.pet_large_default)
        imgView.setImageBitmap(it)
        v.tag = petInfo

        // The tile is stored before the command fires, so the later event 59 knows which tile to
        // dim.
        v.singleClick {
            movingView = it
            fireUICommand(24, it.tag)
        }
        // Each tile is 65 dp wide and as tall as the room's pet container.
        line.addView(v, LinearLayout.LayoutParams(65f.dp2px, LinearLayout.LayoutParams.MATCH_PARENT))
    }

    /**
     * Keeps the pets whose roomNo matches, in the order getMyPetInfos returns them; the list is
     * empty when none match.
     */
    private fun getRoomPets(no: Int): ArrayList<UserPetInfo> {
        val arr = ArrayList<UserPetInfo>()
        MyProfile.mpPets.getMyPetInfos().let {
            it.forEach { it1 ->
                if (no == it1.roomNo ) arr.add(it1)
            }
        }
        return arr
    }
}
