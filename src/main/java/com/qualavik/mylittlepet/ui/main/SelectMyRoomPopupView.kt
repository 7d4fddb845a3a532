/*
 * A popup that shows 14 room slots by color in a horizontal strip and lets the user pick one. An
 * unowned slot shows a naming panel for buying it; an owned slot shows controls to move there,
 * make it the default, call pets or rename it. createView builds the slots and selects the color
 * passed in, and every later selection, server response or dispatched event redraws through
 * updateRoomControls, which reads MyProfile.mpRooms. Buy, set-default and rename requests are
 * JSONCommands tagged with the companion ids; they return through onCommandCompleted, which hides
 * the loading popup and routes each response to its handler. Two fields drive the display:
 * currentColor is the color given by the caller and updated on a move, while selectedColor is the
 * slot being viewed.
 */
package com.qualavik.mylittlepet.ui.main

import android.content.Context
import android.content.Intent
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.data.formatter.EulRulFormatter
import com.qualavik.appframework.data.formatter.IGaFormatter
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.OnCommandCompletedListener
import com.qualavik.appframework.pattern.OnEventDispatchedListener
import com.qualavik.appframework.pattern.OnUICommandListener
import com.qualavik.appframework.popup.LightPopupView
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.popup.PopupButtonType
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.appframework.util.SimpleTextWatcher
import com.qualavik.appframework.util.StringUtil
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.getDp2px
import com.qualavik.appframework.util.singleClick
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.global.Constants
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.trackCookieEvent
import com.qualavik.mylittlepet.ui.petpark.MyCookieActivity

/**
 * 내 방을 선택하고 이동하는 팝업창.
 */
class SelectMyRoomPopupView(context: Context, controller: LightPopupViewController, listener: OnUICommandListener, currentColor: Int) : LightPopupView(context, controller), OnCommandCompletedListener, OnEventDispatchedListener {
    /**
     * Strip that holds one child per color slot, each tagged with its color; updateRoomControls
     * looks this container up again by the same id.
     */
    @SetViewId(R.id.layer_container)
    lateinit var vContainer: LinearLayout

    @SetViewId(R.id.scroll_view)
    lateinit var scrollView: HorizontalScrollView

    @SetViewId(R.id.btn_call_pet)
    lateinit var btnCallPet: View

    @SetViewId(R.id.btn_add_room)
    lateinit var addButton: View

    @SetViewId(R.id.et_room_name)
    lateinit var etRoomName: EditText

    @SetViewId(R.id.layer_naming_panel)
    lateinit var vNamingPanel: View

    @SetViewId(R.id.layer_control_panel)
    lateinit var vControlPanel: View

    @SetViewId(R.id.layer_other_room_select)
    lateinit var vOtherRoomSelect: View

    @SetViewId(R.id.layer_default_room_select)
    lateinit var vDefaultRoomSelect: View

    @SetViewId(R.id.tv_room_name)
    lateinit var tvRoomName: TextView

    @SetViewId(R.id.tv_room_pet_count)
    lateinit var tvRoomPetCount: TextView

    @SetViewId(R.id.btn_call_pet_default)
    lateinit var btnCallPetDefault: View

    @SetViewId(R.id.btn_select_default)
    lateinit var btnSelectDefault: View

    @SetViewId(R.id.btn_move_room)
    lateinit var btnMoveRoom: View

    @SetViewId(R.id.btn_move_room_default)
    lateinit var btnMoveRoomDefault: View

    @SetViewId(R.id.btn_edit_room_name)
    lateinit var btnEditRoomName: View

    /**
     * Both default to 1 but are overwritten in init and createView; valid slot colors run from 1
     * to 14.
     */
    var currentColor = 1
    var selectedColor = 1

    init {
        // Keeps the caller's listener on the base popup, which fireUICommand calls here depend on.
        this.listener = listener

        // The constructor parameter has the same name as the property, so `this.` is needed to
        // assign the field.
        this.currentColor = currentColor
    }

    override fun createView(): View {
        val inflater = LayoutInflater.from(context)
        // connectViewIds fills the @SetViewId lateinit fields, so it must run before any of them
        // are read. _contentView is set for the later contentView.findViewById calls.
        val view = ControlUtil.safeInflate(inflater, R.layout.popup_select_my_room, null)
        AnnotationUtil.connectViewIds(this, view)
        _contentView = view

        // Runs once before the watcher exists, so the add button starts disabled while the name
        // field is empty.
        updateAddButtonEnable()
        etRoomName.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                updateAddButtonEnable()
            }
        })

        // The first view shows the caller's room.
        this.selectedColor = currentColor

        // Slots are added in order, so child index i holds color i+1; updateRoomControls assumes
        // exactly these 14 children.
        for (i in 1..14) {
            addRoomControl(inflater, vContainer, i)
        }

        // For a color above 8 the strip is scrolled to its end: for example, color 10 starts
        // scrollToLast with a 10 ms delay and 50 attempts.
        selectRoom(selectedColor)
        if (selectedColor > 8) {
            scrollToLast(10, 50)
        }

        return view
    }

    @OnClick(R.id.btn_back_all)
    fun onCloseClick() {
        closePopupView()
    }

    @OnClick(ids = [R.id.btn_call_pet, R.id.btn_call_pet_default])
    fun onCallPetClick() {
        // callback to main
        fireUICommand(23)
    }

    @OnClick(R.id.btn_select_default)
    fun onSelectDefaultClick() {
        confirmSetRoomDefault()
    }

    @OnClick(R.id.btn_edit_room_name)
    fun onEditRoomNameClick() {
        onEditNameClick()
    }


    @OnClick(ids = [R.id.btn_move_room, R.id.btn_move_room_default])
    fun onMoveRoomClick() {
        // Does nothing for an unowned slot; the move buttons are only shown for owned rooms.
        val info = MyProfile.mpRooms.findMyRoomByColor(selectedColor)
        if (info == null) {

            return
        }

        // The redraw before closing means that if the popup stays visible, the moved-to room is
        // shown as current.
        currentColor = selectedColor
        updateRoomControls()

        // main으로 콜백
        fireUICommand(22, null, info.roomNo)
        closePopupView()
    }

    @OnClick(R.id.btn_add_room)
    fun onAddRoomClick() {
        hideIME()
        // 쿠키 수 체크
        val cookieCount = MyProfile.mpProfile.cookieCount
        // For example, 40 cookies makes the message ask for 60 more; confirming opens the cookie
        // store instead of buying.
        if (cookieCount < 100) {
            val message = String.format(
                getString(R.string.myroom_alert_multiroom_more_cookie),
                StringUtil.getCommaNumber(100 - cookieCount)
            )
            val popup = baseActivity?.showConfirmMessage(
                message, { startStoreActivity() }, null)
            popup?.buttonText(PopupButtonType.OK, getString(R.string.menu_ui_cookie_store))
            return
        }

        // Same field as etRoomName; the add button is only enabled when the trimmed text is
        // non-empty.
        val edit = contentView.findViewById<EditText>(R.id.et_room_name)
        val roomName = edit.text.toString().trim()
        val message = String.format(
            getString(R.string.myroom_alert_multiroom_buy_confirm),
            roomName,
            StringUtil.getCommaNumber(100))

        // show confirm message
        baseActivity?.showConfirmMessage(message, { requestBuyRoom() }, null)
    }

    /**
     * 마지막 방이 보이도록 스크롤
     */
    private fun scrollToLast(delay: Long, retry: Int) {
        // retry travels in the DelayCommand tag and drops by one on each pass. Each pass computes
        // the target as 14 slot widths minus the viewport width and stops once scrollX has reached
        // it. If the scroll view clamps below the target, the passes simply run out after retry
        // attempts.
        if (retry == 0) {
            return
        }
        DelayCommand(delay).tag(retry).listener { command ->
            if (!isAttached) {
                return@listener
            }
            val lastPos = scrollView.scrollX
            val pos = getDp2px(36f) * 14 - scrollView.width
            if (lastPos.toFloat() >= pos) {
                return@listener
            }
            scrollView.scrollTo(pos, 0)
            scrollToLast(10, command.tag - 1)
        }.execute()

    }

    private fun updateAddButtonEnable() {
        // Trimming means a name of only spaces counts as blank.
        val strRoomName: String = etRoomName.text.toString().trim() // 앞뒤 공백을 제거
        val isBlank = strRoomName.isEmpty()
        addButton.isEnabled = !isBlank
        addButton.alpha = if (isBlank) 0.5f else 1.0f
    }

    private fun addRoomControl(inflater: LayoutInflater, layout: LinearLayout, color: Int) {
        // The tag holds the color, which the click handler and updateRoomControls read back.
        val view = ControlUtil.safeInflate(inflater, R.layout.view_friend_room, null)
        view.tag = color

        val ivRoom = view.findViewById<ImageView>(R.id.iv_room)
        ivRoom.setImageResource(Constants.getRoomImageRes(color))

        // scrollview item
        layout.addView(view, LinearLayout.LayoutParams(getDp2px(36f), ViewGroup.LayoutParams.MATCH_PARENT))

        // click 이벤트 처리
        view.singleClick {
            val room = it.tag as Int
            // Tapping the already selected slot does nothing.
            if (room == selectedColor) {
                return@singleClick
            }
            selectRoom(room)
        }

        // 방이 없는 경우, +표시 ( 기본선택되지 않은 상태)
        val hasRoom = MyProfile.mpRooms.findMyRoomByColor(color) != null
        view.alpha = if (hasRoom) 1.0f else 0.15f
        val ivPlus = view.findViewById<View>(R.id.iv_plus)
        ivPlus.visibility = if (hasRoom) View.GONE else View.VISIBLE
    }

    /**
     * 화면 업데이트
     */
    private fun updateRoomControls() {
        // True when the viewed slot is the color given by the caller or last moved to.
        val currentRoom = currentColor == selectedColor

        // 상단 구역
        val hasRoom = MyProfile.mpRooms.findMyRoomByColor(selectedColor) != null
        var defaultRoom = MyProfile.mpRooms.getDefaultRoomInfo()
        val defaultColor = defaultRoom.color
        // Unowned slot: only the naming panel shows. setText("") fires the watcher, so the add
        // button turns disabled again.
        if (hasRoom == false) {
            vNamingPanel.visibility = View.VISIBLE
            vControlPanel.visibility = View.GONE
            vOtherRoomSelect.visibility = View.GONE
            vDefaultRoomSelect.visibility = View.GONE

            // 방 이름은 초기화
            val edit = contentView.findViewById<EditText>(R.id.et_room_name)
            edit.setText("")
        } else {
            vNamingPanel.visibility = View.GONE
            vControlPanel.visibility = View.VISIBLE
            val defaultSelected = defaultColor == selectedColor
            // With at least two rooms, exactly one of the two select layers shows, depending on
            // whether the viewed room is the default; with one room neither shows.
            val visibleDefault = MyProfile.mpRooms.getMyRoomCount() >= 2 && defaultSelected == false
            val visibleDefaultSelected = MyProfile.mpRooms.getMyRoomCount() >= 2 && defaultSelected
            vOtherRoomSelect.visibility = if (visibleDefault) View.VISIBLE else View.GONE
            vDefaultRoomSelect.visibility = if (visibleDefaultSelected) View.VISIBLE else View.GONE

            // The non-null assertion relies on hasRoom having been true in this branch.
            val defaultInfo = MyProfile.mpRooms.findMyRoomByColor(selectedColor)!!
            tvRoomName.setText(defaultInfo.roomName)
            tvRoomPetCount.setText("" + MyProfile.mpPets.getRoomPetInfos(defaultInfo.roomNo).size)

            // Example: viewing the default room while it is current shows only the default
            // call-pet button. Viewing a non-default room that is not current shows only the plain
            // move button.
            btnCallPet.visibility = if (defaultSelected == false && currentRoom) View.VISIBLE else View.GONE
            btnCallPetDefault.visibility = if (defaultSelected && currentRoom) View.VISIBLE else View.GONE
            btnSelectDefault.visibility = if (defaultSelected == false && currentRoom) View.VISIBLE else View.GONE
            btnMoveRoom.visibility = if (defaultSelected == false && currentRoom == false) View.VISIBLE else View.GONE
            btnMoveRoomDefault.visibility = if (defaultSelected && currentRoom == false) View.VISIBLE else View.GONE

            // An alterName of 0 dims and disables renaming; onEditNameClick also refuses in that
            // case.
            btnEditRoomName.isEnabled = (defaultInfo.alterName != 0)
            btnEditRoomName.alpha = if (defaultInfo.alterName != 0) 1.0f else 0.5f
        }


        // 리스트 업데이트 - 방 보유 여부
        val container = contentView.findViewById<ViewGroup>(R.id.layer_container)
        // The loop reads 14 children by index, matching the 14 slots added in createView.
        for (i in 0 until 14) {
            val item = container.getChildAt(i)
            val color = item.tag as Int
            val roomInfo = MyProfile.mpRooms.findMyRoomByColor(color)
            val hasRoom = roomInfo != null
            val currentRoom = selectedColor == color

            item.findViewById<View>(R.id.iv_room).isSelected = hasRoom && currentRoom

            val defaultSelected = defaultColor == color
            item.findViewById<View>(R.id.tv_default).visibility = if (defaultSelected) View.VISIBLE else View.INVISIBLE
            // Owned slots are opaque, the selected unowned slot is at 0.5, and other unowned slots
            // are at 0.15.
            item.alpha = if (hasRoom) 1f else if (currentRoom) 0.5f else 0.15f
            item.findViewById<View>(R.id.iv_plus).visibility = if (hasRoom) View.GONE else View.VISIBLE
        }
    }

    private fun selectRoom(color: Int) {
        selectedColor = color
        updateRoomControls()
    }

    // BuyRoom 호출
    private fun requestBuyRoom() {
        // The name is read again at request time, not taken from the confirm message.
        val edit = contentView.findViewById<EditText>(R.id.et_room_name)
        val roomName = edit.text.toString().trim()

        // start loading
        showLoadingPopupView()
        // Cancelling is blocked while the request runs; onCommandCompleted makes the popup
        // cancellable again.
        _isCancellable = false

        val cmd = JSONCommand(AppInstance.getAPIUrl("BuyRoom"))
        MyProfile.addUserDataSerial(cmd, 191, false)
        // The response handler finds the new room by selectedColor at completion time, not by this
        // sent value.
        cmd.param("color", "" + selectedColor)
            .param("roomName", roomName)
            .tag(CID_BUY_ROOM)
            .listener(this)
            .execute()
    }

    private fun startStoreActivity() {
        // show MyCookieActivity
        val intent = Intent(context, MyCookieActivity::class.java)
        context.startActivity(intent)
    }

    override fun onCommandCompleted(command: Command) {
        // After dismissal a response is ignored entirely: the loading popup is not hidden and no
        // data is applied.
        if (dismissed) {
            return
        }
        _isCancellable = true
        hideLoadingPopupView()

        // A tag not listed here is ignored after the loading popup is hidden.
        when (command.tag) {
            CID_BUY_ROOM -> handleBuyRoomCommand(command as JSONCommand)
            CID_SET_ROOM_DEFAULT -> handleSetRoomDefaultCommand(command as JSONCommand)
            CID_SET_ROOM_NAME -> handleSetRoomNameCommand(command as JSONCommand)
        }
    }

    /**
     * 기본 방 설정 처리
     */
    private fun handleSetRoomDefaultCommand(command: JSONCommand) {
        if (command.isFailed) {
            baseActivity?.showMessage(command.errorMsg)
            return
        }
        // rooms가 반환된 경우는 로그인 데이터로 갱신한다.
        // 그렇지 않은 경우는 로컬의 방 정보만 변경한다.
        val body = command.getBody()
        // If the body carries rooms, the whole profile is replaced from it; otherwise only the
        // isDefault flags are swapped locally and saved.
        if (body.length() != 0 && JSONUtil.getJsonObject(body, "rooms") != null) {
            MyProfile.setLoginData(body, false)
        } else {
            val currentDefault = MyProfile.mpRooms.getDefaultRoomInfo()
            val currentInfo = MyProfile.mpRooms.findMyRoomByColor(selectedColor)!!

            // set color
            currentDefault.isDefault = false
            currentInfo.isDefault = true

            // save
            MyProfile.mpRooms.saveToFile(true)
        }

        updateRoomControls()
    }

    /**
     * BuyRoom Protocol handler
     * - API 에러처리.
     * - 응답처리 : 성공시 LoginData재현
     */
    private fun handleBuyRoomCommand(command: JSONCommand) {
        if (command.isFailed) {
            baseActivity?.showMessage(command.errorMsg)
            return
        }

        // Replaces the profile from the response, then redraws. The non-null lookup below relies
        // on the response including a room for selectedColor.
        MyProfile.setLoginData(command.getBody(), false)

        updateRoomControls()

        // 완료 메시지
        val roomInfo = MyProfile.mpRooms.findMyRoomByColor(selectedColor)!!
        val message = String.format(getString(R.string.myroom_alert_multiroom_buy_complete),
            IGaFormatter.apply(roomInfo.roomName), "")
        baseActivity?.showMessage(message)

        // Sends event 60 to observers; this popup only registers for event 59.
        EventDispatcher.dispatchEvent(60, null)

        // 쿠키 사용 이벤트 추적
        AppInstance.trackCookieEvent("room", 100)
    }

    /**
     * 기본 방 설정 위해 확인
     */
    private fun confirmSetRoomDefault() {
        // 선택된 방의 roomname을 사용
        val currentRoom = MyProfile.mpRooms.findMyRoomByColor(selectedColor)!!
        val roomName = currentRoom.roomName

        // show confirm
        val message = String.format(getString(R.string.myroom_alert_confirm_default),
            EulRulFormatter.apply(roomName), "")
        val activity = baseActivity?.showConfirmMessage(message, { requestSetRoomDefault() }, null)
        activity?.buttonText(PopupButtonType.OK, getString(R.string.myroom_button_default))
    }

    /**
     * 기본 방 설정 요청
     */
    private fun requestSetRoomDefault() {
        showLoadingPopupView()

        this._isCancellable = false

        val color = selectedColor
        val roomInfo = MyProfile.mpRooms.findMyRoomByColor(color)!!
        val cmd = JSONCommand(AppInstance.getAPIUrl("SetRoomDefault"))
        // The request sends the room number of the selected color, not the color itself.
        cmd.param("roomNo", roomInfo.roomNo.toString()).tag(CID_SET_ROOM_DEFAULT).listener(this).execute()
    }

    /**
     * 방 이름 변경 버튼 클릭
     */
    private fun onEditNameClick() {
        val color = selectedColor
        val roomInfo = MyProfile.mpRooms.findMyRoomByColor(color)!!
        // An alterName of 0 blocks renaming with a message, and no edit popup appears.
        if (roomInfo.alterName == 0) {
            // 이미 변경된 경우는 변경할 수 없다.
            baseActivity?.showMessage(getString(R.string.myroom_already_renamed))
            return
        }

        // show EditMessagePopupView
        val title = String.format(getString(R.string.myroom_alert_edit_room_name), roomInfo.roomName)
        val hint = getString(R.string.myroom_ui_hint_name_room)
        // The edit popup passes the entered text to requestSetRoomName.
        baseActivity?.showEditMessage("", title, "", hint, { requestSetRoomName(it) })
    }

    /**
     * 방 이름 설정 요청
     */
    fun requestSetRoomName(roomName: String) {
        showLoadingPopupView()
        this._isCancellable = false

        val color = selectedColor
        val roomInfo = MyProfile.mpRooms.findMyRoomByColor(color)!!
        val cmd = JSONCommand(AppInstance.getAPIUrl("SetRoomName"))
        MyProfile.addUserDataSerial(cmd, 32, false)
        cmd.param("roomNo", roomInfo.roomNo.toString())
            .param("roomName", roomName)
            .tag(CID_SET_ROOM_NAME)
            .data(roomName)
            .listener(this)
            .execute()
    }

    /**
     * API Handler
     */
    private fun handleSetRoomNameCommand(command: JSONCommand) {
        if (command.isFailed) {
            baseActivity?.showMessage(command.errorMsg)
            return
        }

        // rooms가 반환된 경우는 로그인 데이터로 갱신한다.
        // 그렇지 않은 경우는 로컬의 방 이름만 변경한다.
        val body = command.getBody()
        if (body.length() != 0 && JSONUtil.getJsonObject(body, "rooms") != null) {
            MyProfile.setLoginData(command.getBody(), false)
        } else {
            // 방이름 변경
            val newName = command.data as String
            val currentInfo = MyProfile.mpRooms.findMyRoomByColor(selectedColor)!!
            // The room object from mpRooms is changed in place and then written by saveToFile.
            currentInfo.roomName = newName

            // save
            MyProfile.mpRooms.saveToFile(true)
        }

        updateRoomControls()
        // The listener is notified only after local data and the view reflect the new name.
        fireUICommand(27)
    }

    /**
     * handle MyProfile Profile change data
     */
    override fun show() {
        super.show()
        // Registration is paired with dismiss, so event 59 only redraws while the popup is shown.
        EventDispatcher.registerObserver(59, this)
    }

    override fun dismiss() {
        super.dismiss()
        EventDispatcher.unregisterObserver(59, this)
    }

    override fun onEventDispatched(eventId: Int, param: Any?) {
        // rooms 정보가 변경된 경우 화면 업데이트
        updateRoomControls()
    }

    companion object {
        /**
         * Tags 1, 2 and 3 tell onCommandCompleted which request a response belongs to.
         */
        private const val CID_BUY_ROOM = 1
        private const val CID_SET_ROOM_DEFAULT = CID_BUY_ROOM + 1
        private const val CID_SET_ROOM_NAME = CID_SET_ROOM_DEFAULT + 1
    }
}
