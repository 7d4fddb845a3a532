/*
 * Shows another user's room. The friend's UID comes from the launching intent, and that user's
 * rooms, pets and profile are fetched from the GetUserInfo API before the base room screen may
 * build its content. preInitContentView holds back initialisation while friendInfo is empty:
 * checkFriendDataReady starts reloadUserData, and its response handler fills roomInfos, petInfos
 * and friendInfo, then calls tryExecuteInitContentView to run the chain again. The host type is
 * worked out on every call by comparing friendUid with my profile's bestFriendUid; lastHostType,
 * recorded in setUIMode, lets checkNeedRebuildUI rebuild when that relation changes. A like layer
 * appears for a fresh, unliked room notice, and tapping it sends SetLike and updates the hearts.
 */
package com.qualavik.mylittlepet.ui.main

import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.util.AnimUtil
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.appframework.util.StringUtil
import com.qualavik.appframework.util.toHtml
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.data.HelloPetFriend
import com.qualavik.mylittlepet.data.UserPetInfo
import com.qualavik.mylittlepet.data.UserRoomInfo
import com.qualavik.mylittlepet.global.AppConfig
import com.qualavik.mylittlepet.global.Constants
import com.qualavik.mylittlepet.global.HeartManager
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.global.SoundManager
import com.qualavik.mylittlepet.ui.friend.UserLogActivity
import com.qualavik.mylittlepet.ui.friend.UserProfileActivity
import com.qualavik.mylittlepet.util.setMasterGrade
import org.json.JSONException
import org.json.JSONObject

class FriendRoomActivity : BaseUserRoomActivity() {
    /**
     * Set from the response's "isFriend" field; it decides whether the user log and the like layer
     * are offered.
     */
    private var isMyFriend = false              // 내 친구인지 여부
    /**
     * Null until the first setUIMode, so isFriendHostTypeChanged reports a change before any mode
     * has been set.
     */
    private var lastHostType: HostType? = null  // room 화면 초기화 하기 위해 HostType 변화를 감지하기 위해 사용
    private var friendUid = ""                  // 상대 UID
    /**
     * An empty object means the friend's data has not been loaded yet; checkFriendDataReady and
     * updateLikeLayer both test for length 0.
     */
    private var friendInfo = JSONObject()       // 상대 UID 의 정보를 기억

    private val isFriendHostTypeChanged: Boolean
        get() = getHostType() != lastHostType

    /**
     * Recomputed on every call from MyProfile, so the result follows any change to the best friend
     * while this screen is open.
     */
    override fun getHostType(): HostType {
        return if (friendUid == MyProfile.mpProfile.bestFriendUid) HostType.BestFriend else HostType.Friend
    }

    /**
     * Only a best friend's UID is returned; ordinary friends get an empty string.
     */
    override fun getToyMemberUid(): String {
        return if (getHostType() == HostType.BestFriend) friendUid else ""
    }

    override fun getScreenName() : String {
        return "Friend Room"
    }

    /**
     * Naming is offered for no pet in a friend's room.
     */
    override fun isNamingPet(petUid: String) = false


    override fun preOnCreate(savedInstanceState: Bundle?) {
        super.preOnCreate(savedInstanceState)
        val intent = intent
        // An absent extra becomes an empty UID, for which updateLikeLayer keeps the like layer
        // hidden.
        friendUid = intent.getStringExtra("friendUid") ?: ""
    }

    /**
     * Base checks run first, then the friend data check; a false result defers setup until the
     * GetUserInfo handler calls tryExecuteInitContentView.
     */
    override fun preInitContentView(savedInstanceState: Bundle?): Boolean {
        if (!super.preInitContentView(savedInstanceState)) {
            return false
        } else if (!checkFriendDataReady()) {
            return false
        }
        // Runs only once roomInfos has been filled from the response.
        selectInitialRoom()
        return true
    }

    override fun initContentView() {
        super.initContentView()
        if (getHostType() == HostType.BestFriend) {
            // Today's heart info is refreshed only for a best friend, using the loaded friendInfo.
            HeartManager.updateBestFriendTodayHeartInfo(friendInfo, true)
        }
    }

    override fun setUIMode(uiMode: UIMode, force: Boolean) {
        // Recorded before the base call so that later checks compare against the relation in force
        // when this mode was set.
        lastHostType = getHostType()
        super.setUIMode(uiMode, force)
    }

    override fun checkNeedRebuildUI() {
        // Passing force rebuilds the layers even when the default mode equals the current one.
        if (isFriendHostTypeChanged) {
            // ui mode 변경으로 layer rebuild 까지
            // checkNeedRebuildUI 에서는 ui mode 변경이 되지 않았어도 rebuild 까지 수행
            setUIMode(getDefaultMode(), true)
        }
    }


    /**
     * The cookie display goes through the friend profile refresh, which still shows my own cookie
     * count.
     */
    override fun updateCookieCount() {
        // super.updateCookieCount() 대신 friend 정보를 사용
        updateFriendProfile()
    }

    // 내 친구만 UserLog가 출력되도록 수정
    override fun canShowUserLog(): Boolean {
        // Manager mode can see any user's log; everyone else sees it only for friends.
        return MyProfile.mpUserActionData.isMngrMode || isMyFriend
    }

    override fun reloadUserData() {
        // The loading popup is hidden in the listener, and only if the activity is still alive.
        showLoadingPopupView()
        JSONCommand(AppInstance.getAPIUrl("GetUserInfo"))
                .param("targetUid", friendUid)
                .listener({
                    // A destroyed activity ignores the response entirely, including hiding the
                    // popup.
                    if (isActivityDestroyed) return@listener
                    hideLoadingPopupView()
                    handleGetUserInfoCommand(it as JSONCommand)
                }).execute()
    }

    private fun handleGetUserInfoCommand(command: JSONCommand) {
        if (command.isFailed) {
            // Retry sends the request again; cancel closes the friend room.
            showConfirmMessage("", command.errorMsg, { reloadUserData() }, { finish() }, 3)
        } else {
            val body = command.getBody()

            // Room 정보 설정
            var jaTemp = JSONUtil.getJsonArray(body, "rooms")
            // A response without "rooms" leaves the previous roomInfos in place.
            if (jaTemp != null) {
                val roomList = ArrayList<UserRoomInfo>()
                for (i in 0 until jaTemp.length()) {
                    val roomInfo = jaTemp.getJSONObject(i)
                    try {
                        // Tries a public constructor taking a JSONObject; if it is missing or
                        // throws, the entry is parsed with JSONUtil.parseDataObject instead.
                        val ctor = UserRoomInfo::class.java.getConstructor(JSONObject::class.java)
                        ctor.isAccessible = true
                        val r = ctor.newInstance(roomInfo) as UserRoomInfo
                        roomList.add(r)
                    } catch (t: Throwable) {
                        val a = JSONUtil.parseDataObject(UserRoomInfo::class.java, roomInfo) as UserRoomInfo
                        roomList.add(a)
                    }
                }
                // The whole array is replaced, not merged.
                roomInfos = roomList.toTypedArray()
            }

            // Pet 정보 설정
            jaTemp = JSONUtil.getJsonArray(body, "pets")
            if (jaTemp != null) {
                val petList = ArrayList<UserPetInfo>()
                for (i in 0 until jaTemp.length()) {
                    val petInfo = jaTemp.getJSONObject(i)
                    try {
                        // Same constructor-then-parser fallback as for rooms.
                        val ctor = UserPetInfo::class.java.getConstructor(JSONObject::class.java)
                        ctor.isAccessible = true
                        val r = ctor.newInstance(petInfo) as UserPetInfo
                        petList.add(r)
                    } catch (t: Throwable) {
                        val a = JSONUtil.parseDataObject(UserPetInfo::class.java, petInfo) as UserPetInfo
                        petList.add(a)
                    }
                }
                petInfos = petList.toTypedArray()
            }
            // With no rooms, friendInfo is not updated, so setup is not retried and the
            // invalid-data popup is shown instead.
            if (roomInfos.isEmpty()) {
                // 초기화가 되지 않은 상태
                showInvalidUserDataPopup()
            } else {
                // Storing the body is what lets checkFriendDataReady pass when
                // tryExecuteInitContentView re-enters preInitContentView.
                friendInfo = body
                // A missing field counts as "N", which means not a friend.
                isMyFriend = "Y" == JSONUtil.getJsonString(body, "isFriend", "N")
                tryExecuteInitContentView()
            }
        }
    }

    override fun showUserProfile() {
        val intent = Intent(this, UserProfileActivity::class.java)
        intent.putExtra("friendUid", friendUid)
        intent.putExtra("hideVisit", true)
        startActivity(intent)
    }

    override fun showUserLog() {
        val intent = Intent(this, UserLogActivity::class.java)
                .putExtra("friendUid", friendUid)
                .putExtra("friendName", HelloPetFriend(friendInfo).name)
        startActivity(intent)
    }

    override fun showSelectRoomPopupView() {
        val friendName = HelloPetFriend(friendInfo).name
        SelectFriendRoomPopupView(this, popupController, this,
                roomInfos, currentRoomInfo,
                petInfos, friendName).show()
    }

    override fun updateUserProfile() {
        updateFriendProfile()
        super.updateUserProfile()
    }

    override fun updateLikeLayer() {
        // Hidden when the UID is empty, the user is not a friend, or no data has been loaded.
        if (friendUid.isEmpty() || !isMyFriend || friendInfo.length() == 0) {
            layerLike.visibility = View.GONE
            return
        }
        // 서버에서 전달된 date는 초단위이므로 1000을 곱해준다.
        val ts = (JSONUtil.getJsonLong(friendInfo, "roomNoticeDate", 0) * 1000)
        // likeDate is also in seconds and is scaled the same way, so the two can be compared.
        val lt = (JSONUtil.getJsonLong(friendInfo, "likeDate", 0) * 1000)
        val noticedRoomNo = JSONUtil.getJsonInt(friendInfo, "roomNotice", 0)
        val now = AppConfig.getCurrentServerTime()
        // Visible only if the last like is older than the notice, the notice is under 24 h old
        // (86,400,000 ms), it names the current room, and that room is the default one. Example:
        // roomNoticeDate 1,000 s gives ts = 1,000,000 ms, so the layer can show until now reaches
        // 87,400,000 ms.
        val isValid = lt < ts && now < ts + 86400000L && noticedRoomNo == currentRoomInfo.roomNo && currentRoomInfo.isDefault
        layerLike.visibility = if (isValid) View.VISIBLE else View.GONE
        if (isValid) {
            // 애니메이션 재생
            val ivLike = layerLike.findViewById<ImageView>(R.id.iv_like)
            // The cast requires the iv_like image to hold an AnimationDrawable.
            val ad = ivLike.drawable as AnimationDrawable
            ad.start()

            // Balloon 설명 보여주기
            var bShow = PrefUtil.getBoolValue("can.show.like.desc", true)
            layerLikeBalloon.visibility = if (bShow) View.VISIBLE else View.INVISIBLE
            if (bShow) {
                PrefUtil.setBoolValue("can.show.like.desc", false)
                val friend = HelloPetFriend(friendInfo)
                var format = getString(R.string.myroom_ui_like_room_desc)
                format = String.format(format, friend.name)
                tvLikeDesc.text = format
                AnimUtil.fadeOutAndHideView(layerLikeBalloon, 2000, 5000)
            }
        }
    }

    @OnClick(R.id.layer_like)
    fun onLikeClick() {
        sendSetLikeRequest()
    }

    private fun sendSetLikeRequest() {
        // Stops any running fade on the balloon and hides it straight away before the request
        // starts.
        layerLikeBalloon.clearAnimation()
        layerLikeBalloon.visibility = View.INVISIBLE
        showLoadingPopupView()
        JSONCommand(AppInstance.getAPIUrl("SetLike"))
            .param("friendUid", friendUid)
            .listener({
            if (isActivityDestroyed) return@listener
            hideLoadingPopupView()
            handleSetLikeCommand(it as JSONCommand)
        }).execute()
    }

    private fun handleSetLikeCommand(command: JSONCommand) {
        if (command.isFailed) {
            showMessage(command.errorMsg)
        } else {
            // This is the same object as friendInfo, so the puts below change the stored friend
            // data that later reads use.
            val friend = friendInfo
            val body = command.getBody()
            // Missing heart fields default to 0.
            val myHeart = JSONUtil.getJsonLong(body, "myHeart", 0)
            val friendHeart = JSONUtil.getJsonLong(body, "friendHeart", 0)
            MyProfile.mpProfile.myHeart = myHeart
            try {
                friend.put("heart", friendHeart)
                // Copying roomNoticeDate into likeDate makes lt equal ts, so lt < ts fails and the
                // next updateLikeLayer hides the layer.
                friend.put("likeDate", JSONUtil.getJsonLong(friend, "roomNoticeDate", 0))
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            // Redraws the profile so the new heart count shows.
            updateUserProfile()
            showHeartAnimation()
            SoundManager.playSound(null, "[heart_vanish.ogg]", 0)

            tvLikeFriend.visibility = View.INVISIBLE
            ivLike.setImageResource(R.drawable.heart_touch_anim)
            val ad = ivLike.drawable as AnimationDrawable
            ad.start()
            // After 1,300 ms the layer is re-evaluated, which hides it after this like; the
            // managed command removes itself once it fires.
            addManagedCommand(DelayCommand(1300).listener({
                removeManagedCommand(it)
                updateLikeLayer()
            }).execute())
        }
    }
    private fun updateFriendProfile() {
        val friendInfo = friendInfo
        val friend = HelloPetFriend(friendInfo)
        // A best friend's name gets a grey HTML suffix with the couple label, rendered by toHtml
        // below.
        val displayID = if (getHostType() == HostType.BestFriend) {
            friend.name + "<FONT color='#858585'> | " + getString(R.string.friend_btn_couple) + "</FONT>"
        } else {
            friend.name
        }

        tvMyNickname.text = displayID.toHtml
        ControlUtil.setMasterGrade(ivMasterGrade, friend.masterGrade)
        tvHeartCount.text = friend.getHeartCountString()
        val cookieCount = MyProfile.mpProfile.cookieCount // Profile에 있는 쿠키정보 사용
        btnMainCookie.setText(StringUtil.getCommaNumber(cookieCount))
        val url = friend.imageUrl
        Constants.setProfileImage(ivMyProfile, url)
    }

    private fun checkFriendDataReady(): Boolean {
        // Starting the load and returning false makes preInitContentView stop until the response
        // arrives.
        if (friendInfo.length() == 0) {
            reloadUserData()
            return false
        }
        return true
    }
}
