/*
 * Shows a user's profile, either the signed-in user's own (no "friendUid" extra, or one equal to
 * MyProfile.memberUid) or another user's, which is fetched with a GetUserInfo request. isMyProfile
 * picks the layout, the loading path and which of updateMyControls or updateFriendControls fills
 * the views. Every network request is a JSONCommand tagged with a CID constant, and its result
 * comes back through onCommandCompleted, which routes it to a handler by tag. Own-profile edits go
 * to SetProfile, and friend actions go to RequestFriend or DeleteFriend. Some success dialogs set
 * needClose and reload user data, so handleOnUserDataReady closes the screen once that refresh
 * arrives.
 */
package com.qualavik.mylittlepet.ui.friend

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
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
import com.qualavik.appframework.photo.PhotoSelector
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.StringUtil
import com.qualavik.appframework.util.dp2px
import com.qualavik.appframework.util.toHtml
import com.qualavik.multiphotoselector.MultiPhotoSelector
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.base.BaseAppActivity
import com.qualavik.mylittlepet.commands.LoadPhotoCommand
import com.qualavik.mylittlepet.data.HeartReward
import com.qualavik.mylittlepet.data.HeartRewardType
import com.qualavik.mylittlepet.data.HelloPetFriend
import com.qualavik.mylittlepet.data.PhotoStateData
import com.qualavik.mylittlepet.data.UserRoomInfo
import com.qualavik.mylittlepet.global.Constants
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.global.RawData
import com.qualavik.mylittlepet.global.WordManager
import com.qualavik.mylittlepet.pet.ItemControl
import com.qualavik.mylittlepet.ui.controls.PetMasterBadgeView
import com.qualavik.mylittlepet.ui.main.FriendRoomActivity
import com.qualavik.mylittlepet.util.setMasterGrade

import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements OnCommandCompletedListener so every JSONCommand sent here can pass the activity
 * itself as its listener.
 */
class UserProfileActivity : BaseAppActivity(), OnCommandCompletedListener {
    /**
     * Command tags that onCommandCompleted switches on; each value must stay distinct.
     * CID_ADD_COUPLE and CID_DELETE_COUPLE share a handler, which reads the tag again to tell them
     * apart.
     */
    companion object {
        const val CID_GET_USER_INFO = 1
        const val CID_REQUEST_FRIEND = 2
        const val CID_ADD_COUPLE = 3
        const val CID_DELETE_COUPLE = 4
        const val CID_SET_PROFILE = 5
    }

    /**
     * Null means the signed-in user's own profile; read from the intent in preOnCreate.
     */
    private var friendUid:String? = null
    /**
     * Body of a successful GetUserInfo response. It stays null in own-profile mode and in friend
     * mode until that request succeeds, and updateFriendControls shows "-" placeholders while it
     * is null.
     */
    private var friendInfo:JSONObject? = null
    /**
     * Set only inside dialog callbacks, just before requestAllUserData, so the finish in
     * handleOnUserDataReady happens after the refresh and not at once.
     */
    private var needClose = false
    /**
     * Comes from the "hideVisit" extra, defaulting to false; it only affects friend mode.
     */
    private var hideVisitButton = false

    @SetViewId(R.id.iv_profile)
    lateinit var ivProfile: ImageView

    @SetViewId(R.id.tv_nickname)
    lateinit var tvNickName: TextView

    @SetViewId(R.id.iv_master_grade)
    lateinit var ivMasterGrade:ImageView

    @SetViewId(R.id.tv_heart_count)
    lateinit var tvHeartCount: TextView

    @SetViewId(R.id.tv_game_level)
    lateinit var tvGameLevel: TextView

    @SetViewId(R.id.tv_friend_count)
    lateinit var tvFriendCount: TextView

    @SetViewId(R.id.tv_pet_count)
    lateinit var tvPetCount: TextView

    @SetViewId(R.id.tv_next_heart_reward)
    lateinit var tvNextHeartReward: TextView

    @SetViewId(R.id.view_badge)
    lateinit var badgeView: PetMasterBadgeView

    /**
     * Depends on friendUid, so preOnCreate must have read the intent before the layout is chosen.
     */
    override fun getContentLayoutId(): Int {
        return if(this.isMyProfile()) {
            R.layout.activity_my_profile
        }
        else {
            R.layout.activity_user_profile
        }
    }

    /**
     * The null check comes first, so equals is only reached with a non-null friendUid.
     */
    private fun isMyProfile(): Boolean {
        return this.friendUid == null || this.friendUid.equals(MyProfile.memberUid)
    }

    override fun preOnCreate(savedInstanceState: Bundle?) {
        super.preOnCreate(savedInstanceState)

        this.friendUid = intent.getStringExtra("friendUid")
        this.hideVisitButton = intent.getBooleanExtra("hideVisit", false)
    }

    override fun initContentView() {
        this.connectViewIds()
        this.initControls()
        this.requestUserInfo()
    }

    /**
     * Reached after requestAllUserData finishes. In friend mode it redraws with the refreshed
     * bestFriendUid, so the best-friend buttons follow the server state.
     */
    override fun handleOnUserDataReady(succeeded: Boolean) {
        super.handleOnUserDataReady(succeeded)

        if(isMyProfile()) {
            updateMyControls()
        }
        else {
            updateFriendControls()
        }
        if(this.needClose) {
            finish()
        }
    }

    /**
     * In own-profile mode the result arrives in handleOnUserDataReady rather than
     * onCommandCompleted. The empty-string fallback cannot be used in practice, because this
     * branch is only taken when friendUid is non-null.
     */
    private fun requestUserInfo() {
        if(this.isMyProfile()) {
            requestAllUserData(true, 191)
        }
        else {
            showLoadingPopupView()
            val cmd = JSONCommand(AppInstance.getAPIUrl("GetUserInfo"))
            cmd.param("targetUid", this.friendUid ?: "")
                .listener(this)
                .tag(CID_GET_USER_INFO)
                .execute()
        }

    }

    /**
     * Returns before touching any views if the activity was destroyed while the request ran. The
     * loading popup is hidden for every tag, and a tag not listed here is ignored.
     */
    override fun onCommandCompleted(command: Command) {
        if(isActivityDestroyed) return

        hideLoadingPopupView()

        when(command.tag) {
            CID_GET_USER_INFO ->
                this.handleGetUserInfoCommand(command as JSONCommand)
            CID_REQUEST_FRIEND ->
                this.handleRequestFriend(command as JSONCommand)
            CID_ADD_COUPLE, CID_DELETE_COUPLE -> {
                this.handleCoupleCommand(command as JSONCommand)
            }
            CID_SET_PROFILE ->
                this.handleSetProfileCommand(command as JSONCommand)
        }
    }

    /**
     * On failure the error is shown and user data is reloaded without setting needClose, so the
     * screen stays open. Deleting clears the local best-friend uid and redraws at once, so the
     * buttons flip before the server refresh.
     */
    private fun handleCoupleCommand(command: JSONCommand) {
        if(!command.isSucceeded) {
            showMessage(command.errorMsg) {
                requestAllUserData(true, 191)
            }
            return
        }

        val isSuccess: Boolean
        if(command.tag == CID_ADD_COUPLE) {
            isSuccess = true
        }
        else {
            isSuccess = false
            MyProfile.mpProfile.clearBestFriendUid()
            updateFriendControls()
        }

        // Adding reports that the request was sent, and deleting reports that the pair was
        // removed.
        val message = if (isSuccess) {
            this.getString(R.string.friend_alert_couple_req_sent)
        } else {
            this.getString(R.string.friend_alert_couple_deleted)
        }
        // After the message is dismissed, the screen closes once the reload triggered here
        // completes.
        this.showMessage(message) {
            this.needClose = true
            this.requestAllUserData(true, 191)
        }
        // Sends event 70 with no payload; handleRequestFriend sends the same event.
        EventDispatcher.dispatchEvent(70, null)
    }

    /**
     * A failure offers retry, which repeats requestUserInfo, or cancel, which closes the screen. A
     * success stores the body and redraws from it.
     */
    private fun handleGetUserInfoCommand(command: JSONCommand) {
        if(!command.isSucceeded) {
            this.showConfirmMessage("", command.errorMsg,
                { _ ->
                    this.requestUserInfo()
                },
                { _ ->
                    this.finish()
                }, 3)
            return
        }

        this.friendInfo = command.getBody()
        this.initControls()
    }

    /**
     * Called at start-up and again after GetUserInfo succeeds.
     */
    fun initControls() {
        if(isMyProfile()) {
            this.updateMyControls()
        }
        else {
            this.updateFriendControls()
        }
    }

    @OnClick(R.id.container)
    fun onBGClick() {
        this.finish()
    }

    @OnClick(R.id.link_petbook)
    fun onPetBookLinkClick() {
        this.startPetbook()
    }

    /**
     * In own-profile mode no uid extra is added.
     */
    private fun startPetbook() {
        val intent = Intent(this, PetBookActivity::class.java)
        if(!isMyProfile()) {
            intent.putExtra("friendUid", this.friendUid)
        }
        this.startActivity(intent)
    }

    /**
     * The reward row has three slots. idx 0 is the reached reward and shows the check mark, its
     * description and its real image. idx 1 is the next reward and shows its heart goal with a
     * question image. idx 2 is the one after that and looks the same as idx 1 but is dimmed. A
     * null item leaves the slot empty.
     */
    private fun updateRewardItem(layer:FrameLayout, item:HeartReward?, idx: Int) {
        layer.removeAllViews()
        if(item == null) {
            return
        }

        val view = safeInflate(R.layout.view_profile_reward)
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        layer.addView(view, FrameLayout.LayoutParams(-1, -2))

        val needHeart = item.goal
        if(idx == 0) {
            view.findViewById<View>(R.id.iv_rewarded).visibility = View.VISIBLE
            (view.findViewById<View>(R.id.tv_need_heart) as TextView).visibility = View.GONE
        }
        else {
            view.findViewById<View>(R.id.iv_rewarded).visibility = View.GONE
            view.findViewById<TextView>(R.id.tv_need_heart).apply {
                visibility = View.VISIBLE
                text = StringUtil.getCommaNumber(needHeart)
            }
        }

        view.findViewById<TextView>(R.id.tv_reward_name).apply {
            // Only the reached reward gets a name. Only idx 1 is drawn at full opacity, so the
            // reached reward is dimmed as well.
            text = if(idx==0) item.getRewardDesc() else ""
            alpha = if(idx==1) 1.0f else 0.3f
        }

        val rewardView = view.findViewById<FrameLayout>(R.id.container)
        if(idx != 0) {
            addResImage(rewardView, R.drawable.img_reward_question)
        }
        else {
            // Item and Pet rewards are drawn as ItemControl previews of the reward id. Any other
            // type leaves the container empty.
            when(item.rewardType) {
                HeartRewardType.Cookie -> {    // 쿠키
                    addResImage(rewardView, R.drawable.img_cookie)
                }
                HeartRewardType.Item -> {    // 아이템
                    addObjItem(rewardView,"item", item.reward);
                }
                HeartRewardType.Pet -> {    // 펫
                    addObjItem(rewardView, "pet", item.reward);
                }
                HeartRewardType.Action -> {    // 액션쿠폰
                    addResImage(rewardView, R.drawable.img_gift_action);
                }
                else -> {}
            }
        }
        rewardView.alpha = if(idx==1) 1.0f else 0.3f
    }

    /**
     * Sets the ItemControl up as a fixed preview that cannot be moved or touched and is not
     * cached, scaled to 0.7 and offset 27dp on both axes. The resource is assigned only after the
     * view is in its container.
     */
    private fun addObjItem(container:FrameLayout, resType:String, objId:String) {
        val objView = ItemControl(this, false)
        objView.canMove = false
        objView.ignorePositionOffset = true
        objView.isTouchable = false
        objView.needCache = false
        objView.viewScale = 0.7f
        if(resType == "item") {
            objView.resetEvent = "preview"
        }
        val offset = 27f.dp2px
        objView.moveObjPosition(Point(offset, offset), false)
        container.addView(objView)
        objView.setResInfo(resType, objId)
    }
    /**
     * The image is centered at its own size.
     */
    private fun addResImage(container: FrameLayout, resId:Int) {
        val imgView = ImageView(this)
        imgView.setImageResource(resId)
        val lp = FrameLayout.LayoutParams(-2, -2)
        lp.gravity = Gravity.CENTER
        container.addView(imgView, lp)
    }

    /**
     * Reads only the MyProfile singletons, so it can be called again after SetProfile or a data
     * reload to repaint.
     */
    private fun updateMyControls() {
        val myProfile = MyProfile.mpProfile

        Constants.setProfileImage(this.ivProfile, myProfile.profileImage)
        this.tvNickName.text = myProfile.getNickname(false)
        ControlUtil.setMasterGrade(this.ivMasterGrade, myProfile.masterGrade)
        this.tvHeartCount.text = myProfile.getHeartCountString()
        this.tvGameLevel.text = getGameLevelStr(myProfile.gameLevel)
        this.tvFriendCount.text = StringUtil.getCommaNumber(myProfile.friendCount)

        // Only pets whose status is 1 are counted.
        var petCnt = 0
        val myPets = MyProfile.mpPets.getMyPetInfos()
        myPets.forEach {
            if(it.status == 1) ++petCnt
        }
        this.tvPetCount.text = StringUtil.getCommaNumber(petCnt)

        // Heart rewards...
        val curHeartCount = myProfile.heart
        // With heartRewards in ascending goal order, needReward ends as the highest goal already
        // reached, nextReward as the first goal not reached, and lastReward as the second.
        // Example: with goals 100, 300, 600 and 1000 and 350 hearts, the slots get 300, 600 and
        // 1000 and the loop breaks. With 50 hearts they get null, 100 and 300. With 2000 hearts
        // they get 1000, null and null.
        val rewardAry = RawData.current.heartRewards
        var lastReward:HeartReward? = null
        var nextReward:HeartReward? = null
        var needReward:HeartReward? = null
        for(reward in rewardAry) {
            if(curHeartCount >= reward.goal) {
                needReward = reward
            }
            else {
                if(nextReward == null) {
                    nextReward = reward
                }
                else {
                    lastReward = reward
                    break
                }
            }
        }
        this.updateRewardItem(this.findViewById(R.id.layer_reward_1), needReward, 0)
        this.updateRewardItem(this.findViewById(R.id.layer_reward_2), nextReward, 1)
        this.updateRewardItem(this.findViewById(R.id.layer_reward_3), lastReward, 2)

        // With no next reward, the no-next text is shown. Otherwise the format gets the hearts
        // still missing; in the example above, 600 - 350 = 250.
        val noDfltNext = getString(R.string.toystore_alert_no_next_reward)
        val defaultString = if( nextReward == null) {
            noDfltNext
        }
        else {
            val htString = getString(R.string.toystore_alert_reward_balloon)
            val nrHeart = nextReward.goal - curHeartCount
            String.format(htString, StringUtil.getCommaNumber(nrHeart))
        }
        // Newlines become <BR/> because HTML rendering would otherwise drop them.
        this.tvNextHeartReward.text = defaultString.replace("\n", "<BR/>").toHtml

        // Both the pet id and the count may come from a null last badge; setBadgeInfo receives
        // them as they are.
        val lastBadge = MyProfile.mpPets.getLastBadgeInfo()
        this.badgeView.setBadgeInfo(lastBadge?.petId, MyProfile.mpPets.getMyBadgeCount(lastBadge?.petId))

        // Rooms
        val layer = this.findViewById<LinearLayout>(R.id.layer_room_container)
        // The grid has 14 color slots (1 to 14), each in a 36.5dp square tile. Clearing the layer
        // first keeps repeated calls from stacking tiles. Colors the user owns are opaque and the
        // rest are faded to 0.15.
        val actualSize = 36.5f.dp2px
        val params = LinearLayout.LayoutParams(actualSize, actualSize)
        layer.removeAllViews()
        val myRooms = MyProfile.mpRooms.myRoomInfos
        for(color in 1..14) {
            val roomContainer = this.safeInflate(R.layout.view_friend_room, layer)

            val ivRoom = roomContainer.findViewById<ImageView>(R.id.iv_room)
            ivRoom.setImageResource(Constants.getRoomImageRes(color))
            ivRoom.alpha = if(hasRoomByColor(myRooms, color)) 1.0f else 0.15f

            // INVISIBLE rather than GONE, so every tile keeps the same layout whether or not it is
            // the default room.
            roomContainer.findViewById<View>(R.id.tv_default).visibility =
                if(isDefaultRoomByColor(myRooms, color)) View.VISIBLE else View.INVISIBLE

            layer.addView(roomContainer, params)
        }

    }

    @OnClick(R.id.btn_pet_book)
    fun onStartPetBook() {
        this.startPetbook()
    }

    @OnClick(R.id.btn_edit_profile_image)
    fun onEditProfileImageClick() {
        this.inputNewProfileImage()
    }

    @OnClick(R.id.btn_edit_nickname)
    fun onEditProfileNicknameClick() {
        this.inputNewNickname()
    }

    /**
     * handleOnSelectPhotoResult picks up the selector result whose reqId is 3.
     */
    private fun inputNewProfileImage() {
        val newPhotoFilename = Constants.getNewPhotoFilename(true)
        this.selectPhotoFromCamera(
            MultiPhotoSelector(3, 28, 1, false),
            newPhotoFilename)
    }

    /**
     * Returning true marks request 3 as handled, and every other request goes to the base class.
     */
    override fun handleOnSelectPhotoResult(
        selector: PhotoSelector,
        reqId: Int,
        isSucceeded: Boolean,
        photoUries: Array<Uri>?
    ): Boolean {
        if(reqId == 3) {
            this.onPhotoLoaded(photoUries)
            return true
        }

        return super.handleOnSelectPhotoResult(selector, reqId, isSucceeded, photoUries)
    }

    /**
     * Only the first selected Uri is used. The photo is loaded to bitmap and thumbnail, and the
     * current nickname is sent together with the image.
     */
    private fun onPhotoLoaded(photoUris: Array<Uri>?) {
        if(photoUris == null || photoUris.size == 0) return

        val photoStates = arrayOf(PhotoStateData(photoUris[0].toString()))
        this.showLoadingPopupView()
        LoadPhotoCommand(photoStates, 1024, 160, 160, false)
            .listener { command ->
                if (isActivityDestroyed) { return@listener }
                this.hideLoadingPopupView()
                val photoInfo = (command as LoadPhotoCommand).photoList!![0]
                // A null bitmap or thumbnail is reported as low memory, and nothing is sent.
                if(photoInfo.bitmap == null || photoInfo.thumbnail == null) {
                    this.showMessage(this.getString(R.string.photo_alert_low_memory))
                }
                else {
                    val newNickname = MyProfile.mpProfile.getNickname(true)
                    val profileImage = photoInfo.bitmap!!
                    val thumb = photoInfo.thumbnail!!
                    this.sendSetProfileReuqest(newNickname, profileImage, thumb)
                }
            }
            .execute()
    }


    /**
     * The dialog opens with an empty default and limits input to max_name_length.
     */
    private fun inputNewNickname() {
        val title = this.getString(R.string.setting_alert_edit_nickname)
        val msg = this.getString(R.string.setting_alert_edit_nickname_desc)
        val defaultText = ""
        this.showEditMessage(title, msg, "",
            defaultText,
            { text:CharSequence? ->
                var finalText:CharSequence? = text
                // Trims characters at or below ' ' (spaces and control characters) from both ends.
                // st moves right until the first non-blank character, then ed moves left. Example:
                // "  Bo " gives st=2, ed=3, so the result is "Bo". If the input is all blank, st
                // passes ed and the result is empty.
                if (text != null) {
                    var st = 0
                    var ed = text.length - 1
                    var inText = false
                    while(st <= ed) {
                        val isWS = text[if(inText) ed else st] <= ' '
                        if(inText) {
                            if(isWS) {
                                --ed
                            }
                            else {
                                break
                            }
                        }
                        else {
                            if(isWS) {
                                ++st
                            }
                            else {
                                inText = true
                            }
                        }
                    }
                    finalText = text.subSequence(st, ed + 1)
                }
                // A null text sends SetProfile with no nickname parameter.
                this.sendSetProfileReuqest(finalText?.toString(), null, null)
            }
            ).maxLength(this.resources.getInteger(R.integer.max_name_length))
    }

    /**
     * A non-null nickname is cut to max_name_length and then checked for bad words; a non-empty
     * error message stops the request. A null nickname skips both steps. The thumbnail is asserted
     * whenever an image is given, and onPhotoLoaded always passes both.
     */
    private fun sendSetProfileReuqest(nickname:String?, profileImage: Bitmap?, thumbnail: Bitmap?) {
        var newNickname: String? = nickname
        if(newNickname != null) {
            if(newNickname.length > this.resources.getInteger(R.integer.max_name_length)) {
                newNickname = newNickname.substring(0, this.resources.getInteger(R.integer.max_name_length))
            }

            // 사용할 수 없는 닉네임인지 체크해야 합니다.
            val errMsg = WordManager.checkBadWords(newNickname)
            if (errMsg.isNotEmpty()) {
                this.showMessage(errMsg)
                return
            }
        }

        this.showLoadingPopupView()
        val cmd = JSONCommand(AppInstance.getAPIUrl("SetProfile"))
        MyProfile.addUserDataSerial(cmd,0, false)
        if(newNickname != null) {
            cmd.param("nickname", newNickname)
        }
        if(profileImage != null) {
            cmd.param("image", "image.jpg", profileImage, false)
            cmd.param("thumb", "thumb.jpg", thumbnail!!, false)
        }
        // The nickname rides along as command data so handleSetProfileCommand can apply it
        // locally.
        cmd.tag(CID_SET_PROFILE).data(newNickname)
            .listener(this)
            .execute()
    }

    /**
     * An empty response body is treated as a nickname-only change and applies the nickname carried
     * in command.data. A non-empty body is fed back into MyProfile.setLoginData. Both paths end by
     * repainting the own-profile views.
     */
    private fun handleSetProfileCommand(command:JSONCommand) {
        if(!command.isSucceeded) {
            this.showMessage(command.errorMsg)
            return
        }
        if(command.getBody().length() == 0) {
            // Only nickname changed...
            MyProfile.mpProfile.changeNickname(command.data as String)
        }
        else {
            // profile image or thumb changed...
            MyProfile.setLoginData(command.getBody(), false)
        }
        this.updateMyControls()
    }

    /**
     * Without friendInfo, isFriend stays false, so only the request-friend button shows. As a
     * friend, only the best-friend add or remove button matching isMyBF is visible. The uid
     * comparison with bestFriendUid also decides the best-friend icon and room labels.
     */
    private fun updateFriendControls() {
        var isFriend = false
        if(this.friendInfo == null) {
            Constants.setProfileImage(this.ivProfile, null)
            this.tvNickName.text = "-"
            ControlUtil.setMasterGrade(ivMasterGrade, 0)
            this.tvHeartCount.text = "-"
            this.tvFriendCount.text = "-"
            this.tvPetCount.text = "-"
            this.tvGameLevel.text = "-"
        }
        else {
            this.friendInfo?.also { it ->
                Constants.setProfileImage(this.ivProfile, JSONUtil.getJsonString(it, "profileImage"))
                this.tvNickName.text = JSONUtil.getJsonString(it, "nickname")
                val mastGrade = JSONUtil.getJsonInt(it, "masterGrade", 0)
                ControlUtil.setMasterGrade(ivMasterGrade, mastGrade)
                this.tvHeartCount.text = Constants.getHeartCountString(JSONUtil.getJsonInt(it, "heart", 0))
                this.tvGameLevel.text = getGameLevelStr(JSONUtil.getJsonInt(it, "level", 0))
                // The flag counts as a friend only when it is exactly "Y"; a missing value
                // defaults to "N".
                isFriend = ("Y" == JSONUtil.getJsonString(it, "isFriend", "N"))

                val friendCnt = JSONUtil.getJsonInt(it, "friendCnt", 0)
                this.tvFriendCount.text = StringUtil.getCommaNumber(friendCnt)

                // A missing "pets" array counts as zero pets.
                var pets = JSONUtil.getJsonArray(it, "pets")
                if(pets == null) pets = JSONArray()
                val petCount = pets.length()
                this.tvPetCount.text = StringUtil.getCommaNumber(petCount)
            }

        }
        val curBFUid = MyProfile.mpProfile.bestFriendUid
        val isMyBF = friendUid == curBFUid

        if(isFriend) {
            this.findViewById<View>(R.id.btn_request_friend).visibility = View.GONE

            this.findViewById<View>(R.id.btn_best_friend_on).apply {
                visibility = if(isMyBF) View.GONE else View.VISIBLE
                setOnClickListener {
                    this@UserProfileActivity.confirmRequestBestFriend()
                }
            }

            this.findViewById<View>(R.id.btn_best_friend_off).apply {
                visibility = if(isMyBF) View.VISIBLE else View.GONE
                setOnClickListener {
                    this@UserProfileActivity.confirmDeleteBestFriend()
                }
            }
        }
        else {
            this.findViewById<View>(R.id.btn_request_friend).apply {
                setOnClickListener {
                    this@UserProfileActivity.confirmRequestFriend()
                }
                visibility = View.VISIBLE
            }
            this.findViewById<View>(R.id.btn_best_friend_on).visibility = View.GONE
            this.findViewById<View>(R.id.btn_best_friend_off).visibility = View.GONE
        }
        this.findViewById<View>(R.id.iv_best_friend).visibility = if(isMyBF) View.VISIBLE else View.GONE
        // When visiting is allowed, the room label shows either the plain friend-room text or the
        // best-friend text, never both.
        if(this.hideVisitButton) {
            this.findViewById<View>(R.id.btn_visit_room).visibility = View.GONE
        }
        else {
            this.findViewById<View>(R.id.btn_visit_room).setOnClickListener {
                this.visitFriendRoom()
            }

            this.findViewById<View>(R.id.tv_friend_room).visibility = if(isMyBF) View.GONE else View.VISIBLE
            this.findViewById<View>(R.id.tv_best_friend_room).visibility = if(isMyBF) View.VISIBLE else View.GONE
        }

        // Every "rooms" entry is asserted to be a JSON object and parsed into UserRoomInfo. They
        // feed the same 14-slot color grid as the own profile, and a missing array shows every
        // slot faded.
        if(this.friendInfo != null) {
            val rooms = JSONUtil.getJsonArray(friendInfo!!, "rooms") ?: JSONArray()
            val roomCnt = rooms.length()

            val list = arrayListOf<UserRoomInfo>()
            for(i in 0 until roomCnt) {
                val jobj = JSONUtil.getJsonObject(rooms, i)!!
                list.add(UserRoomInfo(jobj))
            }
            val roomInfos = list.toTypedArray()

            val layer = this.findViewById<LinearLayout>(R.id.layer_room_container)
            val actualSize = 36.5f.dp2px
            val params = LinearLayout.LayoutParams(actualSize, actualSize)
            layer.removeAllViews()
            for(color in 1..14) {
                val roomContainer = this.safeInflate(R.layout.view_friend_room, layer)

                val ivRoom = roomContainer.findViewById<ImageView>(R.id.iv_room)
                ivRoom.setImageResource(Constants.getRoomImageRes(color))
                ivRoom.alpha = if(hasRoomByColor(roomInfos, color)) 1.0f else 0.15f

                roomContainer.findViewById<View>(R.id.tv_default).visibility =
                    if(isDefaultRoomByColor(roomInfos, color)) View.VISIBLE else View.INVISIBLE

                layer.addView(roomContainer, params)
            }

            // The local friendInfo here is a HelloPetFriend wrapper over the field's JSON. Tapping
            // the badge opens the friend's pet book.
            val badgeView = this.findViewById<PetMasterBadgeView>(R.id.view_badge)
            val friendInfo = HelloPetFriend(this.friendInfo!!)
            val topBadge = friendInfo.getLastBadgeInfo()
            val topBadgeNum = friendInfo.getBadgeCountWithPetId(topBadge?.petId)
            badgeView.setBadgeInfo(topBadge?.petId, topBadgeNum)
            badgeView.setOnClickListener {
                this.startPetbook()
            }
        }
    }

    /**
     * Level 0 shows the no-level text; any other level is placed into the level format string.
     */
    private fun getGameLevelStr(level:Int) :String {
        return if(level == 0) {
            getString(R.string.game_ui_no_level)
        }
        else {
            val levelFormat = getString(R.string.game_ui_profile_level)
            String.format(levelFormat, StringUtil.getCommaNumber(level))
        }
    }

    /**
     * The first room with the color decides, later rooms of the same color are ignored, and no
     * match gives false.
     */
    private fun isDefaultRoomByColor(roomInfos:Array<UserRoomInfo>, color:Int) :Boolean {
        for(roomInfo in roomInfos) {
            if(color == roomInfo.color) {
                return roomInfo.isDefault
            }
        }
        return false
    }

    /**
     * True as soon as any room has the color.
     */
    private fun hasRoomByColor(roomInfos:Array<UserRoomInfo>, color:Int) :Boolean {
        for(roomInfo in roomInfos) {
            if(color == roomInfo.color) {
                return true
            }
        }
        return false
    }

    /**
     * Stops if showBannedMessage returns true, or if any best friend is already set. Otherwise it
     * asks for confirmation with the friend's nickname ("" if missing) before sending the add
     * request.
     */
    private fun confirmRequestBestFriend() {
        val myProfile = MyProfile.mpProfile
        if(myProfile.showBannedMessage(this)) return

        if(MyProfile.mpProfile.bestFriendUid.isNotEmpty()) {
            this.showMessage(getString(R.string.friend_alert_already_couple))
            return
        }
        val friendInfo = this.friendInfo!!
        val nickname = JSONUtil.getJsonString(friendInfo, "nickname", "")
        val msgFormat = this.getString(R.string.friend_alert_set_best_friend)
        // Replaces the doubled escape sequence with a single copy after the nickname is inserted.
        val message = String.format(msgFormat, nickname).replace("\ub2d8\ub2d8", "\ub2d8")

        this.showConfirmMessage("", message, {
            this.sendBestFrinedRequest(false)
        }, null)
    }

    /**
     * Unlike adding, removing has no banned or existing-pair check before the confirmation.
     */
    private fun confirmDeleteBestFriend() {
        val friendInfo = this.friendInfo!!
        val nickname = JSONUtil.getJsonString(friendInfo, "nickname", "")
        val msgFormat = this.getString(R.string.friend_alert_reset_best_friend)
        val message = String.format(msgFormat, nickname).replace("\ub2d8\ub2d8", "\ub2d8")

        this.showConfirmMessage("", message, {
            this.sendBestFrinedRequest(true)
        }, null)
    }

    /**
     * The banned check comes first, then the pet-cafe allowance; when it is not allowed, the
     * message shows RawData's petCafeAllowCnt.
     */
    private fun confirmRequestFriend() {
        val myProfile = MyProfile.mpProfile
        if(myProfile.showBannedMessage(this)) return

        if(!MyProfile.mpProfile.isAllowPetcafe) {
            val msgFormat = this.getString(R.string.request_friend_constraints)
            val limitCnt = RawData.current.petCafeAllowCnt
            val message = String.format(msgFormat, limitCnt)
            this.showMessage(message)
            return
        }

        val friendInfo = this.friendInfo!!
        val nickname = JSONUtil.getJsonString(friendInfo, "nickname", "")
        val message = String.format(this.getString(R.string.friend_alert_confirm_friend_request), nickname)

        this.showConfirmMessage("", message,
            { sendAddFriendRequest() }, null)
    }

    /**
     * The invitation text is built from the user's own nickname. The isFriend flag is checked
     * again in case it changed since the buttons were drawn. friendUid is asserted, since this is
     * only reachable from friend mode.
     */
    private fun sendAddFriendRequest() {
        val msgFormat = this.getString(R.string.popup_alert_invite_friend)
        val myName = MyProfile.mpProfile.getNickname(false)
        val friendMessage = String.format(msgFormat, myName)

        if(this.friendUid != null && this.friendInfo != null) {
            if("Y" == JSONUtil.getJsonString(this.friendInfo!!, "isFriend", "N")) {
                this.showMessage(getString(R.string.friend_alert_already_friend))
                return
            }
        }

        this.showLoadingPopupView()
        val cmd = JSONCommand(AppInstance.getAPIUrl("RequestFriend"))
        cmd.param("friendUid", this.friendUid!!)
            .param("friendMessage", friendMessage)
            .tag(CID_REQUEST_FRIEND)
            .listener(this)
            .execute()
    }

    /**
     * After the success message, the screen closes once the user-data reload completes, and event
     * 70 is sent.
     */
    private fun handleRequestFriend(command: JSONCommand) {
        if(!command.isSucceeded) {
            this.showMessage(command.errorMsg)
            return
        }

        this.showMessage(this.getString(R.string.friend_alert_sent_friend_request)) {
            this.needClose = true
            this.requestAllUserData(true, 191)
        }
        EventDispatcher.dispatchEvent(70, null)
    }

    private fun visitFriendRoom() {
        val intent = Intent(this, FriendRoomActivity::class.java)
        intent.putExtra("friendUid", this.friendUid)
        this.startActivity(intent)
    }

    /**
     * Deleting calls DeleteFriend with no message, and adding calls RequestFriend with a message;
     * both mark isBF as "Y". The tag decides which message handleCoupleCommand shows.
     */
    private fun sendBestFrinedRequest(isDelete: Boolean) {
        this.showLoadingPopupView()
        val paramName = if (isDelete) "DeleteFriend" else "RequestFriend"
        val cmd = JSONCommand(AppInstance.getAPIUrl(paramName))
        if (!isDelete) {
            val friendMessage = this.getString(R.string.friend_ui_friend_message)
            cmd.param("friendMessage", friendMessage)
        }
        cmd.param("friendUid", this.friendUid!!)
            .param("isBF", "Y")
            .tag(if (isDelete) CID_DELETE_COUPLE else CID_ADD_COUPLE)
            .listener(this)
            .execute()
    }

    override fun getScreenName(): String {
        return "profile"
    }
}
