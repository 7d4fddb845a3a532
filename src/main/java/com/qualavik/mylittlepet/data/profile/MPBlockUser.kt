/*
 * Keeps the list of blocked members and stores it in bundles under the key myBlocks. The list
 * loads from a comma-separated blockList string in JSON or from the new or old bundle format. Both
 * bundle loads drop entries that repeat an objId and write the file back only when something was
 * removed. addBlockUser appends a member who is not already blocked, saves, and dispatches event
 * 71 with the member id.
 */
package com.qualavik.mylittlepet.data.profile

import android.os.Bundle

import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.persistent.PersistentBundle
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.mylittlepet.data.BlockedUser

import org.json.JSONObject

class MPBlockUser : MPDataBase() {
    /**
     * Replaced with a new array on every change instead of being edited in place.
     */
    var blockedUsersList = arrayOf<BlockedUser>()

    override fun saveToBundle(bundle: PersistentBundle) {
        bundle.putPersistentArray("myBlocks", blockedUsersList)
    }

    override fun loadFromBundle(bundle: PersistentBundle?) {
        if (bundle == null) {
            blockedUsersList = arrayOf()
        } else {
            // The !! throws if myBlocks is absent from a non-null bundle.
            val arr = bundle.getPersistentArray("myBlocks")!!
            val list = ArrayList<BlockedUser>()
            arr.forEach {
                list.add(it as BlockedUser)
            }
            blockedUsersList = list.toTypedArray()
            checkDuplicated()
        }
    }

    override fun loadFromOldBundle(bundle: Bundle?) {
        if (bundle == null) {
            blockedUsersList = arrayOf()
        } else {
            val arr = bundle.getParcelableArray("myBlocks")!!
            val list = ArrayList<BlockedUser>()
            // The old app saved a null slot for each empty piece of the server's block list.
            arr.forEach {
                if (it != null) list.add(it as BlockedUser)
            }
            blockedUsersList = list.toTypedArray()
            checkDuplicated()
        }
    }

    override fun loadFromJSON(jsonData: JSONObject, init: Boolean) {
        val blocks = JSONUtil.getJsonString(jsonData, "blockList", "")!!
        if (blocks.isNotEmpty()) {
            val arr = blocks.split(",")
            // Each comma piece becomes one BlockedUser; unlike the bundle loads, this path does
            // not call checkDuplicated.
            blockedUsersList = arr.map {
                BlockedUser(it)
            }.toTypedArray()
        } else {
            blockedUsersList = arrayOf()
        }
    }

    fun isBlockedUser(memberUid: String) : Boolean {
        // An empty id never counts as blocked, so addBlockUser would still append it.
        if (memberUid.isEmpty())
            return false
        if(blockedUsersList.isEmpty())
            return false
        // A linear scan by memberUid that stops at the first match.
        blockedUsersList.forEach {
            if (it.memberUid == memberUid)
                return true
        }
        return false
    }

    fun checkDuplicated() {
        if(blockedUsersList.isEmpty())
            return

        // Keeps the first entry for each objId and drops later ones, preserving order; e.g. objIds
        // A,B,A become A,B.
        val checkDup = HashMap<Any, Boolean>()
        val result = ArrayList<BlockedUser>()
        blockedUsersList.forEach {
            if(!checkDup.containsKey(it.objId)) {
                result.add(it)
                checkDup[it.objId] = true
            }
        }
        // Saves only when the list shrank, so loading a list with no repeats does not rewrite the
        // file.
        if (result.size != blockedUsersList.size) {
            blockedUsersList = result.toTypedArray()
            saveToFile()
        }
    }

    fun addBlockUser(memberUid: String) {
        if (isBlockedUser(memberUid))
            return

        val newBlock = BlockedUser(memberUid)
        if (blockedUsersList.isEmpty()) {
            blockedUsersList = arrayOf(newBlock)
        } else {
            val newList = ArrayList<BlockedUser>()
            newList.addAll(blockedUsersList)
            newList.add(newBlock)
            blockedUsersList = newList.toTypedArray()
        }
        saveToFile()
        // Dispatched only for a newly added member; an id that is already blocked returns before
        // this point.
        EventDispatcher.dispatchEvent(71, memberUid)
    }

    override val sectionKey: String
        get() = "blocks"
}
