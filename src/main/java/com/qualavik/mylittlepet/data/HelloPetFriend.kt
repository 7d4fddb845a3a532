/*
 * Holds one friend's profile (uid, display name, photo, pets, hearts and rooms) and builds it from
 * server JSON, from a UserPetInfo, from a Parcel or from a DataReader. The JSON constructor
 * accepts several alternative key names and two pet-list layouts, and unset text fields fall back
 * to empty strings. writeToParcel and serialize write the same field order, with a leading version
 * of 4, that the Parcel and DataReader constructors read back. The Parcel reader also accepts
 * older versions and fills the fields they lack with defaults. The remaining methods derive
 * display text, room checks and badge counts from the pets array and the rooms string.
 */
package com.qualavik.mylittlepet.data

import android.os.Parcel
import android.os.Parcelable
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.persistent.Persistent
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.StringUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.global.Constants
import com.qualavik.mylittlepet.global.RawData
import org.json.JSONObject

/**
 * 펫 친구 정보
 */
class HelloPetFriend: DataTagObject, Parcelable, Persistent {
    /**
     * 친구의 memberUid
     */
    var memberUid = ""
    /**
     * Resolves the stored path through AppInstance.getPhotoUrl only when one is set, so a friend
     * without a photo yields an empty string rather than a built URL.
     */
    val imageUrl: String
        get() {
            if(_imageUrl.isNotEmpty()) {
                return AppInstance.getPhotoUrl(_imageUrl)
            }
            return _imageUrl
        }

    /**
     * 친구 이름
     */
    val name: String
        get() {
            // A stored nickname wins; otherwise the name is built from the first pet, and with no
            // pets from empty id and name. The false flag asks for plain text, while getNameHtml
            // passes true.
            if(_name.isNotEmpty()) {
                return _name
            }
            else if(pets.isNotEmpty()) {
                return Constants.getPetParentName(pets[0].petId, pets[0].petName, false)
            } else {
                return Constants.getPetParentName("", "", false)
            }
        }

    /**
     * Raw values as received; callers read them through the name and imageUrl getters, which apply
     * the fallbacks.
     */
    private var _name: String = ""
    private var _imageUrl: String = ""

    /**
     * 펫 아이디, 이름 목록
     */
    var pets = arrayOf<FriendPet>()
    /**
     * 하트 수
     */
    var heart: Long = 0
    /**
     * 방 정보 (콤마로 구분)
     */
    var rooms: String = ""
    /**
     * 기본 방번호
     */
    var defaultRoom: Int = 0

    var masterGrade: Int = 0

    /**
     * JSON 데이터로부터 생성
     */
    constructor(data: JSONObject): super() {
        // The uid may arrive under memberUid, regUid or friendUid, depending on the response; the
        // first non-empty one is kept.
        memberUid = JSONUtil.getJsonString(data, "memberUid") ?: ""
        if(memberUid.isEmpty()) {
            memberUid = JSONUtil.getJsonString(data, "regUid") ?: ""
        }
        if(memberUid.isEmpty()) {
            memberUid = JSONUtil.getJsonString(data, "friendUid") ?: ""
        }

        // The nickname key is preferred over friendName; the photo likewise tries profileImage
        // before imageUrl.
        _name = JSONUtil.getJsonString(data, "nickname") ?: ""
        if(_name.isEmpty()) {
            _name = JSONUtil.getJsonString(data, "friendName") ?: ""
        }

        _imageUrl = JSONUtil.getJsonString(data, "profileImage") ?: ""
        if(_imageUrl.isEmpty()) {
            _imageUrl = JSONUtil.getJsonString(data, "imageUrl") ?: ""
        }

        val petIds = JSONUtil.getJsonString(data, "petIds")
        val petNames = JSONUtil.getJsonString(data, "petNames")
        heart = JSONUtil.getJsonInt(data, "heart", 0).toLong()

        // The comma-separated petIds/petNames form takes priority over a pets array whenever
        // petIds is non-empty.
        if(!StringUtil.isEmpty(petIds)) {
            // petIds, petNames 형태
            val idList = petIds!!.split(",")
            val nameList = petNames!!.split(",")

            // Ids and names are paired by position and cut to the shorter list; for example, ids
            // "a,b,c" with names "x,y" give two pets, (a,x) and (b,y).
            val size = Math.min(idList.size, nameList.size)
            pets = Array(size) { i -> FriendPet(idList[i], nameList[i])}
        } else {
            // pets형태
            val petArr = JSONUtil.getJsonArray(data, "pets")
            if(petArr != null) {
                val petList = Array<FriendPet?>(petArr.length()) { i ->
                    val petObj = JSONUtil.getJsonObject(petArr, i)
                    if(petObj != null)
                        // Each array entry supplies its id under petId and its name under name,
                        // with missing keys becoming empty strings.
                        FriendPet(JSONUtil.getJsonString(petObj, "petId") ?: "", JSONUtil.getJsonString(petObj, "name") ?: "")
                    else
                        null
                }
                pets = Array(petList.size) { i -> petList[i]!! }
            } else {
                pets = arrayOf()
            }
        }

        rooms = JSONUtil.getJsonString(data, "rooms") ?: ""
        // When the key is absent, the JSON default room is 1, whereas old parcels below version 3
        // fall back to 0.
        defaultRoom = JSONUtil.getJsonInt(data, "defaultRoom", 1)
        masterGrade = JSONUtil.getJsonInt(data, "masterGrade", 0)
    }

    constructor(petInfo: UserPetInfo): super() {
        memberUid = petInfo.friendUid
        _name = petInfo.friendName
        // Only a VisitingPetInfo carries a photo; any other UserPetInfo leaves the image empty.
        _imageUrl = (petInfo as? VisitingPetInfo)?.imageUrl ?: ""
        heart = 0
        pets = arrayOf()
        rooms = ""
        defaultRoom = 1
        masterGrade = 0
    }

    constructor(parcel: Parcel): super() {
        // The version is written by writeToParcel. Each nested check reads only the fields that
        // version contains, so the read order must match the write order exactly.
        val version = parcel.readInt()

        memberUid = parcel.readString() ?: ""
        _name = parcel.readString() ?: ""
        _imageUrl = parcel.readString() ?: ""
        val size = parcel.readInt()
        val petArray = Array<FriendPet?>(size) { null }
        parcel.readTypedArray(petArray, FriendPet.CREATOR)
        pets = Array(size) { i -> petArray[i]!! }
        if(version >= 2) {
            heart = parcel.readLong()

            if(version >= 3) {
                rooms = parcel.readString() ?: ""
                defaultRoom = parcel.readInt()

                if(version >= 4) {
                    masterGrade = parcel.readInt()
                } else
                    masterGrade = 0
            } else {
                rooms = ""
                defaultRoom = 0
                masterGrade = 0
            }
        } else {
            heart = 0
            rooms = ""
            defaultRoom = 0
            masterGrade = 0
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Version 4 tells the Parcel constructor that heart, rooms, defaultRoom and masterGrade
        // all follow the pet array.
        dest.writeInt(4)   // version

        dest.writeString(memberUid)
        dest.writeString(_name)
        dest.writeString(_imageUrl)
        // The count comes before the typed array because the reader needs it to size the
        // destination array before readTypedArray.
        dest.writeInt(pets.size)
        dest.writeTypedArray(pets, 0)
        dest.writeLong(heart)
        dest.writeString(rooms)
        dest.writeInt(defaultRoom)
        dest.writeInt(masterGrade)
    }

    override fun describeContents(): Int {
        return 0
    }


    companion object CREATOR : Parcelable.Creator<HelloPetFriend> {
        override fun createFromParcel(parcel: Parcel): HelloPetFriend {
            return HelloPetFriend(parcel)
        }

        override fun newArray(size: Int): Array<HelloPetFriend?> {
            return arrayOfNulls(size)
        }
    }

    constructor(reader: DataReader): super() {
        // The version is read and discarded, so every stream this reads must have the full version
        // 4 layout that serialize writes.
        reader.readInt()   // version

        memberUid = reader.readString() ?: ""
        _name = reader.readString() ?: ""
        _imageUrl = reader.readString() ?: ""

        val persistents = reader.readPersistentArray()
        // Each stored persistent is cast to FriendPet; a null array gives no pets.
        pets = persistents?.let { arr -> Array<FriendPet>(arr.size) { i -> arr[i] as FriendPet } } ?: arrayOf()
        heart = reader.readLong()
        rooms = reader.readString() ?: ""
        defaultRoom = reader.readInt()
        masterGrade = reader.readInt()
    }

    override fun serialize(writer: DataWriter) {
        writer.writeInt(4)   // version

        writer.writeString(memberUid)
        writer.writeString(_name)
        writer.writeString(_imageUrl)
        writer.writeInt(pets.size)
        pets.forEach { pet -> writer.writePersistent(pet) }
        writer.writeLong(heart)
        writer.writeString(rooms)
        writer.writeInt(defaultRoom)
        writer.writeInt(masterGrade)
    }

    override fun deserialize(reader: DataReader) {
    }

    fun getBadgeCountWithPetId(petId: String?) : Int {
        if(petId == null)
            return 0
        return getBadgeCountWithPetId(petId, true)
    }
    /**
     * petId에 해당하는 펫 배지 수
     */
    private fun getBadgeCountWithPetId(petId: String, countSet: Boolean) : Int {
        var count = 0
        for(pet in pets) {
            if(petId == pet.petId) {
                ++count
            }
        }

        if(count > 0) {
            // heartCnt가 있는 펫은 배지 수를 5로 처리
            val petData = RawData.current.findPetData(petId)
            if(petData != null && petData.heartCnt > 0) {
                count = 5
            }
        }

        // Recursive calls pass false so the group sum is applied only once and does not recurse
        // again.
        if(!countSet)
            return count

        return when(petId) {
            "2010" -> getBadgeCountWithPetId("2011", false) + getBadgeCountWithPetId("2012", false) + getBadgeCountWithPetId("2013", false)
            "2011" -> count + getBadgeCountWithPetId("2012", false) + getBadgeCountWithPetId("2013", false)
            "2012" -> count + getBadgeCountWithPetId("2011", false) + getBadgeCountWithPetId("2013", false)
            "2013" -> count + getBadgeCountWithPetId("2011", false) + getBadgeCountWithPetId("2012", false)
            else -> count
        }
    }

    fun hasRoomColor(color: Int) : Boolean {
        // Matches the decimal text of the color anywhere in the comma-separated rooms string.
        return StringUtil.containsString(rooms, "$color", 0)
    }

    fun isRoomDefault(color: Int) : Boolean {
        // defaultRoom is a 1-based position in the rooms list; for example, rooms "3,5,7" with
        // defaultRoom 2 selects 5, so only color 5 returns true.
        val ar = rooms.split(",")
        if(rooms.isEmpty() || defaultRoom > ar.size) {
            return false
        }
        return color == ar[defaultRoom-1].toInt()
    }

    fun getNameHtml() : String {
        if(_name.isNotEmpty()) {
            // The font tag is written entity-escaped with escaped quotes, so it is emitted as
            // escaped markup around the display name.
            return String.format("&lt;font color=\\'#ffce55\\'&gt;%1\$s&lt;/font&gt;", name)
        }
        else if(pets.isNotEmpty()) {
            return Constants.getPetParentName(pets[0].petId, pets[0].petName, true)
        } else {
            return Constants.getPetParentName("", "", true)
        }
    }

    fun getLargeImageUrl() : String {
        return AppInstance.getLargePhotoUrl(imageUrl)
    }

    fun getHeartCountString() : String {
        return Constants.getHeartCountString(heart)
    }

    /**
     * Joins at most the first two pet names with a comma. When there are more, the app string
     * resource is formatted with that text and the number of pets left out; for example, four pets
     * A, B, C and D give "A,B" and 2.
     */
    fun getPetNames() : String {
        if(pets.isEmpty())
            return ""

        var string = ""
        val petCount = pets.size
        for(i in 0 until petCount) {
            if(i == 0) {
                string = pets[i].petName
            } else if( i == 2) {
                break
            } else {
                string += "," + pets[i].petName
            }
        }

        if(petCount > 2) {
            string = String.format(AppInstance.getString(R.string.etc_ui_pet_list), string, petCount - 2)
        }
        return string
    }

    /**
     * Walks the pets from the end. For each pet it counts how many times its id occurs at or
     * before that position, and returns the latest pet whose count is at most 5. If no pet
     * qualifies, the result is the last pet in the array, and it is null when there are no pets.
     */
    fun getLastBadgeInfo(): FriendPet? {
        var lastBadgePet: FriendPet? = null
        for(i in pets.indices.reversed()) {
            val petInfo = pets[i]
            val petId = petInfo.petId
            var petCnt = 1
            for(j in i-1 downTo 0) {
                if(petId == pets[j].petId) {
                    ++petCnt
                }
            }

            if(petCnt <= 5) {
                lastBadgePet = petInfo
                break
            }
            else {
                if(lastBadgePet == null) {
                    lastBadgePet = petInfo
                }
            }
        }


        return lastBadgePet
    }
}
