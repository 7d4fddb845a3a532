/*
 * Holds one friend entry: a member id, a nickname, a profile image, a pet id and name, a message
 * and a best-friend flag. It can be built from an Intent's extras, a JSON object, a Parcel or a
 * DataReader. The Parcel and DataReader paths share one layout: a version int, then six strings in
 * a fixed order, then the flag as 1 or 0. So writeToParcel and serialize must change together with
 * their matching constructors. Missing strings from any source become empty strings, and name
 * relies on that to choose between the nickname and a pet-based name.
 */
package com.qualavik.mylittlepet.data

import android.content.Intent
import android.os.Parcel
import android.os.Parcelable

import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.persistent.Persistent
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.mylittlepet.global.Constants

import org.json.JSONObject

class WaitingFriend : DataTagObject, Parcelable, Persistent {
    lateinit var memberUid : String
    private lateinit var nickname : String
    lateinit var imageUrl : String
    lateinit var petId : String
    lateinit var petName : String
    lateinit var message : String
    var isBestFriend : Boolean = false

    /**
     * An empty nickname falls back to Constants.getPetParentName with isHtml false; otherwise the
     * nickname is returned as is.
     */
    val name : String
    get() = if (nickname.isEmpty()) {
        Constants.getPetParentName(petId, petName, false)
    } else {
        nickname
    }

    /**
     * Makes the same choice as name but passes isHtml through; the nickname branch ignores the
     * flag.
     */
    fun getName(isHtml:Boolean) : String {
        return if (nickname.isEmpty()) {
            Constants.getPetParentName(petId, petName, isHtml)
        } else {
            name
        }
    }

    /**
     * Intent extras use the keys friendUid and petMessage, where the JSON constructor reads
     * memberUid and message; each missing extra becomes an empty string so every lateinit field is
     * set.
     */
    constructor(intent: Intent, isBestFriend:Boolean) : super() {
        this.memberUid = intent.getStringExtra("friendUid") ?: ""
        this.nickname = intent.getStringExtra("nickname") ?: ""
        this.imageUrl = intent.getStringExtra("profileImage") ?: ""
        this.petId = intent.getStringExtra("petId") ?: ""
        this.petName = intent.getStringExtra("petName") ?: ""
        this.message = intent.getStringExtra("petMessage") ?: ""
        this.isBestFriend = isBestFriend
    }

    constructor(data: JSONObject, isBestFriend:Boolean) : super() {
        // The !! throws if getJsonString returns null despite the empty-string default.
        this.memberUid = JSONUtil.getJsonString(data, "memberUid", "")!!
        this.nickname = JSONUtil.getJsonString(data, "nickname", "")!!
        this.imageUrl = JSONUtil.getJsonString(data, "profileImage", "")!!
        this.petId = JSONUtil.getJsonString(data, "petId", "")!!
        this.petName = JSONUtil.getJsonString(data, "petName", "")!!
        this.message = JSONUtil.getJsonString(data, "message", "")!!
        this.isBestFriend = isBestFriend
    }

    override fun serialize(writer: DataWriter) {
        // Both readers skip this int without checking it, so they assume layout version 1.
        val version = 1
        writer.writeInt(version)
        writer.writeString(memberUid)
        writer.writeString(nickname)
        writer.writeString(imageUrl)
        writer.writeString(petId)
        writer.writeString(petName)
        writer.writeString(message)
        writer.writeInt(if (isBestFriend) 1 else 0)
    }

    override fun deserialize(reader: DataReader) {
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        val version = 1
        dest.writeInt(version)
        dest.writeString(memberUid)
        dest.writeString(nickname)
        dest.writeString(imageUrl)
        dest.writeString(petId)
        dest.writeString(petName)
        dest.writeString(message)
        dest.writeInt(if (isBestFriend) 1 else 0)
    }

    constructor(parcel: Parcel) : super() {
        // The read order must match writeToParcel exactly: the version, the six strings, then the
        // flag.
        parcel.readInt() // version
        memberUid = parcel.readString() ?: ""
        nickname = parcel.readString() ?: ""
        imageUrl = parcel.readString() ?: ""
        petId = parcel.readString() ?: ""
        petName = parcel.readString() ?: ""
        message = parcel.readString() ?: ""
        // Any value other than 1 leaves isBestFriend at its false default.
        if (parcel.readInt() == 1) {
            isBestFriend = true
        }
    }

    constructor(reader: DataReader) : super() {
        // Mirrors serialize field by field; a null from readString falls back to an empty string.
        reader.readInt() // version
        memberUid = reader.readString() ?: ""
        nickname = reader.readString() ?: ""
        imageUrl = reader.readString() ?: ""
        petId = reader.readString() ?: ""
        petName = reader.readString() ?: ""
        message = reader.readString() ?: ""
        if (reader.readInt() == 1) {
            isBestFriend = true
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up this CREATOR to rebuild instances from a Parcel through the Parcel
     * constructor.
     */
    companion object CREATOR : Parcelable.Creator<WaitingFriend> {
        override fun createFromParcel(parcel: Parcel): WaitingFriend {
            return WaitingFriend(parcel)
        }

        override fun newArray(size: Int): Array<WaitingFriend?> {
            return arrayOfNulls(size)
        }
    }

}
