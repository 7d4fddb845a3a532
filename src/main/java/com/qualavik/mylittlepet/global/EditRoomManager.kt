/*
 * Tracks a room edit session as a working list of placed items plus three change lists (added,
 * removed, modified), which are later serialized as comma-joined strings. startEdit must run
 * first: it clears all lists, loads the room's items and can restore the change lists from a saved
 * Bundle. Every add and remove re-runs checkAddedItems, which gives each added item an owned
 * object id where one is free. An added item whose id is already in the room moves to the modified
 * list instead. Added items still without an object id are what getNeededCost charges for, in
 * cookies or hearts depending on costMode.
 */
package com.qualavik.mylittlepet.global

import android.os.Bundle

import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.mylittlepet.data.MyItemInfo
import com.qualavik.mylittlepet.data.RoomItemInfo
import com.qualavik.mylittlepet.data.UserRoomInfo
import com.qualavik.mylittlepet.pet.ItemCategory
import com.qualavik.mylittlepet.pet.ItemInfo

object EditRoomManager {
    enum class CostMode { Heart, Cookie }

    var costMode: CostMode = CostMode.Cookie
        set(v) {
            field = v
            PrefUtil.setConfigLong("CostMode", costMode.ordinal.toLong())
            EventDispatcher.dispatchEvent(90, costMode)
        }

    var roomNo: Int = 0
    private val itemInfos = ArrayList<RoomItemInfo>()               // 원래 방 내용 + 추가한 내용
    private val addedInfos = ArrayList<RoomItemInfo>()              // 방에 아이템을 추가한 내용.
    private val removedInfos = ArrayList<RoomItemInfo>()            // 방에서 아이템을 제거한 내용. (add된 내용에서 제거되는 경우는 포함 되지 않음)
    private val modifiedInfos = ArrayList<RoomItemInfo>()           // 기존에 방에 있던 아이템의 정보를 변경한 경우.

    fun startEdit(roomInfo: UserRoomInfo, state: Bundle?=null) {
        clear()

        val ncm = PrefUtil.getConfigLong("CostMode", CostMode.Cookie.ordinal.toLong()).toInt()
        // Reading the mode by ordinal relies on CostMode keeping its declared order.
        costMode = CostMode.values()[ncm]
        roomNo = roomInfo.roomNo
        for(info in roomInfo.itemInfos) {
            itemInfos.add(info)
        }
        // Only the three change lists are restored from state; itemInfos is rebuilt from roomInfo
        // alone.
        state?.let {
            (it.getParcelableArray("addedItems")?.map { it1 -> it1 as RoomItemInfo })?.let { it2 ->
                addedInfos.addAll(it2)
            }
            (it.getParcelableArray("removedItems")?.map { it1 -> it1 as RoomItemInfo })?.let { it2 ->
                removedInfos.addAll(it2)
            }
            (it.getParcelableArray("modifiedItems")?.map { it1 -> it1 as RoomItemInfo })?.let { it2 ->
                modifiedInfos.addAll(it2)
            }
        }
    }

    fun clear() {
        itemInfos.clear()
        addedInfos.clear()
        removedInfos.clear()
        modifiedInfos.clear()
    }

    fun isModified() = (addedInfos.size>0 || modifiedInfos.size>0 || removedInfos.size>0)

    fun getAddedItems(): Array<RoomItemInfo> = addedInfos.toTypedArray()
    fun getRemovedItems(): Array<RoomItemInfo> = removedInfos.toTypedArray()
    fun getModifiedItems(): Array<RoomItemInfo> = modifiedInfos.toTypedArray()

    fun saveContentState(outState: Bundle) {
        outState.putParcelableArray("addedItems", getAddedItems())
        outState.putParcelableArray("removedItems", getRemovedItems())
        outState.putParcelableArray("modifiedItems", getModifiedItems())
    }

    fun addItem(itemInfo: RoomItemInfo) {
        addedInfos.add(itemInfo)
        this.itemInfos.add(itemInfo)
        itemInfo.roomNo = roomNo
    }

    fun removeItem(itemInfo: RoomItemInfo) {
        val idx = addedInfos.indexOf(itemInfo)
        // An item placed during this session just leaves the added list. A pre-existing item is
        // recorded as removed, and any pending modification of it is dropped.
        if( idx == -1 ) {
            removedInfos.add(itemInfo)
            modifiedInfos.remove(itemInfo)
        } else {
            addedInfos.removeAt(idx)
        }
        this.itemInfos.remove(itemInfo)
        itemInfo.roomNo = 0
        // The freed item may make an owned object id available, so the object ids of added items
        // are reassigned.
        checkAddedItems()
    }

    fun modifyItem(itemInfo: RoomItemInfo) {
        val idx = addedInfos.indexOf(itemInfo)
        if( idx == -1 ) {
            // Removing and then adding keeps a single entry for the item and moves it to the end.
            // Items added in this session are skipped because their full data is already sent as
            // added.
            modifiedInfos.remove(itemInfo)
            modifiedInfos.add(itemInfo)
        }
    }

    fun getMyItemCount(itemId: String): Int {
        var count = 0
        for(info in MyProfile.mpItems.myItemInfos) {
            if(info.itemId == itemId) {
                count++
            }
        }
        return count
    }

    fun getEditingItemCount(itemId: String): Int {
        var count = itemInfos.count { it.itemId == itemId }
        // The edit list count is added to the count that mpRooms reports for this item id and
        // roomNo.
        return count + MyProfile.mpRooms.getMyItemCount(itemId, roomNo)
    }

    private fun getAvailableItemUid(itemId: String) : String {
        val uidList = ArrayList<String>()
        // 일단 가진 Item list를 만들고...
        val myItemInfos = MyProfile.mpItems.myItemInfos
        val itemList = ArrayList<MyItemInfo>()
        for(info in myItemInfos) {
            if(info.itemId == itemId) itemList.add(info)
        }
        // Candidates are the object ids of every owned item with this item id.
        for(info in itemList) uidList.add(info.objId)

        // 이미 사용중인 것을 제외 시킴.
        for(info in itemInfos) {
            val objId = info.objId
            // The check compares objId with itself, so every object id in the working list is
            // taken out of the candidates.
            if(objId == info.objId) uidList.remove(objId)
        }
        // The loop walks a copy, so removing from uidList while iterating does not break it.
        var arr = uidList.toTypedArray()
        for(objId in arr) {
            if(MyProfile.mpRooms.isInUseRoomItem(objId, roomNo)) uidList.remove(objId)
        }
        return if(uidList.isEmpty()) "" else uidList[0]
    }

    fun checkAddedItems() {
        val modified = ArrayList<RoomItemInfo>()

        // All object ids are cleared first so assignment restarts from scratch. Ids given earlier
        // in the loop are then already in itemInfos and are skipped for later items. With two
        // owned lamps A and B and three added lamps, the first gets A, the second B and the third
        // "", so only the third is charged in getNeededCost.
        for(info in addedInfos) info.objId = ""
        for(info in addedInfos) {
            val itemUid = getAvailableItemUid(info.itemId)
            info.objId = itemUid
            if(itemUid.isEmpty()) continue

            val roomInfo = MyProfile.mpRooms.findMyRoomByNo(roomNo)
            if( roomInfo == null ) continue
            if( roomInfo.hasItemInfo(itemUid) ) {   // 같은 방에 이미 가지고 있는 아이템이면, ObjId를 교체해줌. Add가 아닌 modify로 처리하도록 함.
                modified.add(info)
            }
        }

        // addedInfos에서 modified list에 있는 놈들은 제거해줌.
        for(info in modified) {
            addedInfos.remove(info)
            modifiedInfos.add(info)
            removeModifiedInfoFromRemoveList(info)
        }
    }

    // modifyItems 전송 전에, 실제 변경된 오브젝트들은 removeList에서는 삭제해 줌.(objId가 이 방의 remove list와 같은 것을 찾아서 삭제)
    private fun removeModifiedInfoFromRemoveList(modifiedInfo: RoomItemInfo) {
        for(info in removedInfos) {
            if(modifiedInfo.objId == info.objId) {
                removedInfos.remove(info)
                // Stopping right after the removal avoids iterating a list that has just changed,
                // and only the first matching entry is dropped.
                break
            }
        }
    }

    fun getNeededCost() : Int {
        var totalCost = 0
        // The cost covers the whole working list, so pre-existing items with an empty objId are
        // charged too.
        for(info in itemInfos) {
            val itemId = info.itemId
            val objId = info.objId
            // Only items without an owned objId cost cookies, or hearts in heart mode. Items
            // missing from raw data add nothing.
            if(objId.isEmpty()) {
                val rawItem = RawData.current.findItemData(itemId) ?: continue

                totalCost += if(costMode == CostMode.Cookie) rawItem.cookieCost else rawItem.heartCost
            }
        }
        return totalCost
    }
    
    fun getAddedItemsString(uploadImageUrls: ArrayList<RoomItemInfo>) : String {
        if( addedInfos.isEmpty() ) return ""

        val sb = StringBuffer()
        for(info in addedInfos) {
            if(sb.isNotEmpty()) sb.append(',')
            // Entries are joined with commas. uploadImageUrls is passed to each
            // writeToStringBuffer call.
            info.writeToStringBuffer(sb, false, uploadImageUrls)
        }
        return sb.toString()
    }

    fun getModifiedItemsString(uploadImages: ArrayList<RoomItemInfo>) : String {
        if(modifiedInfos.isEmpty()) return ""
        val sb = StringBuffer()
        for(info in modifiedInfos) {
            if(sb.isNotEmpty()) sb.append(',')
            info.writeToStringBuffer(sb, false, uploadImages)
        }
        return sb.toString()
    }

    fun getRemovedItemsString() : String {
        if(removedInfos.isEmpty()) return ""
        val sb = StringBuffer()
        for(info in removedInfos) {
            if(sb.isNotEmpty()) sb.append(',')
            // Removed items are written with true as the second argument and a fresh list that is
            // then discarded.
            info.writeToStringBuffer(sb, true, ArrayList())
        }
        return sb.toString()
    }

    fun hasItemCategory(category: ItemCategory): Boolean {
        // True when no removed item is of this category, or when any added item is.
        return (removedInfos.none { category == ItemInfo.getItemCategoryFromUid(it.itemId) }
                || addedInfos.any { category == ItemInfo.getItemCategoryFromUid(it.itemId) })
    }
}
