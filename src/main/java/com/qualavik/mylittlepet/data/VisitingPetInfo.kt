/*
 * Describes a pet visiting from a friend, extending UserPetInfo with an action id, a message, an
 * image URL and a street-pet flag. It is built from a push Intent or a JSON object. Both paths set
 * point 0, day 0 and status 1, and replace an empty action id or message with "1" or "Hello!!".
 * For DataWriter/DataReader and Parcel storage, the superclass fields come first and this class's
 * fields follow in a fixed order.
 */
package com.qualavik.mylittlepet.data

import android.content.Intent
import android.os.Parcel
import android.os.Parcelable

import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.StringUtil
import com.qualavik.mylittlepet.global.Constants

import org.json.JSONObject

class VisitingPetInfo : UserPetInfo {
    var actionId: String
    var petMessage: String
    var imageUrl: String
    var isStreetPet: Boolean

    constructor(pushIntent: Intent) : super() {
        objId = pushIntent.getStringExtra("petUid") ?: "-1"
        name = pushIntent.getStringExtra("petName") ?: ""
        // Unlike the JSON constructor, petId has no fallback here.
        petId = pushIntent.getStringExtra("petId")!!
        point = 0
        day = 0
        status = 1
        friendUid = pushIntent.getStringExtra("friendUid") ?: ""
        friendName = pushIntent.getStringExtra("friendName") ?: ""

        actionId = pushIntent.getStringExtra("actionId") ?: ""
        if(actionId.isEmpty()) actionId = "1"
        petMessage = pushIntent.getStringExtra("petMessage") ?: ""
        if(petMessage.isEmpty()) petMessage = "Hello!!"

        imageUrl = pushIntent.getStringExtra("imageUrl") ?: ""

        // Any type other than "FC", including a missing extra, marks a street pet. The JSON
        // constructor instead requires exactly "SC".
        isStreetPet = pushIntent.getStringExtra("type") != "FC"
    }

    constructor(info: JSONObject) : super() {
        objId = JSONUtil.getJsonString(info, "petUid") ?: "-1"
        name = JSONUtil.getJsonString(info, "petName") ?: ""
        petId = JSONUtil.getJsonString(info, "petId") ?: ""
        point = 0
        day = 0
        status = 1
        isStreetPet = "SC" == JSONUtil.getJsonString(info, "type")

        friendUid = JSONUtil.getJsonString(info, "friendUid") ?: ""
        friendName = JSONUtil.getJsonString(info, "friendName") ?: ""

        actionId = JSONUtil.getJsonString(info, "actionId") ?: ""
        if(actionId.isEmpty()) actionId = "1"
        petMessage = JSONUtil.getJsonString(info, "petMessage") ?: ""
        if(StringUtil.isEmpty(petMessage)) petMessage = "Hello!!"
        imageUrl = JSONUtil.getJsonString(info, "imageUrl") ?: ""
   }

    /**
     * The superclass reads its fields first. These four must follow in the order serialize writes
     * them.
     */
    constructor(reader: DataReader) : super(reader) {
        actionId = reader.readString() ?: ""
        petMessage = reader.readString() ?: ""
        imageUrl = reader.readString() ?: ""
        isStreetPet = reader.readBool()
    }

    override fun serialize(writer: DataWriter) {
        super.serialize(writer)

        writer.writeString(actionId)
        writer.writeString(petMessage)
        writer.writeString(imageUrl)
        writer.writeBool(isStreetPet)
    }

    override fun deserialize(reader: DataReader) {
        super.deserialize(reader)
    }

    /**
     * When no friend name is stored, a parent name is derived from petId and name through
     * Constants.getPetParentName.
     */
    override var friendName: String
        get() {
            return if (_friendName.isEmpty()) Constants.getPetParentName(petId, name, false) else _friendName
        }
        set(friendName) {
            _friendName = friendName
        }


    /**
     * Two visits match when objId, petId and petMessage are all equal. actionId, imageUrl, name
     * and friend fields are ignored, so the same pet with messages "Hi" and "Hello!!" counts as a
     * different visit.
     */
    fun isSameInfo(petInfo: VisitingPetInfo): Boolean {
        if(objId != petInfo.objId) return false
        if(petId != petInfo.petId) return false

        if(petMessage.isEmpty() != petInfo.petMessage.isEmpty()) return false
        if(petMessage != petInfo.petMessage) return false

        return true
    }

    companion object CREATOR : Parcelable.Creator<VisitingPetInfo> {
        override fun createFromParcel(parcel: Parcel): VisitingPetInfo {
            return VisitingPetInfo(parcel)
        }

        override fun newArray(size: Int): Array<VisitingPetInfo?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeString(actionId)
        dest.writeString(petMessage)
        dest.writeString(imageUrl)
        // Writes a null string as a placeholder slot, which the Parcel constructor reads and
        // discards before the street-pet int.
        dest.writeString(null)
        dest.writeInt(if(isStreetPet) 1 else 0)
    }

    constructor(parcel: Parcel) : super(parcel) {
        actionId = parcel.readString() ?: ""
        petMessage = parcel.readString() ?: ""
        // When the inherited version is empty, the parcel is treated as carrying only actionId and
        // petMessage, and the remaining fields take defaults. The version is compared as a string:
        // a value ordered before "v4", such as "v3", gives false without reading another int.
        if(version.isNotEmpty()) {
            imageUrl = parcel.readString() ?: ""
            parcel.readString()
            isStreetPet = if(version < "v4") false else parcel.readInt() == 1   // v4 added
        } else {
            imageUrl = ""
            isStreetPet = false
        }
    }
}
