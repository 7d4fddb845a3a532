/*
 * Shows the user's friends in a paged list, with an edit mode for deleting friends, an add-friend
 * popup and popups for incoming friend requests. A forced requestAllUserData refreshes the
 * profile, and handleOnUserDataReady then updates the header and reloads the list. The list calls
 * back into getAPICommand, parseItems and getPrevUid to page through GetFriendList; once loading
 * stops, onJSONListViewStateChange runs checkIntent, which opens a deep-link, intent-extra or
 * pending-request popup. Popup answers arrive in onUICommand and are sent as RequestFriend or
 * ResponseFriend commands, while deletions go out from a confirm dialog; all results come back to
 * onCommandCompleted by tag, and each success forces another full reload. The needReload flag, set
 * by event 70, failed loads and profile count changes, decides whether returning to the screen
 * reloads.
 */
package com.qualavik.mylittlepet.ui.friend

import android.content.Intent
import android.os.Bundle
import android.util.Pair
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.OnCommandCompletedListener
import com.qualavik.appframework.pattern.OnEventDispatchedListener
import com.qualavik.appframework.pattern.OnUICommandListener
import com.qualavik.appframework.pattern.UICommand
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.appframework.util.dp2px
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.StringUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.base.BaseAppActivity
import com.qualavik.mylittlepet.data.HelloPetFriend
import com.qualavik.mylittlepet.data.WaitingFriend
import com.qualavik.mylittlepet.global.Constants
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.ui.controls.JSONListViewBase
import com.qualavik.mylittlepet.ui.controls.JSONListViewEvent
import com.qualavik.mylittlepet.ui.controls.OnClickCell
import com.qualavik.mylittlepet.ui.controls.OnSlideCell
import com.qualavik.mylittlepet.ui.controls.SlideMenuView
import com.qualavik.mylittlepet.ui.main.FriendRoomActivity
import com.qualavik.mylittlepet.ui.popups.AddFriendPopupView
import com.qualavik.mylittlepet.ui.popups.WaitingFriendPopupView
import com.qualavik.mylittlepet.util.setMasterGrade
import com.qualavik.mylittlepet.util.setTextView
import org.json.JSONArray
import org.json.JSONObject

/**
 * The activity is its own list adapter (JSONListViewEvent), its own popup command listener and the
 * listener for every JSONCommand it sends, so all of these callbacks arrive here.
 */
class FriendListActivity : BaseAppActivity(), OnUICommandListener, OnCommandCompletedListener, JSONListViewEvent<HelloPetFriend>, OnEventDispatchedListener {
    @SetViewId(R.id.list_view)
    private lateinit var listView : FriendListView

    @SetViewId(R.id.btn_close)
    private lateinit var btnClose : View

    @SetViewId(R.id.btn_add_friend)
    private lateinit var btnAddFriend : View

    @SetViewId(R.id.layer_body)
    private lateinit var layerBody : View

    @SetViewId(R.id.btn_delete_friend)
    private lateinit var btnDeleteFriend : View

    @SetViewId(R.id.tv_title_delete_friend)
    private lateinit var tvTitleDeleteFriend : TextView

    @SetViewId(R.id.btn_finish_delete)
    private lateinit var btnFinishDelete : View
    
    @SetViewId(R.id.layer_friend_title)
    private lateinit var layerFriendTitle : LinearLayout
    
    private var addFriendPopupView : AddFriendPopupView? = null

    /**
     * True while the list is in delete mode. It controls the header buttons, back-key handling and
     * each row's fixed slide state.
     */
    private var isEditing = false

    /**
     * Starts true so the first onContentViewResume loads data. It is set again by event 70, by a
     * failed load and after each successful request, response or delete.
     */
    private var needReload = true

    /**
     * Friend count as of the last updateControls. onContentViewResume compares it with the profile
     * to notice changes made while the screen was away.
     */
    private var friendCount = 0

    // 나에게 신청된 친구 요청
    private var waitingFriend : WaitingFriend? = null

    // URL로 들어온 경우 처리 여부 체크
    private var intentChecked = false

    /**
     * Only marks the data stale. The actual reload waits for the next onContentViewResume.
     */
    override fun onEventDispatched(eventId: Int, param: Any?) {
        if (eventId == 70) {
            needReload = true
        }
    }

    override fun initContentView() {
        // Restores the one-time intent flag after recreation, so a deep link or request extra is
        // not handled a second time.
        onCreateBundle?.let {
            intentChecked = it.getBoolean("intentChecked")
        }
        initControls()

        // Must be paired with the unregister in onDestroy, or the dispatcher would keep calling a
        // destroyed activity.
        EventDispatcher.registerObserver(70, this)
    }

    override fun onBackPressed() {
        // In delete mode, back leaves edit mode instead of closing the screen.
        if(isEditing) {
            toggleDeleteButton()
        } else {
            super.onBackPressed()
        }
    }

    override fun requestAllUserData(isForce: Boolean, flags: Int) {
        // 데이터 리로드 전에 로딩 화면 표시를 위해 ProgressBar 표시 함
        listView.showLoadingProgress(true)
        super.requestAllUserData(isForce, flags)
    }

    /**
     * Reloads when flagged, or when the profile's friend count no longer matches the cached one.
     * For example, a cached count of 3 against a profile count of 4 forces a reload.
     */
    override fun onContentViewResume() {
        super.onContentViewResume()

        if(friendCount != MyProfile.mpProfile.friendCount)
            needReload = true
        if(needReload) {
            requestAllUserData(true, 0)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putBoolean("intentChecked", intentChecked)
    }

    /**
     * A failed load leaves needReload true, so the next resume tries again. A successful one
     * clears it.
     */
    override fun handleOnUserDataReady(succeeded: Boolean) {
        super.handleOnUserDataReady(succeeded)

        updateControls()
        // 실패한 경우에는 다시 로드하도록
        needReload = !succeeded

        // Reloads the list from the first page. The list's own callbacks (parseItems,
        // onJSONListViewStateChange) continue from here.
        listView.reloadList()
    }

    private fun clearFriendTags() {
        listView.clearFriendTags()
    }
    
    /**
     * Runs every time the list finishes loading and every time a non-add popup closes. Only the
     * first run reads the intent; later runs just reopen a pending request.
     */
    private fun checkIntent() {
        // 이미 intent 를 처리한 경우에는 대기중인 친구 요청만 확인 한다.
        if(intentChecked) {
            checkWaitingFriends()
            return
        }

        intentChecked = true
        // Deep Link 처리 (친구 추가)
        val uri = intent.data
        if(uri != null) {
            // Deep Link 로 들어온 경우.. (초대 받은 User 의 memberUid을 추출해서 친구 추가 팝업을 자동으로 열어줌)
            var command = uri.host
            // host: kakaolink 인 경우 아래처럼 query parameter 에 cmd 로 전달 됨
            if("kakaolink" == command) {
                // For this link host, the real command name travels in the cmd query parameter
                // rather than in the host.
                command = uri.getQueryParameter("cmd")
            }
            if("invite" == command) {
                // An invite link with no memberUid is ignored.
                val memberUid = uri.getQueryParameter("memberUid") ?: return
                showAddFriendWithId(memberUid)
            }
        } else {
            // intent extra 로 전달된 친구 요청 처리
            val type = intent.getStringExtra("type")
            // Only the two request types FQ and BQ open the request popup, with BQ meaning a
            // best-friend request. Any other extra falls back to the pending request parsed from
            // the list.
            if("FQ" == type || "BQ" == type) {
                val isBestFriend = "BQ" == type
                val waitingFriend = WaitingFriend(intent, isBestFriend)
                this.waitingFriend = waitingFriend
                showWaitFriendPopup(waitingFriend, isBestFriend)
            } else {
                checkWaitingFriends()
            }
        }
    }

    private fun checkWaitingFriends() {
        // Avoids stacking a request popup on top of one that is already showing.
        if(popupController.hasPopupView()) return
        waitingFriend?.let { waitFriend ->
            showWaitFriendPopup(waitFriend, waitFriend.isBestFriend)
        }
    }
    
    private fun showWaitFriendPopup(waitingFriend: WaitingFriend, isBestFriend: Boolean) {
        val popupView = WaitingFriendPopupView(this, popupController, waitingFriend, isBestFriend, this)
        popupView.show()
    }

    /**
     * Refreshes the cached count and the header. With zero friends, the delete button is disabled
     * and dimmed to 0.5 alpha. The finish button is both hidden and transparent outside edit mode.
     */
    private fun updateControls() {
        // 친구 목록
        friendCount = MyProfile.mpProfile.friendCount
        ControlUtil.setTextView(this, R.id.tv_friend_count, StringUtil.getCommaNumber(friendCount))

        btnDeleteFriend.isEnabled = friendCount != 0
        btnDeleteFriend.alpha = if(friendCount == 0) 0.5f else 1.0f
        btnDeleteFriend.visibility = if(isEditing) View.GONE else View.VISIBLE
        btnFinishDelete.isEnabled = isEditing
        btnFinishDelete.alpha = if(isEditing) 1.0f else 0.0f
        btnFinishDelete.visibility = if(isEditing) View.VISIBLE else View.GONE

    }

    private fun initControls() {
        connectViewIds()

        // The row listener must be set before any load, because every row and page callback goes
        // through it.
        layerBody.visibility = View.VISIBLE
        listView.listener = this
        // empty view
        listView.emptyView = findViewById(R.id.layer_empty_container)

        updateControls()
    }

    override fun getScreenName(): String {
        return "FriendListActivity"
    }

    override fun getContentLayoutId(): Int {
        return R.layout.activity_friend_list
    }

    override fun onDestroy() {
        super.onDestroy()

        EventDispatcher.unregisterObserver(70, this)
    }

    @OnClick(R.id.btn_close)
    fun onCloseClick() {
        finish()
    }

    @OnClick(R.id.btn_add_friend)
    fun onAddFriendClick() {
        showAddFriendWithId(null)
    }

    /**
     * The tag holds the HelloPetFriend that bindData stores on the row's delete button.
     */
    @OnClick(R.id.btn_delete)
    fun onDeleteClick(v: View) {
        val friend = v.tag as HelloPetFriend
        handleDeleteItem(friend)
    }

    /**
     * The tag is the friend that bindData stores on the profile image.
     */
    @OnClick(R.id.image_user_profile)
    fun onProfileClick(v: View) {
        val friend = v.tag as HelloPetFriend

        onClickUserProfileImage(friend)
    }

    @OnClick(ids = [R.id.btn_delete_friend, R.id.btn_finish_delete])
    fun onToogleDeleteClick() {
        toggleDeleteButton()
    }

    /**
     * Swaps the title bar between the normal and delete layouts. Entering edit mode clears the
     * saved slide tags, and updateChanged rebinds the rows so setFixedMode sees the new isEditing.
     */
    private fun toggleDeleteButton() {
        isEditing = !isEditing
        updateControls()
        btnClose.visibility = if (isEditing) View.GONE else View.VISIBLE
        btnAddFriend.visibility = if (isEditing) View.GONE else View.VISIBLE
        layerFriendTitle.visibility = if (isEditing) View.GONE else View.VISIBLE
        tvTitleDeleteFriend.visibility = if (isEditing) View.VISIBLE else View.GONE

        if(isEditing) {
            clearFriendTags()
        }
        listView.updateChanged()
    }

    private fun onClickUserProfileImage(friend: HelloPetFriend) {
        val intent = Intent(this, UserProfileActivity::class.java)
        intent.putExtra("friendUid", friend.memberUid)
        startActivity(intent)
    }

    /**
     * The popup is kept so a successful RequestFriend can close it. A null memberUid opens it
     * without a preset friend.
     */
    private fun showAddFriendWithId(memberUid: String?) {
        val popupView = AddFriendPopupView(this, popupController, this, memberUid)
        popupView.show()
        addFriendPopupView = popupView
    }

    override fun onCommandCompleted(command: Command) {
        // Responses that arrive after the activity is destroyed are dropped before they can touch
        // any views.
        if(isActivityDestroyed) return

        hideLoadingPopupView()

        val jsonCommand = command as JSONCommand
        // When checkNeedUpdate returns true, the tag handlers are skipped entirely.
        if(checkNeedUpdate(jsonCommand)) return

        when(command.tag) {
            CID_REQUEST_FRIEND -> handleRequestFriendCommand(jsonCommand)
            CID_RESPONSE_FRIEND -> handleResponseFriendCommand(jsonCommand)
            CID_DELETE_FRIEND -> handleDeleteFriendCommand(jsonCommand)
        }

    }

    private fun handleResponseFriendCommand(jsonCommand: JSONCommand) {
        // The pending request is cleared even when the call fails, so checkWaitingFriends will not
        // show it again.
        waitingFriend = null
        if(!jsonCommand.isSucceeded) {
            showMessage(jsonCommand.errorMsg)
            return
        }

        // 응답 성공한 경우 data refresh
        needReload = true
        requestAllUserData(true, 0)
    }

    private fun selectFriend(friend: HelloPetFriend) {
        val intent = Intent(this, FriendRoomActivity::class.java)
        intent.putExtra("friendUid", friend.memberUid)
        startActivity(intent)
    }

    /**
     * Ids 10, 15 and 8 with their pairs map to accept, reject and add-friend requests. 10001
     * reports a popup closing, 4 carries a selected friend list and 9 a link id.
     */
    override fun onUICommand(uiCommand: UICommand) {
        when(uiCommand.commandId) {
            10 -> this.sendResponseFriend(true)
            11 -> this.sendResponseFriend(false)
            15 -> this.sendResponseFriend(true)
            16 -> this.sendResponseFriend(false)
            8 -> {
                val param = uiCommand.objParam as Pair<String, String>
                sendAddFriendRequest(param.first, param.second)
            }
            10001 -> {
                val popupView = uiCommand.objParam as View
                this.handleClosePopup(popupView, uiCommand.intParam1)
            }
            4 -> {
                val friends = uiCommand.objParam
                this.handleFriendSelected(friends as ArrayList<JSONObject>)
            }
            9 -> {
                val linkId = uiCommand.objParam as String
                this.sendInviteFriendMessage(linkId)
            }
        }
    }

    private fun handleClosePopup(popupView: View, closeResult: Int) {
        // Compares exact classes, so only AddFriendPopupView itself clears the reference. Any
        // other popup closing moves on to checkIntent.
        if(popupView.javaClass == AddFriendPopupView::class.java) {
            addFriendPopupView = null
            return
        }
        checkIntent()
    }

    private fun handleFriendSelected(friends: ArrayList<JSONObject>) {
        // Joins the selected uids with commas. For example, uids a and b become "a,b", sent as one
        // RequestFriend with the user's nickname formatted into the message.
        val memberUids = StringBuffer()
        for(item in friends) {
            if(memberUids.isNotEmpty()) memberUids.append(',')
            memberUids.append(JSONUtil.getJsonString(item, "memberUid"))
        }
        val nickname =  MyProfile.mpProfile.getNickname(false)
        val message = String.format(getString(R.string.popup_alert_invite_friend), nickname)

        sendAddFriendRequest(memberUids.toString(), message)
    }

    private fun sendResponseFriend(isAccept: Boolean) {
        // Does nothing when there is no pending request. Otherwise it sends accept Y/N along with
        // whether the request was a best-friend one.
        waitingFriend?.let {
            showLoadingPopupView()
            JSONCommand(AppInstance.getAPIUrl("ResponseFriend"))
                .param("friendUid", it.memberUid)
                .param("accept", if (isAccept) "Y" else "N")
                .param("isBF", if (it.isBestFriend) "Y" else "N")
                .tag(CID_RESPONSE_FRIEND)
                .listener(this)
                .execute()
        }
    }

    private fun sendAddFriendRequest(memberUids: String, message: String) {
        showLoadingPopupView()
        JSONCommand(AppInstance.getAPIUrl("RequestFriend"))
            .param("friendUid", memberUids)
            .param("friendMessage", message)
            .tag(CID_REQUEST_FRIEND)
            .listener(this)
            .execute()
    }

    private fun handleRequestFriendCommand(command: JSONCommand) {
        if(!command.isSucceeded) {
            showMessage(command.errorMsg)
            return
        }

        // The reference is cleared before the popup is closed, so a later close callback finds
        // nothing to close.
        addFriendPopupView?.let {
            addFriendPopupView = null
            it.closePopupView()
        }
        // The reload runs inside the block handed to showMessage rather than right away.
        showMessage(getString(R.string.friend_alert_sent_invitation)) {
            // 요청 성공한 경우 data refresh
            needReload = true
            requestAllUserData(true, 0)
        }
    }

    private fun handleDeleteItem(friend: HelloPetFriend) {
        // The current best friend gets a different confirmation text. The DeleteFriend command is
        // built only inside the confirm callback.
        val isBestFriend = MyProfile.mpProfile.bestFriendUid == friend.memberUid
        val format = getString(
            if(isBestFriend) R.string.friend_ui_alert_delete_best_friend else R.string.friend_alert_delete_friend)

        val message = String.format(format, friend.name)
        showConfirmMessage("", message, {
            showLoadingPopupView()
            JSONCommand(AppInstance.getAPIUrl("DeleteFriend"))
                .param("friendUid", friend.memberUid)
                .tag(CID_DELETE_FRIEND)
                .listener(this)
                .execute()
        }, null, 5)
    }

    private fun sendInviteFriendMessage(linkId: String) {
    }

    private fun handleDeleteFriendCommand(command: JSONCommand) {
        if(!command.isSucceeded) {
            showMessage(command.errorMsg)
        } else {
            // 요청 성공한 경우 data refresh
            needReload = true
            requestAllUserData(true, 0)
        }
    }

    /**
     * Holds the views of one friend row. Every click handler uses the friend stored by bindData,
     * so it relies on bindData having run first.
     */
    inner class ItemViewHolder(itemView: View) :JSONListViewBase.BaseViewHolder<HelloPetFriend>(itemView) {
        lateinit var imageView : ImageView
        lateinit var ivCouple : View
        lateinit var tvTitle : TextView
        lateinit var tvDesc : TextView

        lateinit var layerRoomContainer : LinearLayout

        lateinit var ivGrade : ImageView

        lateinit var deleteBtn : View

        var friend : HelloPetFriend? = null

        init {
            itemView.setOnClickListener {
                selectFriend(friend!!)
            }

            imageView = itemView.findViewById(R.id.image_user_profile)
            imageView.setOnClickListener {
                onClickUserProfileImage(friend!!)
            }

            ivCouple = itemView.findViewById(R.id.iv_couple)
            tvTitle = itemView.findViewById(R.id.tv_row_title)
            ivGrade = itemView.findViewById(R.id.iv_master_grade)
            tvDesc = itemView.findViewById(R.id.tv_row_desc)

            layerRoomContainer = itemView.findViewById(R.id.layer_room_container)

            deleteBtn = itemView.findViewById(R.id.btn_delete)
            deleteBtn.setOnClickListener {
                handleDeleteItem(friend!!)
            }

            val slideView = itemView as SlideMenuView
            slideView.onClickListener = OnClickCell { _ ->
                selectFriend(friend!!)
            }
            // 편집 중이 아닐 때 슬라이드 상태를 tag 에 저장
            slideView.onSlideListener = OnSlideCell { _, isFront ->
                if(isEditing) return@OnSlideCell
                friend!!.tag = if(isFront) 1 else 0
            }

        }

        override fun bindData(position: Int, data: HelloPetFriend) {
            friend = data
            Constants.setProfileImage(imageView, data.imageUrl, R.drawable.img_default_profile)
            // The same friend is stored in view tags for the @OnClick handlers in the activity.
            imageView.tag = friend

            ivCouple.visibility = if(data.memberUid == MyProfile.mpProfile.bestFriendUid) View.VISIBLE else View.GONE

            tvTitle.text = data.name
            ControlUtil.setMasterGrade(ivGrade, data.masterGrade)
            tvDesc.text = data.getPetNames()

            deleteBtn.tag = friend

            val slideView = itemView as SlideMenuView
            // Locks the row in edit mode. Its second argument comes from the tag saved by the
            // slide listener.
            slideView.setFixedMode(isEditing, data.tag == 1)

            // Room icons are 23 dp converted to pixels, both wide and high.
            val roomImageSize = 23f.dp2px
            val roomLayoutParams = LinearLayout.LayoutParams(roomImageSize, roomImageSize)
            // The old icons are removed first, so a recycled row does not pile up icons from
            // earlier binds.
            layerRoomContainer.removeAllViews()
            // Builds icons for rooms 1 to 14. Each one is fully opaque when the friend has a
            // colour for that room and faded to 0.15 otherwise. The default label is INVISIBLE
            // rather than GONE, so it keeps its space.
            for(i in 0 until 14) {
                val roomView = ControlUtil.safeInflate(itemView.context, R.layout.view_friend_room, itemView as ViewGroup)

                val ivRoom =roomView.findViewById<ImageView>(R.id.iv_room)
                ivRoom.setImageResource(Constants.getRoomImageRes(i+1))
                ivRoom.alpha = if(data.hasRoomColor(i+1)) 1f else 0.15f
                // Default Room 처리
                roomView.findViewById<View>(R.id.tv_default)
                    .visibility = if(data.isRoomDefault(i+1)) View.VISIBLE else View.INVISIBLE

                layerRoomContainer.addView(roomView, roomLayoutParams)
            }
        }
    }

    companion object {
        /**
         * Command tags that onCommandCompleted uses to route each response to its handler.
         */
        private const val CID_REQUEST_FRIEND = 1
        private const val CID_DELETE_FRIEND = 2
        private const val CID_RESPONSE_FRIEND = 3
    }

    /**
     * The list shows its own loading progress (see requestAllUserData), so the shared user-data
     * progress is turned off.
     */
    override fun needShowUserDataProgress(): Boolean = false

    override fun needPauseAPICommand(command: JSONCommand): Boolean = false

    /**
     * A refresh always starts a forced full user-data reload and reports that it was handled.
     */
    override fun checkOnRefresh(): Boolean {
        requestAllUserData(true, 0)
        return true
    }

    /**
     * A list error ends the screen only on the first page. Errors on later pages show no message
     * here.
     */
    override fun onJSONError(command: JSONCommand): Boolean {
        if(listView.isFirstPage) {
            showMessage(command.errorMsg) {
                finish()
            }
        }
        return false
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): JSONListViewBase.BaseViewHolder<HelloPetFriend> {
        // Every row is a SlideMenuView that wraps the row layout and its slide-out menu container,
        // which is why the holder casts itemView to SlideMenuView.
        val itemView = SlideMenuView(applicationContext, R.layout.row_friend_item, R.id.layout_menu_container);
        return ItemViewHolder(itemView)
    }

    override fun onBindViewHolder(
        holder: JSONListViewBase.BaseViewHolder<HelloPetFriend>,
        position: Int,
        data: HelloPetFriend
    ) {
        holder.bindData(position, data)
    }

    override fun getItemViewType(
        listView: JSONListViewBase<HelloPetFriend>,
        position: Int,
        data: HelloPetFriend
    ): Int {
        // All rows share a single view type.
        return 0    // 0 only
    }

    override fun parseItems(
        listView: JSONListViewBase<HelloPetFriend>,
        data: JSONObject?,
        prevUid: Int
    ): JSONArray? {
        // Only the first page refreshes the pending request. A normal request in waits takes
        // priority, and bfWaits is read only when waits is empty. In either case only element 0 is
        // used.
        if(this.listView.isFirstPage) {
            waitingFriend = null
            // 대기중인 친구 요청 처리
            JSONUtil.getJsonArray(data!!, "waits")?.let { waits ->
                if(waits.length() > 0) {
                    val jsonMessage = JSONUtil.getJsonObject(waits, 0)!!
                    waitingFriend = WaitingFriend(jsonMessage, false)
                }
            }
            // 친구 요청이 없는 경우에만 bf 대기열 처리
            if(waitingFriend == null) {
                JSONUtil.getJsonArray(data!!, "bfWaits")?.let { bfWaits ->
                    if(bfWaits.length() > 0) {
                        val jsonMessage = JSONUtil.getJsonObject(bfWaits, 0)!!
                        waitingFriend = WaitingFriend(jsonMessage, true)
                    }
                }
            }
        }

        // Throws when data is null. Pages without a friends array pass null back to the list.
        return JSONUtil.getJsonArray(data!!, "friends")
    }

    override fun onJSONListViewStateChange(
        listView: JSONListViewBase<HelloPetFriend>,
        isLoading: Boolean,
        itemCount: Int
    ) {
        // 비동기 로딩 완료
        if(!isLoading) {
            // On the first page, all saved slide tags are cleared after loading, so rows start
            // closed.
            if(this.listView.isFirstPage) {
                this.listView.clearFriendTags()
            }

            checkIntent()

            // The profile count is only ever raised here. For example, a profile count of 5 with 7
            // loaded items becomes 7 and the header is refreshed.
            if(itemCount > MyProfile.mpProfile.friendCount) {
                MyProfile.mpProfile.friendCount = itemCount
                updateControls()
            }
        }
    }

    override fun getAPICommand(
        listView: JSONListViewBase<HelloPetFriend>,
        prevUid: Int
    ): JSONCommand {
        return JSONCommand(AppInstance.getAPIUrl("GetFriendList"))
            .param("page", (prevUid+1).toString()) as JSONCommand
    }

    override fun getPrevUid(
        listView: JSONListViewBase<HelloPetFriend>,
        data: JSONObject?
    ): Int {
        val hasMore = JSONUtil.getJsonString(data!!, "hasMore")
        // Any hasMore value other than Y returns -1. Otherwise the result is the list's current
        // prevUid plus one.
        if( "Y" != hasMore) return -1

        return this.listView.prevUid + 1
    }



}
