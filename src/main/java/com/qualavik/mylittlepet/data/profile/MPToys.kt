/*
 * Holds the player's toys as MyItemInfo records under the section key "toys", filled from a
 * persistent bundle, an older Android Bundle or server JSON. Both bundle loaders then run
 * checkDuplicated, which drops repeated objIds. When checkDuplicated removes something, it calls
 * saveToFile. JSON either replaces the whole array or, when isAll is "N", merges entries by objId.
 */
package com.qualavik.mylittlepet.data.profile

import android.os.Bundle
import com.qualavik.appframework.persistent.PersistentBundle
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.mylittlepet.data.MyItemInfo
import org.json.JSONObject

class MPToys: MPDataBase() {
    override val sectionKey: String
        get() = "toys"

    var myToyInfos = arrayOf<MyItemInfo>()

    /**
     * MPDataBase
     */
    override fun saveToBundle( bundle: PersistentBundle)
    {
        bundle.putPersistentArray("myToys", myToyInfos)
    }

    override fun loadFromBundle( bundle: PersistentBundle?)
    {
        if( bundle == null) {
            myToyInfos = arrayOf()
            return
        }
        // A bundle without "myToys" throws here instead of giving an empty array.
        val arr = bundle.getPersistentArray("myToys")!!

        val list = mutableListOf<MyItemInfo>()
        for( pc in arr)
            list.add( pc as MyItemInfo)

        myToyInfos = list.toTypedArray()
        checkDuplicated()
    }

    override fun loadFromOldBundle( bundle: Bundle?)
    {
        if( bundle == null) {
            myToyInfos = arrayOf()
            return
        }

        val arr = bundle.getParcelableArray("myToys")!!

        val list = mutableListOf<MyItemInfo>()
        for( pc in arr)
            list.add( pc as MyItemInfo)

        myToyInfos = list.toTypedArray()
        checkDuplicated()
    }
    override fun loadFromJSON( jsonData: JSONObject, init: Boolean) {
        // Missing "data" leaves the toys unchanged. An empty array clears them when replacing but
        // changes nothing when merging.
        val arr = JSONUtil.getJsonArray(jsonData, "data") ?: return

        val nCount = arr.length()
        // Any isAll other than "N", including none, replaces the whole array.
        if( "N" != JSONUtil.getJsonString(jsonData, "isAll")) {
            val list = ArrayList<MyItemInfo>()
            for( i in 0 until nCount) {
                val iobj = JSONUtil.getJsonObject(arr, i)!!
                list.add(MyItemInfo(iobj))
            }
            myToyInfos = list.toTypedArray()
        } else {
            // Keeps the existing order, overwrites matching objIds in place and appends unknown
            // ones.
            val list = ArrayList<MyItemInfo>()
            for( info in myToyInfos)
                list.add(info)

            for( i in 0 until nCount) {
                val iobj = JSONUtil.getJsonObject(arr, i)!!
                val partialInfo = MyItemInfo(iobj)

                val pos = indexOfMyItem(list, partialInfo.objId)
                if( pos == -1)
                    list.add( partialInfo)
                else {
                    list[pos] = partialInfo
                }
            }
            myToyInfos = list.toTypedArray()
        }
    }

    /**
     * Returns every toy with this itemId, in array order, or an empty array.
     */
    fun findMyToyInfos( itemId: String): Array<MyItemInfo>
    {
        val list = mutableListOf<MyItemInfo>()
        for( info in myToyInfos) {
            if( info.itemId == itemId)
                list.add(info)
        }
        return list.toTypedArray()
    }

    fun indexOfMyItem( list: ArrayList<MyItemInfo>, objId: String): Int
    {
        for( i in 0 until list.size) {
            val info = list[i]
            if( objId == info.objId)
                return i
        }
        return -1
    }

    /**
     * Keeps the first entry for each objId in order, e.g. a,b,a,c becomes a,b,c. An unchanged
     * array triggers no saveToFile.
     */
    fun checkDuplicated() {
        if( myToyInfos.isEmpty()) return

        val map = HashMap<String, Boolean>()
        val list = mutableListOf<MyItemInfo>()
        for( info in myToyInfos) {
            if( !map.containsKey(info.objId)) {
                list.add( info)
                map[info.objId] = true
            }
        }
        if( list.size != myToyInfos.size) {
            myToyInfos = list.toTypedArray()
            saveToFile()
        }
    }
}
