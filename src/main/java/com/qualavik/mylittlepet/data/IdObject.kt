/*
 * Serves as a base for objects identified by one string id. The id is the only state this class
 * parcels, persists or hashes. Subclasses can override idName to choose the JSON key that the JSON
 * constructor reads the id from.
 */
package com.qualavik.mylittlepet.data

import android.os.Parcel
import android.os.Parcelable
import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.persistent.Persistent
import org.json.JSONException
import org.json.JSONObject

abstract class IdObject : Parcelable, DataTagObject, Persistent {
    var objId : String

    constructor(objId : String) {
        this.objId = objId
    }

    @Throws(JSONException::class)
    constructor(data : JSONObject) {
        // idName is called while the object is still being constructed, so an override runs before
        // the subclass's own fields are initialized. getString throws a JSONException when the key
        // is absent.
        objId = data.getString(idName())
    }

    override fun deserialize(reader: DataReader) {
    }

    constructor(parcel: Parcel) {
        objId = parcel.readString() ?: ""
    }

    constructor(reader: DataReader) {
        objId = reader.readString() ?: ""
    }

    open fun idName() : String {
        return "id"
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(objId)
    }

    override fun serialize(writer: DataWriter) {
        writer.writeString(objId)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The hash depends only on objId, so objects with equal ids hash alike.
     */
    override fun hashCode(): Int {
        return objId.hashCode()
    }
}
