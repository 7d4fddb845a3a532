/*
 * Loads one object's resource through ObjResManager's callback and completes the command when the
 * callback arrives. On success the resource is kept in result; on a null resource an error is
 * recorded instead.
 */
package com.qualavik.mylittlepet.commands

import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.Command
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.pet.ItemInfo
import com.qualavik.mylittlepet.pet.ObjResManager
import com.qualavik.mylittlepet.pet.ObjResource
import com.qualavik.mylittlepet.pet.PetInfo

class LoadObjInfoCommand(val objId: String, val resType : String = "pet") :
    Command() {

    var result : ObjResource? = null

    override fun initCommand() {
        val context = AppInstance.context
        ObjResManager.requestObjResource(context, resType, objId) { res ->
            if (res == null) {
                // A null resource leaves result null and sets errorCode -1 with a localized
                // message.
                this.errorCode = -1
                this.errorMsg = AppInstance.getString(R.string.pet_alert_res_load_failed)
            } else {
                result = res
            }
            // fire() runs after either branch, so the command completes on failure as well as on
            // success.
            fire()
        }
    }

    /**
     * Read these only after a successful load: result!! throws when loading failed, and the cast
     * throws if objInfo is of the other type.
     */
    val resultPetInfo : PetInfo
        get() = result!!.objInfo as PetInfo
    val resultItemInfo : ItemInfo
        get() = result!!.objInfo as ItemInfo
}
