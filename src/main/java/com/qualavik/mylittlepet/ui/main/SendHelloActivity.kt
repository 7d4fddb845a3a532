/*
 * Lets the user pick one of a pet's general actions and a message, then sends them to a friend
 * with a VisitFriend network request. Intent extras are read in preOnCreate, and initContentView
 * fills the grid adapter from the pet's resource and selects the first row. Taps on rows go
 * through selectAction, which moves selectedIndex and the message hint. Send either opens a
 * friend-selection popup, whose choice comes back through onUICommand, or requests directly when a
 * friend was passed in. handleVisitFriend shows the result and, on success, dispatches the pet
 * info and closes the screen.
 */
package com.qualavik.mylittlepet.ui.main

import android.graphics.Point
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridView

import com.qualavik.appframework.analytics.AnalyticsManager
import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.OnUICommandListener
import com.qualavik.appframework.pattern.UICommand
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.appframework.util.getDp2px
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.base.BaseAppActivity
import com.qualavik.mylittlepet.data.HelloPetFriend
import com.qualavik.mylittlepet.data.UserPetInfo
import com.qualavik.mylittlepet.pet.ObjAction
import com.qualavik.mylittlepet.pet.ObjControlBase
import com.qualavik.mylittlepet.pet.ObjResManager
import com.qualavik.mylittlepet.pet.OnObjResourceReadyEvent
import com.qualavik.mylittlepet.pet.PetBalloon
import com.qualavik.mylittlepet.pet.PetControl
import com.qualavik.mylittlepet.ui.popups.SelectFriendPopupView
import com.qualavik.mylittlepet.util.setTextView

/*
헬로 보내기 화면.
펫의 기본 액션 중 하나와 메시지를 선택하여 친구에게 전송한다.
 */
class SendHelloActivity : BaseAppActivity(), AdapterView.OnItemClickListener, OnUICommandListener {
    override fun getScreenName(): String {
            return "헬로"
        }

    /**
     * This is lateinit, so reading it before it is assigned throws
     * UninitializedPropertyAccessException; initContentView calls connectViewIds before any other
     * view access.
     */
    @SetViewId(R.id.et_message)
    lateinit var etMessage:EditText

    @SetViewId(R.id.grid_view)
    lateinit var gridView:GridView

    @SetViewId(R.id.layer_preview_action)
    lateinit var previewLayer:FrameLayout

    /**
     * Assigned in initAdapter, and its own getView reads rows back through this property.
     */
    lateinit var adapter:ArrayAdapter<ObjAction>

    /**
     * A required intent extra; the !! in preOnCreate throws if "petInfo" is absent.
     */
    lateinit var petInfo:UserPetInfo // 기본 정보

    /**
     * A null value means no target yet, so selectTargetUser opens the friend-selection popup
     * instead of sending.
     */
    var friendInfo:HelloPetFriend? = null

    /**
     * The adapter position of the chosen action; getView compares each row against it to decide
     * highlight and playback.
     */
    var selectedIndex = 0

    override fun preOnCreate(savedInstanceState: Bundle?) {
        super.preOnCreate(savedInstanceState)

        petInfo = intent.getParcelableExtra("petInfo")!!
        friendInfo = intent.getParcelableExtra<HelloPetFriend>("friendInfo")
    }

    override fun getContentLayoutId(): Int {
        return R.layout.activity_send_hello
    }

    override fun initContentView() {
        connectViewIds()
        initAdapter()
        // When no resource loads, this returns before the grid gets an adapter, so the list stays
        // empty and onSendClick returns early.
        val objRes = ObjResManager.loadObjResource(this, "pet", petInfo.petId) ?: return

        adapter.addAll(*objRes.getActionsByType(ObjAction.ActionType.General))
        gridView.adapter = adapter
        gridView.onItemClickListener = this

        previewLayer.visibility = View.INVISIBLE

        selectAction(0)
    }

    @OnClick(R.id.bt_close)
    fun onCloseClick() {
        finish()
    }

    @OnClick(R.id.bt_mini_call_friend)
    fun onSendClick() {
        // Sending needs an action at selectedIndex, so an empty list does nothing.
        if (adapter.isEmpty) return
        selectTargetUser()
    }

    private fun initAdapter() {
        adapter = object : ArrayAdapter<ObjAction>(this, 0) {
            override fun getView(position:Int, convertView:View?, parent:ViewGroup):View {

                // Recycled rows are reused and only missing ones are inflated, so every row
                // property below is reset each time.
                val cv = convertView ?: this@SendHelloActivity.safeInflate(R.layout.row_pet_action2, parent)
                val action = adapter.getItem(position)!!
                val selected = this@SendHelloActivity.selectedIndex == position

                // update for row..
                val petControl = cv!!.findViewById<View>(R.id.row_pet_control) as PetControl
                // Clears what the recycled control showed for a previous action before configuring
                // the current one.
                petControl.clearAll(true)
                petControl.isTouchable = false
                petControl.ignoreFrameScale = true
                // The x position is (displayWidth − 56dp) / 6. For example, a width of 1080 px at
                // density 3 gives (1080 − 168) / 6 = 152 px; y is 61dp.
                petControl.moveObjPosition(Point((DisplayUtil.getDisplayWidth(false) - getDp2px(56f)) / 6, getDp2px(61f)), true)
                petControl.canMove = false
                petControl.ignorePositionOffset = true
                petControl.fixedActionId = action.actionId
                petControl.needCache = false
                petControl.setResInfo("pet", petInfo.petId)

                // update for selection
                val vTitle = (cv as ViewGroup).getChildAt(0)
                // The selected row's title is fully opaque, while the others are at half alpha.
                vTitle.alpha = if(selected)1.0f else 0.5f
                cv.setBackgroundResource(if(selected)R.drawable.bg_round_white_box else R.drawable.bg_round_gray_box)
                // Only the selected row animates; the others are stopped so a single action plays
                // at a time.
                if(!selected) {
                    petControl.stopPlay()
                } else {
                    petControl.startPlay()
                }
                ControlUtil.setTextView(cv, R.id.tv_row_title, action.name.toString())

                cv.tag = action

                return cv
            }

        }
    }

    private fun selectTargetUser() {

        // Both paths end in requestVisitFriend, the popup's path by way of onUICommand after the
        // user picks a friend.
        if(friendInfo == null) {
            SelectFriendPopupView(this,
                popupController as LightPopupViewController,
                this,
                getString(R.string.hello_ui_select_message_target)
            ).show()
        } else {
            requestVisitFriend()
        }
    }

    private fun requestVisitFriend() {
        val action = adapter.getItem(selectedIndex)!!
        var petMessage = etMessage.text.toString()

        // The predicate removes every leading and trailing character up to the space code,
        // including control characters, like Java's String.trim.
        petMessage = petMessage.trim { it <= ' ' }
        if(petMessage.isEmpty()) {
            // Falls back to the hint, which selectAction sets to the selected action's name.
            petMessage = etMessage.hint.toString()
        }

        showLoadingPopupView()
        JSONCommand(AppInstance.getAPIUrl("VisitFriend"))
            .param("petUid", petInfo.objId)
            .param("friendUid", friendInfo?.memberUid ?: "")
            .param("actionId", action.actionId.toString())
            .param("petMessage", petMessage)
            .listener { command ->
                // 액티비티가 이미 종료된 경우 무시한다.
                if (isActivityDestroyed) {
                    return@listener
                }

                // The loading popup shown before execute is hidden here, but only while the
                // activity is still alive.
                hideLoadingPopupView()

                val ret: JSONCommand = command as JSONCommand
                handleVisitFriend(ret)
            }
            .execute()

        // Reported as soon as the request is issued, before its outcome is known.
        AnalyticsManager.reportEvent("send_hello")
    }

    override fun onBackPressed() {
        // When the preview layer is open, back closes it instead of leaving the screen.
        if (previewLayer.visibility == View.VISIBLE) {
            hidePetActionLayer()
            return
        }

        super.onBackPressed()
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        selectAction(position)
    }

    private fun selectAction(position:Int) {
        selectedIndex = position
        // Redraws the visible rows so the highlight and playback move to the new position.
        adapter.notifyDataSetChanged()

        val action = adapter.getItem(position)!!

        var hintMsg = action.name.toString()
        etMessage.hint = hintMsg
    }

    private fun showActionPreview() {
        // Clears any earlier preview so only one PetControl is in the layer.
        previewLayer.removeAllViews()
        previewLayer.visibility = View.VISIBLE
        previewLayer.setOnClickListener { hidePetActionLayer() }

        val action = adapter.getItem(selectedIndex)!!
        val specialAction = action.isCategory("event")

        // show action
        val petControl = PetControl(this, false)
        previewLayer.addView(petControl)
        petControl.isTouchable = false
        petControl.moveObjPosition(Point(DisplayUtil.getDisplayWidth(false)/2, DisplayUtil.getDisplayHeight(false)/2), true)
        petControl.fixedActionId = action.actionId
        petControl.canMove = false
        petControl.ignorePositionOffset = false
        // Actions in the "event" category are shown at scale 1, and the others are enlarged 2.5
        // times.
        petControl.viewScale = if(specialAction)1f else 2.5f
        petControl.resourceEvent = object : OnObjResourceReadyEvent {
            override fun onObjResourceReady(objControl: ObjControlBase) {
                // Reads selectedIndex when the resource finishes loading, not when the preview was
                // opened.
                val action = adapter.getItem(selectedIndex)!!
                val balloonInfo = PetBalloon(PetBalloon.BalloonType.General, action.name.toString(), 1000000L, 0L)
                (objControl as PetControl).showBalloon(balloonInfo, true)
            }

            override fun onObjResourceFailed(objControl: ObjControlBase) {

            }
        }
        petControl.needCache = false
        petControl.setResInfo("pet", petInfo.petId)
    }

    private fun hidePetActionLayer() {
        previewLayer.removeAllViews()
        previewLayer.visibility = View.INVISIBLE
    }

    private fun handleVisitFriend(command: JSONCommand) {
        // On failure, the server's error message is shown and the screen stays open.
        if(command.isFailed) {
            showMessage(command.errorMsg)
            return
        }

        // The friend's name fills the format placeholder, and it becomes empty when friendInfo is
        // null.
        val senderName = friendInfo?.name ?: ""
        val message = String.format(getString(R.string.hello_alert_message_sent), senderName)
        showMessage(message) {
            // 성공한 경우 펫 정보를 전달하고 액티비티를 닫는다.
            EventDispatcher.dispatchEvent(49, petInfo)
            finish()
        }
    }

    override fun onUICommand(uiCommand: UICommand) {
        // Only commandId 4 is handled. Its objParam is cast to a nullable HelloPetFriend, so a
        // different type throws ClassCastException.
        if(uiCommand.commandId == 4) {
            friendInfo = uiCommand.objParam as HelloPetFriend?
            requestVisitFriend()
        }
    }
}
