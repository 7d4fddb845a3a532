/*
 * Holds the player's rooms as an array of UserRoomInfo under the section key "rooms". The
 * MPDataBase overrides fill that array from a persistent bundle, an older Android Bundle or server
 * JSON, and each load assigns a fresh array. JSON with isAll "N" merges rooms by number, and any
 * other value replaces them all. The helpers below search the array by room number or color.
 */
package com.qualavik.mylittlepet.data.profile

import android.os.Bundle
import com.qualavik.appframework.persistent.PersistentBundle
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.mylittlepet.data.UserRoomInfo
import org.json.JSONObject

class MPRooms: MPDataBase() {
    override val sectionKey: String
        get() = "rooms"
    var myRoomInfos = arrayOf<UserRoomInfo>()

    /**
     * MPDataBase
     */
    override fun saveToBundle( bundle: PersistentBundle)
    {
        bundle.putPersistentArray("myRoomInfos", myRoomInfos)
    }

    override fun loadFromBundle( bundle: PersistentBundle?)
    {
        if( bundle == null) {
            myRoomInfos = arrayOf()
            return
        }
        val arr = bundle.getPersistentArray("myRoomInfos")
        // A missing array gives an empty room list rather than an error.
        myRoomInfos = if( arr == null) arrayOf() else Array(arr.size) { arr[it] as UserRoomInfo }
    }

    override fun loadFromOldBundle( bundle: Bundle?)
    {
        if( bundle == null) {
            myRoomInfos = arrayOf()
            return
        }

        val arr = bundle.getParcelableArray("myRoomInfos")
        // Unlike loadFromBundle, a missing or empty legacy array throws and leaves myRoomInfos
        // unchanged.
        if( arr.isNullOrEmpty()) throw Exception("No My RoomInfos")

        val roomInfos = mutableListOf<UserRoomInfo>()
        for( i in arr) {
            roomInfos.add( i as UserRoomInfo)
        }
        myRoomInfos = roomInfos.toTypedArray()
    }

    override fun loadFromJSON( jsonData: JSONObject, init: Boolean) {
        val arr = JSONUtil.getJsonArray(jsonData, "data")
        // A response without "data" leaves the rooms untouched, while an empty "data" array throws
        // before anything changes.
        if( arr != null) {
            val nCount = arr.length()
            if( nCount == 0) {
                throw Exception("No Room Info")
            }

            // Partial merge that keeps the existing order, overwrites matching room numbers in
            // place and appends new ones, e.g. held 1,2 plus received 2,3 gives 1, new 2, 3.
            if( "N" == JSONUtil.getJsonString(jsonData, "isAll")) {
                val list = ArrayList<UserRoomInfo>()
                for( info in myRoomInfos)
                    list.add(info)

                for( i in 0 until nCount) {
                    val iobj = JSONUtil.getJsonObject(arr, i)!!
                    val partialInfo = UserRoomInfo(iobj)

                    val pos = indexOfMyRoom(list, partialInfo.roomNo)
                    if( pos == -1)
                        list.add( partialInfo)
                    else {
                        list[pos] = partialInfo
                    }
                }
                myRoomInfos = list.toTypedArray()
            } else {
                val list = ArrayList<UserRoomInfo>()
                for( i in 0 until nCount) {
                    val iobj = JSONUtil.getJsonObject(arr, i)!!
                    val info = UserRoomInfo(iobj)
                    list.add( info)
                }
                myRoomInfos = list.toTypedArray()
            }
        }
    }

    /**
     * Returns the first index with a matching roomNo, or -1. The merge searches its working list,
     * so a room added earlier in the same response is found too.
     */
    fun indexOfMyRoom( list: ArrayList<UserRoomInfo>, roomNo: Int): Int {
        var counter = 0
        for( info in list) {
            if( info.roomNo == roomNo)
                return counter
            counter++
        }

        return -1
    }

    /**
     * Counts item entries, not rooms, and skips excludeRoomNo, e.g. rooms 1{a,a} and 2{a} with
     * exclude 2 give 2.
     */
    fun getMyItemCount( itemId: String, excludeRoomNo: Int): Int
    {
        var nCount = 0
        for( info in myRoomInfos) {
            if( info.roomNo == excludeRoomNo) continue

            for( iteminfo in info.itemInfos) {
                if( iteminfo.itemId == itemId)
                    nCount++
            }
        }
        return nCount
    }

    /**
     * Compares itemUid with objId, not itemId.
     */
    fun isInUseRoomItem( itemUid: String, excludeRoomNo: Int): Boolean
    {
        for( info in myRoomInfos) {
            if( info.roomNo == excludeRoomNo) continue

            for( iteminfo in info.itemInfos) {
                if( iteminfo.objId == itemUid)
                    return true
            }
        }
        return false
    }

    /**
     * Falls back to the first room, and with no rooms the [0] access throws.
     */
    fun getDefaultRoomInfo(): UserRoomInfo {
        for( info in myRoomInfos) {
            if( info.isDefault) return info
        }
        return myRoomInfos[0]
    }

    fun getMyRoomCount() = myRoomInfos.size
    fun findMyRoomByNo(roomNo: Int): UserRoomInfo? {
        for( info in myRoomInfos) {
            if( info.roomNo == roomNo) return info
        }
        return null
    }

    fun findMyRoomByColor(color: Int): UserRoomInfo? {
        for( info in myRoomInfos) {
            if( info.color == color) return info
        }
        return null
    }

}
