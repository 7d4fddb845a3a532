/*
 * Describes one item placed in a room: its item id, a category derived from that id, its position,
 * facing, z-order and an optional data string. It can be built from a slash string, from
 * parameters, by copying, or from a Parcel or DataReader. It is written back out through
 * serialize, writeToParcel and writeToStringBuffer. The stream and Parcel layouts put a format
 * number after the IdObject base data, and readers only read itemData when that number is above 1.
 * writeToStringBuffer emits the same slash layout that the string constructor parses.
 */
package com.qualavik.mylittlepet.data

import android.graphics.PointF
import android.os.Parcel
import android.os.Parcelable
import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.mylittlepet.pet.ItemCategory
import com.qualavik.mylittlepet.pet.ItemInfo
import com.qualavik.mylittlepet.pet.PetDirection
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.net.URLEncoder

class RoomItemInfo : IdObject {
    var roomNo = 0
    var itemId: String
        private set
    var category: ItemCategory

    var posX = 0f
        private set
    var posY = 0f
        private set
    var direction: PetDirection
    var zOrder: Int
    var itemData: String

    fun setPosXY(x: Float, y: Float) {
        posX = x
        posY = y
    }

    val isWallpaper: Boolean
        get() = category == ItemCategory.Wallpaper

    val isFloor: Boolean
        get() = category == ItemCategory.Floor

    constructor(roomNo: Int, itemInfo: String) : super("") {
        this.roomNo = roomNo
        // Expected layout is objId/itemId/x/y/direction/zOrder/itemData; the first two fields are
        // required, while any failure in the rest (missing field, bad number, direction index out
        // of range) resets position, direction, zOrder and itemData to defaults instead of
        // throwing.
        val arrInfo = itemInfo.split("/").toTypedArray()
        objId = arrInfo[0]
        itemId = arrInfo[1]
        category = ItemInfo.getItemCategoryFromUid(itemId)
        try {
            posX = arrInfo[2].toFloat()
            posY = arrInfo[3].toFloat()
            direction = PetDirection.values()[arrInfo[4].toInt()]
            zOrder = arrInfo[5].toInt()
            itemData = arrInfo[6]
            // A single space stands for empty data; anything else is URL-decoded as UTF-8, so
            // "a+b%21" becomes "a b!".
            itemData = if (itemData == " ") "" else URLDecoder.decode(itemData, "utf-8")
        } catch (ignored: Throwable) {
            posX = 0f
            posY = 0f
            direction = PetDirection.Left
            zOrder = 0
            itemData = ""
        }

    }

    constructor(roomNo: Int, itemId: String, x: Float, y: Float, zOrder: Int) : super("") {
        this.roomNo = roomNo
        this.itemId = itemId
        category = ItemInfo.getItemCategoryFromUid(itemId)
        posX = x
        posY = y
        direction = PetDirection.Left
        this.zOrder = zOrder
        itemData = ""
    }

    /**
     * Passing the source objId to the base keeps the copy under the same id.
     */
    constructor(srcItem: RoomItemInfo) : super(srcItem.objId) {
        itemId = srcItem.itemId
        posX = srcItem.posX
        posY = srcItem.posY
        direction = srcItem.direction
        zOrder = srcItem.zOrder
        itemData = srcItem.itemData
        roomNo = srcItem.roomNo
        category = srcItem.category
    }

    constructor(p: Parcel) : super(p) {
        val ver = p.readInt()
        itemId = p.readString() ?: ""
        posX = p.readFloat()
        posY = p.readFloat()
        // The stored int indexes PetDirection.values(); writers store 0 for Left and 1 for every
        // other direction.
        direction = PetDirection.values()[p.readInt()]
        zOrder = p.readInt()
        category = ItemInfo.getItemCategoryFromUid(itemId)
        roomNo = p.readInt()
        // Data with format number 1 has no itemData field, so it defaults to empty.
        itemData = if(ver > 1) p.readString() ?: "" else ""
    }

    constructor(reader: DataReader) : super(reader) {
        val ver = reader.readInt()
        itemId = reader.readString() ?: ""
        posX = reader.readFloat()
        posY = reader.readFloat()
        direction = PetDirection.values()[reader.readInt()]
        zOrder = reader.readInt()
        category = ItemInfo.getItemCategoryFromUid(itemId)
        roomNo = reader.readInt()
        itemData = if(ver > 1) reader.readString() ?: "" else ""
    }

    override fun serialize(writer: DataWriter) {
        super.serialize(writer)
        // Format number 2 tells readers that itemData follows; fields must stay in the order the
        // DataReader constructor reads them.
        writer.writeInt(2)
        writer.writeString(itemId)
        writer.writeFloat(posX)
        writer.writeFloat(posY)

        writer.writeInt(if (direction == PetDirection.Left) 0 else 1)
        writer.writeInt(zOrder)
        writer.writeInt(roomNo)
        writer.writeString(itemData)
    }

    override fun deserialize(reader: DataReader) {
        super.deserialize(reader)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(2)
        dest.writeString(itemId)
        dest.writeFloat(posX)
        dest.writeFloat(posY)

        dest.writeInt(if (direction == PetDirection.Left) 0 else 1)
        dest.writeInt(zOrder)
        dest.writeInt(roomNo)
        dest.writeString(itemData)
    }

    fun setPosition(position: PointF, direction: PetDirection) {
        setPosXY(position.x, position.y)
        this.direction = direction
    }

    override fun idName(): String = "itemUid"

    fun writeToStringBuffer(buf: StringBuffer, idOnly: Boolean, uploadImageList: ArrayList<RoomItemInfo>) {
        // An empty objId is written as "0".
        buf.append(if (objId.isEmpty()) "0" else objId)
        buf.append('/')
        buf.append(itemId)
        // With idOnly the output is just "objId/itemId".
        if (idOnly) return

        buf.append('/')
        buf.append(posX)
        buf.append('/')
        buf.append(posY)
        buf.append('/')
        buf.append(if (direction == PetDirection.Left) 0 else 1)
        buf.append('/')
        buf.append(zOrder)
        // itemData는 마지막 항목임.
        buf.append('/')
        // An empty value is written as a single space, which the string constructor maps back to
        // "".
        if (itemData.isNotEmpty()) {
            // Local file: or content: URIs are not sent inline; the item joins uploadImageList and
            // the field becomes "img_" plus the list's new size, so the first such item gets
            // "img_1".
            if (itemData.startsWith("file:") || itemData.startsWith("content:")) {
                // 업로드할 이미지 목록에 추가한다.
                uploadImageList.add(this)
                buf.append("img_").append(uploadImageList.size)
            } else {
                try {
                    // Other data is URL-encoded; if encoding throws, the field stays empty after
                    // its slash.
                    buf.append(URLEncoder.encode(itemData, "utf-8"))
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }

            }
        } else
            buf.append(" ")
    }

    override fun describeContents(): Int = 0
    companion object CREATOR : Parcelable.Creator<RoomItemInfo> {
        override fun createFromParcel(parcel: Parcel) = RoomItemInfo(parcel)

        override fun newArray(size: Int): Array<RoomItemInfo?> = arrayOfNulls(size)
    }
}
