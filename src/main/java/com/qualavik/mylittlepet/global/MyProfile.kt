/*
 * Holds the shared profile objects (pets, items, rooms, toys, actions, profile, user action data,
 * blocked users and chat) and coordinates their lifecycle. init loads the profile first, takes
 * memberUid from it or from preferences, and loads the other objects from files only when an
 * account exists. setLoginData merges a server login response into each object, one section at a
 * time, and then notifies listeners. logout clears everything, runs init again and tells the other
 * managers to log out. addUserDataSerial writes each object's serial and the requested data types
 * into an outgoing request.
 */
package com.qualavik.mylittlepet.global

import android.content.Context

import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.Logger
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.applepiebase.ApplepieProtocolHandler
import com.qualavik.mylittlepet.data.profile.MPActions
import com.qualavik.mylittlepet.data.profile.MPBlockUser
import com.qualavik.mylittlepet.data.profile.MPChat
import com.qualavik.mylittlepet.data.profile.MPItems
import com.qualavik.mylittlepet.data.profile.MPPets
import com.qualavik.mylittlepet.data.profile.MPProfile
import com.qualavik.mylittlepet.data.profile.MPRooms
import com.qualavik.mylittlepet.data.profile.MPToys
import com.qualavik.mylittlepet.data.profile.MPUserActionData

import org.json.JSONObject

/**
 * [File name]      MyProfile.kt
 * [Description]    My Profile 정보를 관리하는 클래스에 대한 접근 처리(singleton)
 */
object MyProfile {
    // global instances
    val mpPets = MPPets()
    val mpItems = MPItems()
    val mpRooms = MPRooms()
    val mpToys = MPToys()
    val mpActions = MPActions()
    val mpProfile = MPProfile()
    val mpUserActionData = MPUserActionData()
    val mpBlockUser = MPBlockUser()
    val mpChat = MPChat()

    /**
     * Bit flags for the type list built by addUserDataSerial; combine them with or.
     */
    const val FLAG_USER_DATA_PETS = 1
    const val FLAG_USER_DATA_ACTIONS = 2
    const val FLAG_USER_DATA_ACHIEVEMENTS = 4
    const val FLAG_USER_DATA_ITEMS = 8
    const val FLAG_USER_DATA_TOYS = 16
    const val FLAG_USER_DATA_ROOMS = 32
    const val FLAG_USER_DATA_NOTICE_LIST = 64
    const val FLAG_USER_DATA_BLOCK_USER = 128
    /**
     * -1 has every bit set, so all eight types are requested.
     */
    const val FLAG_USER_DATA_ALL = -1
    /**
     * 191 is every flag except NOTICE_LIST (255 - 64).
     */
    const val FLAG_USER_EXCEPT_NOTICE_LIST = 191
    /**
     * The six serials are sent whatever the flags are; achievements and noticeList have no serial.
     * When withTyps is true, "type" is a comma list in flag order, for example flags 9 gives
     * "pets,items", or "none" when no known bit is set.
     */
    fun addUserDataSerial(command: JSONCommand, flags: Int, withTyps: Boolean) {
        command.param("txnoPets", mpPets.serial.toString())
        command.param("txnoActions", mpActions.serial.toString())
        command.param("txnoItems", mpItems.serial.toString())
        command.param("txnoToys", mpToys.serial.toString())
        command.param("txnoRooms", mpRooms.serial.toString())
        command.param("txnoBlocks", mpBlockUser.serial.toString())

        if(withTyps) {
            var type = ""
            if (flags and FLAG_USER_DATA_PETS != 0) type += ",pets"
            if (flags and FLAG_USER_DATA_ACTIONS != 0) type += ",actions"
            if (flags and FLAG_USER_DATA_ACHIEVEMENTS != 0) type += ",achievements"
            if (flags and FLAG_USER_DATA_ITEMS != 0) type += ",items"
            if (flags and FLAG_USER_DATA_TOYS != 0) type += ",toys"
            if (flags and FLAG_USER_DATA_ROOMS != 0) type += ",rooms"
            if (flags and FLAG_USER_DATA_NOTICE_LIST != 0) type += ",noticeList"
            if (flags and FLAG_USER_DATA_BLOCK_USER != 0) type += ",blocks"
            // Removes the leading comma that each appended name carries.
            type = if (type.isNotEmpty()) type.substring(1) else "none"
            command.param("type", type)
        }
    }

    /**
     * When true, memberUid ignores the stored preference and init skips loading the profile file.
     */
    var TEST_CLEAR_LOGIN_DATA = false // for test

    /**
     * Uses the profile's uid and falls back to the "memberUid" preference when the profile's uid
     * is empty.
     */
    val memberUid : String
        get() {
            var uid = mpProfile.memberUid
            if(uid.isEmpty()) {
                if(!TEST_CLEAR_LOGIN_DATA)
                    uid = PrefUtil.getStrValue("memberUid", "")!!
            }
            return uid
        }
    
    val hasAccount : Boolean
        get() = memberUid.isNotEmpty()

    /**
     * The profile must load before memberUid is read, because memberUid comes from it; the
     * protocol handler receives the uid even when it is empty.
     */
    fun init(context: Context) {
        if(!TEST_CLEAR_LOGIN_DATA)
            mpProfile.loadFromFile(context)
        ApplepieProtocolHandler.memberUid = memberUid

        if(hasAccount) {
            mpPets.loadFromFile(context)
            mpActions.loadFromFile(context)
            mpRooms.loadFromFile(context)
            mpItems.loadFromFile(context)
            mpToys.loadFromFile(context)
            mpUserActionData.loadFromFile(context)
            mpBlockUser.loadFromFile(context)
            mpChat.loadFromFile(context)
            if (Logger.canLog) Logger.writeLog("MyProfile Init - memberUid : $memberUid")
            if (Logger.canLog) Logger.writeLog("MyProfile Init - isLoginDataReady : ${isLoginDataReady()}")
        }

    }

    /**
     * Preferences and every profile object are cleared before init runs again, so init works from
     * the cleared state and resets the protocol uid; the other managers are logged out afterwards.
     */
    fun logout() {
        val context = AppInstance.context

        PrefUtil.clear()
        mpProfile.clear(context)
        mpChat.clear(context)
        mpPets.clear(context)
        mpActions.clear(context)
        mpRooms.clear(context)
        mpItems.clear(context)
        mpToys.clear(context)
        mpBlockUser.clear(context)
        mpUserActionData.clear(context)
        ApplepieProtocolHandler.memberUid = ""
        init(context)
        AchievementManager.clear()
        HeartManager.logout()
        NotiPopupManager.logout()
        ToyManager.logout()
        ServiceLogManager.logout()
        ChanceManager.logout()
        ExclamationMngr.logout(context)
        InteractiveBalloonMngr.logout(context)
        NewsCountMngr.logout(context)
        DailyNewsMngr.logout(context)
        GameDataManager.logout(context)
    }

    /**
     * An empty object is ignored, and serverDate is converted from seconds to ms. The profile
     * updates before the protocol uid is set, so the handler receives the new memberUid; every
     * other section updates only when its key is present.
     */
    fun setLoginData(data: JSONObject, isInit: Boolean) {
        if(data.length() == 0) return

        if(data.has("serverDate")) {
            AppConfig.setServerDate(JSONUtil.getJsonLong(data, "serverDate", 0L) * 1000L)
        }
        mpProfile.update(data, isInit)
        mpChat.update(data, isInit)
        ApplepieProtocolHandler.memberUid = memberUid

        // After the merge, pets also get a no-home state check and a duplicate check.
        JSONUtil.getJsonObject(data, "pets")?.let {
            mpPets.update(it, isInit)
            mpPets.checkNoHomePetsState()
            mpPets.checkDuplicated() // 중복체크
        }

        JSONUtil.getJsonObject(data, "actions")?.let {
            mpActions.update(it, isInit)
        }

        JSONUtil.getJsonObject(data, "rooms")?.let {
            mpRooms.update(it, isInit)
        }

        JSONUtil.getJsonObject(data, "items")?.let {
            mpItems.update(it, isInit)
            mpItems.checkDuplicated()
        }

        JSONUtil.getJsonObject(data, "toys")?.let {
            mpToys.update(it, isInit)
            mpToys.checkDuplicated()
        }

        JSONUtil.getJsonObject(data, "blocks")?.let {
            mpBlockUser.update(it, isInit)
        }

        HeartManager.updateHeartTimeInfo(data)

        // Called even when "achievements" is absent, passing whatever getJsonObject returns.
        AchievementManager.updateAchievementInfo(JSONUtil.getJsonObject(data, "achievements"))

        JSONUtil.getJsonArray(data, "noticeList")?.let {
            NotiPopupManager.updateNotiList(it, 0)
        }

        // Event 25 fires only after all sections are merged, and ChanceManager.reload runs after
        // it.
        EventDispatcher.dispatchEvent(25, null)

        ChanceManager.reload()
    }

    /**
     * Ready only when a registration date is set, at least one own pet exists and at least one
     * room exists.
     */
    fun isLoginDataReady() : Boolean {
        return (mpProfile.regDate != 0L) && mpPets.getMyPetInfos().isNotEmpty() && (mpRooms.getMyRoomCount() > 0)
    }
}
