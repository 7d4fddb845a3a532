/*
 * Holds one comment on an article and converts it between server JSON, the framework's
 * DataWriter/DataReader stream and an Android Parcel. The JSON constructor converts regDate from
 * seconds to milliseconds and resolves profileImage through AppInstance.getPhotoUrl. The stream
 * and parcel readers take values already in that form. serialize and writeToParcel each write a
 * version int and then the same field order, and the DataReader and Parcel constructors read that
 * order back. Any new field must go at the same position in all four.
 */
package com.qualavik.mylittlepet.ui.petcafe

import android.os.Parcel
import android.os.Parcelable

import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.persistent.Persistent
import com.qualavik.appframework.util.JSONUtil

import org.json.JSONObject

class ArticleComment : Parcelable, Persistent {
    var commentUid: String = ""
    var comment: String = ""
    var profileImage: String = ""
    var regDate: Long = 0
    var memberUid: String = ""
    var nickname: String = ""
    var masterGrade: Int = 0

    constructor(data: JSONObject) {
        commentUid = JSONUtil.getJsonString(data, "commentUid", "")!!
        comment = JSONUtil.getJsonString(data, "comment", "")!!
        // The server sends seconds, and multiplying by 1000 stores milliseconds, so 90 becomes
        // 90000.
        regDate = JSONUtil.getJsonLong(data, "regDate", 0) * 1000
        // memberUid is filled from the JSON key regUid.
        memberUid = JSONUtil.getJsonString(data, "regUid", "")!!
        nickname = JSONUtil.getJsonString(data, "nickname", "")!!
        profileImage = AppInstance.getPhotoUrl(JSONUtil.getJsonString(data, "profileImage", "")!!)
        masterGrade = JSONUtil.getJsonInt(data, "masterGrade", 0)
    }

    /**
     * Creates an empty comment; regDate and masterGrade keep their 0 defaults.
     */
    constructor() {
        commentUid = ""
        comment = ""
        profileImage = ""
        memberUid = ""
        nickname = ""
    }

    //------------------------------------------------------------------------------------------------------
    // Persistent Interfaces
    //------------------------------------------------------------------------------------------------------
    override fun serialize(writer: DataWriter) {
        // The version marker is written first because both readers consume an int before the first
        // string.
        val version = 1
        writer.writeInt(version)
        writer.writeString(commentUid)
        writer.writeString(comment)
        writer.writeLong(regDate)
        writer.writeString(memberUid)
        writer.writeString(nickname)
        writer.writeString(profileImage)
        writer.writeInt(masterGrade)
    }

    override fun deserialize(reader: DataReader) {}

    //------------------------------------------------------------------------------------------------------
    // Parcelable Interfaces
    //------------------------------------------------------------------------------------------------------
    constructor(parcel: Parcel) {
        // The version is read only to keep the read position aligned; its value does not change
        // how the rest is read.
        val version = parcel.readInt()
        // A null string in the parcel becomes an empty string, so the non-null properties never
        // hold null.
        commentUid = parcel.readString() ?: ""
        comment = parcel.readString() ?: ""
        regDate = parcel.readLong()
        memberUid = parcel.readString() ?: ""
        nickname = parcel.readString() ?: ""
        profileImage = parcel.readString() ?: ""
        masterGrade = parcel.readInt()
    }

    constructor(reader: DataReader) {
        // As in the Parcel constructor, this read only advances past the version int written by
        // serialize.
        val version = reader.readInt()
        commentUid = reader.readString() ?: ""
        comment = reader.readString() ?: ""
        regDate = reader.readLong()
        memberUid = reader.readString() ?: ""
        nickname = reader.readString() ?: ""
        profileImage = reader.readString() ?: ""
        masterGrade = reader.readInt()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        val version = 1
        dest.writeInt(version)
        dest.writeString(commentUid)
        dest.writeString(comment)
        dest.writeLong(regDate)
        dest.writeString(memberUid)
        dest.writeString(nickname)
        dest.writeString(profileImage)
        dest.writeInt(masterGrade)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android uses this CREATOR to rebuild comments from a Parcel through the Parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<ArticleComment> {
        override fun createFromParcel(parcel: Parcel): ArticleComment {
            return ArticleComment(parcel)
        }

        override fun newArray(size: Int): Array<ArticleComment?> {
            return arrayOfNulls(size)
        }
    }
}
