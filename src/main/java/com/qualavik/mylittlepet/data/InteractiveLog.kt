/*
 * Records one pet interaction (pet uid, pet id, time and balloon index) and turns it into user
 * actions. The Parcel and DataReader constructors read the fields in the order that writeToParcel
 * and serialize write them. The yes/no methods load the balloon strings for petId from
 * ObjResManager, take the entry at resIndex and split it on "|". Fields 3 and 5 give the scenario
 * text, while fields 6 and 7 give menu targets that execMenu sends to a URL, a pet detail screen
 * or a main menu.
 */
package com.qualavik.mylittlepet.data

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.persistent.Persistent
import com.qualavik.appframework.util.AppUtil
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.pet.ObjResManager
import com.qualavik.mylittlepet.ui.main.MainActivity
import com.qualavik.mylittlepet.util.TimeUtil

class InteractiveLog : Parcelable, Persistent {
    var petUid : String
    var petId : String
    var time : Long
    var resIndex : Int

    protected constructor(parcel: Parcel) {
        petUid = parcel.readString() ?:""
        petId = parcel.readString() ?: ""
        time = parcel.readLong()
        resIndex = parcel.readInt()
    }

    constructor(reader: DataReader) {
        petUid = reader.readString() ?: ""
        petId = reader.readString() ?: ""
        time = reader.readLong()
        resIndex = reader.readInt()
    }

    constructor(petUid: String, petId: String, time : Long, resIndex: Int) {
        this.petUid = petUid
        this.petId = petId
        this.time = time
        this.resIndex = resIndex
    }

    override fun deserialize(reader: DataReader) {
    }

    override fun serialize(writer: DataWriter) {
        writer.writeString(petUid)
        writer.writeString(petId)
        writer.writeLong(time)
        writer.writeInt(resIndex)
    }

    /**
     * The time is kept, and only the pet identity and the balloon index are replaced.
     */
    fun updateInfo(petUid : String, petId : String, resIndex : Int) {
        this.petUid = petUid
        this.petId = petId
        this.resIndex = resIndex
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(petUid)
        dest.writeString(petId)
        dest.writeLong(time)
        dest.writeInt(resIndex)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<InteractiveLog> {
        override fun createFromParcel(parcel: Parcel): InteractiveLog {
            return InteractiveLog(parcel)
        }

        override fun newArray(size: Int): Array<InteractiveLog?> {
            return arrayOfNulls(size)
        }

        /**
         * The methods below index the returned array by resIndex.
         */
        fun getInfoStringArray(petId : String) : Array<String> {
            return ObjResManager.loadPetInteractiveBalloons(petId)
        }
    }

    // Balloon entries are "|"-separated; index 6 is the yes-menu, index 7 the no-menu
    fun yesAction() {
        val context = AppInstance.context
        val userInfo = getInfoStringArray(petId)[resIndex].split("|")
        // An entry with 7 parts has indexes 0 to 6, so yesAction runs while noAction, which needs
        // 8 parts, returns without acting.
        if (userInfo.size < 7)
            return
        execMenu( context, userInfo[6])
    }

    fun noAction() {
        val context = AppInstance.context
        val userInfo = getInfoStringArray(petId)[resIndex].split("|")
        if (userInfo.size < 8)
            return
        execMenu( context, userInfo[7])
    }

    private fun execMenu(context : Context, menu : String) {
        // An empty or one-character menu field does nothing.
        if (menu.length < 2)
            return
        // URLs are checked first, so a URL that ends in "petDetail" still opens as a URL.
        if (menu.indexOf("://") >= 0) {
            AppUtil.executeUrl(context, menu)
        } else if (menu.endsWith("petDetail")) {
            // The lookup goes by petUid, but the screen is started with the found info's petId. An
            // unknown uid does nothing.
            val info = MyProfile.mpPets.findMyPetInfoFromPetUid(petUid)
            if (info != null)
                MainActivity.startPetDetail(context, info.petId)
        } else {
            // Any other value is passed through as a main-menu name.
            MainActivity.startMainMenu(context, menu)
        }
    }

    fun getYesScenario() : String {
        val userInfo = getInfoStringArray(petId)[resIndex].split("|")
        // Unlike the actions above, this has no length check, so an entry with fewer than 4 parts
        // throws IndexOutOfBoundsException. getNoScenario needs at least 6 parts.
        return userInfo[3]
    }

    fun getNoScenario() : String {
        val userInfo = getInfoStringArray(petId)[resIndex].split("|")
        return userInfo[5]
    }

    override fun toString(): String {
        // The output has the form "uid | formatted time | 3".
        return petUid + " | " + TimeUtil.getDateTimeString(time) + " | " + resIndex
    }
}
