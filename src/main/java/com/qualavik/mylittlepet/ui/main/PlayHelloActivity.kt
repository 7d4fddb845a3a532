/*
 * Shows a hello left by a visiting pet: the friend's title and profile image, the pet's balloon
 * message, its icon, and an animated pet locked to one action. Setting up the pet and checking
 * where it landed each run after a 100 ms DelayCommand. Any fault found along the way is kept in
 * problem, which onDestroy writes out through ProblemManager. The reply button opens a pet-picker
 * popup, and the popup's command sends the chosen pet to SendHelloActivity. A static instance
 * reference lets isShowing report whether one of these screens is alive between preOnCreate and
 * onDestroy.
 */
package com.qualavik.mylittlepet.ui.main

import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.pattern.OnUICommandListener
import com.qualavik.appframework.pattern.UICommand
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.appframework.util.getDp2px
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.base.BaseAppActivity
import com.qualavik.mylittlepet.data.Problem
import com.qualavik.mylittlepet.data.UserPetInfo
import com.qualavik.mylittlepet.data.VisitingPetInfo
import com.qualavik.mylittlepet.global.Constants
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.global.ProblemManager
import com.qualavik.mylittlepet.global.VisitingPetManager
import com.qualavik.mylittlepet.pet.BalloonContentView
import com.qualavik.mylittlepet.pet.IBalloonTagDecoder
import com.qualavik.mylittlepet.pet.ObjControlBase
import com.qualavik.mylittlepet.pet.ObjResManager
import com.qualavik.mylittlepet.pet.OnObjResourceReadyEvent
import com.qualavik.mylittlepet.pet.PetControl
import com.qualavik.mylittlepet.ui.popups.SelectPetPopupView

class PlayHelloActivity : BaseAppActivity(), OnUICommandListener, OnObjResourceReadyEvent, IBalloonTagDecoder{

    @SetViewId(R.id.layer_balloon_container)
    lateinit var balloonContainer: FrameLayout
    @SetViewId(R.id.tv_title)
    lateinit var tvTitle: TextView
    @SetViewId(R.id.iv_profile)
    lateinit var ivProfile : ImageView
    @SetViewId(R.id.btn_reply)
    lateinit var btnReply: View
    @SetViewId(R.id.iv_pet_face)
    lateinit var ivPetFace : ImageView
    @SetViewId(R.id.tv_pet_name)
    lateinit var tvPetName: TextView
    @SetViewId(R.id.pet_control)
    lateinit var petControl: PetControl
    @SetViewId(R.id.container)
    lateinit var container: FrameLayout

    var problem : Problem? = null
    lateinit var visitedPetInfo: VisitingPetInfo

    override fun preOnCreate(savedInstanceState: Bundle?) {
        super.preOnCreate(savedInstanceState)

        instance = this
        // The !! throws if the launching Intent has no "petInfo" parcelable, so every caller must
        // supply it.
        visitedPetInfo = intent.getParcelableExtra("petInfo")!!
    }

    override fun getContentLayoutId(): Int {
        return R.layout.activity_play_hello
    }

    override fun getScreenName(): String {
        return "헬로 Play"
    }

    override fun onDestroy() {
        super.onDestroy()
        instance = null
        // A problem is still set here if resource loading never reached a passing position check,
        // or if that check found a size or position error.
        problem?.let {
            ProblemManager.writeProblem(it)
        }
    }

    override fun initContentView() {
        connectViewIds()

        var title = String.format(getString(R.string.hello_ui_title), visitedPetInfo.friendName)
        title = title.replace("님님", "님") // 보정
        tvTitle.text = title
        Constants.setProfileImage(ivProfile, visitedPetInfo.imageUrl)

        val contentView = BalloonContentView(this, true, getDp2px(98f))
        contentView.parsePetBalloonText(visitedPetInfo.petMessage, this)
        balloonContainer.addView(contentView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        // Street pets cannot be answered; INVISIBLE rather than GONE keeps the button's space in
        // the layout.
        btnReply.visibility = if( visitedPetInfo.isStreetPet ) View.INVISIBLE else View.VISIBLE
        tvPetName.text = visitedPetInfo.name

        // 펫 아이콘을 직접 로딩한다.
        val petId = visitedPetInfo.petId
        // The icon is loaded synchronously from the pet's file name, falling back to
        // pet_small_default.
        var bitmap = ObjResManager.loadPetIconBitmap(petId, "pet_small_$petId.png", R.drawable.pet_small_default)
        ivPetFace.setImageBitmap(bitmap)

        // initPetControl reads container.height, which stays zero until layout has run, so it is
        // called after a 100 ms delay rather than directly here.
        DelayCommand( 100 ).listener { initPetControl() }.execute()

        // 읽은 메세지 삭제
        VisitingPetManager.removeReceivedHello(visitedPetInfo)
    }


    @OnClick(ids = [R.id.iv_close, R.id.btn_later])
    fun onCloseClick() {
        finish()
    }

    @OnClick(R.id.btn_reply)
    fun onReplyClick() {
        selectReplyTarget()
    }

    fun initPetControl() {
        // The load-failure problem is set first, so each early return below leaves it to be
        // written on destroy.
        problem = Problem("HELLO", "Load Res Failed : " + visitedPetInfo.petId)

        val res = ObjResManager.loadObjResource(this, "pet", visitedPetInfo.petId)
        if( res == null ) return
        val basedAction = res.getObjActionById(visitedPetInfo.actionId.toInt())
        if( basedAction == null ) return // error

        val displaySize = DisplayUtil.getDisplaySize(false)
        val containerHeight = container.height

        petControl.userPetInfo = visitedPetInfo
        petControl.isTouchable = false
        petControl.canMove = false
        petControl.ignorePositionOffset = true

        if( basedAction.isCategory("event") ) {
            val params = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).also {
                it.gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
            }
            petControl.setLayoutParams(params)

            // The scale follows the container's share of screen height, e.g. base 1.0, container
            // 1000 px, display 2000 px gives 1.0 × 1000 × 1.35 / 2000 = 0.675.
            petControl.changeBaseImageScale(petControl.baseImageScale * containerHeight * 1.35f / displaySize.y)
        }

        petControl.fixedActionId = visitedPetInfo.actionId.toInt()

        // The x value horizontally centres a box 71.5 dp wide on the display; y is half of 190 dp.
        petControl.moveObjPosition(Point((displaySize.x - getDp2px(71.5f)) / 2, getDp2px(190f) / 2), false)
        petControl.setResInfo("pet", visitedPetInfo.petId)
        // onObjResourceReady and onObjResourceFailed come back through this listener.
        petControl.resourceEvent = this
    }

    // 답장을 보낼 펫을 선택하는 팝업을 띄운다.
    private fun selectReplyTarget() {
        val title = getString(R.string.hello_alert_select_pet)
        val friendInfo = visitedPetInfo.getFriendInfo()
        SelectPetPopupView(this, popupController as LightPopupViewController, this, friendInfo, MyProfile.mpPets.getVisiblePetInfos(),
            title).show()
    }

    override fun onUICommand(uiCommand: UICommand) {
        // Only command id 14 is handled; objParam is cast to UserPetInfo, which throws if the
        // popup sends another type.
        if( uiCommand.commandId == 14 ) {
            val selectedPet = uiCommand.objParam as UserPetInfo
            sendReplyHello(selectedPet)
        }
    }

    private fun sendReplyHello(petInfo : UserPetInfo) {
        // When the profile is banned, showBannedMessage shows the notice and the reply screen is
        // not opened.
        if (MyProfile.mpProfile.showBannedMessage(this)) return
        val intent = Intent(this, SendHelloActivity::class.java)
        intent.putExtra("petInfo", petInfo)
        // The reply carries the chosen local pet and the visiting pet's friend info to
        // SendHelloActivity.
        intent.putExtra("friendInfo", visitedPetInfo.getFriendInfo())
        startActivity(intent)
    }

    override fun onObjResourceReady(objControl: ObjControlBase) {
        // softResource Loading 직후가 아니라 이후 동작을 어느 정도 실행한 다음 체크한다.
        DelayCommand(100).listener { checkPetControlPosition() }.execute()
    }

    override fun onObjResourceFailed(objControl: ObjControlBase) {
    }

    // pet image 가 찌그러진 모양이든가, 위치가 이상한 경우가 발견되는 경우에 Problem 등록한다.
    private fun checkPetControlPosition() {
        val width = petControl.width
        val height = petControl.height
        val left = petControl.left
        val top = petControl.top

        val container = container
        val w = container.width
        val h = container.height

        // Example: width 5 gives a Size Error; left −200 with width 150 gives left + width = −50 ≤
        // 0, a Pos Error. Passing both checks sets problem to null, clearing the earlier
        // load-failure entry.
        problem = if( width < 10 || height < 10 )
            Problem(
                "HELLO",
                "Size Error : $width,$height"
            ) // 찌그러진 상태
        else if( left + width <= 0 || top + height <= 0 || left >= w || top >= h )
            Problem(
                "HELLO",
                "Pos Error : $left,$top($width,$height)"
            ) // 위치가 이상함
        else
            null
    }

    override fun decodeBalloonTag(tag: String): String {
        // Balloon tags are shown as written, with no substitution.
        return tag
    }

    companion object {
        /**
         * This field is shared by all instances; destroying any one clears it even if another is
         * still open.
         */
        private var instance : PlayHelloActivity? = null

        fun isShowing() : Boolean {
            return instance != null
        }
    }

}
