/*
 * Holds one room of a user: its number, name, colour, default flag, alterName and the item infos
 * placed in it. A room can be built from a server JSON object, a Parcel or a DataReader stream,
 * and written back to a Parcel or a DataWriter. Each reader must take the fields in the same order
 * its matching writer emits them, after a leading version int. copyRoomInfo uses the Parcel path
 * to produce a separate room object.
 */
package com.qualavik.mylittlepet.data

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.persistent.Persistent
import com.qualavik.appframework.util.FileUtil
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.mylittlepet.R

import org.json.JSONObject

class UserRoomInfo : DataTagObject, Parcelable, Persistent {

    //-------------------------------------------------------------------------
    //      Public properties
    //-------------------------------------------------------------------------
    var itemInfos: Array<RoomItemInfo>
    val roomNo: Int
    var _roomName: String
    /**
     * When the stored _roomName is empty, the getter returns the localized default room name. Both
     * writers store _roomName itself, so this fallback is never saved.
     */
    var roomName: String
        get() {
            return if(_roomName.isEmpty()) AppInstance.getString(R.string.myroom_ui_def_room_name) else _roomName
        }
        set(value) {
            _roomName = value
        }
    var isDefault: Boolean
    val color: Int
    var alterName: Int

    //-------------------------------------------------------------------------
    //      Constructor
    //-------------------------------------------------------------------------
    constructor(info: JSONObject) : super() {
        // Missing keys fall back to defaults: an empty name, and 1 for roomNo, color and
        // alterName.
        _roomName = JSONUtil.getJsonString(info, "roomName", "")!!
        roomNo = JSONUtil.getJsonInt(info, "roomNo", 1)
        color = JSONUtil.getJsonInt(info, "color", 1)
        // Only the exact string "Y" marks the room as default; a missing key or any other value
        // yields false.
        isDefault = "Y" == JSONUtil.getJsonString(info, "isDefault")
        alterName = JSONUtil.getJsonInt(info, "alterName", 1)

        // items is a comma-separated list, so "a,b" becomes two RoomItemInfo objects. roomNo is
        // assigned above first because each item is built with it. An empty string gives an empty
        // array.
        val items = JSONUtil.getJsonString(info, "items", "")!!;
        if(items.isEmpty()) itemInfos = arrayOf()
        else {
            val itemList = items.split(",")
            itemInfos = Array(itemList.size) { i -> RoomItemInfo(roomNo, itemList[i]) }
        }
    }

    companion object CREATOR : Parcelable.Creator<UserRoomInfo> {
        override fun createFromParcel(parcel: Parcel): UserRoomInfo {
            return UserRoomInfo(parcel)
        }

        override fun newArray(size: Int): Array<UserRoomInfo?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Reads fields in the order writeToParcel writes them. The leading version int is read and
     * ignored.
     */
    constructor(parcel: Parcel) {
        parcel.readInt()    // version
        val array = parcel.readParcelableArray(RoomItemInfo::class.java.classLoader!!)
        if(array != null) itemInfos = Array(array.size){i -> array[i] as RoomItemInfo}
        else itemInfos = arrayOf()
        roomNo = parcel.readInt()
        _roomName = parcel.readString() ?: ""
        // isDefault travels as an int, where 1 means true.
        isDefault = (parcel.readInt() == 1)
        color = parcel.readInt()
        alterName = parcel.readInt()
    }

    /**
     * After discarding the version int, reads the item array and then roomNo, name, isDefault,
     * color and alterName in the sequence serialize writes them.
     */
    constructor(reader: DataReader) {
        reader.readInt()    // version
        val array = reader.readPersistentArray()
        itemInfos = if(array == null) arrayOf() else Array(array.size){i -> array[i] as RoomItemInfo}
        roomNo = reader.readInt()
        _roomName = reader.readString() ?: ""
        isDefault = reader.readBool()
        color = reader.readInt()
        alterName = reader.readInt()
    }

    override fun deserialize(reader: DataReader) {
    }


    override fun serialize(writer: DataWriter) {
        // Version 1 goes first so that readers can skip it before the item data.
        writer.writeInt(1)   // version
        // The item count is written ahead of the items, each written as a persistent object.
        writer.writeInt(itemInfos.size)
        for (itemInfo in itemInfos) {
            writer.writePersistent(itemInfo)
        }
        writer.writeInt(roomNo)
        writer.writeString(_roomName)
        writer.writeBool(isDefault)
        writer.writeInt(color)
        writer.writeInt(alterName)
    }

    //-------------------------------------------------------------------------
    //      Public methods
    //-------------------------------------------------------------------------
    fun copyRoomInfo() : UserRoomInfo{
        // Puts this room in a Bundle under key "t" and marshals it to bytes. It then rebuilds a
        // bundle from those bytes and reads "t" back. The returned room and its items are
        // therefore new objects made by createFromParcel.
        val bundle = Bundle()
        bundle.putParcelable("t", this)
        val parcel = Parcel.obtain()
        bundle.writeToParcel(parcel, 0)
        val data = parcel.marshall();
        // The parcel can be recycled here because marshall has already copied its contents into
        // data.
        parcel.recycle()

        val rParcel = Parcel.obtain()
        val rBundle = FileUtil.readBundleFromMemory(UserRoomInfo::class.java.classLoader!!, rParcel, data)!!
        rParcel.recycle()
        return rBundle.getParcelable<UserRoomInfo>("t")!!
    }

    /**
     * Scans the items linearly, comparing itemUid with each objId. With an empty item array it
     * returns false.
     */
    fun hasItemInfo(itemUid: String): Boolean {
        for (itemInfo in itemInfos) {
            if (itemUid == itemInfo.objId ) {
                return true
            }
        }
        return false
    }

    //-------------------------------------------------------------------------
    //      Implementation of Parcelable
    //-------------------------------------------------------------------------
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Version 1 is written first, matching the int the Parcel constructor discards.
        dest.writeInt(1)
        dest.writeParcelableArray(itemInfos, flags)
        dest.writeInt(roomNo)
        dest.writeString(_roomName)
        dest.writeInt(if(isDefault) 1 else 0)
        dest.writeInt(color)
        dest.writeInt(alterName)
    }
}
