/*
 * Holds the player's owned item records as an array of MyItemInfo and keeps it in step with saved
 * storage and server JSON. Loading from a PersistentBundle or a legacy Bundle rebuilds the array
 * and then drops entries with repeated objIds, saving to file only when something was removed.
 * JSON loading either replaces the whole array or, when isAll is "N", merges entries by objId.
 * Lookups by itemId can return several records, since objId, not itemId, is the unique key.
 */
package com.qualavik.mylittlepet.data.profile

import android.os.Bundle
import com.qualavik.appframework.persistent.PersistentBundle
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.mylittlepet.data.MyItemInfo
import org.json.JSONObject

class MPItems : MPDataBase() {
    var myItemInfos: Array<MyItemInfo> = arrayOf()

    override val sectionKey: String get() {
        return "items"
    }

    // 해당 아이템에 해당하는 MyItemInfo 목록을 가져온다.
    fun findMyItemInfos(itemId: String): Array<MyItemInfo> {
        val list = ArrayList<MyItemInfo>()
        for (info in myItemInfos) {
            if (info.itemId == itemId) {
                list.add(info)
            }
        }
        return list.toTypedArray()
    }

    override fun saveToBundle(bundle: PersistentBundle) {
        // Saved under "myItems", the same key both loaders read back.
        bundle.putPersistentArray("myItems", myItemInfos)
    }

    override fun loadFromBundle(bundle: PersistentBundle?) {
        if (bundle == null) {
            myItemInfos = arrayOf()
        } else {
            // The !! throws if the bundle lacks "myItems", and each element is cast to MyItemInfo,
            // so an element of another type also throws.
            val items = bundle.getPersistentArray("myItems")!!
            val list = ArrayList<MyItemInfo>()
            for (item in items) {
                list.add(item as MyItemInfo)
            }
            myItemInfos = list.toTypedArray()
            checkDuplicated()
        }
    }

    override fun loadFromOldBundle(bundle: Bundle?) {
        if (bundle == null) {
            myItemInfos = arrayOf()
        } else {
            val info = bundle.getParcelableArray("myItems")!!
            val list = ArrayList<MyItemInfo>()
            for (item in info) {
                list.add(item as MyItemInfo)
            }
            myItemInfos = list.toTypedArray()
            checkDuplicated()
        }
    }

    override fun loadFromJSON(jsonData: JSONObject, init: Boolean) {
        // A missing "data" array returns early and leaves the current items unchanged.
        val jsonArr = JSONUtil.getJsonArray(jsonData, "data") ?: return
        val count = jsonArr.length()

        val isAll = JSONUtil.getJsonString(jsonData, "isAll")
        // Any value other than exactly "N", including a missing one, takes the full-replace
        // branch.
        if (isAll == "N") {
            // 부분 업데이트
            // 해당 정보만 싱크.
            // 해당 정보가 없다면 추가해서 넣어야 한다.
            val list = ArrayList<MyItemInfo>()
            for (itemInfo in myItemInfos) {
                list.add(itemInfo)
            }
            for (i in 0..<count) {
                val element = JSONUtil.getJsonObject(jsonArr, i)!!
                val itemInfo = MyItemInfo(element)
                // Example: with objIds A,B held and B',C received, B' replaces B at index 1 and C
                // is appended, giving A,B',C.
                val index = indexOfMyItem(list, itemInfo.objId)
                if (index == -1) {
                    list.add(itemInfo)
                } else {
                    list[index] = itemInfo
                }
            }
            myItemInfos = list.toTypedArray()
        } else {
            // The array becomes exactly the server's entries in order; this branch runs no
            // duplicate check.
            val list = ArrayList<MyItemInfo>()
            for (i in 0..<count) {
                val element = JSONUtil.getJsonObject(jsonArr, i)!!
                list.add(MyItemInfo(element))
            }
            myItemInfos = list.toTypedArray()
        }
    }

    /**
     * Linear scan returning the first index whose objId matches, or -1 when none does.
     */
    fun indexOfMyItem(list: ArrayList<MyItemInfo>, objId: String): Int {
        val count = list.size
        for (i in 0..<count) {
            val o = list[i]
            if (objId == o.objId) {
                return i
            }
        }
        return -1
    }

    // 중복된 아이템을 모두 삭제한다.
    fun checkDuplicated() {
        if (myItemInfos.isEmpty()) {
            return
        }
        // Used as a set of seen objIds, so the first occurrence of each objId is kept in order and
        // later ones are dropped.
        val set = HashMap<String, Boolean>()
        val list = ArrayList<MyItemInfo>()
        for (item in myItemInfos) {
            if (!set.containsKey(item.objId)) {
                list.add(item)
                set[item.objId] = true
            }
        }

        // Saves only when entries were removed, so a load with no duplicates writes nothing.
        if (list.size != myItemInfos.size) {
            myItemInfos = list.toTypedArray()
            saveToFile()
        }
    }
}
