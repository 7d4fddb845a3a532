/*
 * Holds a theme id and its display name as an MString, built from JSON, plain strings, a Parcel, a
 * DataReader or a Bundle. serialize and the DataReader constructor share one order, id then name,
 * and writeToParcel and the Parcel constructor share the same order. saveInstanceState and the
 * Bundle constructor pair up through keys built from a caller prefix, so both calls need the same
 * prefix.
 */
package com.qualavik.mylittlepet.data

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.persistent.Persistent
import com.qualavik.appframework.util.JSONUtil
import org.json.JSONObject

class ThemeData : Parcelable, Persistent {
    var theme: String
        protected set
    var themeName: MString
        protected set

    constructor(data: JSONObject) {
        // A null lookup result becomes an empty theme id.
        theme = JSONUtil.getJsonString(data, "themeId") ?: ""

        themeName = MString(data, "name")
    }

    constructor(themeId: String, themeName: String) {
        theme = themeId
        this.themeName = MString(themeName)
    }

    constructor(p: Parcel) {
        theme = p.readString() ?: ""
        // A null name falls back to an empty MString.
        themeName = p.readParcelable<MString>(javaClass.classLoader) ?: MString("")
    }

    constructor(reader: DataReader) {
        theme = reader.readString() ?: ""
        themeName = (reader.readPersistent() as MString?) ?: MString("")
    }

    override fun serialize(writer: DataWriter) {
        writer.writeString(theme)
        writer.writePersistent(themeName)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(theme)
        dest.writeParcelable(themeName, flags)
    }

    override fun describeContents(): Int = 0

    override fun deserialize(reader: DataReader) {

    }

    fun saveInstanceState(bundle: Bundle, prefix: String) {
        bundle.putString(prefix + "theme", theme)
        bundle.putParcelable(prefix + "themeData", themeName)
    }

    constructor(bundle: Bundle, prefix: String) {
        theme = bundle.getString(prefix + "theme") ?: ""
        // With prefix "a_", this reads "a_theme" and "a_themeData"; if no parcelable is stored
        // there, it uses a plain string under "a_themeName", and otherwise an empty name.
        themeName = bundle.getParcelable(prefix + "themeData") ?: MString(bundle.getString(prefix + "themeName") ?: "")
    }

    companion object CREATOR : Parcelable.Creator<ThemeData> {
        override fun createFromParcel(parcel: Parcel) = ThemeData(parcel)

        override fun newArray(size: Int): Array<ThemeData?> = arrayOfNulls(size)
    }
}
