/*
 * Holds one pet's record and converts it between three forms: an Android Parcel, the app's
 * DataReader/DataWriter stream, and a JSON object. Each form has its own constructor. The Parcel
 * and stream writers must emit fields in exactly the order their constructors read them. The feed
 * time and the new-adoption flag are also kept in preferences under keys built from objId, so they
 * carry over to any instance with the same id. Heart cool-down records are held only in memory; no
 * writer includes them.
 */
package com.qualavik.mylittlepet.data

import android.os.Parcel
import android.os.Parcelable
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.Logger
import com.qualavik.appframework.util.MyTime
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.mylittlepet.R
import org.json.JSONException
import org.json.JSONObject

open class UserPetInfo :UserInfoBase {
    /**
     * Keyed by heartType, with at most one record per type.
     */
    private val lastHeartDates = HashMap<String,PetHeartCoolTime>()

    protected var version = "v8"
    var petId = ""
    var point = 0
    var day = 0
    var status = 0
    var friendUid = ""
    var giftMessage = ""    // 메시지
    var alterName = 0       // 펫 이름 고정 여부
    var lastFeedTime = 0L     // 최종 밥을 준 시간
    var inDate = 0L         // 입양 날짜
    var adopt = ""          // 입양 보낸사람
    var roomNo = 0          // 소속 방 번호
    protected var _friendName = ""   // 소속 친구(펫 친구 포함) 이름
    var regDate = 0L        // 등록일


    constructor() : super("", "") {

    }

    /**
     * Reads the fields in the same order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : super(parcel) {
        version =  parcel.readString() ?: ""
        // A first string without a leading "v" marks the unversioned layout, where that string was
        // already petId and no version-gated fields follow.
        if (!version.startsWith("v")) {
            petId = version
            version = ""
        }
        else {
            petId = parcel.readString()!!
        }
        point = parcel.readInt()
        day = parcel.readInt()
        status = parcel.readInt()
        friendUid = parcel.readString() ?: ""
        // Consumes the null placeholder that writeToParcel writes, keeping later reads aligned.
        parcel.readString()          // unused
        val parcelInDate = parcel.readLong()            // inDate
        // Defaults cover fields that older parcel versions never wrote.
        giftMessage = ""
        alterName = 0
        lastFeedTime = 0L
        inDate = parcelInDate
        adopt = ""
        _friendName = ""
        roomNo = 0
        regDate = 0L

        // Each level reads one more trailing field. For example, "v5" reads giftMessage,
        // alterName, lastFeedTime and adopt, then stops. No field is gated on version 4.
        if (version.length > 0) {
            val ver = version.substring(1).toInt()
            giftMessage = parcel.readString() ?: ""
            if (ver >= 2) {
                alterName = parcel.readInt()
                if (ver >= 3) {
                    lastFeedTime = parcel.readLong()
                    if (ver >= 5) {
                        adopt = parcel.readString() ?: ""
                        if (ver >= 6) {
                            roomNo = parcel.readInt()
                            if (ver >= 7) {
                                _friendName = parcel.readString() ?: ""
                                if (ver >= 8) {
                                    regDate = parcel.readLong()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The field order must match serialize, which writes 8 as the version int right after the base
     * fields.
     */
    constructor(reader: DataReader) : super(reader) {
        version = "v" + reader.readInt()
        petId = reader.readString()!!
        point = reader.readInt()
        day = reader.readInt()
        status = reader.readInt()
        friendUid = reader.readString() ?: ""
        inDate = reader.readLong()
        giftMessage = reader.readString() ?: ""
        alterName = reader.readInt()
        lastFeedTime = reader.readLong()
        adopt = reader.readString() ?: ""
        roomNo = reader.readInt()
        _friendName = reader.readString() ?: ""
        regDate = reader.readLong()
    }

    @Throws(JSONException::class)
    constructor(data:JSONObject): super(data) {
        // A missing petId makes the !! throw.
        petId = JSONUtil.getJsonString(data, "petId")!!
        point = JSONUtil.getJsonInt(data, "point", 0)
        day = JSONUtil.getJsonInt(data, "day", 0)
        status = JSONUtil.getJsonInt(data, "status", 1)
        friendUid = JSONUtil.getJsonString(data, "friendUid") ?: ""
        // An empty friendUid falls back to the "visitUid" key.
        if (friendUid.isEmpty())
            friendUid = JSONUtil.getJsonString(data, "visitUid") ?: ""
        giftMessage = JSONUtil.getJsonString(data, "giftMessage") ?: ""
        alterName = JSONUtil.getJsonInt(data, "alterName", 0)
        // JSON carries no feed time; the value comes from preferences. On first sight of this
        // objId it is seeded with the current time and saved, so later loads keep that value.
        lastFeedTime = PrefUtil.getLongValue("lastFeedTime" + objId, 0L)
        if (lastFeedTime == 0L) {
            lastFeedTime = System.currentTimeMillis()
            PrefUtil.setLongValue("lastFeedTime" + objId, lastFeedTime)      // 피드 시간 저장해놓기?
        }
        adopt = JSONUtil.getJsonString(data, "adopt") ?: ""
        // Both an absent key and a stored 0 end up as room 1.
        roomNo = JSONUtil.getJsonInt(data, "roomNo", 1)
        if (roomNo == 0)
            roomNo = 1
        _friendName = JSONUtil.getJsonString(data, "friendName") ?: ""
        if (_friendName.isEmpty()) {
            _friendName = JSONUtil.getJsonString(data, "nickname") ?: ""
        }
        // The JSON value is in seconds and is stored in milliseconds. For example, 1700000000
        // becomes 1700000000000.
        regDate = JSONUtil.getJsonLong(data, "regDate", 0L) * 1000L
    }

    override fun serialize(writer: DataWriter) {
        super.serialize(writer)
        writer.writeInt(8)
        writer.writeString(petId)
        writer.writeInt(point)
        writer.writeInt(day)
        writer.writeInt(status)
        writer.writeString(friendUid)
        writer.writeLong(inDate)
        writer.writeString(giftMessage)
        writer.writeInt(alterName)
        writer.writeLong(lastFeedTime)
        writer.writeString(adopt)
        writer.writeInt(roomNo)
        writer.writeString(_friendName)
        writer.writeLong(regDate)
    }

    /**
     * Only the base fields are handled here; this class's fields are read in the DataReader
     * constructor.
     */
    override fun deserialize(reader: DataReader) {
        super.deserialize(reader)
    }

    override fun idName(): String {
        return "petUid"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        // Always writes the newest layout; the parcel constructor relies on this tag to read every
        // field.
        dest.writeString("v8")
        dest.writeString(petId)
        dest.writeInt(point)
        dest.writeInt(day)
        dest.writeInt(status)
        dest.writeString(friendUid)
        dest.writeString(null)        //  unused
        dest.writeLong(inDate)
        dest.writeString(giftMessage)
        dest.writeInt(alterName)
        dest.writeLong(lastFeedTime)
        dest.writeString(adopt)
        dest.writeInt(roomNo)
        dest.writeString(_friendName)
        dest.writeLong(regDate)
    }

    /**
     * Falls back to the localized generic friend label when no name is stored.
     */
    open val friendName: String get() {
        if (_friendName.isEmpty())
            return AppInstance.getString(R.string.common_ui_friend)
        return _friendName
    }

    fun updateFeedTime(time:Long) {
        lastFeedTime = time
        // Keeps the preference in step, so that an instance later built from JSON with the same
        // objId picks up this time.
        PrefUtil.setLongValue("lastFeedTime" + objId, lastFeedTime)      // 피드 시간 저장해놓기?
        if (Logger.canLog) {
            var t = MyTime(time)
            Logger.writeLog(String.format("Update Feed Time - %02d:%02d:%02d", t.hour, t.minute, t.second))
        }
    }

    /**
     * A null array is ignored. Within one call, a later item with the same heartType replaces an
     * earlier one.
     */
    fun updateLastHeartTimes(times: Array<PetHeartCoolTime>?) {
        if (times == null)
            return

        for (item in times) {
            lastHeartDates[item.heartType] = item
        }
    }

    fun getLastHeartTimes() : Array<PetHeartCoolTime> {
        return lastHeartDates.values.toTypedArray()
    }

    /**
     * The first receipt of a type creates a record stamped with now. Later receipts delegate the
     * cool-down update to the existing record.
     */
    fun setHeartReceived(type:String, now:Long, coolTime:Long) {
        val pet = lastHeartDates[type]
        if (pet == null) {
            lastHeartDates[type] = PetHeartCoolTime(type, now)
        }
        else {
            pet.updateCoolTime(now, coolTime)
        }
    }

    /**
     * Note that the argument order differs from setHeartReceived (coolTime before now).
     */
    fun canReceiveHeart(type:String, coolTime:Long, now:Long) : Boolean {
        // 해당 타입의 최근 하트 정보 조회
        val pet = lastHeartDates[type] ?: return true
        return pet.isAvailable(coolTime, now)
    }

    /**
     * Passing false removes the key rather than storing false; isNewAdopted then reads its default
     * of false.
     */
    fun setNewAdopted(adopted:Boolean) {
        if (adopted)
            PrefUtil.setBoolValue("newAdopted_" + objId, true)
        else
            PrefUtil.removeValue("newAdopted_" + objId)
    }
    fun isNewAdopted():Boolean {
        return PrefUtil.getBoolValue("newAdopted_" + objId, false)
    }

    fun getFriendInfo(): HelloPetFriend {
        return HelloPetFriend(this)
    }

    /**
     * Parcelable creator that rebuilds instances through the parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<UserPetInfo> {
        override fun createFromParcel(parcel: Parcel): UserPetInfo {
            return UserPetInfo(parcel)
        }

        override fun newArray(size: Int): Array<UserPetInfo?> {
            return arrayOfNulls(size)
        }
    }

}
