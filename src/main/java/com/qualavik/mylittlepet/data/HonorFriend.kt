/*
 * Holds one friend's profile fields and can build them from a JSON object, from a Parcel or from a
 * DataReader, then write them back out through Parcelable and Persistent. The Parcel and
 * DataReader constructors read the fields in the same order that writeToParcel and serialize write
 * them, so these four must change together. Outside code can read the properties but cannot set
 * them. The image value is stored raw and is turned into a URL only when profileImage is read.
 */
package com.qualavik.mylittlepet.data

import android.os.Parcel
import android.os.Parcelable
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.persistent.Persistent
import com.qualavik.appframework.util.JSONUtil
import org.json.JSONObject

class HonorFriend : Parcelable, Persistent {
    var memberUid : String
        private set
    var nickname : String
        private set
    var masterGrade : String
        private set
    private var rawProfileImage : String
    /**
     * This is computed again through AppInstance.getPhotoUrl on every access. Only the raw value
     * is parcelled or persisted.
     */
    val profileImage : String get() = AppInstance.getPhotoUrl(rawProfileImage)
    var petCount : Int
        private set
    var heart : Long
        private set
    var regDate : Long
        private set

    constructor(data : JSONObject) {
        // Missing keys fall back to the given defaults: "" for strings and 0 for numbers.
        memberUid = JSONUtil.getJsonString(data, "memberUid", "")!!
        nickname = JSONUtil.getJsonString(data, "nickname", "")!!
        masterGrade = JSONUtil.getJsonString(data, "masterGrade", "")!!
        rawProfileImage = JSONUtil.getJsonString(data, "profileImage", "")!!
        petCount = JSONUtil.getJsonInt(data, "petCount", 0)
        heart = JSONUtil.getJsonLong(data, "heart", 0L)
        // server sends seconds, stored as milliseconds
        regDate = JSONUtil.getJsonLong(data, "regDate", 0L) * 1000
    }

    override fun deserialize(reader: DataReader) {
    }

    override fun serialize(writer: DataWriter) {
        // The write order is uid, nickname, grade, raw image, Int, Long, Long. It must stay in
        // step with the read order of constructor(reader).
        writer.writeString(memberUid)
        writer.writeString(nickname)
        writer.writeString(masterGrade)
        writer.writeString(rawProfileImage)
        writer.writeInt(petCount)
        writer.writeLong(heart)
        writer.writeLong(regDate)
    }

    constructor(parcel: Parcel) {
        // A null string in the parcel becomes "", so the non-null properties hold.
        memberUid = parcel.readString() ?: ""
        nickname = parcel.readString() ?: ""
        masterGrade = parcel.readString() ?: ""
        rawProfileImage = parcel.readString() ?: ""
        petCount = parcel.readInt()
        heart = parcel.readLong()
        regDate = parcel.readLong()
    }

    constructor(reader: DataReader) {
        memberUid = reader.readString() ?: ""
        nickname = reader.readString() ?: ""
        masterGrade = reader.readString() ?: ""
        rawProfileImage = reader.readString() ?: ""
        petCount = reader.readInt()
        heart = reader.readLong()
        regDate = reader.readLong()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // This must mirror the read order of constructor(parcel), or fields shift into the wrong
        // properties.
        dest.writeString(memberUid)
        dest.writeString(nickname)
        dest.writeString(masterGrade)
        dest.writeString(rawProfileImage)
        dest.writeInt(petCount)
        dest.writeLong(heart)
        dest.writeLong(regDate)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Because the companion is named CREATOR, Android's Parcelable machinery can find it as the
     * static creator field.
     */
    companion object CREATOR : Parcelable.Creator<HonorFriend> {
        override fun createFromParcel(parcel: Parcel): HonorFriend {
            return HonorFriend(parcel)
        }

        override fun newArray(size: Int): Array<HonorFriend?> {
            return arrayOfNulls(size)
        }
    }
}
