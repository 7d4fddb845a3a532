/*
 * Keeps per-pet action records in a map keyed by petId, and each record's actionIds is a
 * comma-separated list of numeric ids. loadFromJSON either replaces the whole map or merges new
 * ids into existing records. The bundle methods save and restore the map under indexed keys plus a
 * count. hasPetAction and getPetActionCount read the stored lists, and the merge path also calls
 * hasPetAction to skip ids a pet already has.
 */
package com.qualavik.mylittlepet.data.profile

import android.os.Bundle

import com.qualavik.appframework.persistent.PersistentBundle
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.mylittlepet.data.UserPetActions

import org.json.JSONObject

class MPActions : MPDataBase() {

    /**
     * Holds one UserPetActions per petId; a later entry with the same petId replaces an earlier
     * one.
     */
    private var userPetActions = HashMap<String, UserPetActions>()

    override fun loadFromJSON(jsonData: JSONObject, init: Boolean) {
        // Without a data array nothing changes, not even in full-update mode.
        val arr = JSONUtil.getJsonArray(jsonData,"data") ?: return
        val count = arr.length()
        // Any isAll value other than "N" is treated as a full replacement; only "N" takes the
        // merge path.
        val fullUpdate = "N" != JSONUtil.getJsonString(jsonData, "isAll")
        if(fullUpdate) {
            userPetActions.clear()

            for (i in 0 until count) {
                val elm = JSONUtil.getJsonObject(arr, i)!!
                val action = UserPetActions(elm)
                userPetActions[action.petId] = action
            }
        } else {
            for(i in 0 until count) {
                val elm = JSONUtil.getJsonObject(arr, i)!!
                val petId = JSONUtil.getJsonString(elm, "petId", "")!!
                val action = userPetActions[petId]
                if (action == null) {
                    userPetActions[petId] = UserPetActions(elm)
                } else {
                    // An empty incoming list clears the pet's stored ids rather than leaving them
                    // unchanged.
                    val actionIds = JSONUtil.getJsonString(elm, "actionIds", "")!!
                    if (actionIds.isEmpty()) {
                        action.actionIds = ""
                    } else {
                        val newIds = ArrayList<String>()
                        // Each piece must parse as an Int or toInt throws; ids the pet already has
                        // are dropped.
                        val targetIds = actionIds.split(",")
                        targetIds.forEach {
                            if (!hasPetAction(petId, it.toInt()))
                                newIds.add(it)
                        }
                        if (newIds.size > 0) {
                            // Example: stored "1,2" and incoming "2,5" leave newIds as [5] and
                            // produce "1,2,5"; when the stored string is empty, no leading comma
                            // is added.
                            val newIdsString = StringBuffer()
                            val curStr = action.actionIds
                            if (curStr.isNotEmpty())
                                newIdsString.append(curStr)
                            newIds.forEach {
                                if (newIdsString.isNotEmpty())
                                    newIdsString.append(',')
                                newIdsString.append(it)
                            }
                            action.actionIds = newIdsString.toString()
                        }
                    }
                }
            }
        }
    }

    /**
     * Entries go under PAL_0, PAL_1 and so on in HashMap order, which does not matter because
     * loading re-keys each one by its petId; PAL_Cnt records how many to read back.
     */
    override fun saveToBundle(bundle: PersistentBundle) {
        var idx = 0
        userPetActions.forEach() {
            bundle.putPersistent("PAL_$idx", it.value)
            idx++
        }
        bundle.putInt("PAL_Cnt", idx)
    }

    override fun loadFromOldBundle(bundle: Bundle?) {
        if ( bundle == null) {
            userPetActions.clear()
        } else {
            val count = bundle.getInt("PAL_Cnt")
            userPetActions = HashMap()
            for(i in 0 until count) {
                // Old bundles stored the records as Parcelables; the cast throws if a slot is
                // missing.
                val one = bundle.getParcelable<UserPetActions>("PAL_$i") as UserPetActions
                userPetActions[one.petId] = one
            }
        }
    }

    override fun loadFromBundle(bundle: PersistentBundle?) {
        if ( bundle == null) {
            userPetActions.clear()
        } else {
            val count = bundle.getInt("PAL_Cnt")
            userPetActions = HashMap()
            for(i in 0 until count) {
                val one = bundle.getPersistent("PAL_$i") as UserPetActions
                userPetActions[one.petId] = one
            }
        }
    }

    fun hasPetAction(petId: String, actionId: Int ) : Boolean {
        if (userPetActions.isEmpty())
            return false
        val pal = userPetActions[petId] ?: return false
        // Wrapping both sides in commas makes the match whole-id only: in ",12,3," a search for 2
        // looks for ",2," and does not hit 12.
        val idStr = ",${pal.actionIds},"
        return idStr.indexOf(",$actionId,") != -1
    }

    fun getPetActionCount(petId: String) : Int {
        if (userPetActions.isEmpty())
            return 0
        val actions = userPetActions[petId] ?: return 0
        val petActions = actions.actionIds
        // Counts the pieces after splitting, e.g. "1,4,7" gives 3; an empty string would split
        // into one empty piece, so it is checked first.
        return if (petActions.isEmpty()) 0 else petActions.split(",").size
    }

    override val sectionKey: String
        get() = "actions"
}
